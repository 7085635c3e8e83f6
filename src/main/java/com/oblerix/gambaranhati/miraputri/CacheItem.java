package com.oblerix.gambaranhati.miraputri;

/**
 * One track of the audio cache: the name of its file in the cache directory, its size, its status
 * and whether its file is saved there.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName;
    public int size;
    public Status status = Status.READY;
    public boolean saved;

    CacheItem(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * The item answered when there is no cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
