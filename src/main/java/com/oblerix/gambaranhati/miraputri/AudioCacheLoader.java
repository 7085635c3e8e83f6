package com.oblerix.gambaranhati.miraputri;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache, then broadcasts LOADED, or FILE_NOT_FOUND, ERROR or CANCELLED. Each
 * broadcast carries FILENAME and the MERGE_AND_DELETE flag of its request.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {

        final String cacheFile = request.getStringExtra("com.example.player.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        String result = "ERROR";

        try (InputStream in = this.openFileInput(cacheFile)) {

            map.read(in);

            if (this.cancelled) {
                result = "CANCELLED";
            }

            else {
                AudioCacheService.putCache(cacheFile, map);
                result = "LOADED";
            }
        }

        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }

        catch (IOException e) {}

        this.broadcast("com.example.player.AudioCacheLoader.broadcast." + result, request, new Intent());
    }
}
