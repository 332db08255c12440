/*
 * Playlist holds plain fields and a track list; PlaylistLoader reads or writes it as JSON in the
 * app's files folder, and PlaylistExpander builds a new one from parallel arrays. Each helper
 * keeps a volatile state that another thread may set to CANCELLED, and its advance never moves a
 * cancelled state, so cancellation sticks once set.
 */
package com.velvino.mp3popminangoffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: id, name, artwork, album, artist, genre and its tracks. In a file it is one JSON
 * object that also holds the time it was saved.
 */
public class Playlist {

    /**
     * Each field is final; a loaded track has null for any key absent from its JSON object.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String artwork;
    public String album;
    public String artist;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Reads loader.playlist directly, so the loader must hold a playlist, from a load that
        // read one or from the one-argument constructor. The list is new but the Track objects are
        // shared.
        this(loader.playlist.id, loader.playlist.name);
        artwork = loader.playlist.artwork;
        album = loader.playlist.album;
        artist = loader.playlist.artist;
        genre = loader.playlist.genre;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or saves one to, the app's files folder. state may be set to
     * CANCELLED from another thread: a load then stops and stays CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Keeps CANCELLED sticky: once another thread sets it, neither RUNNING, DONE nor FAILED
         * replaces it.
         */
        private void advance(LoaderState next) {
            if (!isCancelled())
                state = next;
        }

        /**
         * A missing file throws FileNotFoundException; content that is not a saved playlist
         * leaves state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            File file = context.getFileStreamPath(filename);
            // Sized from file.length(), which is 0 for a missing file, so the missing case
            // surfaces from the FileInputStream constructor as FileNotFoundException.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            try {
                // id, name, tracks and timestamp are required: getString, getJSONArray and getLong
                // throw JSONException when one is absent, and the catch sets FAILED; the other
                // fields default to null.
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                read.artwork = json.optString("artwork", null);
                read.album = json.optString("album", null);
                read.artist = json.optString("artist", null);
                read.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops adding tracks, but the partial playlist is still stored below and
                // state stays CANCELLED, so callers must check isCancelled before using it.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                advance(LoaderState.DONE);
            } catch (JSONException e) {
                // A JSON error is not thrown: callers tell FAILED apart only through state, while
                // I/O errors still propagate.
                advance(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            // One clock reading is both written into the file and kept in timestamp, so a later
            // load of this file reads back the same value.
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                // JSONObject.put with a null value removes the key, so a null artwork, album,
                // artist or genre is left out, and load's optString turns it back into null.
                json.put("timestamp", now).put("id", playlist.id).put("name", playlist.name)
                        .put("artwork", playlist.artwork).put("album", playlist.album)
                        .put("artist", playlist.artist).put("genre", playlist.genre).put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            timestamp = now;
            // Save does not check cancellation while it works; advance only keeps a CANCELLED
            // state from becoming DONE.
            advance(LoaderState.DONE);
        }
    }

    /**
     * Builds a playlist under a parent's id and name from arrays of track fields.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String artwork;
        public String album;
        public String artist;
        public String genre;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private void advance(ExpanderState next) {
            if (!isCancelled())
                state = next;
        }

        /**
         * Adds one track per file, taking the other fields from the same index of each array.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            advance(ExpanderState.RUNNING);
            // Every array is indexed by the positions of files, so each needs at least
            // files.length elements and extra ones are ignored; for example, 3 files with 2 titles
            // throws ArrayIndexOutOfBoundsException at index 2.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            // Metadata is copied at build time, so fields set on the expander after addTracks but
            // before build still apply.
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            advance(ExpanderState.DONE);
            return playlist;
        }
    }
}
