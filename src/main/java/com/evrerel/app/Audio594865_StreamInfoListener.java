/*
 * MetadataLoader callback tied to one activity and one item. A result is passed on with that item
 * to showTrackInfo, and certain error codes keep the received HTML on the activity.
 */
package com.evrerel.app;

/**
 * Stores the last HTML only for ERROR_HTTP and ERROR_PARSE. Other failures are ignored.
 */
final class Audio594865_StreamInfoListener
    implements MetadataLoader.Listener
{

    final Audio594865 activity;
    final AudioItem item;

    @Override
    public final void onError(String html, int code)
    {
        if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_PARSE)
        {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        // Pairs the metadata with the item captured at construction.
        activity.showTrackInfo(item, metadata);
    }

    Audio594865_StreamInfoListener(Audio594865 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
