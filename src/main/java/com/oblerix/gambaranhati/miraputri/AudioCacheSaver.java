package com.oblerix.gambaranhati.miraputri;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, then broadcasts SAVED, or ERROR for no map or a failed write, or CANCELLED when the
 * service was stopped meanwhile. AudioCacheService starts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started in the foreground, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(final Context context) {

        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent request) {

        this.startForeground(1, foregroundNotification(this));

        final String cacheFile = request.getStringExtra("com.example.player.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(cacheFile);
        String result = "ERROR";

        if (map != null) {

            try (OutputStream out = this.openFileOutput(cacheFile, MODE_PRIVATE)) {
                map.write(out);
                result = this.cancelled ? "CANCELLED" : "SAVED";
            }

            catch (IOException e) {}
        }

        final Intent i = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
