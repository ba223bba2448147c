package com.branerix.hrbremix;

final class AudioplayerActivity$17 implements TrackInfoListener
{
	final/* synthetic */Audioplayer_1588244059_0bb6280295	this$0;
	final/* synthetic */AudioItem						val$item;

	AudioplayerActivity$17(Audioplayer_1588244059_0bb6280295 this$0, AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is shown even when trackInfo is null, with artist, album and genre left blank.
		this.this$0.removeDialog(3);
		Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		// The comment is always cleared and the description always comes from the item, whether or
		// not track info arrived.
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.this$0);
		this.this$0.itemInfoReady = true;
		Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
