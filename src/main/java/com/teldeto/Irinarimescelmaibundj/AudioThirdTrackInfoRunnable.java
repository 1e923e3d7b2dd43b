/*
 * Shows the track info dialog for one AudioItem after closing the Audio368675 wait dialog. Only
 * the item's title and description are filled in, and artist, album, year and the shoutcast line
 * are cleared.
 */
package com.teldeto.Irinarimescelmaibundj;

final class AudioThirdTrackInfoRunnable
implements Runnable {
    final Audio368675 audio;
    final AudioItem item;

    AudioThirdTrackInfoRunnable(Audio368675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same result as the null-info case of the TrackInfoCallback, but refreshPlaybackUi is called before
     * the fields are set rather than after.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio368675.DIALOG_TRACK_INFO_WAIT);
        // The request counts as over: the screen keeps neither the task nor the item it was
        // waiting for.
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.refreshPlaybackUi();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio368675.DIALOG_TRACK_INFO);
    }
}
