package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5$17
    implements TrackInfoListener
{

    final Audioplayer_1588244061_8e562f89b5 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first; dialog 2 is shown only after every info field and
        // trackInfoShown are set.
        owner.removeDialog(3);
        Audioplayer_1588244061_8e562f89b5.access$5300(owner);
        owner.infoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings, never null.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is always cleared, whatever trackinfo holds.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1588244061_8e562f89b5.access$5100(owner);
        owner.trackInfoShown = true;
        Audioplayer_1588244061_8e562f89b5.access$5500(owner);
        owner.showDialog(2);
    }

    Audioplayer_1588244061_8e562f89b5$17(Audioplayer_1588244061_8e562f89b5 audioplayer_1588244061_8e562f89b5, AudioItem audioitem)
    {
        owner = audioplayer_1588244061_8e562f89b5;
        item = audioitem;
    }
}
