package com.evrerel.app;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast saying track info could not be loaded.
 */
final class Audio594835_TrackInfoError implements Runnable {

	final Audio594835 activity;

    Audio594835_TrackInfoError(Audio594835 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio594835.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
