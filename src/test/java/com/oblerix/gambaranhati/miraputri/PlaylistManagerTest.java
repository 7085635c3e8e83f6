/*
 * Runs the playlist manager IntentService under Robolectric and checks the contract between its
 * requests and its broadcasts. Each test builds action intents from the manager's name prefix and
 * runs one request through handle(). It then inspects the local broadcasts collected by the
 * recorder, the manager's static current playlist and the status kept in shared preferences. setUp
 * registers the recorder and installs a known playlist as current before every test, and tearDown
 * unregisters the recorder, so one test's broadcasts do not land in another's list.
 */
package com.oblerix.gambaranhati.miraputri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
        private static final String PREFIX = Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getNamePrefix();
        /**
         * Extra keys are spelled out in full here rather than built from PREFIX, so a rename on
         * the manager's side has to be matched in this string.
         */
        private static final String EXTRA = "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.";

        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * Filled by the recorder on the main looper; handle() clears it before each request.
         */
        private final List<Intent> broadcasts = new ArrayList<>();
        private final BroadcastReceiver recorder = new BroadcastReceiver()
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        broadcasts.add(intent);
                }
        };
        private Playlist source;

        @Before
        public void setUp()
        {
                IntentFilter filter = new IntentFilter();
                // Only these five broadcast names reach the recorder, so any other broadcast the
                // manager sends goes unrecorded.
                for (String name : new String[] {"PLAYLIST_SAVED", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
                {
                        filter.addAction(PREFIX + "broadcast." + name);
                }
                // An IntentFilter match needs every category on the incoming intent to be in the
                // filter, so adding this lets broadcasts that carry CATEGORY_DEFAULT be received.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

                // A fixed playlist with id, name, artist and album set but no genre. Failure tests
                // compare the current playlist with this same object to show that nothing replaced
                // it.
                source = new Playlist(new Playlist.PlaylistFile(), app);
                source.id = "evening";
                source.name = "Evening";
                source.artist = "Mira";
                source.album = "Songs";
                Audioplayer_1579519301_a85b5eefd9_PlaylistManager.setCurrentPlaylist(source);
        }

        @After
        public void tearDown()
        {
                LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        }

        private Intent request(String action, String filename)
        {
                // The action name follows PREFIX plus "action.", and the filename travels in the
                // FILENAME extra.
                return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
        }

        private Intent expandRequest(String filename)
        {
                // Asks for an expansion from four string-array resources, one per track field, and
                // for the result to be saved under filename. One request therefore yields an
                // expanded broadcast followed by a saved one.
                return request("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        }

        /** Handles one request as the IntentService does, and returns its last broadcast. */
        private Intent handle(Intent intent)
        {
                // Cleared first so the returned broadcast belongs to this request alone.
                broadcasts.clear();
                Robolectric.buildIntentService(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.class, intent)
                        .create().handleIntent().destroy();
                // LocalBroadcastManager delivers through the main looper, so the recorder sees
                // nothing until that looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
                // The last broadcast is the outcome. If none arrived, get(-1) throws and the test
                // fails.
                return broadcasts.get(broadcasts.size() - 1);
        }

        private static void assertBroadcast(String name, String status, Intent intent)
        {
                assertEquals(PREFIX + "broadcast." + name, intent.getAction());
                // Passing null as the expected status means the broadcast must carry no STATUS
                // extra, as success broadcasts do here.
                assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        }

        @Test
        public void loadReadsWhatSaveWrote()
        {
                Intent saved = handle(request("SAVE", "list"));
                assertBroadcast("PLAYLIST_SAVED", null, saved);
                assertEquals("list", saved.getStringExtra(EXTRA + "FILENAME"));

                // Clearing the current playlist proves that the values checked below come from the
                // file, not from memory.
                Audioplayer_1579519301_a85b5eefd9_PlaylistManager.setCurrentPlaylist(null);
                Intent loaded = handle(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.createLoadIntent(app, "list"));

                assertBroadcast("PLAYLIST_LOADED", null, loaded);
                assertEquals("list", loaded.getStringExtra(EXTRA + "FILENAME"));
                assertEquals("evening", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
                // A playlist that was just loaded reads back as FRESH.
                assertEquals(PlaylistStatus.FRESH, Audioplayer_1579519301_a85b5eefd9_PlaylistManager.readStatus(app));
                Playlist playlist = Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getCurrentPlaylist();
                assertEquals("Evening", playlist.name);
                assertEquals("Mira", playlist.artist);
                // genre was never set on source, so it stays null through the save and the load.
                assertNull(playlist.genre);
                // A successful load is also expected to hand the very same object to AudioService.
                assertSame(playlist, AudioService.playlist);
        }

        @Test
        public void loadFailuresAreReported() throws Exception
        {
                // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty
                // filename produces an ERROR broadcast instead.
                assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND",
                        handle(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.createLoadIntent(app, "none")));
                assertBroadcast("ERROR", "ERROR_LOADING",
                        handle(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.createLoadIntent(app, "")));

                handle(request("SAVE", "old"));
                // The file is backdated by 60000 ms against a 30000 ms limit, making it twice too
                // old, so the load must report STALE.
                app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 60000);
                assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(request("LOAD", "old")
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L)));

                try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE))
                {
                        // A record with no id must be rejected. Only the action is checked for it,
                        // not the status.
                        out.write("{\"name\":\"no id\"}\n".getBytes("UTF-8"));
                }
                assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                        handle(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.createLoadIntent(app, "broken")).getAction());
                // None of the four failed loads may replace the playlist installed in setUp.
                assertSame(source, Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getCurrentPlaylist());
        }

        @Test
        public void expandBuildsTracksAndSaves()
        {
                assertBroadcast("PLAYLIST_SAVED", null, handle(expandRequest("expanded")));
                // The expansion broadcast comes first and the save last, so broadcasts.get(0)
                // holds the expansion.
                assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
                assertEquals("evening", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

                Playlist expanded = Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getCurrentPlaylist();
                // The second track is built from index 1 of each resource array, while artist and
                // album carry over from source.
                assertEquals(2, expanded.tracks.size());
                assertEquals("evening.mp3", expanded.tracks.get(1).file);
                assertEquals("Evening", expanded.tracks.get(1).title);
                assertEquals("Evening song", expanded.tracks.get(1).description);
                assertEquals("music", expanded.tracks.get(1).type);
                assertEquals("Mira", expanded.artist);
                assertEquals("Songs", expanded.album);

                // Reloading the saved file shows that the tracks, including the first track's
                // type, were written to it.
                handle(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.createLoadIntent(app, "expanded"));
                assertEquals(2, Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getCurrentPlaylist().tracks.size());
                assertEquals("voice", Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getCurrentPlaylist().tracks.get(0).type);

                // With no current playlist there is nothing to expand, which must end in
                // ERROR_EXPANDING.
                Audioplayer_1579519301_a85b5eefd9_PlaylistManager.setCurrentPlaylist(null);
                assertBroadcast("ERROR", "ERROR_EXPANDING", handle(expandRequest("expanded")));
        }

        @Test
        public void saveNeedsACurrentPlaylist()
        {
                Audioplayer_1579519301_a85b5eefd9_PlaylistManager.setCurrentPlaylist(null);
                assertBroadcast("ERROR", "ERROR_SAVING", handle(request("SAVE", "list")));
                // A failed save must not leave a file behind.
                assertFalse(app.getFileStreamPath("list").exists());
        }

        @Test
        public void cancelEndsLoadAndExpand()
        {
                handle(request("SAVE", "list"));
                Intent cancel = new Intent(PREFIX + "action.CANCEL");

                for (Intent intent : new Intent[] {request("LOAD", "list"), expandRequest("expanded")})
                {
                        IntentServiceController<Audioplayer_1579519301_a85b5eefd9_PlaylistManager> controller =
                                Robolectric.buildIntentService(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.class, intent).create();
                        // The cancel is given to onStartCommand before handleIntent processes the
                        // queued request. That request should then end with exactly one cancelled
                        // error and no success broadcast.
                        controller.get().onStartCommand(cancel, 0, 1);
                        // Cleared after the cancel so that only the request's own broadcasts are
                        // counted.
                        broadcasts.clear();
                        controller.handleIntent();
                        shadowOf(Looper.getMainLooper()).idle();
                        assertEquals(1, broadcasts.size());
                        // "action.EXPAND" does not end with "LOAD", so the second pass expects
                        // CANCELLED_EXPANDING.
                        assertBroadcast("ERROR", intent.getAction().endsWith("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING",
                                broadcasts.get(0));
                        controller.destroy();
                }
                // Neither cancelled request may change the current playlist.
                assertSame(source, Audioplayer_1579519301_a85b5eefd9_PlaylistManager.getCurrentPlaylist());
        }

        @Test
        public void statusIsReadFromAnotherContext()
        {
                // With no STATUS stored yet, the status reads as UNKNOWN.
                assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1579519301_a85b5eefd9_PlaylistManager.readStatus(app));
                // Each expected string lists isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding in that order. EXPANDING makes all three true, LOADING and
                // SAVING one each, and SAVED none.
                String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
                        {"SAVING", "false false true"}, {"SAVED", "false false false"}};
                for (String[] c : cases)
                {
                        // The preferences file is named by PREFIX without its final character.
                        // commit() writes synchronously, so the static readers see the value at
                        // once.
                        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                                .edit().putString("STATUS", c[0]).commit();
                        assertEquals(c[1], Audioplayer_1579519301_a85b5eefd9_PlaylistManager.isExpanding(app) + " "
                                + Audioplayer_1579519301_a85b5eefd9_PlaylistManager.isLoadingOrExpanding(app) + " "
                                + Audioplayer_1579519301_a85b5eefd9_PlaylistManager.isSavingOrExpanding(app));
                }
        }
}
