package com.branerix.hrbremix;

/**
 * The tags read from a track's file; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
