/*
 * Receives the outcome of a MetadataFetchTask for one Audio372301 item. Fetched data goes to
 * showTrackInfo. On an error, the lookup is ended, an error toast is queued for the UI thread, and
 * for two error codes the stream URL is recorded as lastFailedUrl.
 */
package com.zallerel.gheayoubi;

/**
 * Forwards fetched track data for this item to the outer activity.
 */
final class Audio372301_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio372301 outer;
    final AudioItem item;

    Audio372301_MetadataCallback(Audio372301 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDataFetched(TrackData trackData) {
        this.outer.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onFetchError(String url, int code) {
        // Ends the lookup at once on the calling thread. Only removing the dialog and the toast
        // are handed to runOnUiThread.
        this.outer.clearTrackInfo();
        this.outer.runOnUiThread(new Audio372301_ShowTrackInfoError(this.outer));
        // Only the errors "not a status page" and "host unreachable" keep the stream URL, so it is
        // not asked again
        switch (code) {
        default: {
            return;
        }
        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
        case MetadataFetchTask.ERROR_IO:
    }
        // Other codes leave the previously kept URL in place.
        this.outer.lastFailedUrl = url;
    }
}
