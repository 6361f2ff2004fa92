package com.zallerel.gheayoubi;

import android.widget.Toast;

final class Audio372340$19 implements Runnable {
	final Audio372340 audio;

	Audio372340$19(Audio372340 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
