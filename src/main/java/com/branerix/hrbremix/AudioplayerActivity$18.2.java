package com.branerix.hrbremix;

/**
 * Sets the same fields as the null-info path in AudioplayerActivity$17, but calls updateSeekBar()
 * before infoLoaded is set.
 */
final class AudioplayerActivity$18 implements Runnable
{
	final/* synthetic */AudioplayerActivity	this$0;
	final/* synthetic */AudioItem						val$item;

	AudioplayerActivity$18(AudioplayerActivity this$0, AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.setStatusData();
		this.this$0.updateSeekBar();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.updateTextMetaData();
		this.this$0.infoLoaded = true;
		this.this$0.showDialog(2);
	}
}
