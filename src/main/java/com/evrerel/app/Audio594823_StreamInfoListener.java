package com.evrerel.app;

/**
 * Passes loaded metadata to the track info display for the given item.
 */
final class Audio594823_StreamInfoListener implements MetadataLoader.Listener {
	final Audio594823 outer;
	final AudioItem item;

	Audio594823_StreamInfoListener(Audio594823 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata trackMetadata) {
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public void onError(String htmlResponse, int duration) {
		// Only durations of -3 or -1 keep the HTML response; any other error value is dropped.
		if (duration == -3 ||
			duration == -1) {
			outer.lastBadHtml = htmlResponse;
		}
	}
}
