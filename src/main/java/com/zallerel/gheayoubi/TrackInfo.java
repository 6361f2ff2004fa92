/*
 * A plain holder for three text tags, filled in one pass by read. The fields are public and
 * mutable, so any holder of the object can change them.
 */
package com.zallerel.gheayoubi;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. A tag the file does not have is null.
 */
class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** The tags of the file the retriever has been given. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a missing key. The year is kept as text, not parsed.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
