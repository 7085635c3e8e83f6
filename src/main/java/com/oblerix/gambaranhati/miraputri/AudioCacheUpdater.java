package com.oblerix.gambaranhati.miraputri;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is not the current one: KEY is saved at PATH and
 * DOWNLOADED in the cache of AUDIO_CACHE_FILENAME (its registered map, else the map read from its
 * file), and that file is written. It broadcasts SAVED with the request's KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR or CANCELLED with KEY. AudioCacheService starts it in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent request) {

        this.startForeground(2);

        final String cacheFile = request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.example.player.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(cacheFile);
        String result = "ERROR";

        try {

            if (map == null) {

                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);

                try (InputStream in = this.openFileInput(cacheFile)) {
                    map.read(in);
                }

                catch (FileNotFoundException e) {}
            }

            map.setItemFileName(key, new File(request.getStringExtra("com.example.player.extra.PATH")).getName());
            map.setItemSaved(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);

            try (OutputStream out = this.openFileOutput(cacheFile, MODE_PRIVATE)) {
                map.write(out);
            }

            result = this.cancelled ? "CANCELLED" : "SAVED";
        }

        catch (IOException e) {}

        this.broadcast("com.example.player.AudioCacheUpdater.broadcast." + result, request, new Intent());
    }
}
