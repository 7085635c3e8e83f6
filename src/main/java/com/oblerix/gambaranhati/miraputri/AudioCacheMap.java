package com.oblerix.gambaranhati.miraputri;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's URI (the key) to its CacheItem, least recently used first. A setter on an unknown
 * key adds the item. Past the capacity the least recently used item is dropped, and a saved file of
 * it is deleted. The methods are synchronized because the saver, loader and updater services read
 * and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The one folder in the app's own storage that every map keeps its files in. AudioCacheService
     * sets it in onCreate, before any map is asked for it.
     */
    static String directory = "";

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, final DeleteListener deleteListener) {

        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {

                if (this.size() <= capacity) {
                    return false;
                }

                if (eldest.getValue().saved) {

                    final String path = new File(directory, eldest.getValue().fileName).getPath();
                    final boolean success = new File(path).delete();

                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }

                return true;
            }
        };
    }

    private CacheItem item(final String key) {

        CacheItem item = this.items.get(key);

        if (item == null) {
            item = new CacheItem(this.generateFileName(key));
            this.items.put(key, item);
        }

        return item;
    }

    final synchronized void setItemSize(final String key, final int size) {
        this.item(key).size = size;
    }

    final synchronized void setItemSizeAndStatus
            (final String key, final int size, final CacheItem.Status status) {

        this.item(key).size = size;
        this.setItemStatus(key, status);
    }

    final synchronized void setItemStatus(final String key, final CacheItem.Status status) {

        this.item(key).status = status;

        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    final synchronized void setItemSaved(final String key, final boolean saved) {
        this.item(key).saved = saved;
    }

    final synchronized boolean isItemSaved(final String key) {

        final CacheItem item = this.items.get(key);
        return item != null && item.saved;
    }

    final synchronized void setItemFileName(final String key, final String fileName) {
        this.item(key).fileName = fileName;
    }

    final String getDirectory() {
        return directory;
    }

    final synchronized String getItemPath(final String key) {

        final CacheItem item = this.items.get(key);
        return item == null ? "" : new File(directory, item.fileName).getPath();
    }

    final synchronized String getItemKey(final String path) {

        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {

            if (new File(directory, entry.getValue().fileName).getPath().equals(path)) {
                return entry.getKey();
            }
        }

        return "";
    }

    /**
     * The URI's last segment, made safe as a file name, with a number in front while a file of the
     * folder or another URI's item already has that name.
     */
    final synchronized String generateFileName(final String uri) {

        final String base = String.valueOf(Uri.parse(uri).getLastPathSegment())
                .replaceAll("[^\\w.-]", "_");

        for (int n = 1; ; n++) {

            final String name = n == 1 ? base : (n - 1) + "_" + base;
            final File file = new File(directory, name);
            final String key = this.getItemKey(file.getPath());

            if (!file.exists() && (key.isEmpty() || key.equals(uri))) {
                return name;
            }
        }
    }

    final synchronized boolean containsItem(final String key) {
        return this.items.containsKey(key);
    }

    final synchronized CacheItem getItem(final String key) {
        return this.items.get(key);
    }

    /**
     * Takes in the other map's items, which replace any of this map's under the same keys.
     */
    final synchronized void mergeFrom(final AudioCacheMap other) {

        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    /**
     * Writes the items, least recently used first, in the form that read takes back.
     */
    final synchronized void write(final OutputStream stream) throws IOException {

        final DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(this.items.size());

        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {

            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().fileName);
            out.writeInt(entry.getValue().size);
            out.writeUTF(entry.getValue().status.name());
            out.writeBoolean(entry.getValue().saved);
        }

        out.flush();
    }

    final synchronized void read(final InputStream stream) throws IOException {

        final DataInputStream in = new DataInputStream(stream);

        for (int n = in.readInt(); n > 0; n--) {

            final String key = in.readUTF();
            final CacheItem item = new CacheItem(in.readUTF());
            item.size = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            this.items.put(key, item);
        }
    }
}
