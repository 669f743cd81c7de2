package com.evrerel.app;

/**
 * Shows track info once metadata arrives and keeps the status text for codes -3 and -1.
 */
final class Audio594835_StreamInfoListener implements MetadataLoader.Listener {

	final Audio594835 this$0;
    final AudioItem val$item;

    Audio594835_StreamInfoListener(Audio594835 Audio594835, AudioItem audioitem) {
        this.this$0 = Audio594835;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastHtml = s;
        }
    }
}
