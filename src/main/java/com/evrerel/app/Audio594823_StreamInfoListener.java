package com.evrerel.app;

/**
 * Passes loaded metadata to the track info display for the given item.
 */
final class Audio594823_StreamInfoListener implements MetadataLoader.Listener {
	final Audio594823 activity;
	final AudioItem item;

	Audio594823_StreamInfoListener(Audio594823 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public void onError(String html, int code) {
		// Only ERROR_HTTP and ERROR_PARSE keep the response; any other error value is dropped.
		if (code == MetadataLoader.ERROR_HTTP ||
			code == MetadataLoader.ERROR_PARSE) {
			activity.lastBadHtml = html;
		}
	}
}
