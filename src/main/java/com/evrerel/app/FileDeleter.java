package com.evrerel.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onFinished(success);
    }
}
