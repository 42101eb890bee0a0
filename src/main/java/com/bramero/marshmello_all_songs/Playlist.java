/*
 * Models a playlist and the two ways one is produced. PlaylistLoader reads or writes a JSON file
 * in private storage, and PlaylistExpander builds a playlist from parallel string arrays. Both
 * helpers keep a volatile state that another thread may set to CANCELLED. They check it between
 * units of work, stop early, and set FINISHED only if they are not cancelled at that moment. The
 * package-private constructor copies what a loader read, and build copies what an expander
 * collected, so the resulting Playlist never shares its track list with either helper.
 */
package com.bramero.marshmello_all_songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, the source it was made from and its tracks. PlaylistLoader reads and writes
 * it as JSON in the app's private files, and PlaylistExpander builds it from track arrays.
 */
public class Playlist {
    /**
     * Immutable. Any field may be null, because load reads absent keys as null.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String sourceName;
    public String sourceId;
    public String sourceTitle;
    public String sourceDescription;
    public String sourceType;
    /**
     * The reference is final but the list is mutable, and the copy constructor and build fill it
     * with addAll.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Takes what the loader read. The context is taken as the manager passes it; copying needs
     * none.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist is null until a load has parsed the file or the one-argument constructor
        // has set it, so this constructor must follow one of those.
        Playlist read = loader.playlist;
        this.id = read.id;
        this.sourceName = read.sourceName;
        this.sourceId = read.sourceId;
        this.sourceTitle = read.sourceTitle;
        this.sourceDescription = read.sourceDescription;
        this.sourceType = read.sourceType;
        this.tracks.addAll(read.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of the given name. Another
     * thread may set state to CANCELLED to stop a running load.
     */
    public static class PlaylistLoader {
        public enum PlaylistLoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile because the owner's main thread writes CANCELLED while the worker thread reads
         * it.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
        /** When the playlist was saved, in ms. */
        public long timestamp;
        /**
         * Set by load once parsing succeeds, or given to the one-argument constructor for save.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Contents that are not a
         * playlist leave the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves playlist unchanged.
            if (isCancelled()) {
                return;
            }
            this.state = PlaylistLoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is buffered before parsing. A missing file throws
            // FileNotFoundException here while the state is RUNNING.
            try (InputStream input = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation stops the reading between 8192-byte chunks. The parse below still
                // runs on whatever was read.
                while ((count = input.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // All bytes are decoded at once, so a multi-byte UTF-8 character split across two
                // chunks still decodes correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                // A missing key reads as null instead of throwing.
                read.id = json.optString("id", null);
                read.sourceName = json.optString("sourceName", null);
                read.sourceId = json.optString("sourceId", null);
                read.sourceTitle = json.optString("sourceTitle", null);
                read.sourceDescription = json.optString("sourceDescription", null);
                read.sourceType = json.optString("sourceType", null);
                // tracks and timestamp are required: getJSONArray and getLong throw JSONException
                // when they are missing, which sets FAILED before playlist is assigned.
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel during this loop keeps the tracks read so far. The partial playlist is
                // still stored, but the state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = read;
                if (!isCancelled()) {
                    this.state = PlaylistLoaderState.FINISHED;
                }
            } catch (JSONException e) {
                this.state = PlaylistLoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of saving, which becomes timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = PlaylistLoaderState.RUNNING;
            // The same value goes into the file and into timestamp, so a later load of this file
            // reads back exactly this timestamp.
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", now);
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and read back as null by optString.
                json.put("id", this.playlist.id);
                json.put("sourceName", this.playlist.sourceName);
                json.put("sourceId", this.playlist.sourceId);
                json.put("sourceTitle", this.playlist.sourceTitle);
                json.put("sourceDescription", this.playlist.sourceDescription);
                json.put("sourceType", this.playlist.sourceType);
                JSONArray tracks = new JSONArray();
                for (Track track : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // The JSON is built before the file is opened, so a failure here leaves the
                // existing file untouched.
                this.state = PlaylistLoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the file's contents. If the write throws, the IOException
            // propagates and the state stays RUNNING.
            try (OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // timestamp changes only after the write has succeeded.
            this.timestamp = now;
            this.state = PlaylistLoaderState.FINISHED;
        }
    }

    /**
     * Builds the expanded playlist of a source: one track for each entry of the arrays.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        /**
         * The caller sets the source fields directly before build. id and sourceName are fixed at
         * construction.
         */
        public String sourceId;
        public String sourceTitle;
        public String sourceDescription;
        public String sourceType;
        private final String id;
        private final String sourceName;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String sourceName) {
            this.id = id;
            this.sourceName = sourceName;
        }

        public void cancel() {
            this.state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * The arrays are parallel: index i of each one forms a track, and files sets the count. If
         * files has 3 entries and titles has 2, ArrayIndexOutOfBoundsException is thrown at i = 2.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing and returns itself, so build can still be chained.
            if (isCancelled()) {
                return this;
            }
            this.state = PlaylistExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Calling expand again appends to the same list rather than replacing it.
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                this.state = PlaylistExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * Works in any state: a cancelled expansion still yields a playlist holding the tracks
         * added before the cancel.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.sourceName = this.sourceName;
            playlist.sourceId = this.sourceId;
            playlist.sourceTitle = this.sourceTitle;
            playlist.sourceDescription = this.sourceDescription;
            playlist.sourceType = this.sourceType;
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }
    }
}
