/*
 * Runnable that opens Audio372241's info dialog for an item without any lookup, after it drops
 * progress dialog 3.
 */
package com.zallerel.gheayoubi;

/**
 * Opens the info dialog with only the item's title and description; every other field is blank.
 */
final class Audio372241_ShowItemInfo implements Runnable {
    final Audio372241 outer;
    final AudioItem item;

    Audio372241_ShowItemInfo(Audio372241 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards the progress dialog, so the next showDialog(3) builds it again.
        this.outer.removeDialog(3);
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
        // Set before showDialog, so code that checks the flag while dialog 2 is prepared already
        // sees it as showing.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
