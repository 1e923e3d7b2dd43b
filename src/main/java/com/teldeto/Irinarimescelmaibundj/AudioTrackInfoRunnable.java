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
		// showingTrackInfo is set.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.updateControls();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
