/*
 * Fills the activity's track info fields from a track info reply and shows the track info dialog,
 * first closing the progress dialog and stopping the pending load. Title and description always
 * come from the item, and artist, album and year come from the reply.
 */
package com.evrerel.app;

/**
 * On a track info reply, closes the progress dialog and opens the track info dialog with the
 * item's details.
 */
final class Audio594835_TrackDataListener implements TrackInfoCallback {

	final Audio594835 activity;
    final AudioItem item;

    Audio594835_TrackDataListener(Audio594835 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData trackData) {
        activity.removeDialog(Audio594835.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.cancelTrackInfoLoad();
        activity.trackInfoTitle = item.title;
        // A null reply leaves artist, album and year empty instead of null, and the shoutcast
        // field is cleared in either case.
        if (trackData != null) {
            activity.trackInfoArtist = trackData.artist;
            activity.trackInfoAlbum = trackData.album;
            activity.trackInfoYear = trackData.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio594835.TRACK_INFO_DIALOG_ID);
    }
}
