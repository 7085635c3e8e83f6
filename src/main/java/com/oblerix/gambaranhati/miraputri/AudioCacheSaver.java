package com.oblerix.gambaranhati.miraputri;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, then broadcasts SAVED, or ERROR for no map or a failed write, or CANCELLED when the
 * service was stopped meanwhile. AudioCacheService starts it in the foreground.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent request) {

        this.startForeground(1);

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

        this.broadcast("com.example.player.AudioCacheSaver.broadcast." + result, request, new Intent());
    }
}
