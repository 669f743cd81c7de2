/*
 * Runs the Audio594823 screen end to end under Robolectric, against a local StationServer that
 * serves the playlist and audio. Each test builds the real AudioService and AudioCacheService
 * once, and registers their binders on the shadow application so that the screen's binds reach
 * them. It then opens the screen through an ActivityController and replays the service start
 * intents the app queued, with runServices, before checking the result. The shared fields hold the
 * services, the station, the controller and the current activity instance. tearDown destroys them
 * in order and clears the playlist manager's current playlist, so that no state carries into the
 * next test.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerel.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Audio594823 screen as its users run it: opened from the launcher, its control bar, its menu
 * and its rows' context menus, with the real services it starts and the station's server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio594823Test {
    /**
     * The Robolectric application: service binds, started services and permissions are registered
     * and read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class for the whole test, so that every start command reaches the
     * same instance and tearDown can destroy each one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private StationServer station;
    /**
     * The instances whose binders the screen receives, so the tests can query them directly for
     * playback and cache state.
     */
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Replaced on each open and re-fetched after recreate, because a recreate yields a new
     * activity instance.
     */
    private ActivityController<Audio594823> controller;
    private Audio594823 screen;
    /**
     * Increases with each start command the test delivers, so no two commands share an id within a
     * test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Other test runs of this machine may hold the station's port for a while: the station
        // is started once the port is free, so that it is not stopped under this test.
        for (long end = System.currentTimeMillis() + 60000; station == null; Thread.sleep(100)) {
            // Binding the loopback port is the check that it is free: if the bind throws, the loop
            // sleeps 100 ms and tries again.
            try (ServerSocket probe = new ServerSocket(StationServer.DEFAULT_PORT, 0, InetAddress.getLoopbackAddress())) {
                // The probe releases the port before the station binds it, or start would fail on
                // the probe's own socket; the close that try-with-resources makes afterwards has
                // no effect.
                probe.close();
                // If the port is taken between the probe and the start, the exception leaves
                // station null and the loop tries again.
                station = StationServer.start(StationServer.DEFAULT_PORT);
            } catch (IOException | UncheckedIOException e) {
                // After 60 s, the start runs once more inside the catch. If it fails there, the
                // exception leaves setUp and fails the test instead of looping forever.
                if (System.currentTimeMillis() > end) {
                    station = StationServer.start(StationServer.DEFAULT_PORT);
                }
            }
        }
        // The tests expect mounted external storage; setAsSoundRefusals removes it briefly and
        // restores it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 120000 ms and no preparation delay; this is why
        // the control bar shows 2:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Both services exist before any screen opens, so the binds registered below hand out
        // these exact instances.
        player = (AudioService) service(AudioService.class);
        cache = (AudioCacheService) service(AudioCacheService.class);
        // Binds to AudioService are matched by component alone, while binds to AudioCacheService
        // are matched by this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // The controller is null when a test never opened the screen; it is destroyed even if the
        // test already paused or stopped it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The activity goes first, so its unbinding from the services happens before they are
        // destroyed.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Static state of the playlist manager, cleared so the next test starts without this
        // test's playlist.
        Audio594823_PlaylistManager.setCurrentPlaylist(null);
        // Stopped last, which frees the port for the next setUp's probe.
        station.stop();
    }

    /**
     * Built and created lazily, so create runs onCreate only once per class and delivers no start
     * command.
     */
    private Service service(Class<? extends Service> cls) {
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls).create());
        }
        return services.get(cls).get();
    }

    /**
     * Runs the services the app started as Android does: each start command on the main thread,
     * then the queued work of the intent services, until no service is started any more.
     */
    private void runServices() throws Exception {
        // Capped at 50 rounds: if services keep starting one another, the test fails with the
        // AssertionError below instead of hanging.
        for (int round = 0; round < 50; ++round) {
            idle();
            List<Service> workers = new ArrayList<>();
            // Each call removes the intent from the shadow queue, so every start command is
            // delivered exactly once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists the screen's two binds among the started services: skipped.
                if (intent.getAction() == null ? intent.getComponent().getClassName().endsWith("AudioCacheService")
                        : intent.getAction().equals("com.evrerel.app.audio.action.START")) {
                    // The skip is decided per intent. An intent without an action is skipped only
                    // when it names AudioCacheService. An intent with an action is skipped only
                    // for the player's start action, so AudioService intents carrying other
                    // actions still run.
                    continue;
                }
                // The intents are read as explicit, because the service class comes from their
                // component name.
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                workers.add(service(cls.asSubclass(Service.class)));
                // withIntent makes this intent the one onStartCommand receives, with flags 0 and
                // the next start id.
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
            // A round that found no new intents is the normal way out; the main looper has already
            // been idled at the top of the round.
            if (workers.isEmpty()) {
                return;
            }
            // An IntentService only queues its intents on a private looper. Idling that looper,
            // reached by reflection, runs onHandleIntent synchronously on the test thread.
            // Services started by that work appear in the next round.
            for (Service worker : workers) {
                if (worker instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(worker)).idle();
                }
            }
        }
        throw new AssertionError("services keep starting services");
    }

    /** Runs what is due on the main thread, and lets a little time pass so that views lay out. */
    private static void idle() {
        // Advances the main looper's clock by 20 ms and runs all tasks that fall due in that
        // window.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Waits (bounded) for a background task of the screen, running the main thread meanwhile. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms of real time for at most 20 s. Each poll idles the main looper, so an
        // AsyncTask's main-thread callbacks can run.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(Audio594823.class, intent).setup();
        screen = controller.get();
    }

    /** Opens the screen as the launcher does and lets its playlist arrive. */
    private void launch() throws Exception {
        // Differs from the notification test by carrying the launcher's action and category.
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio594823.class));
        runServices();
    }

    private void rotate() throws Exception {
        // recreate passes the saved state to a new activity while the services keep running, so
        // the player's state outlives the rotation.
        controller.recreate();
        screen = controller.get();
        runServices();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Idling first lets the RecyclerView lay out. A row that is not laid out has no view
        // holder, and this line would then throw.
        idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem option(int id) {
        // Reads the options menu as Robolectric recorded it, which exists only once the activity
        // has created its menu.
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    private void click(int id) throws Exception {
        // Running the services right after the click means any start commands it sent have been
        // handled before the test asserts.
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** Long-presses a row and returns the titles its context menu offers. */
    private List<String> contextMenu(int position) {
        // The context menu is shown as an alert dialog, whose adapter holds the entries; their
        // titles are read in display order.
        assertTrue(row(position).performLongClick());
        Adapter entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); ++i) {
            titles.add(entries.getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and chooses an entry of its context menu. */
    private void pick(int position, int title) {
        // Entries are found by their localized title, so the test does not depend on menu order or
        // ids.
        int index = contextMenu(position).indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " offered", index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /**
     * Unlike pick, this also delivers the start commands the choice sent.
     */
    private void choose(int position, int title) throws Exception {
        pick(position, title);
        runServices();
    }

    private AudioItem item(int position) {
        // Reads from the player's playlist, which may not be the one the screen shows, as
        // controlBarFollowsThePlayerOnlyWhileThisPlaylistPlays relies on.
        return player.getPlaylist().getItem(position);
    }

    private Dialog dialog(int id) {
        Dialog dialog = shadowOf(screen).getDialogById(id);
        // A managed dialog that was dismissed or never shown is reported as null, so callers can
        // test for absence directly.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Returns null for a hidden field, so assertNull on it means the field is hidden, not that
        // it is empty.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    /** Shows a row's track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        choose(position, R.string.audio_context_menu_track_info);
        // Waits until the loader is cleared and dialog 3 is no longer showing, then returns dialog
        // 2, or null if it did not appear.
        waitFor(() -> screen.infoLoader == null && dialog(3) == null);
        return dialog(2);
    }

    @Test
    public void opensWithItsListAndPlaysTheFirstTrack() throws Exception {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio594823.class));
        // Idle until the station's playlist is expanded.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        runServices();
        assertEquals("Station Picks", String.valueOf(screen.getTitle()));
        // With STREAM_MUSIC as the volume control stream, the hardware volume keys adjust music
        // volume on this screen.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Weather Report", item(4).title);
        // The refresh action view is collapsed once the playlist has loaded.
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        // The first track plays, and the control bar follows it.
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Station ID", player.getCurrentItem().title);
        assertEquals("Station ID", text(R.id.track_title));
        // 120000 ms from the media info set in setUp, shown as 2:00.
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void reopenedFromThePlayerNotificationItDoesNotStartPlaying() throws Exception {
        // No launcher category and the fromNotification extra set, so the screen loads its list
        // but leaves the player stopped.
        open(new Intent(app, Audio594823.class).putExtra("fromNotification", true));
        runServices();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void controlBarPlaysPausesMovesSeeksAndStops() throws Exception {
        launch();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertTrue(shown(R.id.play));
        // The clock moves 600 ms, far beyond idle's 20 ms, so delayed main-thread work of the
        // paused screen has run before the visibility is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // From row 0, next moves to row 1, and prev comes back to row 0.
        click(R.id.next);
        assertEquals("Interview", player.getCurrentItem().title);
        assertEquals("Interview", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Station ID", player.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The listener is called as a user drag would call it, with fromUser true; 65000 ms reads
        // as 1:05, and the position may differ by 100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, player.getPosition(), 100);
        assertEquals("1:05", text(R.id.time_current));

        // Stop comes from the options menu rather than the bar, and resets the current time to
        // 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        launch();
        // Each click leaves a toast; two repeat clicks step from off through one track to all
        // tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Shuffle is turned off and on again, so the final state comes from the menu's last
        // choice.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Reopened, the screen shows and applies the modes chosen.
        controller.pause().stop().destroy();
        // A second launch builds a new controller while the same services keep running.
        launch();
        // Rebuilding the options menu makes its check marks reflect the modes the reopened screen
        // read.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        // The modes are checked on the player's current playlist, the one the second launch
        // loaded.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesWhatPlaysAndARowAndAnswersGoToCurrentTrack() throws Exception {
        launch();
        menu(R.id.share);
        // getNextStartedActivity removes the share intent from the queue, so the next call sees
        // the row's share.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station ID", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Interview http://127.0.0.1:8011/audio/interview.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() throws Exception {
        launch();
        // Row 4 plays before the refresh, so the test can show that the refresh keeps it current.
        row(4).performClick();
        runServices();
        Playlist before = player.getPlaylist();
        // Clicked without runServices, so the spinner can be seen expanded while the reload has
        // not yet run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        Playlist after = player.getPlaylist();
        // A new Playlist object that matches the old one, not the old object kept.
        assertTrue(after != before && after.matches(before));
        assertEquals(6, list().getAdapter().getItemCount());
        // The refreshed playlist was saved as well as shown.
        assertEquals(PlaylistStatus.SAVED, Audio594823_PlaylistManager.readStatus(screen));
        // The track that plays goes on, the current one of the new list.
        assertEquals(4, after.getCurrentIndex());
        assertEquals("Weather Report", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch();
        row(4).performClick();
        runServices();
        assertEquals("Weather Report", player.getCurrentItem().title);
        assertEquals("Weather Report", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsSongAndStatistics() throws Exception {
        launch();
        Dialog info = trackInfo(2);
        // For the live stream, the title field carries the stream name followed by the song now
        // playing, and the statistics come from the station's status page.
        assertTrue(dialogText(info, R.id.title_text).startsWith("Evrerel Radio Live\n\nEvrerel Audio - "));
        String statistics = dialogText(info, R.id.shoutcast_text);
        assertTrue(statistics, statistics.startsWith("Status: online\nListeners: "));
        assertTrue(statistics, statistics.contains("\nMax listeners: 32\nBitrate: 64 kbps"));
        assertEquals("The station's live broadcast.", dialogText(info, R.id.description_text));
        // A hidden artist field, not an empty one.
        assertNull(dialogText(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileAndAnAssetShowsTheirTagsAndDescription() throws Exception {
        launch();
        String url = item(1).url;
        // The shadow retriever returns these tags only for a data source equal to this url; album
        // is left out, so its field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evrerel Audio");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(1);
        assertEquals("Interview", dialogText(info, R.id.title_text));
        assertEquals("Evrerel Audio", dialogText(info, R.id.artist_text));
        assertNull(dialogText(info, R.id.album_text));
        assertEquals("2024", dialogText(info, R.id.year_text));
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertEquals("This week's interview, downloadable from the station.", dialogText(info, R.id.description_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK clears the screen's flag for a showing track info dialog.
        idle();
        assertFalse(screen.showingTrackInfo);

        // The bundled asset has no tags: its title and description. (After a rotation, as
        // Robolectric prepares a managed dialog only the first time it shows it.)
        rotate();
        info = trackInfo(0);
        assertEquals("Station ID", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.artist_text));
        assertEquals("The station's identification tone, bundled with the app.",
                dialogText(info, R.id.description_text));

        // The dialog survives a rotation: Robolectric does not restore managed dialogs, so the
        // test shows it again as Android does.
        rotate();
        // The flag came through the recreate, though the dialog itself did not.
        assertTrue(screen.showingTrackInfo);
        // Shows dialog 2 again by hand, as Android would on restoring a managed dialog.
        screen.showDialog(2);
        assertEquals("Station ID", dialogText(dialog(2), R.id.title_text));
    }

    /** Moves the live stream row to a server of the test's own, whose status page answers code. */
    private HttpServer statusPage(int code, CountDownLatch arrived, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port. The live row's url is pointed at this server,
        // so the status request goes here instead of to the station.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        item(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        server.createContext("/7.html", exchange -> {
            // Signals that the request arrived, then holds the answer until release opens or 20 s
            // pass.
            arrived.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the status code with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aFailedStatusPageShowsTheInfoWithoutStatisticsAndIsRemembered() throws Exception {
        launch();
        // Counts requests to the status page: after two track info views, a count of 1 shows that
        // only one request was made.
        CountDownLatch asked = new CountDownLatch(2);
        // A release latch at zero lets the handler answer at once with 500.
        HttpServer server = statusPage(500, asked, new CountDownLatch(0));
        try {
            Dialog info = trackInfo(2);
            assertEquals("Evrerel Radio Live", dialogText(info, R.id.title_text));
            assertNull(dialogText(info, R.id.shoutcast_text));
            // The failed status page is recorded on the screen, and that is what spares the second
            // request.
            assertNotNull(screen.lastBadHtml);
            info.dismiss();
            // The stream's server is not asked again.
            assertNotNull(trackInfo(2));
            assertEquals(1, asked.getCount());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        launch();
        // arrived shows that the loader's request is in flight, and release holds it blocked while
        // the dialog is cancelled.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = statusPage(200, arrived, release);
        try {
            // pick rather than choose, so the test does not wait on the loader before cancelling
            // it.
            pick(2, R.string.audio_context_menu_track_info);
            assertTrue(arrived.await(20, TimeUnit.SECONDS));
            TrackInfoTask loader = screen.infoLoader;
            // Cancels dialog 3, which the screen shows while the loader runs.
            dialog(3).cancel();
            idle();
            assertNull(screen.infoLoader);
            assertTrue(loader.isCancelled());
            // Releases the blocked request, so the cancelled task's background work can end.
            release.countDown();
            waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
            // After the cancelled task finishes, neither the info dialog nor the progress dialog
            // shows.
            assertNull(dialog(2));
            assertNull(dialog(3));
        } finally {
            server.stop(0);
        }
    }

    /** Whether the user let the app modify system settings. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op, which Settings.System.canWrite reads; MODE_ERRORED
        // stands for not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsARowAsRingtoneThroughTheWriteSettingsAndStorageDialogs() throws Exception {
        // Not allowed at first, so the ringtone choice must ask for write settings before anything
        // else.
        allowWriteSettings(false);
        launch();
        pick(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                String.valueOf(((TextView) ask.findViewById(android.R.id.message)).getText()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.evrerel.app", settings.intent.getDataString());
        // Allowed before the result comes back, so the screen finds the permission granted when it
        // returns from settings.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by calling the callback directly, as the shadow does
        // not answer requests itself.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The SetRingtoneService intent is only inspected, not run.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Station ID", item.title);
        assertEquals("Audio594823/playlist_2", set.getStringExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER"));
        // A missing extra would read as 0, which fails the comparison.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void setAsSoundRefusals() throws Exception {
        allowWriteSettings(false);
        launch();
        // Refusing the write-settings dialog sets nothing.
        pick(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button starts no settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Refusing the storage permission sets nothing either.
        allowWriteSettings(true);
        // Write settings now allowed, so this choice goes straight to the storage permission,
        // which is then denied.
        pick(1, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream, which is refused as a notification sound.
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Storage is mounted again for the steps that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A device without a phone has no ringtone entry, and refuses one chosen before.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The menu is built while the default phone type is in place, then the phone type is
        // removed before the entry is clicked. The refusal must therefore come when the entry is
        // selected, not when the menu is built.
        List<String> entries = contextMenu(1);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries.indexOf("Set as ringtone"));
        idle();
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertFalse(contextMenu(1).contains("Set as ringtone"));
        // Drains every queued started-service intent from the whole test and checks that none is a
        // SetRingtoneService start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(intent.toString(), intent.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    @Test
    public void controlBarFollowsThePlayerOnlyWhileThisPlaylistPlays() throws Exception {
        launch();
        // The screen is stopped but not destroyed; runServices handles what stopping it sent.
        controller.pause().stop();
        runServices();
        // Away from the screen, another screen's playlist takes the player.
        Playlist other = new Playlist.PlaylistBuilder("com.evrerel.app.Audio594835", "Audio594835/playlist_0")
                .addTracks(app, R.array.Audio594835_track_files, R.array.Audio594835_track_titles,
                        R.array.Audio594835_track_descriptions, R.array.Audio594835_track_types).build();
        // The other playlist is given to the player and played from index 1, delivered straight to
        // the player's controller instead of through runServices.
        player.setPlaylist(other);
        services.get(AudioService.class).withIntent(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.evrerel.app.extra.TRACK_INDEX", 1)).startCommand(0, ++startId);
        // Resumed while the player plays another screen's playlist, the bar stays at its defaults,
        // yet the list still shows six rows.
        controller.restart().resume();
        runServices();
        assertEquals("Jazz Hour", player.getCurrentItem().title);
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(6, list().getAdapter().getItemCount());

        // A tap on a row gives the player this screen's playlist again, and the bar follows.
        row(3).performClick();
        runServices();
        assertEquals("Morning News", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void returningBringsTheCacheInLineWithItsFilesAndThePlayer() throws Exception {
        launch();
        String url = item(3).url;
        choose(3, R.string.audio_context_menu_download);
        // The download ran to the end inside runServices, because the cache's queued work was
        // idled.
        assertTrue(cache.isDownloaded(url));
        // The downloaded file goes while the screen is away.
        controller.pause().stop();
        runServices();
        // Deleted on disk behind the cache's back while the screen is stopped.
        assertTrue(new java.io.File(cache.getFilePath(url)).delete());
        controller.restart().resume();
        runServices();
        // The cache notices the missing file some time after the resume, so the test polls for it.
        waitFor(() -> !cache.isDownloaded(url));
        // Row 0 is the current track, and its cache entry is in the playing state.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(item(0).url).state);
    }

    @Test
    public void leavingAndReturningReloadsTheSavedPlaylist() throws Exception {
        launch();
        row(4).performClick();
        runServices();
        Playlist before = player.getPlaylist();
        controller.pause().stop();
        runServices();
        // Stopping the screen saves the playlist to its file.
        assertEquals(PlaylistStatus.SAVED, Audio594823_PlaylistManager.readStatus(screen));
        controller.restart().resume();
        runServices();
        // The playlist read back from the file is the one shown and played.
        Playlist reloaded = player.getPlaylist();
        // A new object, equal in content and tracks to the one played before the stop.
        assertTrue(reloaded != before && reloaded.matches(before) && reloaded.sharesTracks(before));
        assertEquals(4, reloaded.getCurrentIndex());
        assertEquals("Weather Report", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Weather Report", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsWhatPlaysWithoutPlayingAgain() throws Exception {
        launch();
        row(4).performClick();
        runServices();
        click(R.id.pause);
        // Paused before the rotation, so the test can show that the recreated screen does not
        // resume playback.
        rotate();
        assertEquals("Weather Report", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertEquals("Weather Report", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(6, list().getAdapter().getItemCount());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Weather Report", player.getCurrentItem().title);
    }

    @Test
    public void rowActionsPauseResumeRestartAndStopTheCurrentRow() throws Exception {
        launch();
        // The entries and their order for the row that plays; pick itself finds entries by title.
        assertEquals("[Pause, Stop, Play from the start, Track info, Set as ringtone, "
                + "Set as notification sound, Set as alarm sound, Share]", contextMenu(0).toString());
        choose(0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        choose(0, R.string.audio_context_menu_resume);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        // Seeks directly on the player, so that play from the start has a position to reset.
        player.seekTo(30000);
        choose(0, R.string.audio_context_menu_restart);
        assertEquals(0, player.getPosition(), 100);
        choose(0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        // Playing another row works after a stop.
        choose(5, R.string.audio_context_menu_play);
        assertEquals("Jazz Hour", player.getCurrentItem().title);
    }

    @Test
    public void rowActionsDownloadCancelDeleteAndDownloadThenPlay() throws Exception {
        launch();
        String url = item(3).url;
        choose(3, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        // A real file arrived from the station, more than 1000 bytes long.
        assertTrue(new java.io.File(cache.getFilePath(url)).length() > 1000);
        choose(3, R.string.audio_context_menu_delete_download);
        // Deleting a download completes after runServices returns, so the test waits for the entry
        // to return to READY.
        waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.READY);
        assertFalse(cache.isDownloaded(url));

        // A download can be cancelled (13) before it ends: the live stream's never ends by itself.
        String live = item(2).url;
        // Called directly without running the services, so the download is still QUEUED when it is
        // cancelled.
        cache.downloadFile(live);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(live).state);
        RoboMenuItem cancel = new RoboMenuItem(2);
        cancel.setGroupId(13);
        // The context item is built by hand and passed straight to the screen, which reports it
        // handled.
        assertTrue(screen.onContextItemSelected(cancel));
        runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(live).state);

        // Download and play on row 4 both downloads the file and makes the row the one that plays.
        choose(4, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isDownloaded(item(4).url));
        assertEquals("Weather Report", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
    }
}
