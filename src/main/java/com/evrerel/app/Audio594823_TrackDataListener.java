package com.evrerel.app;

/**
 * Fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio594823_TrackDataListener implements TrackInfoCallback {
	final Audio594823 outer;
	final AudioItem item;

	Audio594823_TrackDataListener(Audio594823 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackData trackData) {
		outer.removeDialog(3);
		
		outer.resetTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// Without track data the artist, album and year are cleared rather than left from an
		// earlier track.
		if (trackData != null) {
			outer.trackInfoArtist = trackData.artist;
			outer.trackInfoAlbum = trackData.album;
			outer.trackInfoYear = trackData.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not track data arrived.
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Prepared after the fields are set so the dialog reflects this item.
		outer.prepareTrackInfoDialog();
		
		outer.showDialog(2);

	}
}
