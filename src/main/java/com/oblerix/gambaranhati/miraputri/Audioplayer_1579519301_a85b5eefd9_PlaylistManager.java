package com.oblerix.gambaranhati.miraputri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are caught earlier, on the main thread, in onStartCommand. Each step records its status
 * in shared preferences and reports its result through local broadcasts.
 */
public class Audioplayer_1579519301_a85b5eefd9_PlaylistManager extends IntentService
{
        /**
         * Action strings for incoming requests. CANCEL is acted on in onStartCommand, before the
         * request is queued, so it can interrupt work that is already running.
         */
        private static final String INTENT_ACTION_LOAD_PLAYLIST =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.action.LOAD";
        private static final String INTENT_ACTION_EXPAND_PLAYLIST =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.action.EXPAND";
        private static final String INTENT_ACTION_SAVE_PLAYLIST =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.action.SAVE";
        private static final String INTENT_ACTION_CANCEL_MANAGER =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.action.CANCEL";

        /**
         * Local broadcasts sent when a request finishes. ERROR and PLAYLIST_NOT_LOADED carry the
         * status name under INTENT_EXTRA_STATUS, so listeners can tell why it failed.
         */
        private static final String BROADCAST_PLAYLIST_SAVED =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.broadcast.ERROR";
        private static final String BROADCAST_PLAYLIST_LOADED =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        /**
         * These extra keys do not start with getNamePrefix().
         */
        private static final String INTENT_EXTRA_FILENAME =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.FILENAME";
        private static final String INTENT_EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String INTENT_EXTRA_STATUS =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.STATUS";
        private static final String INTENT_EXTRA_PLAYLIST_ID =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.PLAYLIST_ID";
        private static final String INTENT_EXTRA_FILES_RES_ID =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.FILES_RES_ID";
        private static final String INTENT_EXTRA_TITLES_RES_ID =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.TITLES_RES_ID";
        private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
                "com.oblerix.gambaranhati.miraputri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Preference file holding the last status. Other components read it through readStatus
         * without binding to the service.
         */
        private static final String SAVED_PLAYLIST_PREFS =
                "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager";
        private static final String SAVED_PLAYLIST_STATUS = "STATUS";

        /**
         * Static so the playlist outlives this service instance, which IntentService stops once
         * its queue is empty. The worker thread writes it on load and expand, and callers write it
         * through setCurrentPlaylist.
         */
        private static Playlist currentPlaylist = null;

        /**
         * Volatile because onStartCommand writes these on the main thread while onHandleIntent
         * reads them on the worker thread. Once set, cancelled stays true for the rest of this
         * instance, so load and expand requests queued after a cancel also end as cancelled.
         */
        private volatile boolean cancelled = false;
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Held in fields, not locals, so a cancel arriving on the main thread can reach the
         * operation in progress.
         */
        private volatile Playlist.PlaylistFile playlistFile = null;
        private volatile Playlist.PlaylistExpander playlistExpander = null;
        private LocalBroadcastManager broadcastManager = null;

/**
         * Instantiates a new playlist manager service with the default name.
         */
        public Audioplayer_1579519301_a85b5eefd9_PlaylistManager()
        {
                // IntentService uses this name for its worker thread.
                super(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.class.getSimpleName());
        }

/*
         * Intent handling routines
         */

/**
         * Creates an intent to load a specified playlist, without a maximum age (i.e., even if the
         * file is older than a day, it will be loaded).
         */
        static Intent createLoadIntent(Context context, String filename)
        {
                Intent intent = new Intent(INTENT_ACTION_LOAD_PLAYLIST, null, context,
                        Audioplayer_1579519301_a85b5eefd9_PlaylistManager.class);

                // The age is written as 0 rather than left out. onHandleIntent defaults a missing
                // age to one day, while 0 turns the staleness check off.
                intent.putExtra(INTENT_EXTRA_FILENAME, filename);

                // Do not set a maximum age
                intent.putExtra(INTENT_EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);

                return intent;
        }

/**
         * Returns the prefix shared by the names used by the playlist manager.
         */
        public static String getNamePrefix()
        {
                // Matches the start of the action and broadcast strings and of the preference file
                // name.
                return "com.oblerix.gambaranhati.miraputri.Audioplayer_1579519301_a85b5eefd9.PlaylistManager.";
        }

/**
         * Stores the current playlist.
         * @param playlist the new current playlist.
         */
        static void setCurrentPlaylist(Playlist playlist)
        {
                currentPlaylist = playlist;
        }

/**
         * Returns the current playlist.
         */
        static Playlist getCurrentPlaylist()
        {
                return currentPlaylist;
        }

/*
         * Playlist file management routines
         */

/**
         * Loads a playlist file into a temporary buffer, and returns a new Playlist object that was
         * successfully read from the file and validated. If no file could be read or successfully
         * validated, or if the playlist is too old, null is returned.
         *
         * @param filename file to read
         * @param maxPlaylistAge max age to read playlist
         * @return a valid Playlist, or null.
         */
        private Playlist loadPlaylist(String filename, long maxPlaylistAge)
        {
                // Sets the status to STALE, NOT_FOUND, ERROR_LOADING or FRESH. It leaves the
                // status unchanged when the read is cancelled or ends in state FAILED without an
                // exception. onHandleIntent decides what to report from the return value and the
                // cancel flags.
                Playlist playlist = null;

                // Initialize the file buffer
                this.playlistFile = new Playlist.PlaylistFile();

                // If successfully initialized, load the file
                if (this.playlistFile != null)
                {
                        try
                        {
                                // Load the playlist file, noting what time we started
                                long startTime = System.currentTimeMillis();
                                // The buffer is already in the field, so a cancel from the main
                                // thread can mark it CANCELLED while this read runs. The result is
                                // then discarded below.
                                this.playlistFile.read(this, filename);

                                if (this.playlistFile.isCancelled())
                                {
                                        // Loading was cancelled; no playlist is created
                                }
                                else
                                {
                                        // Check that loading did not fail
                                        boolean hasFailed = (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED);
                                        if (hasFailed == false)
                                        {
                                                // Determine how old the file is and whether it is stale
                                                long fileAge = startTime - this.playlistFile.timestamp;
                                                // A maxPlaylistAge of 0 or less disables the check.
                                                // A negative age, meaning a timestamp later than
                                                // startTime, also counts as stale. Example: a limit
                                                // of 86400000 with the file written 90000000 ms
                                                // before startTime gives STALE.
                                                if (maxPlaylistAge > 0 && (fileAge < 0 || fileAge > maxPlaylistAge))
                                                {
                                                        // The file is too old. Reject it.
                                                        setStatus(PlaylistStatus.STALE);
                                                }
                                                else
                                                {
                                                        // The file loaded and was not too old. Consume it.
                                                        playlist = new Playlist(this.playlistFile, this);
                                                        // The status is saved before AudioService is told,
                                                        // so a status read during that callback already
                                                        // shows FRESH.
                                                        setStatus(PlaylistStatus.FRESH);

                                                        // Notify the audio service about the loaded playlist
                                                        AudioService.onPlaylistLoaded(playlist);
                                                }
                                        }
                                }
                        }
                        catch (FileNotFoundException ex)
                        {
                                // The playlist file does not exist
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException ex)
                        {
                                // The playlist file could not be read
                                ex.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                // Return the newly loaded playlist or null if none loaded
                return playlist;
        }

/**
         * Saves a specified playlist to the specified file.
         * @param playlist the playlist to save.
         */
        private void savePlaylist(Playlist playlist, String filename)
        {
                // A null playlist, or a null or empty filename, skips the write and ends in
                // ERROR_SAVING with an error broadcast.
                boolean saved = false;

                // Validate the arguments
                if (playlist != null && filename != null && !"".equals(filename))
                {
                        // Update the status to reflect saving the playlist file.
                        setStatus(PlaylistStatus.SAVING);

                        // Create a playlist file to save to
                        playlistFile = new Playlist.PlaylistFile(playlist);
                        if (playlistFile != null)
                        {
                                try
                                {
                                        // Save the playlist file
                                        playlistFile.write(this, filename);
                                        saved = true;
                                }
                                catch (IOException ex)
                                {
                                        // Playlist cannot be saved
                                        ex.printStackTrace();
                                }
                        }
                }

                if (saved == true)
                {
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                }
                else
                {
                        // The status is set first because broadcastError reads the status field
                        // for its payload.
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
        }

/**
         * Broadcasts that a playlist has been saved.
         * @param filename name of the saved file.
         */
        private void broadcastPlaylistSaved(String filename)
        {
                // broadcastManager is assigned in onCreate, so the broadcast helpers work only
                // after the service has been created.
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
        }

/**
         * Broadcasts an error together with the current status.
         * @param filename name of the file involved, or null.
         * @param playlistId ID of the playlist involved, or null.
         */
        private void broadcastError(String filename, String playlistId)
        {
                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_ERROR);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Sends the status field as it stands, so callers must set the failing status
                // before calling.
                errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                if (filename != null)
                {
                        errorIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                }
                if (playlistId != null)
                {
                        errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcastManager.sendBroadcast(errorIntent);
        }

/**
         * Saves the status preference.
         * @param status enumeration describing the status of the playlist.
         */
        private void setStatus(PlaylistStatus status)
        {
                // The field feeds broadcasts from this instance. The preference copy serves
                // readStatus in other components and remains after the service stops.
                this.status = status;
                saveStatus(SAVED_PLAYLIST_STATUS, status);
        }

/**
         * Saves the status preference.
         * @param key preference key under which the status is stored.
         * @param status enumeration describing the status of the playlist.
         */
        private void saveStatus(String key, PlaylistStatus status)
        {
                SharedPreferences sharedPreferences = getSharedPreferences(SAVED_PLAYLIST_PREFS, MODE_PRIVATE);
                if (sharedPreferences != null)
                {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null)
                        {
                                editor.putString(key, status.name());
                                // commit writes synchronously, so a readStatus call made after
                                // this returns sees the new value. It runs on the calling thread,
                                // which is the worker thread for queued requests.
                                editor.commit();
                        }
                }
        }

/**
         * Restores the status preference.
         * @param contextWrapper context used to read the preferences.
         * @return the status of the playlist.
         */
        static PlaylistStatus readStatus(ContextWrapper contextWrapper)
        {
                // Returns UNKNOWN when nothing has been stored yet. The stored text must be a
                // PlaylistStatus name, because valueOf throws IllegalArgumentException for any
                // other string.
                PlaylistStatus status = PlaylistStatus.UNKNOWN;

                SharedPreferences sharedPreferences =
                        contextWrapper.getSharedPreferences(SAVED_PLAYLIST_PREFS, MODE_PRIVATE);
                if (sharedPreferences != null)
                {
                        // Get the last stored status
                        if (sharedPreferences.contains(SAVED_PLAYLIST_STATUS))
                        {
                                status = PlaylistStatus.valueOf(
                                        sharedPreferences.getString(SAVED_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
                        }
                }

                return status;
        }

/**
         * Returns whether the stored status is expanding.
         */
        static boolean isExpanding(ContextWrapper contextWrapper)
        {
                // These read the stored status, not the live field. They answer from any component
                // and even after the service has stopped. A status left at EXPANDING by a process
                // that died mid-expansion still reads as expanding.
                return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }

/**
         * Returns whether the stored status is loading or expanding.
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
        {
                PlaylistStatus status = readStatus(contextWrapper);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

/**
         * Returns whether the stored status is saving or expanding.
         */
        static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
        {
                PlaylistStatus status = readStatus(contextWrapper);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

/*
         * IntentService routines
         */

/*
         * (non-Javadoc)
         * @see android.app.Service#onCreate()
         */
        @Override
        public void onCreate()
        {
                // Perform the base class method
                super.onCreate();

                // Get a handle to the broadcast manager
                broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1579519301_a85b5eefd9_PlaylistManager.this);
        }

/*
         * (non-Javadoc)
         * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                // Process the cancel intent
                if (intent != null)
                {
                        // onStartCommand runs on the main thread before super queues the intent,
                        // so a cancel takes effect while onHandleIntent is still busy. The CANCEL
                        // intent is still passed on and reaches a no-op case in onHandleIntent.
                        String action = intent.getAction();
                        if (INTENT_ACTION_CANCEL_MANAGER.equals(action))
                        {
                                // Cancel the current loading and decoding operation
                                this.cancelled = true;
                                if (playlistFile != null)
                                {
                                        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                                }
                                if (playlistExpander != null)
                                {
                                        playlistExpander.cancel();
                                }

                                // Stop self
                                stopSelf();
                        }
                }

                // Perform the base class method
                return super.onStartCommand(intent, flags, startId);
        }

/*
         * (non-Javadoc)
         * @see android.app.Service#onDestroy()
         */
        @Override
        public void onDestroy()
        {
                // Cancel any loading or expanding still in progress
                if (this.status != PlaylistStatus.SAVING && playlistFile != null &&
                        (playlistFile.state == Playlist.PlaylistFile.State.PENDING ||
                                playlistFile.state == Playlist.PlaylistFile.State.RUNNING))
                {
                        // A file being saved is left alone so its write is not cut short. Only
                        // PENDING or RUNNING work is switched, so finished or FAILED states stay
                        // as they were.
                        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null &&
                        (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING ||
                                playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))
                {
                        playlistExpander.cancel();
                }

                // Perform the base class method
                super.onDestroy();
        }

/**
         * onIntent handler that handles requests to manage playlist files.
         *
         * @param intent containing the action to perform.
         */
        @Override
        protected void onHandleIntent(Intent intent)
        {
                if (intent != null)
                {
                        String action = intent.getAction();
                        if (action != null)
                        {
                                switch (action)
                                {
                                        case INTENT_ACTION_LOAD_PLAYLIST:
                                        {
                                                // Load playlist action
                                                setStatus(PlaylistStatus.LOADING);

                                                // Extract load parameters, the maximum age defaults to one day
                                                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                                                // The default of one day applies only when the
                                                // extra is absent. createLoadIntent always sends 0,
                                                // meaning no limit.
                                                long maxPlaylistAge = intent.getLongExtra(INTENT_EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);

                                                // Validate the parameters
                                                if (filename != null && !"".equals(filename))
                                                {
                                                        // Load the playlist from file
                                                        Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                                                        // Handle early exit
                                                        if (cancelled == true ||
                                                                (playlistFile != null && playlistFile.isCancelled()) ||
                                                                (playlistExpander != null && playlistExpander.isCancelled()))

                                                        {
                                                                // Loading was cancelled
                                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                                // All three flags are checked because a cancel can
                                                                // land after loadPlaylist has returned a playlist.
                                                                // That playlist is then not made current, although
                                                                // AudioService has already been told of it.
                                                                broadcastError(filename, null);
                                                        }
                                                        else if (playlist == null)
                                                        {
                                                                // Broadcast a message to notify listeners that the playlist failed to load
                                                                Intent playlistNotLoadedIntent = new Intent();
                                                                // The status extra holds whatever loadPlaylist left,
                                                                // for example STALE or NOT_FOUND.
                                                                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                                // Notify the broadcast listeners that the playlist failed to load
                                                                playlistNotLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                                                                playlistNotLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

                                                                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                                                        }
                                                        else
                                                        {
                                                                // Broadcast a message to notify listeners that the playlist has loaded
                                                                Intent playlistLoadedIntent = new Intent();
                                                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                                // Store the new playlist as the current playlist
                                                                currentPlaylist = playlist;

                                                                // Notify the broadcast listeners that the playlist has loaded
                                                                playlistLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                                                                // The playlist is made current before this broadcast
                                                                // goes out, so receivers can fetch it through
                                                                // getCurrentPlaylist.
                                                                playlistLoadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                                                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                                                        }
                                                }
                                                else
                                                {
                                                        // The specified filename is invalid
                                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                                        // Reached for a null or empty filename.
                                                        // broadcastError adds the filename only when it is
                                                        // not null.
                                                        broadcastError(filename, null);
                                                }

                                                break;
                                        }
                                        case INTENT_ACTION_EXPAND_PLAYLIST:
                                        {
                                                // Expand playlist action
                                                setStatus(PlaylistStatus.EXPANDING);

                                                // Get the current playlist from where the playlist was loaded
                                                Playlist playlist = null;
                                                // This local shadows the static field. The later
                                                // store of the expanded playlist names the class
                                                // explicitly to reach the field.
                                                Playlist currentPlaylist = Audioplayer_1579519301_a85b5eefd9_PlaylistManager.currentPlaylist;

                                                // Nothing can be expanded without a current playlist
                                                if (currentPlaylist == null)
                                                {
                                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                        broadcastError(null, null);
                                                        break;
                                                }

                                                // Initialize the playlist ID
                                                String currentPlaylistId = currentPlaylist.id;

                                                // Extract expand parameters from the intent. These are IDs of the resources.
                                                int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                                                // All four extras must name string-array resources.
                                                // The default 0 is not a valid resource ID, and
                                                // getStringArray throws Resources.NotFoundException
                                                // for it.
                                                int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                                                int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                                                int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

                                                // Extract parameters used to save the playlist
                                                String playlistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                                                boolean savePlaylist = false;
                                                // Saving needs both the flag and a filename other
                                                // than the empty string.
                                                if (!"".equals(playlistFilename) &&
                                                        intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false))
                                                {
                                                        savePlaylist = true;
                                                }

                                                // Handle early exit
                                                if (cancelled == true)
                                                {
                                                        // The manager was cancelled
                                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                        broadcastError(null, currentPlaylist.id);
                                                        break;
                                                }
                                                else if (currentPlaylist != null)
                                                {
                                                        Resources resources = getResources();
                                                        if (resources != null)
                                                        {
                                                                // Expand the playlist and get a new playlist
                                                                this.playlistExpander = new Playlist.PlaylistExpander(
                                                                        currentPlaylist.id, currentPlaylist.name);
                                                                if (playlistExpander != null)
                                                                {
                                                                        // Store the arguments with the expander
                                                                        playlistExpander.artist = currentPlaylist.artist;
                                                                        playlistExpander.genre = currentPlaylist.genre;
                                                                        playlistExpander.album = currentPlaylist.album;
                                                                        playlistExpander.artwork = currentPlaylist.artwork;

                                                                        // Load the resource arrays
                                                                        String[] filesKeys = resources.getStringArray(filesResId);
                                                                        String[] titlesKeys = resources.getStringArray(titlesResId);
                                                                        String[] descriptionsKeys = resources.getStringArray(descriptionsResId);
                                                                        String[] trackTypesKeys = resources.getStringArray(trackTypesResId);

                                                                        // Expand the playlist files
                                                                        playlist = playlistExpander.expand(
                                                                                filesKeys, titlesKeys, descriptionsKeys, trackTypesKeys).getPlaylist();
                                                                }
                                                        }
                                                }

                                                // Check whether the expander was cancelled
                                                if (playlistExpander != null && playlistExpander.isCancelled())
                                                {
                                                        // Cancel the operation if something terminated it
                                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                        // currentPlaylistId was taken before expansion, so
                                                        // error broadcasts name the source playlist.
                                                        broadcastError(null, currentPlaylistId);
                                                }
                                                else
                                                {
                                                        // Finished expanding playlist
                                                        if (playlist != null)
                                                        {
                                                                setStatus(PlaylistStatus.EXPANDED);
                                                                // AudioService receives the playlist that was
                                                                // expanded, before the static field is switched to
                                                                // the result.
                                                                AudioService.onPlaylistExpanded(currentPlaylist);

                                                                // Broadcast a message to notify listeners that the playlist has been expanded
                                                                Intent playlistExpandedIntent = new Intent();
                                                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                                // Store the new playlist as the current playlist
                                                                Audioplayer_1579519301_a85b5eefd9_PlaylistManager.currentPlaylist = playlist;

                                                                // Notify the broadcast listeners
                                                                playlistExpandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                                                                // The result is made current before this broadcast,
                                                                // so receivers can fetch it through
                                                                // getCurrentPlaylist.
                                                                broadcastManager.sendBroadcast(playlistExpandedIntent);

                                                                // Save the playlist file if requested
                                                                if (savePlaylist == true)
                                                                {
                                                                        // savePlaylist replaces EXPANDED with SAVED or
                                                                        // ERROR_SAVING and sends its own broadcast.
                                                                        savePlaylist(playlist, playlistFilename);
                                                                }
                                                        }
                                                        else
                                                        {
                                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                                broadcastError(null, currentPlaylistId);
                                                        }
                                                }

                                                break;
                                        }
                                        case INTENT_ACTION_SAVE_PLAYLIST:
                                        {
                                                // Save the playlist file
                                                setStatus(PlaylistStatus.SAVING);
                                                // Saves the static current playlist. If none is set,
                                                // or the filename is missing or empty, this ends in
                                                // ERROR_SAVING with an error broadcast.
                                                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));

                                                break;
                                        }
                                        case INTENT_ACTION_CANCEL_MANAGER:
                                        {
                                                // Cancelling is handled in onStartCommand
                                                break;
                                        }
                                }
                        }
                }
        }

}
