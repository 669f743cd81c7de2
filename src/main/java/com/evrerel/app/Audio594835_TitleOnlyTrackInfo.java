package com.evrerel.app;

/**
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description.
 */
final class Audio594835_TitleOnlyTrackInfo implements Runnable {
	final Audio594835 this$0;
    final AudioItem val$item;

    Audio594835_TitleOnlyTrackInfo(Audio594835  Audio594835, AudioItem audioitem) {
        this.this$0 = Audio594835;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoLoad();
        // Unlike the callback path, the dialog is prepared here before the fields are filled, so
        // the later updateTrackInfoText call is the one that puts the text in place.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
