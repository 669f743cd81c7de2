package com.evrerel.app;

/**
 * Fallback that closes the progress dialog and shows the track info dialog with only the item's
 * title and description.
 */
final class Audio594835_TitleOnlyTrackInfo implements Runnable {
	final Audio594835 activity;
    final AudioItem item;

    Audio594835_TitleOnlyTrackInfo(Audio594835 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio594835.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.cancelTrackInfoLoad();
        // Unlike the callback path, the dialog is prepared here before the fields are filled, so
        // the later updateTrackInfoText call is the one that puts the text in place.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio594835.TRACK_INFO_DIALOG_ID);
    }
}
