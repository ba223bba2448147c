package com.branerix.hrbremix;

/**
 * Sets the same fields as the null-info path in AudioplayerActivity$17, but calls resetItemInfoDialog()
 * before itemInfoReady is set.
 */
final class AudioplayerActivity$18 implements Runnable
{
	final/* synthetic */Audioplayer_1588244059_0bb6280295	this$0;
	final/* synthetic */AudioItem						val$item;

	AudioplayerActivity$18(Audioplayer_1588244059_0bb6280295 this$0, AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.this$0);
		Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.this$0);
		this.this$0.itemInfoReady = true;
		this.this$0.showDialog(2);
	}
}
