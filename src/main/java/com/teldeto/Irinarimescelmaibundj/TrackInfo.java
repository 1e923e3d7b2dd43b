package com.teldeto.Irinarimescelmaibundj;

/**
 * Metadata of a track file. Each field may be null when the file does not carry it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
