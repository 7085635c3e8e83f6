package com.oblerix.gambaranhati.miraputri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the IntentServices of the audio cache share: a stop while a request is handled marks it
 * cancelled, and each answer is a local broadcast, category DEFAULT, that carries the request's
 * extras as they were asked for.
 */
abstract class AudioCacheWorker extends IntentService {

    volatile boolean cancelled;

    AudioCacheWorker(final String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * A service started with startForegroundService shows a notification on AudioCacheService's
     * channel, as Android requires.
     */
    final void startForeground(final int id) {

        this.startForeground(id, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_AUDIO)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    final void broadcast(final String action, final Intent request, final Intent i) {

        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
