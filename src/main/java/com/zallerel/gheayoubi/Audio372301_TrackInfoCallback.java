/*
 * Receives the tags found for one Audio372301 item from a TrackInfoListener lookup and shows them
 * in DIALOG_TRACK_INFO.
 */
package com.zallerel.gheayoubi;

/**
 * Fills the track-info fields and opens DIALOG_TRACK_INFO once DIALOG_PROGRESS is removed.
 */
final class Audio372301_TrackInfoCallback implements TrackInfoListener {
    final Audio372301 outer;
    final AudioItem item;

    Audio372301_TrackInfoCallback(Audio372301 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed first, so it does not stay behind the info dialog.
        this.outer.removeDialog(Audio372301.DIALOG_PROGRESS);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // With no info the dialog still opens, showing blanks rather than nulls.
        if (null != trackInfo) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Cleared on every call, with or without info.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // applyTrackInfo runs after every field is set, and the flag is set before
        // refreshTrackInfo. That order lets an existing info view show the new values and open
        // scrolled to the top.
        this.outer.applyTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfo();
        this.outer.showDialog(Audio372301.DIALOG_TRACK_INFO);
    }
}
