/*
 * Fills the info fields of Audio368663 for one item from a track-info result, refreshes the
 * display, marks the info ready, updates the controls and shows dialog 2.
 */
package com.teldeto.Irinarimescelmaibundj;

final class AudioSecondTrackInfoListener implements TrackInfoCallback
{
	final Audio368663 audio;
	final AudioItem item;

	AudioSecondTrackInfoListener(Audio368663 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.hideProgress();
		audio.infoTitle = item.title;
		// Title and description always come from the item; the year goes into infoDetails, and a
		// null result blanks artist, album and details.
		if(trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoDetails = trackinfo.year;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoDetails = "";
		}
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.updateControls();
		audio.showDialog(2);
	}
}
