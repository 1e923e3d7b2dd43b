package com.teldeto.Irinarimescelmaibundj;

final class Audio368675$17
implements TrackInfoCallback {
    final Audio368675 this$0;
    final AudioItem val$item;

    Audio368675$17(Audio368675 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // When info is null, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaybackUi();
        this.this$0.showDialog(2);
    }
}
