/*
 * Holds one immutable reading of a stream server's counters and current song, plus one shared
 * instance that stands for no reading at all.
 */
package com.teldeto.Irinarimescelmaibundj;

/**
 * Status of a live stream as its server's 7.html page reports it. empty() is one shared instance
 * that means "no stream info"; callers compare with it by reference.
 */
final class AudioTrackInfo {
    /**
     * Built once, so every empty() call returns the same object. A reference check tells it apart
     * from a real reading whose counters happen to be 0.
     */
    private static final AudioTrackInfo EMPTY = new AudioTrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the source is connected. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    AudioTrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what lets getSongTitle promise a non-null value.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static AudioTrackInfo empty() {
        return EMPTY;
    }

    /** The current song; "" when the page names none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
