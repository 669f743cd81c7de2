/*
 * Shows the track info dialog for an item using only its title and description. It first removes
 * the waiting dialog and clears the artist, album, year and shoutcast fields, then refreshes the
 * views and marks the info as showing.
 */
package com.evrerel.app;

final class Audio594823_TitleOnlyTrackInfo implements Runnable {
	final Audio594823 activity;
	final AudioItem item;

	Audio594823_TitleOnlyTrackInfo(Audio594823 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio594823.WAITING_DIALOG);
		
		activity.resetTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio594823.TRACK_INFO_DIALOG);
	}
}
