package com.branerix.hrbremix;

/**
 * Shows only the title and description, with album, artist and genre blank.
 */
final class AudioPlayerActivityShowTrackRunnable implements Runnable {
    final Audioplayer_1588244059_0bb6280295 outer;
    final AudioItem audioItem;

    AudioPlayerActivityShowTrackRunnable(Audioplayer_1588244059_0bb6280295 activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(outer);
        // Runs before the fields are filled and before itemInfoReady is set.
        Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(outer);
        outer.infoTitle = audioItem.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(outer);
        outer.itemInfoReady = true;
        outer.showDialog(2);
    }
}
