package com.evrerel.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be loaded.
 */
final class Audio594835_TrackInfoError implements Runnable {

	final Audio594835 this$0;

    Audio594835_TrackInfoError(Audio594835 Audio594835) {
        this.this$0 = Audio594835;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
