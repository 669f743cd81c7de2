package com.evrerel.app;

/**
 * Stores the last HTML only for error codes -3 and -1. Other failures are ignored.
 */
final class Audio594865_StreamInfoListener
    implements MetadataLoader.Listener
{

    final Audio594865 activity;
    final AudioItem item;

    @Override
    public final void onError(String html, int error)
    {
        if (error == -3 || error == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    Audio594865_StreamInfoListener(Audio594865 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
