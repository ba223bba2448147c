/*
 * Hands a finished download for one audio item to the player's static result handler. Errors only
 * touch the player's progress message.
 */
package com.branerix.hrbremix;

final class AudioPlayerLoadListener implements Downloader.LoadListener
{
	final Audioplayer_1588244059_0bb6280295 audioPlayer;
	final AudioItem item;
	
	AudioPlayerLoadListener(Audioplayer_1588244059_0bb6280295 audioPlayer, AudioItem item)
	{
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1588244059_0bb6280295.handleLoadResult(audioPlayer, item, loadResult);
	}
	
	@Override
	public final void onError(String message, int type)
	{
		// Only these two error types store the message; any other type is dropped without effect.
		if (type == -3 ||
			type == -1)
		{
			audioPlayer.progressMessage = message;
		}
	}
}
