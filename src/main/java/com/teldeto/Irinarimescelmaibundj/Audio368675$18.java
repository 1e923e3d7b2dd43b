package com.teldeto.Irinarimescelmaibundj;

final class Audio368675$18
implements Runnable {
    final Audio368675 this$0;
    final AudioItem val$item;

    Audio368675$18(Audio368675 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    /**
     * Same result as the null-info case of the TrackInfoCallback, but refreshPlaybackUi is called before
     * the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.refreshPlaybackUi();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
