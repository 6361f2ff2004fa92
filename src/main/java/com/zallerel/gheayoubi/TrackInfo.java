package com.zallerel.gheayoubi;

/**
 * Tags read from an audio file. A tag the file does not have is null.
 */
class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
