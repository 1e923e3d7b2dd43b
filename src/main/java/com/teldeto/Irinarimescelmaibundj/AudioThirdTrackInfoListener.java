/*
 * Fills the Audio368675 screen's track-info fields from one TrackInfo lookup, then swaps the wait
 * dialog for the track info dialog. Title and description always come from the AudioItem. Artist,
 * album and year come from the result when there is one.
 */
package com.teldeto.Irinarimescelmaibundj;

final class AudioThirdTrackInfoListener
implements TrackInfoCallback {
    final Audio368675 audio;
    final AudioItem item;

    AudioThirdTrackInfoListener(Audio368675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The wait dialog is removed before the track info dialog is shown.
        audio.removeDialog(Audio368675.DIALOG_TRACK_INFO_WAIT);
        // The lookup counts as over, so the screen keeps neither the task nor the item it was
        // waiting for.
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // When info is null, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast line is always cleared on this path, even when info is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top, not where an earlier dialog was left.
        audio.trackInfoScrollY = 0;
        // The flag is set before the track info dialog is shown.
        audio.showingTrackInfo = true;
        audio.refreshPlaybackUi();
        audio.showDialog(Audio368675.DIALOG_TRACK_INFO);
    }
}
