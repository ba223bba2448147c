/*
 * Hands a finished download for one AudioItem to the player activity's handleLoadResult and, for
 * error codes -3 and -1 only, stores the message as the activity's progressMessage; other error
 * codes are ignored.
 */
package com.branerix.hrbremix;

final class AudioPlayerActivityLoadListener implements Downloader.LoadListener {
    final Audioplayer_1588244059_0bb6280295 outer;
    final AudioItem audioItem;

    AudioPlayerActivityLoadListener(Audioplayer_1588244059_0bb6280295 activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    // Downloader.LoadListener implementation
    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1588244059_0bb6280295.handleLoadResult(outer, audioItem, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            outer.progressMessage = message;
        }
    }
}
