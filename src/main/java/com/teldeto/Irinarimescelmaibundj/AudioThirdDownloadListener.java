/*
 * Receives one StreamInfoTask's outcome for a single AudioItem of an Audio368675 screen. A
 * downloaded status goes to showTrackInfo. NO_STATUS_PAGE and BAD_HTML failures store their page
 * text on the screen.
 */
package com.teldeto.Irinarimescelmaibundj;

final class AudioThirdDownloadListener
implements StreamInfoTask.AudioListener {
    final Audio368675 audio;
    final AudioItem item;

    AudioThirdDownloadListener(Audio368675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(AudioTrackInfo trackInfo) {
        // Pairs the result with the item captured when this listener was made, not with whichever
        // item the screen shows now.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatus(String badHtml, int errorCode) {
        // Only NO_STATUS_PAGE and BAD_HTML keep the stream URL in lastBadHtml. Other codes are ignored.
        switch(errorCode) {
        case StreamInfoTask.NO_STATUS_PAGE: 
        case StreamInfoTask.BAD_HTML: {
            audio.lastBadHtml = badHtml;
        }
        }
    }
}
