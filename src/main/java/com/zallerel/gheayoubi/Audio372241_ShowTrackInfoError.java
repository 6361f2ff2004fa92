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
        // Duration 1 is Toast.LENGTH_LONG; no dialog follows the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
