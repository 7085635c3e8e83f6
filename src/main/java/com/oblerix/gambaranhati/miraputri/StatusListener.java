package com.oblerix.gambaranhati.miraputri;

/**
 * Told of every status that an AudioCacheMap sets on one of its items.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
