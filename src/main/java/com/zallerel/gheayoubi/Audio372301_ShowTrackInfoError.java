/*
 * Runnable for the UI thread that drops Audio372301's DIALOG_PROGRESS and shows a long toast
 * saying the track info could not be got.
 */
package com.zallerel.gheayoubi;

import android.widget.Toast;

final class Audio372301_ShowTrackInfoError implements Runnable {
    final Audio372301 outer;

    Audio372301_ShowTrackInfoError(Audio372301 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio372301.DIALOG_PROGRESS);
        // No dialog follows the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
