/*
 * Holds a playlist as plain fields, with its tracks spread over four arrays in which index i of
 * each names the same track. Two helpers produce such playlists. PlaylistLoader reads one from, or
 * writes one to, a private app file as a single JSON object. It steps a volatile mode from QUEUED
 * through RUNNING to DONE or FAILED, and a cancel from another thread can pin that mode at
 * CANCELLED. PlaylistExpander collects metadata and appended tracks and builds a new playlist from
 * them, honouring the same kind of cancel. Neither helper copies what it hands out: callers get
 * the loaded or built object itself.
 */
package com.oblarix.nussadanrara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id and title, its metadata, the playback state, and its tracks as four parallel
 * arrays holding each track's file, title, description and track type.
 */
public class Playlist {
    String id;
    String title;
    String creator;
    String info;
    String annotation;
    String image;
    String genre;
    /**
     * Index into the track arrays; a file without this key loads it as 0.
     */
    int currentTrack;
    /**
     * repeatMode and position are stored and restored as they stand, and a missing key loads as 0.
     */
    int repeatMode;
    long position;
    /**
     * A missing key loads as false.
     */
    boolean shuffle;
    /**
     * files, titles, descriptions and trackTypes are parallel. Any of them may be null: toJson
     * then leaves its key out, and fromJson restores it as null.
     */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /**
     * Loads a playlist from, or saves one to, a private app file holding one JSON object with
     * every field of the playlist and the time it was saved.
     */
    static class PlaylistLoader {
        /**
         * CANCELLED is terminal because moveTo never leaves it, so a cancel wins over every later
         * step.
         */
        enum LoadMode { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the playlist services set it to CANCELLED on the main thread while
         * load runs on their worker thread.
         */
        volatile LoadMode mode = LoadMode.QUEUED;

        /**
         * The time the loaded playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Set only by the saving constructor or by a successful load, and never cleared.
         */
        private Playlist playlist;

        /**
         * A loader for load and read.
         */
        PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isQueued() {
            return mode == LoadMode.QUEUED;
        }

        boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        boolean isFailed() {
            return mode == LoadMode.FAILED;
        }

        boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        /**
         * Reads the playlist saved in the app file filename. A missing file throws
         * FileNotFoundException and a read error IOException. A cancel stops the read, and a file
         * that does not parse leaves the loader FAILED without an exception.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts opens no file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            moveTo(LoadMode.RUNNING);
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file while the resource is
            // set up, so the catch below marks the loader FAILED and rethrows.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked between chunks of up to 4096 chars, so a cancel takes effect within
                    // one chunk. The partial text is dropped and the mode stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            catch (IOException e) {
                // After a cancel this keeps CANCELLED, but the exception still propagates.
                moveTo(LoadMode.FAILED);
                throw e;
            }
            // timestamp and playlist are assigned only after both parses succeed, so a bad file
            // leaves them as they were. A file lacking timestamp fails here even when every other
            // key is present.
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(LoadMode.DONE);
            }
            catch (JSONException e) {
                // The exception is swallowed, so a caller can tell a parse failure only through
                // isFailed.
                moveTo(LoadMode.FAILED);
            }
        }

        /**
         * Returns the playlist that load read, or null if none was read.
         */
        Playlist read(Context context) {
            // context is not used. The result is whatever the field holds, which for a loader
            // built to save is the playlist it was given.
            return playlist;
        }

        /**
         * Writes the playlist to the app file filename with the current time as its timestamp.
         * A cancel does not stop a save.
         */
        void save(Context context, String filename) throws IOException {
            // Going RUNNING here does not undo a cancel, since moveTo keeps CANCELLED.
            moveTo(LoadMode.RUNNING);
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The whole JSON text is built in memory, encoded as UTF-8 and written in one
                // call. For files {"a.mp3"}, for example, the object holds "files":["a.mp3"]
                // beside the other keys.
                out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                // Wrapped so that callers handle a single exception type for every save failure.
                moveTo(LoadMode.FAILED);
                throw new IOException(e);
            }
            catch (IOException e) {
                moveTo(LoadMode.FAILED);
                throw e;
            }
            // Reached only after the stream has closed without error, so DONE means the file was
            // fully written.
            moveTo(LoadMode.DONE);
        }

        /**
         * Sets mode unless a cancel has already set it to CANCELLED.
         */
        private void moveTo(LoadMode next) {
            if (mode != LoadMode.CANCELLED) {
                mode = next;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // put drops a key whose value is null, and fromJson reads a missing key back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            json.put("genre", playlist.genre);
            json.put("currentTrack", playlist.currentTrack);
            json.put("repeatMode", playlist.repeatMode);
            json.put("position", playlist.position);
            json.put("shuffle", playlist.shuffle);
            json.put("files", toJsonArray(playlist.files));
            json.put("titles", toJsonArray(playlist.titles));
            json.put("descriptions", toJsonArray(playlist.descriptions));
            json.put("trackTypes", toJsonArray(playlist.trackTypes));
            return json;
        }

        private static JSONArray toJsonArray(String[] values) {
            // Keeps the order of the elements, so index i still lines up across the four arrays
            // after a round trip.
            return values == null ? null : new JSONArray(Arrays.asList(values));
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // optString with a null fallback gives null for a key that toJson dropped. The numbers
            // and the boolean below fall back to 0 and false.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            playlist.genre = json.optString("genre", null);
            playlist.currentTrack = json.optInt("currentTrack");
            playlist.repeatMode = json.optInt("repeatMode");
            playlist.position = json.optLong("position");
            playlist.shuffle = json.optBoolean("shuffle");
            playlist.files = fromJsonArray(json.optJSONArray("files"));
            playlist.titles = fromJsonArray(json.optJSONArray("titles"));
            playlist.descriptions = fromJsonArray(json.optJSONArray("descriptions"));
            playlist.trackTypes = fromJsonArray(json.optJSONArray("trackTypes"));
            return playlist;
        }

        /**
         * A JSONException from getString reaches load, which marks the loader FAILED.
         */
        private static String[] fromJsonArray(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a new playlist with the given id and title from the metadata set on it and its
     * tracks. The track arrays start empty; addTracks appends to them.
     */
    static class PlaylistExpander {
        /**
         * build copies these metadata fields as they stand when it runs; callers set them directly
         * beforehand.
         */
        String id;
        String title;
        String creator;
        String info;
        String annotation;
        String image;
        String genre;
        int currentTrack;
        int repeatMode;
        long position;
        boolean shuffle;
        /**
         * The arrays start empty rather than null, so a playlist built without any addTracks call
         * has zero-length track arrays.
         */
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];

        /**
         * Volatile because the playlist services cancel the expander on the main thread while it
         * runs on their worker thread.
         */
        private volatile PlaylistLoader.LoadMode mode = PlaylistLoader.LoadMode.QUEUED;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the given tracks to the track arrays. A null array, here or in the track
         * arrays, counts as empty.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander ignores further tracks. Returning this lets calls chain, as in
            // addTracks(...).addTracks(...).build().
            if (!isCancelled()) {
                mode = PlaylistLoader.LoadMode.RUNNING;
                // Each array grows on its own, so index i names one track only while every call
                // passes arrays of equal length. For example, files {a} with titles null, then
                // files {b} with titles {B}, gives files {a,b} and titles {B}, which pairs B with
                // a.
                this.files = append(this.files, files);
                this.titles = append(this.titles, titles);
                this.descriptions = append(this.descriptions, descriptions);
                this.trackTypes = append(this.trackTypes, trackTypes);
            }
            return this;
        }

        /**
         * Returns the new playlist, or null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.genre = genre;
            playlist.currentTrack = currentTrack;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            playlist.shuffle = shuffle;
            // The built playlist shares these arrays. A later addTracks replaces the expander's
            // arrays with new ones, so the built playlist keeps its tracks.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            mode = PlaylistLoader.LoadMode.DONE;
            return playlist;
        }

        void cancel() {
            mode = PlaylistLoader.LoadMode.CANCELLED;
        }

        boolean isCancelled() {
            return mode == PlaylistLoader.LoadMode.CANCELLED;
        }

        boolean isRunning() {
            return mode == PlaylistLoader.LoadMode.RUNNING;
        }

        boolean isQueued() {
            return mode == PlaylistLoader.LoadMode.QUEUED;
        }

        /**
         * Always returns a new array. For example, {a,b} and {c} give {a,b,c}, and null with null
         * gives a zero-length array.
         */
        private static String[] append(String[] tracks, String[] added) {
            List<String> all = new ArrayList<>();
            if (tracks != null) {
                all.addAll(Arrays.asList(tracks));
            }
            if (added != null) {
                all.addAll(Arrays.asList(added));
            }
            return all.toArray(new String[0]);
        }
    }
}
