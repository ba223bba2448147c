package com.branerix.hrbremix;

/**
 * Shows only the title and description, with album, artist and year blank.
 */
final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem audioItem;

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearInfo();
        // Runs before the fields are filled and before trackInfoReady is set.
        outer.updateIcyInfo();
        outer.infoTitle = audioItem.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        outer.updateInfo();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
