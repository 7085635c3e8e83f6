package com.oblerix.gambaranhati.miraputri;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService works through. onBind hands out a ServiceBinder whose
 * getService() gives the service as this interface.
 */
public interface AudioCacheManager {

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getItemPath(String key);

    String getItemKey(String path);

    boolean containsItem(String uri);

    boolean isItemSaved(String uri);

    CacheItem getItem(String uri);

    boolean startDownload(String uri);

    boolean deleteCache(String key);
}
