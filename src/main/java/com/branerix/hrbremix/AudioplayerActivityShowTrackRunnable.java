/*
 * Fills the activity's info fields for one item from only its title and description, then shows
 * dialog 2 built from those fields.
 */
package com.branerix.hrbremix;

/**
 * Sets the same fields as the null-info path in AudioplayerActivityTrackInfoListener, but calls resetItemInfoDialog()
 * before itemInfoReady is set.
 */
final class AudioplayerActivityShowTrackRunnable implements Runnable
{
	final Audioplayer_1588244059_0bb6280295 outer;
	final AudioItem item;

	AudioplayerActivityShowTrackRunnable(Audioplayer_1588244059_0bb6280295 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.outer);
		// Because itemInfoView is null after this call, the updateItemInfoDialog call below writes
		// nothing, and showDialog(2) builds a fresh dialog that onCreateDialog fills from the
		// fields set here.
		Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.outer);
		// This must be true before showDialog(2), or onCreateDialog returns null and no dialog
		// appears.
		this.outer.itemInfoReady = true;
		this.outer.showDialog(2);
	}
}
