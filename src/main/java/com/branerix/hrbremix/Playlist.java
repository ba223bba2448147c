package com.branerix.hrbremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the artist, album, genre and artwork they share. It is saved as JSON
 * in the app's files folder by PlaylistLoader, and built from string arrays by PlaylistExpander.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file (open, then getPlaylist) or writes one (save). The services cancel a
     * running read by setting state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is no playlist sets FAILED
         * without throwing, and a cancel stops the read between tracks.
         */
        public void open(Context context, String filename) throws IOException {
            if (!start()) return;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist(json.getString("id"), json.optString("name"));
                read.artist = json.optString("artist");
                read.album = json.optString("album");
                read.genre = json.optString("genre");
                read.artwork = json.optString("artwork");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    read.items.add(new AudioItem(track.getString("location"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("artist", playlist.artist)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                finish(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Returns false when the loader was cancelled before it started. */
        private boolean start() {
            if (isCancelled()) return false;
            state = LoaderState.RUNNING;
            return true;
        }

        /** A cancel that came in meanwhile stays. */
        private void finish(LoaderState end) {
            if (!isCancelled()) state = end;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from four parallel arrays: the tracks' files, titles, descriptions and
     * track types.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String name;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays of unequal length give no playlist, and neither does a cancel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            int count = files.length;
            if (titles.length == count && descriptions.length == count && trackTypes.length == count) {
                Playlist expanded = new Playlist(id, name);
                expanded.artist = artist;
                expanded.album = album;
                expanded.genre = genre;
                expanded.artwork = artwork;
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) return this;
                    expanded.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                playlist = expanded;
            }
            if (!isCancelled()) state = ExpanderState.DONE;
            return this;
        }

        public Playlist toPlaylist() {
            return isCancelled() ? null : playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
