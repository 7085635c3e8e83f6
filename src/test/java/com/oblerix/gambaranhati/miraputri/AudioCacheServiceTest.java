/*
 * Exercises AudioCacheService under Robolectric. The tests drive it in three ways: through the
 * AudioCacheManager its onBind hands out, through onStartCommand intents, and by running by hand
 * the worker IntentServices it starts. A recorder receiver keeps every local broadcast, so tests
 * can check actions and extras in order. A local HttpServer on a free port serves a 20000-byte
 * song, an HTML page or a 404, and counts the requests it gets. Tests switch caches, save and load
 * them, simulate losing the network, and overflow the LRU map.
 */
package com.oblerix.gambaranhati.miraputri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Robolectric runner supplies the Android framework on the JVM, including shadows for the
 * notification, connectivity and service machinery used below.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefixes are joined with names to build the service's actions, broadcast actions and
     * extras.
     */
    private static final String ACTION = "com.example.player.AudioCache.action.";
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    /**
     * The last path segment, song.mp3, becomes the item's file name in the cache directory, as the
     * first test checks.
     */
    private static final String URI = "http://127.0.0.1/albums/song.mp3";
    /**
     * 20000 bytes is more than the downloader's 8192-byte buffer, so a download sends several
     * PROGRESS broadcasts.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts requests the server has received, so tests can show that a cached or offline download
     * never reached it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheManager manager;
    /**
     * The notification text as it was at the last PROGRESS broadcast.
     */
    private String progressText;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent i) {

            // Registered after the service's receivers, so a PROGRESS is seen once the service
            // has updated its notification.
            if (i.getAction().endsWith("PROGRESS")) {
                // The notification is read while handling the broadcast, because the service may
                // remove it after the download ends.
                final Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                AudioCacheServiceTest.this.progressText = n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
            }

            AudioCacheServiceTest.this.broadcasts.add(i);
        }
    };

    @Before
    public void setUp() {

        // AsyncTask work runs at once on the calling thread, so background deletes finish inside
        // the command that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.service = this.start();
    }

    @After
    public void tearDown() {

        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
        // Destroying the service after each test ends its work and frees it before the next test
        // builds a fresh one.
        this.controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService start() {

        // create runs onCreate, which sets up the cache folder, the registry and the receivers
        // before the binder is asked for.
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        // The unchecked cast matches the ServiceBinder that onBind returns, whose getService gives
        // the service as AudioCacheManager.
        this.manager = ((ServiceBinder<AudioCacheManager>) this.controller.get().onBind(new Intent())).getService();

        // FileDownloader's PROGRESS is matched by its own action; the service's broadcasts use the
        // AudioCache prefix.
        final IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "DELETED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Worker broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the
        // filter lists every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first means a restart within one test does not register the recorder twice
        // and record each broadcast twice.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
        return this.controller.get();
    }

    private static void idle() {
        // LocalBroadcastManager delivers through the main looper, so broadcasts reach receivers
        // only once pending main-thread tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: runs each recorded service start through its IntentService. */
    private void runStarted() throws Exception {

        idle();

        // Robolectric records started services without running them. Each one is built, has its
        // intent handled, and is destroyed in turn, and idle delivers its broadcasts. Those
        // broadcasts can start further services, which the same loop then runs.
        for (Intent i; (i = shadowOf(this.app).getNextStartedService()) != null; ) {

            // destroy comes after handleIntent, so the worker's cancelled flag is set only once
            // its request is done.
            Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName())
                    .asSubclass(IntentService.class), i).create().handleIntent().destroy();
            idle();
        }
    }

    private List<Intent> received(final String name) {

        final List<Intent> found = new ArrayList<>();
        for (Intent i : this.broadcasts) {
            // Matches the whole action, so ERROR does not also catch other names ending the same
            // way.
            if (i.getAction().equals(BROADCAST + name)) {
                found.add(i);
            }
        }
        return found;
    }

    private void command(final String action, final String extra, final String value) {
        // Calls onStartCommand directly with flags 0 and start id 1, then idles so any resulting
        // broadcasts are delivered.
        this.service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        idle();
    }

    private File savedFile(final String uri) throws Exception {

        // Marks the item saved first, so that getItemPath has an item to return a path for.
        this.manager.setItemFlag(uri, true);
        final File file = new File(this.manager.getItemPath(uri));
        // The cache folder may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        return file;
    }

    /** Makes key the current cache, marks URI saved in it, and saves it to its file. */
    private void saveCacheWithSavedItem(final String key) throws Exception {

        this.service.setCurrentCache(key, false);
        this.runStarted();
        this.manager.setItemFlag(URI, true);
        // The cache is saved by name, so its file can be reloaded later in the test.
        this.command("SAVE_CACHE", "FILENAME", key);
        this.runStarted();
    }

    private void setConnected(final NetworkInfo info) {
        // A null NetworkInfo makes ConnectivityChecker.isAvailable false, which the service treats
        // as offline.
        shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private HttpServer serve() throws Exception {

        // Port 0 lets the system pick a free port; tests build their URIs from
        // server.getAddress().getPort().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            this.requests.incrementAndGet();
            final boolean song = exchange.getRequestURI().getPath().endsWith(".mp3")
                    && exchange.getRequestHeaders().getFirst("Accept").equals("audio/*");
            final byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void boundClientSetsAndReadsItems() {

        // setItemSizeAndStatus and setItemStatus each send a STATUS_CHANGE, while setItemSize and
        // setItemFlag do not, so the test expects exactly 2.
        this.manager.setItemSizeAndStatus(URI, 42, CacheItem.Status.QUEUED);
        this.manager.setItemStatus(URI, CacheItem.Status.DOWNLOADING);
        this.manager.setItemSize(URI, 43);
        this.manager.setItemFlag(URI, true);
        idle();

        final CacheItem item = this.manager.getItem(URI);
        assertEquals(43, item.size);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(this.manager.containsItem(URI));
        assertTrue(this.manager.isItemSaved(URI));
        // An extra query string makes a different key, so containsItem is false for it.
        assertFalse(this.manager.containsItem(URI + "?other"));

        final String path = this.manager.getItemPath(URI);
        // The item path is the URI's last segment inside an audio folder under the app's cache
        // directory.
        assertEquals(new File(this.app.getCacheDir(), "audio/song.mp3").getPath(), path);
        assertEquals(this.manager.getCacheDirectory(), new File(path).getParent());
        // getItemKey reverses getItemPath by comparing full paths.
        assertEquals(URI, this.manager.getItemKey(path));

        final List<Intent> changes = this.received("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, changes.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesSavedFileOnlyWithConnection() throws Exception {

        final File file = this.savedFile(URI);
        final NetworkInfo network = ((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // While offline, DELETE changes nothing: both the file and the saved flag stay.
        this.setConnected(null);
        this.command("DELETE", "FROM_URI", URI);
        assertTrue(file.exists());
        assertTrue(this.manager.isItemSaved(URI));

        this.setConnected(network);
        this.command("DELETE", "FROM_URI", URI);
        assertFalse(file.exists());
        assertFalse(this.manager.isItemSaved(URI));
        // A delete also resets the status to READY and reports FROM_URI and the deleted TO_PATH in
        // a DELETED broadcast.
        assertEquals(CacheItem.Status.READY, this.manager.getItem(URI).status);
        assertEquals(URI, this.received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), this.received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void setCurrentCacheWorksOnTheMapOfItsKey() {

        this.service.setCurrentCache("shelf", false);
        // The first switch to a cache name starts AudioCacheLoader for the file of that name.
        final Intent load = shadowOf(this.app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("shelf", load.getStringExtra(EXTRA + "FILENAME"));

        this.manager.setItemFlag(URI, true);
        // The service writes to the map registered under the current name, so the registry sees
        // the change.
        assertTrue(AudioCacheService.getCache("shelf").isItemSaved(URI));

        this.service.setCurrentCache("desk", false);
        // A new name starts with its own empty map.
        assertFalse(this.manager.containsItem(URI));
        this.manager.setItemSize(URI + "?desk", 1);

        // With true, the items of the map being left ("desk") show up in the returned "shelf" map,
        // next to the saved URI.
        this.service.setCurrentCache("shelf", true);
        assertTrue(this.manager.isItemSaved(URI));
        assertTrue(this.manager.containsItem(URI + "?desk"));
    }

    @Test
    public void overflowDropsTheOldestItemAndItsFile() throws Exception {

        // Saved and used first, URI is the least recently used entry.
        final File file = this.savedFile(URI);

        // Adding getCacheSize() more items brings the size to capacity + 1. removeEldestEntry then
        // drops URI, deletes its file, and reports it as DELETED.
        for (int n = 0; n < AudioCacheService.getCacheSize(); n++) {
            this.manager.setItemSize("http://127.0.0.1/track" + n, n);
        }
        idle();

        assertFalse(this.manager.containsItem(URI));
        assertTrue(this.manager.containsItem("http://127.0.0.1/track0"));
        assertFalse(file.exists());
        assertEquals(URI, this.received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), this.received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {

        final HttpServer server = this.serve();
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/albums/song.mp3";
        // FLAG_IMMUTABLE is needed to create a PendingIntent on recent Android versions. The
        // broadcast is recorded once the download finishes with AUTOPLAY set.
        final PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        try {
            this.service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
            this.runStarted();

            final String path = this.manager.getItemPath(uri);
            assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
            assertTrue(this.manager.isItemSaved(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, this.manager.getItem(uri).status);
            assertEquals(path, this.received("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(path, this.received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
            // The notification shown during progress has the file name as its text.
            assertEquals("song.mp3", this.progressText);
            assertEquals("test.PLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
            // The service leaves the foreground once no download is running.
            assertTrue(shadowOf(this.service).isForegroundStopped());

            // The second request for the same URI without OVERWRITE is answered with
            // ALREADY_IN_CACHE, and the request count stays at 1.
            this.command("DOWNLOAD", "FROM_URI", uri);
            assertEquals(path, this.received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
            this.runStarted();
            assertEquals(1, this.requests.get());
            assertTrue(shadowOf(this.service).isForegroundStopped());

            this.service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "OVERWRITE", true), 0, 1);
            // OVERWRITE makes a second request. The new item path differs from the first and holds
            // the song again.
            this.runStarted();
            assertEquals(2, this.requests.get());
            assertNotEquals(path, this.manager.getItemPath(uri));
            assertArrayEquals(SONG, Files.readAllBytes(new File(this.manager.getItemPath(uri)).toPath()));
        }

        finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {

        final HttpServer server = this.serve();
        final String root = "http://127.0.0.1:" + server.getAddress().getPort();

        try {
            // A 404 and a text/html answer must each end in exactly one ERROR, with ERROR status,
            // no file and no saved flag.
            for (String uri : new String[] {root + "/missing/song.mp3", root + "/page.html"}) {

                this.broadcasts.clear();
                this.command("DOWNLOAD", "FROM_URI", uri);
                this.runStarted();

                assertEquals(1, this.received("ERROR").size());
                assertEquals(CacheItem.Status.ERROR, this.manager.getItem(uri).status);
                assertFalse(new File(this.manager.getItemPath(uri)).exists());
                assertFalse(this.manager.isItemSaved(uri));
            }

            this.setConnected(null);
            // While offline, both download entry points return false before contacting the server,
            // so the count stays at 2.
            assertFalse(this.manager.download(root + "/other.mp3", false, false, null));
            assertFalse(this.manager.startDownload(root + "/other.mp3"));
            assertEquals(2, this.requests.get());
        }

        finally {
            server.stop(0);
        }
    }

    @Test
    public void saveCacheWritesTheCurrentCache() throws Exception {

        this.service.setCurrentCache("saved", false);
        // Clearing drops the pending loader start for "saved", so runStarted runs only the saver.
        shadowOf(this.app).clearStartedServices();
        this.manager.setItemStatus(URI, CacheItem.Status.DOWNLOADED);

        // The status change above counts as a change, so ONLY_IF_CHANGED still saves the current
        // cache under its name.
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        this.runStarted();

        assertEquals("saved", this.received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.app.getFileStreamPath("saved").length() > 0);
    }

    @Test
    public void loadCacheMakesTheSavedItemsCurrent() throws Exception {

        this.saveCacheWithSavedItem("books");

        // A new process: the registry is empty and the service starts with an empty cache.
        this.controller.destroy();
        // Passing null removes "books" from the process-wide registry, which would otherwise
        // outlive the destroyed service.
        AudioCacheService.putCache("books", null);
        shadowOf(this.app).clearStartedServices();
        this.service = this.start();
        this.broadcasts.clear();

        this.service.setCurrentCache("books", false);
        // The switch only starts the loader; the items appear once runStarted has run it.
        assertFalse(this.manager.containsItem(URI));
        this.runStarted();
        assertTrue(this.manager.isItemSaved(URI));
        assertEquals("books", this.received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        this.command("LOAD_CACHE", "FILENAME", "nothing");
        this.runStarted();
        // Loading a name with no file ends in a single ERROR broadcast.
        assertEquals(1, this.received("ERROR").size());
    }

    @Test
    public void loadWithMergeAndDeleteMergesAndDeletesTheFile() throws Exception {

        this.saveCacheWithSavedItem("old");

        this.service.setCurrentCache("main", false);
        this.runStarted();
        this.manager.setItemFlag(URI + "?main", true);
        this.broadcasts.clear();

        // The loader runs directly and is not destroyed, so cancelled stays false.
        // MERGE_AND_DELETE makes the service merge "old" into the current "main" map and delete
        // the "old" file.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(this.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true))
                .create().handleIntent();
        idle();

        assertTrue(this.manager.isItemSaved(URI));
        assertTrue(this.manager.isItemSaved(URI + "?main"));
        assertFalse(this.app.getFileStreamPath("old").exists());
        assertEquals("old", this.received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {

        final HttpServer server = this.serve();
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/albums/song.mp3";

        try {
            this.service.setCurrentCache("first", false);
            shadowOf(this.app).clearStartedServices();
            // The download is queued while "first" is current but runs only after the switch to
            // "second".
            assertTrue(this.manager.startDownload(uri));
            final String path = this.manager.getItemPath(uri);

            this.service.setCurrentCache("second", false);
            this.runStarted();

            // The finished download is recorded into "first" rather than the current map: the
            // updater writes it to "first"'s file, which is read back below.
            assertFalse(this.manager.containsItem(uri));
            assertEquals(path, this.received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(shadowOf(this.service).isForegroundStopped());

            final AudioCacheMap recorded = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            recorded.read(this.app.openFileInput("first"));
            assertTrue(recorded.isItemSaved(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(uri).status);
            // The recorded path matches the one given out before the switch, because the updater
            // keeps the downloaded file's name.
            assertEquals(path, recorded.getItemPath(uri));
        }

        finally {
            server.stop(0);
        }
    }
}
