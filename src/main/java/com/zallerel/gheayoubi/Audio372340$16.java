package com.zallerel.gheayoubi;

/**
 * Bound to one item. Track data is shown for that item; only some errors are kept.
 */
final class Audio372340$16 implements MetadataFetchTask.Callback {
	final Audio372340 audio;
	final AudioItem item;

	Audio372340$16(Audio372340 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDataFetched(TrackData trackData) {
		audio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onFetchError(String html, int code) {
		audio.clearTrackInfo();
		audio.runOnUiThread(new Audio372340$19(audio));
		// only the stream URLs of codes -3 and -1 are kept, so they are not asked again
		switch (code) {
		default:
			return;
		case -3:
		case -1:
		}
		audio.lastBadHtml = html;
	}
}
