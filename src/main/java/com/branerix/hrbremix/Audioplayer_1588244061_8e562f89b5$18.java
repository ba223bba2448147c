package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5$18
    implements Runnable
{

    final Audioplayer_1588244061_8e562f89b5 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Unlike the track info listener, access$5500 runs here before the info fields are set.
        owner.removeDialog(3);
        Audioplayer_1588244061_8e562f89b5.access$5300(owner);
        Audioplayer_1588244061_8e562f89b5.access$5500(owner);
        owner.infoTitle = item.title;
        // Only title and location come from the item; the other fields are empty strings.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1588244061_8e562f89b5.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    Audioplayer_1588244061_8e562f89b5$18(Audioplayer_1588244061_8e562f89b5 audioplayer_1588244061_8e562f89b5, AudioItem audioitem)
    {
        owner = audioplayer_1588244061_8e562f89b5;
        item = audioitem;
    }
}
