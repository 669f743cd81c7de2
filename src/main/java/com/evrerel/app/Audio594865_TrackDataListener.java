/*
 * TrackInfoCallback that shows the looked-up TrackData for one item in track-info dialog 2. Title
 * and description come from the item, and artist, album and year come from the data. Dialog 3 is
 * removed first.
 */
package com.evrerel.app;

final class Audio594865_TrackDataListener implements TrackInfoCallback
{

    final Audio594865 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackData trackData)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if(trackData != null)
        {
            activity.trackInfoArtist = trackData.artist;
            activity.trackInfoAlbum = trackData.album;
            activity.trackInfoYear = trackData.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are populated, whereas
        // Audio594865_TitleOnlyTrackInfo calls it before setting them.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio594865_TrackDataListener(Audio594865 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
