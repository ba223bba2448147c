/*
 * Handles a finished track info lookup for one AudioItem: artist, album and genre come from the
 * TrackInfo, title and description from the item, and comment is always blank.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244059_0bb6280295_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1588244059_0bb6280295 outer;
    final AudioItem item;

    Audioplayer_1588244059_0bb6280295_TrackInfoListener(final Audioplayer_1588244059_0bb6280295 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    /**
     * Fills the item info dialog with the retrieved track info and shows it
     */
    public final void onTrackInfo(final TrackInfo trackInfo) {

        outer.removeDialog(3);

        Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(outer);

        outer.infoTitle = item.title;
        // A null TrackInfo leaves artist, album and genre empty, so the dialog still opens with
        // the title and description.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(outer);
        outer.itemInfoReady = true;
        // Here the dialog is reset after its fields are updated, whereas ShowTrackRunnable resets
        // it before updating.
        Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(outer);
        outer.showDialog(2);
    }
}
