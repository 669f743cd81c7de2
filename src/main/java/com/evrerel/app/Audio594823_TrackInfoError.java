package com.evrerel.app;

import android.widget.Toast;

/**
 * Removes the waiting dialog and tells the user that track info could not be fetched.
 */
final class Audio594823_TrackInfoError implements Runnable {
	final Audio594823 activity;

	Audio594823_TrackInfoError(Audio594823 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio594823.WAITING_DIALOG);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
