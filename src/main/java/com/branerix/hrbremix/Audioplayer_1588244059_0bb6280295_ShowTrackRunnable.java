/*
 * Fills the info fields of the outer Audioplayer_1588244059_0bb6280295 for one AudioItem from its
 * title and description only, blanking artist, album, genre and comment, then shows the dialog.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244059_0bb6280295_ShowTrackRunnable implements Runnable {
    final Audioplayer_1588244059_0bb6280295 outer;
    final AudioItem item;

    Audioplayer_1588244059_0bb6280295_ShowTrackRunnable(final Audioplayer_1588244059_0bb6280295 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    /**
     * Shows the item info dialog without any track info
     */
    public final void run() {

        outer.removeDialog(3);
        // Any track info lookup is cancelled before the fields are written, so the dialog is built
        // from the item alone.
        Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(outer);
        Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(outer);
        outer.itemInfoReady = true;
        outer.showDialog(2);
    }
}
