package com.teldeto.Irinarimescelmaibundj;

final class Audio368675$16
implements StreamInfoTask.AudioListener {
    final Audio368675 this$0;
    final AudioItem val$item;

    Audio368675$16(Audio368675 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloaded(AudioTrackInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onStatus(String badHtml, int errorCode) {
        // Only codes -1 and -3 keep the stream URL in lastBadHtml. Other codes are ignored.
        switch(errorCode) {
        case -1: 
        case -3: {
            this.this$0.lastBadHtml = badHtml;
        }
        }
    }
}
