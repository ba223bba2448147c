package com.branerix.hrbremix;

/**
 * Forwards the download result for one audio item to the activity.
 */
final class AudioPlayerActivity$16 implements Downloader.LoadListener {
    final AudioPlayerActivity outer;
    final AudioItem audioItem;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    // Downloader.LoadListener implementation
    @Override
    public final void onLoaded(LoadResult loadResult) {
        outer.onAudioItemLoaded(audioItem, loadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message. Any other code is dropped.
        if (i == -3 || i == -1) {
            outer.errorMessage = s;
        }
    }
}
