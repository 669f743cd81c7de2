package com.evrerel.app;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio594823_TrackInfoError implements Runnable {
	final Audio594823 outer;

	Audio594823_TrackInfoError(Audio594823 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
