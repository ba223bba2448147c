package com.branerix.hrbremix;

/**
 * Is told of the playlist the playlist services have loaded or expanded. The app has
 * no playback yet, so it only keeps that playlist.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
