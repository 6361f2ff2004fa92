package com.zallerel.gheayoubi;

/**
 * Receives the result of a LocalInfoTask or RemoteInfoTask on the main thread.
 */
interface TrackInfoListener {
    /**
     * @param info the tags read from the file, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
