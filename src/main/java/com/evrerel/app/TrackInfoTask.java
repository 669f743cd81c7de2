package com.evrerel.app;

import android.os.AsyncTask;

/**
 * The base of every track info loader (stream, file and asset). The screens keep the running
 * loader in one field of this type, so that cancelling the progress dialog, or leaving the
 * screen, cancels whichever loader it is with cancel(true). A cancelled loader reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
