/*
 * Runnable that shows track-info dialog 2 using only the item. Title and description come from the
 * item, and artist, album, year and shoutcast are set to empty strings. Dialog 3 is removed first.
 */
package com.evrerel.app;

final class Audio594865_TitleOnlyTrackInfo
    implements Runnable
{

    final Audio594865 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio594865_TitleOnlyTrackInfo(Audio594865 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
