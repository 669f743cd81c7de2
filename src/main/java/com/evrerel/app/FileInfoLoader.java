package com.evrerel.app;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of an audio file in the background and hands them to a
 * TrackInfoCallback on the main thread. The file is given by its url: a local path, or an http(s)
 * URL of a file on a server.
 */
public class FileInfoLoader extends TrackInfoTask<String, TrackData> {
    private final TrackInfoCallback callback;

    public FileInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackData.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can open (missing, unreachable or no audio).
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        callback.onTrackInfo(trackData);
    }
}
