/*
 * Runnable for the UI thread that drops Audio372241's progress dialog 3 and shows a long toast
 * saying the track info could not be got.
 */
package com.zallerel.gheayoubi;

import android.widget.Toast;

final class Audio372241_ShowTrackInfoError implements Runnable {
    final Audio372241 outer;

    Audio372241_ShowTrackInfoError(Audio372241 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // No dialog follows the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
