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
		// Only codes -3 and -1 store the message; every other code is ignored.
		if ((code == -3) || (code == -1))
			audio.downloadMessage = message;
	}
}
