package com.evrerel.app;

/**
 * On a track info reply, closes dialog 3 and opens dialog 2 with the item's details.
 */
final class Audio594835_TrackDataListener implements TrackInfoCallback {

	final Audio594835 this$0;
    final AudioItem val$item;

    Audio594835_TrackDataListener(Audio594835 Audio594835, AudioItem audioitem) {
        this.this$0 = Audio594835;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackData trackdata) {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoLoad();
        this$0.trackInfoTitle = val$item.title;
        // With no track data, artist, album and year are set to empty strings, so nothing left
        // over from an earlier track shows up.
        if (trackdata != null) {
            this$0.trackInfoArtist = trackdata.artist;
            this$0.trackInfoAlbum = trackdata.album;
            this$0.trackInfoYear = trackdata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoText();
        // The text and flag are set before the dialog is prepared and shown, so the dialog reads
        // the current values.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
