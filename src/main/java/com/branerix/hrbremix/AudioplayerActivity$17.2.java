package com.branerix.hrbremix;

final class AudioplayerActivity$17 implements TrackInfoListener
{
	final/* synthetic */AudioplayerActivity	this$0;
	final/* synthetic */AudioItem						val$item;

	AudioplayerActivity$17(AudioplayerActivity this$0, AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is shown even when trackInfo is null, with artist, album and year left blank.
		this.this$0.removeDialog(3);
		this.this$0.setStatusData();
		this.this$0.infoTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		} else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		// The comment is always cleared and the description always comes from the item, whether or
		// not track info arrived.
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.updateTextMetaData();
		this.this$0.infoLoaded = true;
		this.this$0.updateSeekBar();
		this.this$0.showDialog(2);
	}
}
