package com.evrerel.app;

/**
 * Shows track info once metadata arrives and keeps the stream for ERROR_HTTP and ERROR_PARSE.
 */
final class Audio594835_StreamInfoListener implements MetadataLoader.Listener {

	final Audio594835 activity;
    final AudioItem item;

    Audio594835_StreamInfoListener(Audio594835 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_PARSE) {
            activity.lastBadHtml = html;
        }
    }
}
