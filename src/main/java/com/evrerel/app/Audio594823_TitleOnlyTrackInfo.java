package com.evrerel.app;

/**
 * Shows track info for an item with only its title and description, clearing every other field.
 */
final class Audio594823_TitleOnlyTrackInfo implements Runnable {
	final Audio594823 outer;
	final AudioItem item;

	Audio594823_TitleOnlyTrackInfo(Audio594823 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		
		outer.resetTrackInfoLoading();
		// Here the dialog is prepared before the fields are set, unlike the callback that has
		// track data.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
