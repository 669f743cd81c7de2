/*
 * Artist, album and year come from the supplied track data, or are blanked when it is null; title
 * and description always come from the item, and the shoutcast field is always cleared. The views
 * are refreshed and showingTrackInfo is set before the dialog is prepared and shown.
 */
package com.evrerel.app;

/**
 * Fills the track info fields for one item and swaps the waiting dialog for the track info dialog.
 */
final class Audio594823_TrackDataListener implements TrackInfoCallback {
	final Audio594823 activity;
	final AudioItem item;

	Audio594823_TrackDataListener(Audio594823 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackData trackData) {
		activity.removeDialog(Audio594823.WAITING_DIALOG);
		
		activity.resetTrackInfoLoading();
		activity.trackInfoTitle = item.title;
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
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		
		activity.showDialog(Audio594823.TRACK_INFO_DIALOG);

	}
}
