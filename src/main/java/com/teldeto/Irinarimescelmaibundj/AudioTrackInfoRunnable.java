package com.teldeto.Irinarimescelmaibundj;

final class AudioTrackInfoRunnable implements Runnable
{
	final Audio368659 audio;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio368659 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the listener given null info, except that updateControls runs before
		// trackInfoReady is set.
		audio.removeDialog(3);
		audio.hideProgress();
		audio.updateControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoDetails = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
