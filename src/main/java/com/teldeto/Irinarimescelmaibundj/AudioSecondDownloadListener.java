/*
 * Passes one item's stream-info download to Audio368663: a finished download goes to
 * onTrackDownloaded together with the item given at construction.
 */
package com.teldeto.Irinarimescelmaibundj;

final class AudioSecondDownloadListener implements StreamInfoTask.AudioListener
{
	final Audio368663 audio;
	final AudioItem item;

	AudioSecondDownloadListener(Audio368663 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(AudioTrackInfo info)
	{
		audio.onTrackDownloaded(item, info);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only BAD_HTML and NO_STATUS_PAGE store the message; every other code is ignored.
		if ((code == StreamInfoTask.BAD_HTML) || (code == StreamInfoTask.NO_STATUS_PAGE))
			audio.downloadMessage = message;
	}
}
