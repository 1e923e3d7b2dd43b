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
     * Same result as the null-info case of the TrackInfoCallback, but access$5500 is called before
     * the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio368675.access$5300(this.this$0);
        Audio368675.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio368675.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
