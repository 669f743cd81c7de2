/*
 * Drives each screen's playlist manager service through Robolectric with the action intents a
 * screen sends. It collects the local broadcasts the manager answers with and checks their action,
 * their extras and the status the manager stores. A receiver registered before each test hears
 * every answer action of all four screens. send starts one command and pumps the main looper until
 * the expected number of answers has arrived or twenty seconds pass. Managers keep static state
 * between requests (current playlist, stored status, saved files), so tearDown destroys every
 * controller, stops the station server if one was started and clears two screens' current
 * playlists.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evrerel.stubs.StationServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers driven with the intents their screens send: LOAD, EXPAND, SAVE and
 * CANCEL, answered by local broadcasts and the stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every request extra and every answer extra read here is keyed by this prefix plus a name
     * such as "FILENAME" or "STATUS", so a mismatch makes each getStringExtra return null.
     */
    private static final String EXTRA = "com.evrerel.app.PlaylistManager.extra.";
    /**
     * Max age for LOAD in milliseconds: 24 × 60 × 60 × 1000 = 86400000; saveAged ages a file by
     * twice this to make it stale.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * All broadcasts the receiver gets, in arrival order; send slices off only the ones added
     * since its own call began.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller built by manager(), kept so tearDown can destroy each one after the test.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private StationServer server;
    /**
     * Pre-incremented in send so every startCommand carries a new start id, first 1.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // One filter covers 4 screens × 5 answer names = 20 actions, so a wrong answer from any
        // screen is still counted and makes send's exact-count check fail.
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"594811", "594823", "594835", "594865"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets answers that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered through a handler on the main looper, which is why send
        // idles that looper before counting.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        if (server != null) {
            server.stop();
        }
        // Current playlists are static and outlive a test; clearing them keeps one test's playlist
        // from being read by the next. afterCancelLoadAndExpandReportCancelled clears 594823's
        // itself.
        Audio594811_PlaylistManager.setCurrentPlaylist(null);
        Audio594865_PlaylistManager.setCurrentPlaylist(null);
    }

    private static String prefix(String screen) {
        // For example prefix("594865") gives "com.evrerel.app.Audio594865.PlaylistManager.", so a
        // request action ends in "action.LOAD" and an answer in "broadcast.PLAYLIST_LOADED".
        return "com.evrerel.app.Audio" + screen + ".PlaylistManager.";
    }

    private static Intent request(String screen, String action, Class<? extends Service> manager) {
        // Explicit intent: the action names the request, the class picks the manager and the null
        // is the data URI.
        return new Intent(prefix(screen) + "action." + action, null,
                RuntimeEnvironment.getApplication(), manager);
    }

    private static Intent load(String screen, Class<? extends Service> manager, String filename, long maxAge) {
        // LOAD takes the file to read and the oldest age, in milliseconds, that still counts as
        // loadable.
        Intent intent = request(screen, "LOAD", manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** As Audio594865.expandPlaylist() sends it. */
    private static Intent expand865(boolean saveAfter) {
        Intent intent = request("594865", "EXPAND", Audio594865_PlaylistManager.class);
        // Resource ids of the screen's four parallel track arrays, from which the manager builds
        // the tracks to expand.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594865_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio594865_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio594865_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio594865_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audio594865_playlist.json");
        // With true the manager also saves the expanded playlist, which adds a PLAYLIST_SAVED
        // answer after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter);
        return intent;
    }

    /** The template playlist a screen publishes before EXPAND. */
    private static void publishTemplate865() {
        // A playlist with no tracks but with the id, name, source and modes the expansion keeps;
        // the EXPAND test checks that the result carries this id and uses this name as its folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio594865/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.evrerel.app.Audio594865";
        Audio594865_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private <T extends Service> ServiceController<T> manager(Class<T> cls) {
        // create() runs only onCreate; requests reach the service later, one by one, through
        // send's startCommand.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        controllers.add(controller);
        return controller;
    }

    /** Starts the request as startService would and waits for the manager's broadcasts. */
    private List<Intent> send(ServiceController<?> manager, Intent intent, int broadcasts) throws InterruptedException {
        int before = received.size();
        // Calls onStartCommand with flags 0 and this request's start id, as startService would.
        manager.withIntent(intent).startCommand(0, ++startId);
        // Answers can arrive after startCommand returns, so the loop idles the main looper to
        // deliver posted broadcasts and sleeps 5 ms between checks, giving up after 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (received.size() < before + broadcasts && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last 50 ms wait and idle let any extra answer arrive, so the exact-count assertion
        // also catches too many; with 0 expected, as for CANCEL, this is the only wait.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcasts for " + intent.getAction(), before + broadcasts, received.size());
        // subList is a view of received; copying it keeps later broadcasts from changing the list
        // a test holds.
        return new ArrayList<>(received.subList(before, received.size()));
    }

    private static void assertBroadcast(Intent broadcast, String screen, String name, PlaylistStatus status) {
        assertEquals(prefix(screen) + "broadcast." + name, broadcast.getAction());
        // Passing null skips the status check; otherwise the STATUS extra must hold the enum
        // constant's name.
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandFromTheStationThenSaveAndLoadAgain() throws Exception {
        server = StationServer.start(StationServer.DEFAULT_PORT);
        // EXPAND works on the playlist the screen has already published, so the template must be
        // set first.
        publishTemplate865();
        ServiceController<Audio594865_PlaylistManager> manager = manager(Audio594865_PlaylistManager.class);

        // Saving after expanding yields two answers in order: PLAYLIST_EXPANDED, then
        // PLAYLIST_SAVED.
        List<Intent> out = send(manager, expand865(true), 2);
        assertBroadcast(out.get(0), "594865", "PLAYLIST_EXPANDED", null);
        assertEquals("com.evrerel.app.Audio594865", out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(out.get(1), "594865", "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio594865_PlaylistManager.readStatus(context));

        // The podcasts entry became the station's two podcast tracks.
        Playlist expanded = Audio594865_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is also registered in AudioService.knownPlaylists under its id, as
        // the same object.
        assertSame(expanded, AudioService.knownPlaylists.get(expanded.id));
        assertEquals("Audio594865/playlist_3", expanded.folder);
        assertEquals(5, expanded.size());
        assertEquals(AudioSourceMode.ASSET, expanded.getItem(0).sourceMode);
        assertTrue(expanded.getItem(2).sourceMode.isLiveStream());
        assertEquals("Interview", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:8011/audio/jazz-hour.wav", expanded.getItem(4).url);
        assertEquals("The station's podcasts.", expanded.getItem(4).description);

        // The screen changes the modes and the current track, and saves on leaving.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle is drawn after the mode changes; the drawn order, repeat mode and current index
        // 3 must all come back from the saved file.
        expanded.shuffle();
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(3);
        Intent save = request("594865", "SAVE", Audio594865_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Audio594865_playlist.json");
        assertBroadcast(send(manager, save, 1).get(0), "594865", "PLAYLIST_SAVED", null);

        // Clearing it first makes the playlist read back afterward the one this LOAD sets.
        Audio594865_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(manager, load("594865", Audio594865_PlaylistManager.class,
                "Audio594865_playlist.json", ONE_DAY), 1).get(0);
        assertBroadcast(loaded, "594865", "PLAYLIST_LOADED", null);
        // A file written moments ago is within ONE_DAY, so the stored status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio594865_PlaylistManager.readStatus(context));
        Playlist again = Audio594865_PlaylistManager.getCurrentPlaylist();
        // matches checks that it is the same playlist and sharesTracks that the shuffled play
        // order survived the round trip.
        assertTrue(again.matches(expanded));
        assertTrue(again.sharesTracks(expanded));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.repeatMode);
        assertEquals(3, again.getCurrentIndex());
        for (int i = 0; i < expanded.size(); ++i) {
            assertTrue(again.getItem(i).matches(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).title, again.getItem(i).title);
        }
    }

    @Test
    public void aPlaylistEntryThatCannotBeReadReportsErrorExpanding() throws Exception {
        publishTemplate865();
        // The titles stand in for the files, so the playlist entry names no readable location.
        Intent expand = expand865(true);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594865_track_titles);

        // Only the error answer arrives, even though saving after expanding was asked; it still
        // names the playlist id.
        Intent error = send(manager(Audio594865_PlaylistManager.class), expand, 1).get(0);
        assertBroadcast(error, "594865", "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertEquals("com.evrerel.app.Audio594865", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio594865_PlaylistManager.readStatus(context));
    }

    @Test
    public void eachScreensLoadOfAMissingFileIsAnsweredNotFound() throws Exception {
        // Each row pairs a screen's id with its manager class; the id also builds the prefixes and
        // the file name.
        Object[][] screens = {
                {"594811", Audio594811_PlaylistManager.class},
                {"594823", Audio594823_PlaylistManager.class},
                {"594835", Audio594835_PlaylistManager.class},
                {"594865", Audio594865_PlaylistManager.class}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) screen[1];
            String id = (String) screen[0];
            // No step in this test writes these files, so each LOAD answers PLAYLIST_NOT_LOADED
            // with NOT_FOUND and echoes the file name back.
            Intent out = send(manager(cls), load(id, cls, "Audio" + id + "_playlist.json", ONE_DAY), 1).get(0);
            assertBroadcast(out, id, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            assertEquals("Audio" + id + "_playlist.json", out.getStringExtra(EXTRA + "FILENAME"));
        }
        // The status is stored per manager class, so each of the four keeps its own NOT_FOUND
        // after the loop.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio594811_PlaylistManager.readStatus(context));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio594823_PlaylistManager.readStatus(context));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio594835_PlaylistManager.readStatus(context));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio594865_PlaylistManager.readStatus(context));
    }

    /** Saves a playlist through 811's manager and makes the file look written a given time ago. */
    private void saveAged(ServiceController<?> manager, long age) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio594811/playlist_1";
        builder.id = "com.evrerel.app.Audio594811";
        // The screen's three track arrays go in without expanding, so the saved file holds the
        // playlist as built.
        Audio594811_PlaylistManager.setCurrentPlaylist(builder.addTracks(context, R.array.Audio594811_track_files,
                R.array.Audio594811_track_titles, R.array.Audio594811_track_descriptions,
                R.array.Audio594811_track_types).build());
        Intent save = request("594811", "SAVE", Audio594811_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Audio594811_playlist.json");
        assertBroadcast(send(manager, save, 1).get(0), "594811", "PLAYLIST_SAVED", null);

        File file = context.getFileStreamPath("Audio594811_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Replaces the saved timestamp with now minus age, so for age 2 × ONE_DAY the file reads
        // as 172800000 ms old when LOAD checks it against the max age.
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessAnyAgeIsAsked() throws Exception {
        ServiceController<Audio594811_PlaylistManager> manager = manager(Audio594811_PlaylistManager.class);
        saveAged(manager, 2 * ONE_DAY);

        // Two days old against a one-day limit: no playlist is loaded and the status is STALE.
        Intent stale = send(manager, load("594811", Audio594811_PlaylistManager.class,
                "Audio594811_playlist.json", ONE_DAY), 1).get(0);
        assertBroadcast(stale, "594811", "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // createLoadIntent asks for any age.
        Audio594811_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(manager, Audio594811_PlaylistManager.createLoadIntent(context,
                "Audio594811_playlist.json"), 1).get(0);
        assertBroadcast(loaded, "594811", "PLAYLIST_LOADED", null);
        assertEquals("com.evrerel.app.Audio594811", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The saved file held all three tracks of 594811's arrays.
        assertEquals(3, Audio594811_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadWithoutAFileNameIsAnError() throws Exception {
        // An empty file name gets an ERROR answer with ERROR_LOADING rather than NOT_FOUND.
        Intent error = send(manager(Audio594835_PlaylistManager.class),
                load("594835", Audio594835_PlaylistManager.class, "", ONE_DAY), 1).get(0);
        assertBroadcast(error, "594835", "ERROR", PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio594835_PlaylistManager.readStatus(context));
    }

    @Test
    public void afterCancelLoadAndExpandReportCancelled() throws Exception {
        // All requests below go to this one controller, so the state CANCEL leaves is still there
        // for the later LOAD and EXPAND.
        ServiceController<Audio594823_PlaylistManager> manager = manager(Audio594823_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio594823/playlist_2";
        builder.id = "com.evrerel.app.Audio594823";
        Audio594823_PlaylistManager.setCurrentPlaylist(builder.build());

        // CANCEL sends no answer; send with 0 only waits and checks that nothing arrived.
        send(manager, request("594823", "CANCEL", Audio594823_PlaylistManager.class), 0);
        Intent loadError = send(manager, load("594823", Audio594823_PlaylistManager.class,
                "Audio594823_playlist.json", ONE_DAY), 1).get(0);
        // A LOAD after CANCEL reports CANCELLED_LOADING instead of looking for the file.
        assertBroadcast(loadError, "594823", "ERROR", PlaylistStatus.CANCELLED_LOADING);

        Intent expand = request("594823", "EXPAND", Audio594823_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594823_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio594823_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio594823_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio594823_track_types);
        // EXPAND after CANCEL reports CANCELLED_EXPANDING with the published playlist's id, and
        // that status is what gets stored.
        Intent expandError = send(manager, expand, 1).get(0);
        assertBroadcast(expandError, "594823", "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals("com.evrerel.app.Audio594823", expandError.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio594823_PlaylistManager.readStatus(context));
        // tearDown does not clear this screen's playlist, so the test clears it here.
        Audio594823_PlaylistManager.setCurrentPlaylist(null);
    }
}
