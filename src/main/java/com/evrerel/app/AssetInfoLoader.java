package com.evrerel.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an audio asset in the background and hands them to a
 * TrackInfoCallback on the main thread. The asset comes as the descriptor the screen opened with
 * getAssets().openFd(); the loader closes it when done.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackData> {
    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackData.read(retriever);
        } catch (RuntimeException e) {
            // Not audio the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing to release
            }
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        callback.onTrackInfo(trackData);
    }
}
