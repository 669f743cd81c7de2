/*
 * Runnable that reports a failed track-info lookup, using the message in
 * R.string.unable_to_get_track_info.
 */
package com.evrerel.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio594865_TrackInfoError
    implements Runnable
{

    final Audio594865 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio594865_TrackInfoError(Audio594865 activity)
    {
        this.activity = activity;
    }
}
