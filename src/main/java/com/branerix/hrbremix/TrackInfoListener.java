package com.branerix.hrbremix;

/**
 * Receives the tags read for a track, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
