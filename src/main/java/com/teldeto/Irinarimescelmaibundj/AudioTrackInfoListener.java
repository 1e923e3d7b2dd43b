/*
 * Handles a track-info result for Audio368659: closes dialog 3, clears trackInfoTask and
 * trackInfoItem, copies the item's title and description plus the result's artist, album and year,
 * and resets scrollY to the top. It sets showingTrackInfo before calling updateControls and
 * showing dialog 2.
 */
package com.teldeto.Irinarimescelmaibundj;

final class AudioTrackInfoListener implements TrackInfoCallback
{
	final Audio368659 audio;
	final AudioItem item;

	AudioTrackInfoListener(Audio368659 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackTitle = item.title;
		// Null info blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
