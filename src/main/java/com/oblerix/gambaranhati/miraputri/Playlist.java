/*
 * Holds a playlist's details and its tracks, whose fields are final, along with two builders.
 * PlaylistFile reads and writes the one-line-per-item JSON file in private storage.
 * PlaylistExpander builds a playlist from parallel arrays. Both builders set their volatile state
 * to RUNNING and move to FINISHED only if no cancel arrived, so a caller checks the state before
 * using the result. Playlist(PlaylistFile, Context) copies what a read produced into a plain
 * Playlist.
 */
package com.oblerix.gambaranhati.miraputri;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist
{
        /**
         * Reading requires id. The other details may be null, both when read back and when
         * expanded.
         */
        public String id;
        public String name;
        public String artist;
        public String genre;
        public String album;
        public String artwork;
        /**
         * The list itself is final; it is only filled, by the copy constructor, by read or by
         * expand.
         */
        public final List<Track> tracks = new ArrayList<>();

        /**
         * Copies the details and tracks of a source playlist, if there is one.
         */
        private Playlist(Playlist source)
        {
                // A null source gives an empty playlist with null details. PlaylistFile() and
                // expand start from this.
                if (source != null)
                {
                        id = source.id;
                        name = source.name;
                        artist = source.artist;
                        genre = source.genre;
                        album = source.album;
                        artwork = source.artwork;
                        // The copy gets a list of its own but shares the Track objects. Since a
                        // Track cannot change, adding to one playlist never alters the other.
                        tracks.addAll(source.tracks);
                }
        }

        /**
         * Makes a playlist from a file that was read and validated.
         */
        Playlist(PlaylistFile file, Context context)
        {
                // A PlaylistFile is a Playlist, so its details and its tracks read so far are
                // copied into a new plain playlist.
                this(file);
        }

        /**
         * One track: its file, title, description and track type.
         */
        public static class Track
        {
                public final String file;
                public final String title;
                public final String description;
                public final String type;

                Track(String file, String title, String description, String type)
                {
                        this.file = file;
                        this.title = title;
                        this.description = description;
                        this.type = type;
                }
        }

        /**
         * The buffer of a playlist file in the app's private storage. The file holds one line of
         * JSON with the details, then one JSON array a track: file, title, description, type.
         */
        public static class PlaylistFile extends Playlist
        {
                /**
                 * A file stays PENDING until read or write first sets RUNNING.
                 */
                public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

                /**
                 * Set to CANCELLED from the main thread by a cancel; a read in progress honours it.
                 */
                public volatile State state = State.PENDING;

                /**
                 * The time the file was written, in milliseconds.
                 */
                public long timestamp;

                public PlaylistFile()
                {
                        super((Playlist) null);
                }

                public PlaylistFile(Playlist playlist)
                {
                        super(playlist);
                }

                public boolean isCancelled()
                {
                        return state == State.CANCELLED;
                }

                /**
                 * Reads the file, line by line until it ends or a cancel arrives. Content that does
                 * not validate leaves the state FAILED.
                 */
                public void read(Context context, String filename) throws IOException
                {
                        state = State.RUNNING;
                        // File.lastModified gives 0 for a missing file. openFileInput then throws
                        // FileNotFoundException, which reaches the caller with the state still
                        // RUNNING.
                        timestamp = context.getFileStreamPath(filename).lastModified();

                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(context.openFileInput(filename), "UTF-8")))
                        {
                                // An empty file gives a null first line, which String.valueOf
                                // turns into "null"; JSONObject rejects that with a JSONException,
                                // so the state becomes FAILED. A missing "id" fails the same way,
                                // while the other keys fall back to null.
                                JSONObject details = new JSONObject(String.valueOf(reader.readLine()));
                                id = details.getString("id");
                                name = details.optString("name", null);
                                artist = details.optString("artist", null);
                                genre = details.optString("genre", null);
                                album = details.optString("album", null);
                                artwork = details.optString("artwork", null);

                                // The cancel is checked before each line. A cancelled read keeps
                                // the tracks it has so far and leaves the state at CANCELLED.
                                for (String line; !isCancelled() && (line = reader.readLine()) != null; )
                                {
                                        JSONArray track = new JSONArray(line);
                                        // Every track line must have exactly four elements. A
                                        // three-element line throws here and ends as FAILED, but
                                        // tracks added from earlier lines stay in the list.
                                        if (track.length() != 4)
                                        {
                                                throw new JSONException(line);
                                        }
                                        tracks.add(new Track(track.getString(0), track.getString(1),
                                                track.getString(2), track.getString(3)));
                                }

                                // FINISHED is set only when the whole file was read with no
                                // cancel.
                                if (!isCancelled())
                                {
                                        state = State.FINISHED;
                                }
                        }
                        catch (JSONException ex)
                        {
                                // Only JSON errors become FAILED; an IOException passes to the
                                // caller.
                                state = State.FAILED;
                        }
                }

                public void write(Context context, String filename) throws IOException
                {
                        // A write does not check for a cancel; it runs to the end or throws.
                        state = State.RUNNING;

                        try (Writer writer = new OutputStreamWriter(
                                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
                        {
                                // JSONObject.put with a null value removes the key. A null artist
                                // is therefore left out of the line, and read's optString fallback
                                // gives null back, so null details survive a round trip.
                                writer.write(new JSONObject().put("id", id).put("name", name)
                                        .put("artist", artist).put("genre", genre).put("album", album)
                                        .put("artwork", artwork) + "\n");

                                for (Track track : tracks)
                                {
                                        // Writes one four-element array per line, the shape that
                                        // read's length check requires.
                                        writer.write(new JSONArray().put(track.file).put(track.title)
                                                .put(track.description).put(track.type) + "\n");
                                }
                        }
                        catch (JSONException ex)
                        {
                                // Callers see a single IOException for both failure kinds. The
                                // state stays RUNNING, as it does when the writer fails.
                                throw new IOException(ex);
                        }

                        // Set only after the writer is closed, so FINISHED means the whole file
                        // was flushed.
                        state = State.FINISHED;
                }
        }

        /**
         * Builds a playlist with the given details and one track per index of the resource arrays.
         */
        public static class PlaylistExpander
        {
                public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

                /**
                 * volatile, because cancel can come from another thread while expand runs.
                 */
                public volatile State state = State.PENDING;
                /**
                 * These optional details are copied into the playlist that expand builds, so they
                 * must be set before the call.
                 */
                public String artist;
                public String genre;
                public String album;
                public String artwork;

                private final String id;
                private final String name;
                /**
                 * Stays null until an expand completes with valid arrays and no cancel.
                 */
                private Playlist playlist = null;

                public PlaylistExpander(String id, String name)
                {
                        this.id = id;
                        this.name = name;
                }

                /**
                 * Builds the playlist, unless the arrays are empty or of different lengths, or
                 * the expansion is cancelled.
                 */
                public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                        String[] trackTypes)
                {
                        state = State.RUNNING;

                        // All four arrays must be non-empty and of one length. For example, with 3
                        // files and 2 titles no playlist is built, getPlaylist returns null, and
                        // the state still ends FINISHED.
                        if (files.length > 0 && titles.length == files.length &&
                                descriptions.length == files.length && trackTypes.length == files.length)
                        {
                                Playlist result = new Playlist((Playlist) null);
                                result.id = id;
                                result.name = name;
                                result.artist = artist;
                                result.genre = genre;
                                result.album = album;
                                result.artwork = artwork;

                                // The cancel is checked before each track, so a long expansion
                                // stops early.
                                for (int i = 0; i < files.length && !isCancelled(); i++)
                                {
                                        result.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                                }

                                // Only a complete playlist is published; a cancelled one is
                                // dropped.
                                if (!isCancelled())
                                {
                                        playlist = result;
                                }
                        }

                        // FINISHED is set even when the arrays were rejected, so a FINISHED state
                        // does not mean a playlist exists. A cancel keeps CANCELLED.
                        if (!isCancelled())
                        {
                                state = State.FINISHED;
                        }

                        // Returning this lets a caller chain the call, as in
                        // expand(...).getPlaylist().
                        return this;
                }

                /**
                 * Null when expand has not built a playlist.
                 */
                public Playlist getPlaylist()
                {
                        return playlist;
                }

                public void cancel()
                {
                        // Only sets the flag; expand sees it at its next check.
                        state = State.CANCELLED;
                }

                public boolean isCancelled()
                {
                        return state == State.CANCELLED;
                }
        }
}
