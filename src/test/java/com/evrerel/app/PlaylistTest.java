/*
 * Tests Playlist directly, with no service. Playlists come from string arrays through files() or
 * from each screen's resource arrays. The tests cover play order under shuffle and repeat modes,
 * the current index and look-ups, matches against isSame, the item kinds each track type gives and
 * a parcel round trip, then the bundled asset files and builds that fail. Only the last test
 * starts the local station server, since it fetches playlist entries over HTTP.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Parcel;

import com.evrerel.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Playlist's own rules (play order, repeat, current track, look-ups, "same playlist"), the kinds
 * of item the track data gives, and the builder's expansion errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Application context for the resource arrays and bundled assets the tests read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of n downloadable files, named as a screen names its playlist. */
    private static Playlist files(int n, String name) {
        // Parallel arrays: for files(3, …) the URLs end in track0.wav to track2.wav and the titles
        // are "Track 0" to "Track 2".
        String[] urls = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; ++i) {
            urls[i] = "http://127.0.0.1:8011/audio/track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        // The id is the same for every call and only the name varies, which is what the matches
        // test relies on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.evrerel.app.Audio594811", name);
        // Titles are passed twice, so each description equals its title.
        return builder.addTracks(urls, titles, titles, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEveryTrackOnce() {
        Playlist playlist = files(12, "Audio594811/playlist_1");
        // A second playlist, never shuffled, used as the sequential order to compare against.
        Playlist sequential = files(12, "Audio594811/playlist_1");
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        // sharesTracks compares play order: it is true for the playlist itself, false against list
        // order after a shuffle, and false for null.
        assertTrue(playlist.sharesTracks(playlist));
        assertFalse(playlist.sharesTracks(sequential));
        assertFalse(playlist.sharesTracks(null));

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // advance returns false once the last track of the shuffled order is passed; add returning
        // true each time shows no track comes twice.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(12, played.size());
        // Back through the same order to the track that was current when shuffling.
        for (int i = 0; i < 11; ++i) {
            playlist.previous();
        }
        assertEquals(5, playlist.getCurrentIndex());

        // Sequential again: the list order, whatever was drawn.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.sharesTracks(sequential));
        // From index 5 in list order the next track is 6.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(6, playlist.getCurrentIndex());
    }

    @Test
    public void repeatModesAtTheEndsOfTheList() {
        Playlist playlist = files(3, "Audio594811/playlist_1");
        // Three tracks, starting at the last index, 2.
        playlist.setCurrentIndex(2);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, the end of the last track stops play there: false, index unchanged.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a finished track plays again, but a manual advance moves on and wraps
        // from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 2 and the end of track 2 wraps to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, previous at the first track stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void currentTrackAndLookUps() {
        Playlist playlist = files(3, "Audio594811/playlist_1");
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        // Index 3 is outside 0 to 2, so the call is ignored and the index stays 1.
        playlist.setCurrentIndex(3);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", playlist.getCurrentItem().title);
        assertTrue(playlist.isCurrentIndex(1));
        assertFalse(playlist.isCurrentIndex(2));
        assertNull(playlist.getItem(-1));

        // An item from another playlist object is found at 2, so indexOf compares items by their
        // content, not by reference.
        AudioItem copy = files(3, "other").getItem(2);
        assertEquals(2, playlist.indexOf(copy));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(2, playlist.indexOfUri("http://127.0.0.1:8011/audio/track2.wav"));
        assertEquals(-1, playlist.indexOfUri("http://127.0.0.1:8011/audio/none.wav"));
        // For a downloadable file the file name is its URL.
        assertEquals("http://127.0.0.1:8011/audio/track2.wav", playlist.getFilename(2));

        // An empty playlist has index −1 and no current item.
        assertEquals(-1, files(0, "empty").getCurrentIndex());
        assertNull(files(0, "empty").getCurrentItem());
    }

    @Test
    public void matchesIsTheSamePlaylistIsSameIsTheSameObject() {
        Playlist playlist = files(3, "Audio594811/playlist_1");
        Playlist rebuilt = files(2, "Audio594811/playlist_1");
        // Same name but a different track count still matches; isSame holds only for the very same
        // object.
        assertTrue(playlist.matches(rebuilt));
        assertFalse(playlist.isSame(rebuilt));
        assertTrue(playlist.isSame(playlist));
        assertFalse(playlist.matches(files(3, "Audio594823/playlist_2")));
        assertFalse(playlist.matches(null));
        assertFalse(playlist.isSame(null));
    }

    @Test
    public void theTrackDataGivesEveryKindOfItem() {
        // True for the two screens whose track data has a playlist entry, which EXPAND replaces
        // with that entry's tracks.
        assertFalse(Playlist.isExpandable(context, R.array.Audio594811_track_types, R.array.Audio594811_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio594823_track_types, R.array.Audio594823_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio594835_track_types, R.array.Audio594835_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio594865_track_types, R.array.Audio594865_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio594823/playlist_2";
        // Built without expanding, so items 0 to 3 are, in order, an asset, a file, a live stream
        // and the playlist entry itself.
        Playlist playlist = builder.addTracks(context, R.array.Audio594823_track_files, R.array.Audio594823_track_titles,
                R.array.Audio594823_track_descriptions, R.array.Audio594823_track_types).build();
        AudioItem asset = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        AudioItem list = playlist.getItem(3);
        assertTrue(asset.isAsset() && !asset.isWebLink() && !asset.isRemote());
        assertTrue(file.isRemote() && file.isWebLink() && !file.sourceMode.isLiveStream());
        // A live stream is a web link but not remote, unlike a downloadable file.
        assertTrue(stream.sourceMode.isLiveStream() && stream.isWebLink() && !stream.isRemote());
        assertTrue(list.isWebLink() && !list.isRemote());
        // The stream can be selected to play; the unexpanded playlist entry cannot.
        assertTrue(playlist.isSelectable(2));
        assertFalse(playlist.isSelectable(3));

        // An item travels in bundles and intents.
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // Rewinds to the start so the item is read from the first byte written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(stream, back));
        assertEquals(stream.description, back.description);
        assertFalse(AudioItem.areSame(stream, null));
        // Two nulls count as the same item; one null does not.
        assertTrue(AudioItem.areSame(null, null));
    }

    @Test
    public void everyBundledTrackOpensFromItsPlaylistFolder() throws Exception {
        // Rows follow screen order and folders is indexed the same way, so row s's assets sit
        // under folders[s].
        int[][] screens = {
                {R.array.Audio594811_track_files, R.array.Audio594811_track_types},
                {R.array.Audio594823_track_files, R.array.Audio594823_track_types},
                {R.array.Audio594835_track_files, R.array.Audio594835_track_types},
                {R.array.Audio594865_track_files, R.array.Audio594865_track_types}};
        String[] folders = {"Audio594811/playlist_1", "Audio594823/playlist_2", "Audio594835/playlist_0",
                "Audio594865/playlist_3"};
        int assets = 0;
        for (int s = 0; s < 4; ++s) {
            int filesRes = screens[s][0];
            int typesRes = screens[s][1];
            String[] files = context.getResources().getStringArray(filesRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; ++i) {
                // Only asset-type tracks are bundled; files and streams are skipped.
                if (AudioSourceMode.fromType(types[i]) == AudioSourceMode.ASSET) {
                    // openFd works only on an asset stored uncompressed.
                    AssetFileDescriptor fd = context.getAssets().openFd(folders[s] + "/" + files[i]);
                    // A length over 1000 bytes checks that each asset holds content.
                    assertTrue(fd.getLength() > 1000);
                    ++assets;
                }
            }
        }
        // Four asset tracks in all across the four screens.
        assertEquals(4, assets);
    }

    @Test
    public void aPlaylistEntryTheStationDoesNotHaveFailsTheBuild() {
        StationServer server = StationServer.start(StationServer.DEFAULT_PORT);
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
            // The station has no such playlist, so expanding this entry fails.
            builder.addTracks(new String[] {"http://127.0.0.1:8011/playlists/missing.m3u"},
                    new String[] {"Missing"}, new String[] {""}, new String[] {"playlist"});
            // addTracks has finished by the time it returns, and the failed entry makes build
            // return null.
            assertFalse(builder.isRunning());
            assertNull(builder.build());

            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
            // Cancelling before addTracks makes build return null even for an entry the station
            // does have.
            cancelled.cancel();
            cancelled.addTracks(new String[] {"http://127.0.0.1:8011/playlists/podcasts.m3u"},
                    new String[] {"Podcasts"}, new String[] {""}, new String[] {"playlist"});
            assertNull(cancelled.build());
        } finally {
            // Stopped in finally so a failed assertion still frees the port for later tests.
            server.stop();
        }
    }
}
