package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5_TrackInfoListener
    implements TrackInfoListener
{

    final Audioplayer_1588244059_0bb6280295 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first; dialog 2 is shown only after every info field and
        // itemInfoReady are set.
        owner.removeDialog(3);
        Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(owner);
        owner.infoTitle = item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, never null.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(owner);
        owner.itemInfoReady = true;
        Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(owner);
        owner.showDialog(2);
    }

    Audioplayer_1588244061_8e562f89b5_TrackInfoListener(Audioplayer_1588244059_0bb6280295 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
