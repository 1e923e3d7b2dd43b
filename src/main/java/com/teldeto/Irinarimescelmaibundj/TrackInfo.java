/*
 * A snapshot of three text tags, taken once from a MediaMetadataRetriever. The lookup task passes
 * it to TrackInfoCallback.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.media.MediaMetadataRetriever;

/**
 * Metadata of a track file. Each field may be null when the file does not carry it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the fields from a retriever that has its data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // All reads happen here, so the caller can release the retriever right after construction.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
