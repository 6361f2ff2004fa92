/*
 * Runnable that opens Audio372301's DIALOG_TRACK_INFO for an item without any lookup, after it
 * drops DIALOG_PROGRESS.
 */
package com.zallerel.gheayoubi;

/**
 * Opens the info dialog with only the item's title and description; every other field is blank.
 */
final class Audio372301_ShowItemInfo implements Runnable {
    final Audio372301 outer;
    final AudioItem item;

    Audio372301_ShowItemInfo(Audio372301 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards the progress dialog, so the next showDialog with that id builds it
        // again.
        this.outer.removeDialog(Audio372301.DIALOG_PROGRESS);
        this.outer.clearTrackInfo();
        // Unlike the listener path, this runs before the fields are set.
        this.outer.refreshTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.applyTrackInfo();
        // Set before showDialog, so code that checks the flag while the dialog is prepared already
        // sees it as showing.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio372301.DIALOG_TRACK_INFO);
    }
}
