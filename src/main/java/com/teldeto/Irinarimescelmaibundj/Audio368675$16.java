package com.teldeto.Irinarimescelmaibundj;

final class Audio368675$16
implements AudioTrackInfoFetcher.AudioListener {
    final Audio368675 this$0;
    final AudioItem val$item;

    Audio368675$16(Audio368675 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioTrackInfo trackInfo) {
        Audio368675.access$3300(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Other codes are ignored.
        switch(errorCode) {
        case -1: 
        case -3: {
            this.this$0.lastBadHtml = badHtml;
        }
        }
    }
}
