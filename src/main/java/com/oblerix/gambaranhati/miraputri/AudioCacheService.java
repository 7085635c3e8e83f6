/*
 * Runs an Android service that keeps the current AudioCacheMap of audio entries keyed by URI,
 * starts downloads into a cache directory, and hands whole maps to separate saver and loader
 * services by cache-file name. Requests arrive as onStartCommand actions or through the
 * AudioCacheManager methods. Each started download raises foregroundCount and shows a foreground
 * notification. FileDownloaderReceiver and AudioCacheUpdaterReceiver update item status from the
 * download results, drop the URI from activeDownloads and lower the count, and at zero they save
 * and leave the foreground. savingFile and loadingFile stop one name being handed to the saver or
 * loader twice while a run is pending, and lastActivityTime against lastSaveTime decides whether a
 * save is needed.
 */
package com.oblerix.gambaranhati.miraputri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and updates from AudioCacheManager are forwarded to whichever AudioCacheMap is
 * current in cache, with neutral defaults when there is none.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Passed to every AudioCacheMap this service constructs and returned by getCacheSize, so all
     * maps made here share one size argument.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * Used both as the id of the channel created in onCreate and by the notification builder, so
     * the two must match or posting fails on API 26 and later.
     */
    static final String CHANNEL_AUDIO = "audio_cache";

    /**
     * Name of the cache file currently handed to the saver, or empty when none is pending;
     * startSaver ignores a second request for the same name until a saver result clears it.
     */
    private String savingFile;
    /**
     * Name of the cache file currently handed to the loader; loadCache drops a repeat request for
     * the same name until a loader result clears this back to empty.
     */
    private String loadingFile;

    /**
     * All four receivers are registered on the local broadcast manager in onCreate and
     * unregistered in onDestroy; the null checks keep each registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped on every item status change and after a load or merge; compared with lastSaveTime by
     * hasUnsavedChanges, and both start at 0, so nothing counts as changed before the first
     * activity.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * Name of the cache file the map in cache belongs to; empty until setCurrentCache runs, and
     * used as the default file for save and load requests and as the tag sent with downloads.
     */
    String currentKey = "";

    /**
     * URIs whose download was started here or reported as DOWNLOADING; created lazily and set back
     * to null whenever it empties, so every reader must allow for null.
     */
    private Set<String> activeDownloads;
    /**
     * Number of showForegroundNotification calls not yet balanced by a finish, cancel or error;
     * the receivers clamp it at 0 and leave the foreground when it reaches 0.
     */
    private int foregroundCount;

    /**
     * Built once and reused so progress updates change the same notification's text and bar
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private StatusListener listener;
    private String pendingLoad = "";

    /**
     * Attached to each map this service uses; a successful deletion becomes a DELETED broadcast,
     * and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted
                (final String key, final String path, final boolean success) {

            if (success) {
                AudioCacheService.this.notifyDeleted(key, path);
            }

            else {
                AudioCacheService.this.notifyErrorMessage
                    (key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Must stay below deleteListener: field initialisers run in textual order, so declaring this
     * first would pass null. statusListener is declared later, which is why onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
    /**
     * Static, so the maps outlive any one service instance; created lazily by putCache as a
     * ConcurrentHashMap and keyed by cache-file name.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Attached to the current map; each status change marks the cache as changed and goes out as a
     * STATUS_CHANGE broadcast carrying the key and the status enum's name.
     */
    private StatusListener statusListener
            = new StatusListener() {

        @Override
        public final void onStatusChanged
                (final String key, final CacheItem.Status status) {

            // Raising this makes hasUnsavedChanges true, so the next saveCurrentCache or
            // ONLY_IF_CHANGED save request goes ahead.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

            {
                Intent i = new Intent();
                i.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.example.player.extra.STATUS", status.name());
                i.putExtra("com.example.player.extra.FILE", key);
                AudioCacheService.this.broadcastManager.sendBroadcast(i);
            }

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Assigned in onCreate; every notify method and both listeners send through it, so they need
     * onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;

    static int getCacheSize() { return CACHE_SIZE; }

    /**
     * True only for activity after the last confirmed save: activity at 5000 with a save at 4000
     * gives true, and a save confirmed at 6000 then gives false; equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Ongoing and only-alert-once keep repeated progress updates from re-alerting; content text
     * and progress are overwritten on later use, so values from an earlier download carry over
     * until replaced.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_AUDIO)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Set semantics keep a URI once even though download() and the DOWNLOADING broadcast both add
     * it.
     */
    private void addActiveDownload(final String key) {

        if (this.activeDownloads == null) {
            this.activeDownloads = new ArraySet<>();
        }

        this.activeDownloads.add(key);
    }

    /**
     * Like the other item accessors here, forwards to the current map and does nothing when cache
     * is null, which it is after onDestroy.
     */
    @Override
    public final void setItemSize
            (final String key, final int size) {

        if (this.cache != null)
            this.cache.setItemSize(key, size);
    }

    @Override
    public final void setItemSizeAndStatus
            (final String key, final int size, final CacheItem.Status status) {

        if (this.cache != null)
            this.cache.setItemSizeAndStatus(key, size, status);
    }

    @Override
    public final void setItemStatus
            (final String key, final CacheItem.Status status) {

        if (this.cache != null) {
            this.cache.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(final String key, final boolean flag) {

        // The boolean is stored as the item's saved state through setItemSaved.
        if (this.cache != null)
            this.cache.setItemSaved(key, flag);
    }

    /**
     * Gives an empty string rather than null when there is no current map.
     */
    @Override
    public final String getCacheDirectory() {

        if (this.cache != null)
            return this.cache.getDirectory();

        return "";
    }

    /**
     * startSaver registers the current map under fileName in cacheMap, even when fileName differs
     * from currentKey.
     */
    final void saveCache(final String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Returns true when the URI is already downloading, when a saved copy is still on disk, or
     * when a download was started; returns false for a null or empty URI, no current map, or no
     * connectivity.
     */
    @Override
    public final boolean download
            (final String uri, final boolean overwrite, final boolean autoplay,
             final PendingIntent autoplayIntent) {

        // Checked before anything else, so a repeat call neither resets the item's status nor
        // raises foregroundCount a second time.
        if (this.isDownloading(uri)) {
            return true;
        }

        if (this.cache != null) {

            if (uri != null && uri.length() > 0) {

                // The saved flag alone is not trusted: if the file has been removed, control falls
                // through and the item is downloaded again; overwrite true skips this shortcut
                // entirely.
                if (!overwrite && this.cache.isItemSaved(uri)) {

                    final String path = this.cache.getItemPath(uri);

                    if (new File(path).exists()) {

                        this.cache.setItemStatus(uri, CacheItem.Status.READY);
                        this.notifyAlreadyInCache(uri, path);

                        return true;
                    }
                }

                if (ConnectivityChecker.isAvailable()) {

                    // Status becomes QUEUED before the downloader starts; mkdirs makes sure the
                    // cache directory exists, and its result is ignored because it also returns
                    // false when the directory is already there.
                    this.cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                    final File dir = new File(this.cache.getDirectory());
                    dir.mkdirs();
                    // The file name is generated and stored before getItemPath is read below for
                    // TO_PATH.
                    final String entryName = this.cache.generateFileName(uri);
                    this.cache.setItemFileName(uri, entryName);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.example.player.extra.FROM_URI", uri);
                    i.putExtra("com.example.player.extra.TO_PATH", this.cache.getItemPath(uri));
                    i.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache name; FileDownloaderReceiver
                    // compares AUDIO_CACHE_FILENAME on download broadcasts with currentKey to
                    // decide which map and which bookkeeping apply.
                    i.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                    i.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        i.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // OVERWRITE goes out as false whatever the overwrite argument is; that
                    // argument only decides whether the cached-file shortcut above is skipped.
                    i.putExtra("com.example.player.extra.OVERWRITE", false);

                    final ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    i.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // Shown only for a download that is started, so every raise of the count
                    // has a finish, cancel or error that lowers it again.
                    this.showForegroundNotification(getNotificationBuilder()
                            .setContentText("").build());
                    // From addActiveDownload on, isDownloading reports the URI, so a second
                    // request for it returns early until a result removes it.
                    this.startService(i);
                    this.addActiveDownload(uri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Null, empty or already-loading names are ignored; loadingFile is set before the loader
     * starts and is cleared again by AudioCacheLoaderReceiver.
     */
    final void loadCache(final String cacheFile) {

        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(this.loadingFile)) {

            final Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.example.player.extra.FILENAME", cacheFile);
            this.loadingFile = cacheFile;
            this.startService(i);

            if (cacheFile.equals(this.pendingLoad)) {
                this.pendingLoad = "";
            }
        }
    }

    /**
     * If no map is registered under cacheKey, an empty one is created, registered and loaded, and
     * mergeCurrent has no effect; otherwise the registered map is reused and the current map is
     * merged into it when asked. currentKey changes in both cases.
     */
    final void setCurrentCache(final String cacheKey, final boolean mergeCurrent) {

        AudioCacheMap newCache = getCache(cacheKey);

        if (newCache == null) {

            this.cache = new AudioCacheMap(CACHE_SIZE, this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCache(cacheKey, this.cache);
            loadCache(cacheKey);
        }

        else {

            // onDestroy clears these listeners on the map it held, and cacheMap is static, so a
            // map taken from it may have none until they are set here.
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.statusListener;

            // The identity check keeps a map from being merged into itself when cacheKey already
            // names the current map.
            if (mergeCurrent && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }

            this.cache = newCache;
        }

        currentKey = cacheKey;
    }

    @Override
    public final String getItemPath(final String key) {

        if (this.cache != null)
            return this.cache.getItemPath(key);

        return "";
    }

    @Override
    public final String getItemKey(final String path) {

        if (this.cache != null)
            return this.cache.getItemKey(path);

        return "";
    }

    @Override
    public final boolean containsItem(final String uri) {

        if (this.cache != null)
            return this.cache.containsItem(uri);

        return false;
    }

    @Override
    public final boolean isItemSaved(final String uri) {

        if (this.cache != null)
            return this.cache.isItemSaved(uri);

        return false;
    }

    @Override
    public final CacheItem getItem(final String uri) {

        if (this.cache != null)
            return this.cache.getItem(uri);

        // An empty item rather than null, so callers need no null check.
        return CacheItem.empty();
    }

    /**
     * Plain download: keeps a saved copy still on disk, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean startDownload(final String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Returns true for a saved item when connected, even if its path is empty or deletion is still
     * running; the outcome then arrives as a DELETED or ERROR broadcast. It returns false for an
     * empty key, no map, no connectivity or an unsaved item.
     */
    @Override
    public final boolean deleteCache(final String key) {

        if (this.cache != null && key != null && key.length() > 0) {

            if (ConnectivityChecker.isAvailable()) {

                if (this.cache.isItemSaved(key)) {

                    final String path = this.cache.getItemPath(key);

                    if (path != null && path.length() > 0) {

                        if (new File(path).exists()) {

                            // The callback reads AudioCacheService.this.cache when it runs, not
                            // the map that was current when deletion started.
                            final FileDeleter deleter = new FileDeleter
                                (new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted (final boolean success) {

                                        if (success) {

                                            AudioCacheService.this.cache.setItemSaved(key, false);
                                            // A deleted item stays in the map as READY with saved
                                            // false, so a later download fetches it again.
                                            AudioCacheService.this.cache.setItemStatus(key, CacheItem.Status.READY);
                                            AudioCacheService.this.notifyDeleted(key, path);

                                        }

                                        else {

                                            AudioCacheService.this.notifyErrorMessage
                                                (key, AudioCacheService.this.getString
                                                    (R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                            deleter.execute(path);
                        }

                        else {
                            // The file is already gone, so only the flags are reset and no DELETED
                            // broadcast is sent.
                            this.cache.setItemSaved(key, false);
                            this.cache.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    final boolean isDownloading(final String uri) {

        return
            this.activeDownloads != null && uri != null &&
                this.activeDownloads.contains(uri);
    }

    // Merges a loaded cache into the current one, then deletes its file.
    private boolean mergeCache(final String cacheFile) {

        // Refuses empty names and the current key, and returns false when no map is registered for
        // the file. Example: with currentKey "main" and cacheFile "import", the "import" map gets
        // main's entries merged in, becomes current under "main", its file is deleted, and
        // "notfound_import" is set.
        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(this.currentKey)) {

            final AudioCacheMap map = getCache(cacheFile);

            if (map != null) {

                // The map came from the static cacheMap, so it is wired to this instance before it
                // becomes current.
                map.deleteListener = this.deleteListener;
                map.statusListener = this.statusListener;

                if (map != this.cache && this.cache != null) {
                    map.mergeFrom(this.cache);
                }

                this.cache = map;
                // Stored under currentKey so later lookups by the current name find the merged
                // map.
                putCache(this.currentKey, this.cache);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place openFileOutput writes.
                final File file = this.getFileStreamPath(cacheFile);
                final String path = file.getAbsolutePath();

                if (file.exists()) {

                    // The deletion result is not used; the cacheMap entry is dropped and the name
                    // marked not found either way.
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {}
                    });

                    deleter.execute(path);
                }

                markNotFound(this, cacheFile);

                if (cacheFile != null && cacheFile.length() > 0 && cacheMap != null) {
                    cacheMap.remove(cacheFile);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Each call raises the count, and each finish, cancel or error lowers it; the id matches the
     * one used for progress updates, so those update this same notification.
     */
    private void showForegroundNotification(final Notification notification) {

        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent for each completed download, whether it belongs to the current cache or to another file
     * through the updater.
     */
    final void notifyDownloaded
            (final String uri, final String path) {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FROM_URI", uri);
        i.putExtra("com.example.player.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    private void notifyAlreadyInCache
            (final String uri, final String path) {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FROM_URI", uri);
        i.putExtra("com.example.player.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    final void notifyDeleted
            (final String uri, final String path) {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FROM_URI", uri);
        i.putExtra("com.example.player.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(i);
    }

    final void notifyLoaded(final String cacheFile) {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME", cacheFile);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by saver and loader cancellations; the FILENAME extra tells them apart.
     */
    final void notifyCancelled(final String cacheFile) {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME", cacheFile);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is attached.
     */
    final void notifyError() {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILE", "");
        this.broadcastManager.sendBroadcast(i);
    }

    final void notifyErrorMessage
            (final String uri, final String message) {

        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.player.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Every bind gets a fresh ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent i) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must come first: the receivers registered below and every notify method use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The application context is stored rather than the service, because the static field
        // outlives this service instance.
        ConnectivityChecker.context = this.getApplicationContext();
        // Static, so every AudioCacheMap reads the same <cache dir>/audio path; download() creates
        // the directory on demand.
        AudioCacheMap.directory = new File(this.getCacheDir(), "audio").getAbsolutePath();
        this.notificationManager = (NotificationManager)this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // API 26 and later need this channel before a notification can be posted to CHANNEL_AUDIO.
            // VISIBILITY_SECRET hides the notification on the lock screen.
            final NotificationChannel channel = new NotificationChannel
                    (CHANNEL_AUDIO, this.getString
                            (R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally made a map already; a fresh one is made only when it is
        // missing or is the shared EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(CACHE_SIZE, this.deleteListener);
        }

        // Attached here because statusListener is declared after the cache field and could not be
        // passed in its initialiser.
        this.cache.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {

            final IntentFilter downloaderFilter = new IntentFilter
                ("com.example.player.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {

            final IntentFilter updateFilter = new IntentFilter
                    ("com.example.player.AudioCacheSaver.broadcast.SAVED");

            updateFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            updateFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, updateFilter);
                // Starts empty so the equals checks in the saver receiver and startSaver compare
                // against a real string.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {

            final IntentFilter loaderFilter = new IntentFilter
                ("com.example.player.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Starts empty for the same reason, for the loader receiver and loadCache.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {

            final IntentFilter updateFilter = new IntentFilter
                    ("com.example.player.AudioCacheUpdater.broadcast.SAVED");

            updateFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Receivers go first, then any unsaved changes are saved, then the map's listeners are cleared
     * so a map left in the static cacheMap no longer calls into this instance.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFile here also lets saveCurrentCache below pass startSaver's
            // repeat-name check.
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs only when hasUnsavedChanges is true and currentKey is not empty.
        this.saveCurrentCache();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action string; START only brings the service up, and START_NOT_STICKY
     * means the system does not recreate it on its own after killing it.
     */
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {

        final String action = i.getAction();

        if (action.equals("com.example.player.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {

            String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

            // An empty FILENAME falls back to currentKey; if both are empty the name stays empty
            // and startSaver ignores it.
            if ((cacheFile == null || cacheFile.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                cacheFile = this.currentKey;
            }

            boolean onlyIfChanged = i.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED true, activity at 1000 and a save at 2000 skip the
            // save; without the flag the save always starts.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(cacheFile);
            }
        }

        else
        if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {

            // Same fallback to currentKey as the save action; loadCache ignores an empty result.
            String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

            if ((cacheFile == null || cacheFile.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                cacheFile = this.currentKey;
            }

            this.loadCache(cacheFile);
        }

        else
        if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {

        }

        else
        if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {

            // Overwrite and autoplay default to false and the autoplay PendingIntent may be
            // absent; the return value is ignored here.
            this.download
                (i.getStringExtra("com.example.player.extra.FROM_URI"), i.getBooleanExtra
                    ("com.example.player.extra.OVERWRITE", false), i
                        .getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                            i.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        }

        else
        if (action.equals("com.example.player.AudioCache.action.DELETE")) {

            // The return value is ignored; results come back as broadcasts.
            this.deleteCache(i.getStringExtra("com.example.player.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Empty or null names are ignored, and a null map removes the entry, because ConcurrentHashMap
     * does not accept null values.
     */
    public static void putCache(final String cacheFile, final AudioCacheMap map) {

        if (cacheFile != null && cacheFile.length() > 0) {

            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {

                if (map != null)
                    cacheMap.put(cacheFile, map);

                else
                    cacheMap.remove(cacheFile);
            }
        }
    }

    /**
     * Returns null for an empty name, before any putCache, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getCache(final String cacheFile) {

        if (cacheFile != null && cacheFile.length() > 0 && cacheMap != null)
            return cacheMap.get(cacheFile);

        return null;
    }

    /**
     * Records that the cache file is not found, under key "notfound_" plus its name, so "import"
     * becomes "notfound_import" in the "AudioCacheService" preferences.
     */
    private static void markNotFound
            (final Context context, final String cacheFile) {

        if (cacheFile != null && cacheFile.length() > 0) {

            // apply() writes to disk asynchronously.
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under cacheFile before starting the saver, and drops a request for the
     * name already pending rather than queueing it. On API 26 and later ContextCompat uses
     * startForegroundService, where the started service must soon call startForeground.
     */
    private void startSaver
            (final String cacheFile, final AudioCacheMap map) {

        if (cacheFile != null && cacheFile.length() > 0 && map != null
                && !cacheFile.equals(this.savingFile)) {

            final Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(cacheFile, map);
            i.putExtra("com.example.player.extra.FILENAME", cacheFile);
            this.savingFile = cacheFile;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Saves under currentKey only when hasUnsavedChanges is true; with an empty currentKey
     * startSaver does nothing.
     */
    private void saveCurrentCache() {

        if (hasUnsavedChanges()) {

            this.startSaver(currentKey, this.cache);
        }
    }

    /**
     * Receives results from the updater started for downloads tagged with another cache file; it
     * fires the autoplay intent and, for URIs still counted as downloading, balances
     * activeDownloads and foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override public void onReceive
                (final Context context, final Intent i) {

            final String action = i.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = i.getStringExtra("com.example.player.extra.KEY");

                if (key != null && key.length() > 0) {

                    final String path = i.getStringExtra("com.example.player.extra.PATH");

                    if (i.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {

                        final PendingIntent onFinish = i.getParcelableExtra
                            ("com.example.player.extra.AUTOPLAY_INTENT");

                        if (onFinish != null) {

                            try {
                                // PendingIntent.send throws CanceledException when the target has
                                // been cancelled; that is ignored so the download bookkeeping
                                // below still runs.
                                onFinish.send();
                            }

                            catch (PendingIntent.CanceledException ce) {}
                        }
                    }

                    // A DOWNLOADED broadcast goes out in both branches; only a URI still counted
                    // as downloading also lowers the foreground count.
                    if (AudioCacheService.this.isDownloading(key)) {

                        if (AudioCacheService.this.activeDownloads != null) {

                            AudioCacheService.this.activeDownloads.remove(key);

                            // Reset to null when empty, keeping the rule that an empty set is
                            // stored as null.
                            if (AudioCacheService.this.activeDownloads.isEmpty()) {
                                AudioCacheService.this.activeDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(key, path);
                        --AudioCacheService.this.foregroundCount;

                        // Clamped at 0 so extra decrements never go negative. Example: two
                        // downloads give 2, the first result gives 1, the second gives 0, which
                        // saves and removes the notification.
                        if (AudioCacheService.this.foregroundCount <= 0) {

                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }

                    else {

                        AudioCacheService.this.notifyDownloaded(key, path);
                    }
                }
            }

            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = i.getStringExtra("com.example.player.extra.KEY");

                // Cancels for URIs not counted as downloading are ignored; no broadcast is sent
                // for them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {

                    if (AudioCacheService.this.activeDownloads != null) {
                        AudioCacheService.this.activeDownloads.remove(key);

                        if (AudioCacheService.this.activeDownloads.isEmpty()) {
                            AudioCacheService.this.activeDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;

                    if (AudioCacheService.this.foregroundCount <= 0) {

                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = i.getStringExtra("com.example.player.extra.KEY");

                // Error results only balance the counters; no ERROR broadcast is sent from here.
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {

                    if (AudioCacheService.this.activeDownloads != null) {

                        AudioCacheService.this.activeDownloads.remove(key);

                        if (AudioCacheService.this.activeDownloads.isEmpty()) {
                            AudioCacheService.this.activeDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;

                    if (AudioCacheService.this.foregroundCount <= 0) {

                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose FILENAME equals savingFile, so results for another or stale name
     * are ignored; each of the three outcomes clears savingFile so the name can be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override public void onReceive
                (final Context context, final Intent i) {

            final String action = i.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {

                    // Stamped when the result arrives, so any activity recorded before this moment
                    // counts as saved.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    {
                        Intent savedIntent = new Intent();
                        // Passes the saver's result on under this service's own SAVED action.
                        savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.example.player.extra.FILENAME", cacheFile);
                        AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    }

                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoad != null
                            && AudioCacheService.this.pendingLoad.length() > 0) {

                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }

            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {

                    AudioCacheService.this.notifyCancelled(cacheFile);
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoad != null
                            && AudioCacheService.this.pendingLoad.length() > 0) {

                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }

            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFile)) {

                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.pendingLoad != null
                            && AudioCacheService.this.pendingLoad.length() > 0) {

                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Receives loader results. Merge-and-delete loads are folded into the current map, plain loads
     * are taken up only for currentKey, and errors count only for the load named in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override public void onReceive
                (final Context context, final Intent i) {

            final String action = i.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                if (cacheFile != null && cacheFile.length() > 0) {

                    // MERGE_AND_DELETE loads go through mergeCache, which merges into the current
                    // map and deletes the loaded file; the broadcast is sent only when a map was
                    // registered for the name.
                    if (i.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {

                        if (AudioCacheService.this.mergeCache(cacheFile)) {

                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(cacheFile);
                        }
                    }

                    else {

                        // A load for a name that is no longer currentKey is dropped, and
                        // loadingFile is cleared only in this branch.
                        if (cacheFile.equals(AudioCacheService.this.currentKey)) {

                            // setCurrentCache takes whatever map is registered under cacheFile in
                            // cacheMap and, with mergeCurrent true, merges the in-memory map into
                            // it.
                            AudioCacheService.this.setCurrentCache(cacheFile, true);

                            if (cacheFile.equals(AudioCacheService.this.pendingLoad)) {
                                AudioCacheService.this.pendingLoad = "";
                            }

                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(cacheFile);
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }

            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {

                    AudioCacheService.this.notifyCancelled(cacheFile);
                    AudioCacheService.this.loadingFile = "";
                }
            }

            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                // For merge-and-delete loads a missing file is only recorded in preferences;
                // otherwise it counts as an error only for the pending load.
                if (i.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFile);
                }

                else if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {

                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFile = "";
                }
            }

            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String cacheFile = i.getStringExtra("com.example.player.extra.FILENAME");

                // Errors from merge-and-delete loads, and those for a name other than loadingFile,
                // are ignored.
                if (!i.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)
                        && cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {

                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives the downloader's broadcasts; each branch acts when the download is tagged with
     * currentKey or its URI is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override public void onReceive
                (final Context context, final Intent i) {

            final String action = i.getAction();
            final String cacheFile = i.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Computed once from the download's tag; true only when the download was started while
            // the same cache file was current.
            final boolean currentCache = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentKey);

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String uri = i.getStringExtra("com.example.player.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.containsItem(uri)) {

                        final String path = i.getStringExtra("com.example.player.extra.TO_PATH");
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Adding again is harmless because activeDownloads is a set; this also
                        // covers downloads not started through download().
                        AudioCacheService.this.addActiveDownload(uri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.example.player.extra.TO_PATH", path);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // A separate if rather than else-if; the action matches one string at most, so at most
            // one branch runs.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uri = i.getStringExtra("com.example.player.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.containsItem(uri)) {

                        final String path = i.getStringExtra("com.example.player.extra.TO_PATH");
                        // Marked saved before the status becomes DOWNLOADED, so a status listener
                        // reacting to DOWNLOADED sees the saved flag already set.
                        AudioCacheService.this.cache.setItemSaved(uri, true);
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        if (i.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {

                            final PendingIntent onFinish = i.getParcelableExtra
                                ("com.example.player.extra.AUTOPLAY_INTENT");

                            if (onFinish != null) {

                                try {
                                    onFinish.send();
                                }

                                catch (PendingIntent.CanceledException ce) {}
                            }
                        }

                        // Read before the URI is removed below, because isDownloading would be
                        // false afterwards.
                        boolean foreground = currentCache || AudioCacheService.this.isDownloading(uri);

                        if (AudioCacheService.this.activeDownloads != null) {

                            AudioCacheService.this.activeDownloads.remove(uri);
                            if (AudioCacheService.this.activeDownloads.isEmpty()) {
                                AudioCacheService.this.activeDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(uri, path);

                        // Only a download tagged with currentKey or still counted as downloading
                        // lowers the count.
                        if (foreground) {

                            --AudioCacheService.this.foregroundCount;

                            if (AudioCacheService.this.foregroundCount <= 0) {

                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!currentCache) {

                        // For a download tagged with another cache file, every extra of the
                        // download broadcast is forwarded to the updater, and the explicit puts
                        // after putExtras set the file name, key and path.
                        final String path = i.getStringExtra("com.example.player.extra.TO_PATH");

                        if (cacheFile != null && !cacheFile.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty()) {

                            // Explicit component with the SET_DOWNLOADED action and no data URI.
                            final Intent updater = new Intent
                                ("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                 AudioCacheService.this.getApplicationContext(),
                                 AudioCacheUpdater.class);

                            if (i != null) {
                                updater.putExtras(i.getExtras());
                            }

                            updater.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updater.putExtra("com.example.player.extra.KEY", uri);
                            updater.putExtra("com.example.player.extra.PATH", path);
                            ContextCompat.startForegroundService
                            (AudioCacheService.this, updater);
                        }
                    }
                }
            }

            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String uri = i.getStringExtra("com.example.player.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.containsItem(uri)) {

                        // Both default to 0; the (int) casts keep only the low 32 bits, so byte
                        // counts above 2,147,483,647 do not fit. Example: 1,250,000 of 5,000,000
                        // bytes fills a quarter of the bar.
                        long progress = i.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0), total =
                                i.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);

                        final String path = i.getStringExtra("com.example.player.extra.TO_PATH");

                        String displayName = "";

                        // Shows the last path segment: "/data/cache/audio/track.mp3" gives
                        // "track.mp3"; a path with neither separator is shown whole, and a null
                        // path shows an empty string.
                        if (path != null) {

                            displayName = path;

                            int slashIndex = path.lastIndexOf('/');

                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }

                            if (slashIndex >= 0) {
                                displayName = displayName.substring(slashIndex + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName).setProgress
                                        ((int)total, (int)progress, false).build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification's content instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify
                                (R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String uri = i.getStringExtra("com.example.player.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.containsItem(uri)) {

                        // The item stays in the map as CANCELLED, and the counters are balanced
                        // only for a counted download.
                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.CANCELLED);

                        if (currentCache || AudioCacheService.this.isDownloading(uri)) {

                            if (AudioCacheService.this.activeDownloads != null) {

                                AudioCacheService.this.activeDownloads.remove(uri);

                                if (AudioCacheService.this.activeDownloads.isEmpty()) {
                                    AudioCacheService.this.activeDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;

                            if (AudioCacheService.this.foregroundCount <= 0) {

                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {

                final String uri = i.getStringExtra("com.example.player.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (currentCache || AudioCacheService.this.cache.containsItem(uri)) {

                        AudioCacheService.this.cache.setItemStatus(uri, CacheItem.Status.ERROR);

                        // A non-empty downloader message is passed on in the FILE extra of the
                        // ERROR broadcast; otherwise notifyError sends the generic error with an
                        // empty FILE.
                        String errorMessage = i.getStringExtra("com.example.player.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.FILE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        }

                        else {
                            AudioCacheService.this.notifyError();
                        }

                        // As for cancels, only a download tagged with currentKey or still counted
                        // as downloading lowers the count; at 0 the cache is saved and the
                        // notification removed.
                        if (currentCache || AudioCacheService.this.isDownloading(uri)) {

                            if (AudioCacheService.this.activeDownloads != null) {

                                AudioCacheService.this.activeDownloads.remove(uri);

                                if (AudioCacheService.this.activeDownloads.isEmpty()) {
                                    AudioCacheService.this.activeDownloads = null;
                                }
                            }

                            --AudioCacheService.this.foregroundCount;

                            if (AudioCacheService.this.foregroundCount <= 0) {

                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
