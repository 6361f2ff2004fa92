/*
 * An immutable record of one station status reading. The shared EMPTY instance stands for no
 * reading and has every count at zero.
 */
package com.zallerel.gheayoubi;

/**
 * Status of a live station as its Shoutcast status page ("7.html") reports it.
 */
class TrackData {
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when a source is connected to the station, 0 when it is off the air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    /**
     * Arguments follow the field order and are stored as given, without range checks.
     */
    TrackData(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null is replaced here, so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /**
     * The marker for "no station data". Callers compare it by identity.
     */
    static TrackData empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when the station names none.
     */
    String getTitle() {
        return title;
    }
}
