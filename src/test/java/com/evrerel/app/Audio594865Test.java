/*
 * Runs the screen under Robolectric with the player and cache services created for real, bound
 * through the shadow application, and a loopback stub server standing in for the station. setUp
 * fixes every track's media info, mounts storage, starts the stub and registers both binders
 * before any test launches the activity. Tests then alternate taps, menu picks and context-menu
 * choices with runUntil or runFor, which advance the main looper and pass each queued startService
 * intent to its service controller. The services map, the bind-intent filter, the list of
 * dispatched intents and the start-id counter are shared by those helpers across one test.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Audio594865 screen as its users run it: opened from the launcher, its controls and rows
 * tapped, its rows long-pressed and its menu used, with the player, the cache and the playlist
 * manager running for real and the station's server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the package list names no classes): the replaced Activity shadow must not
// meet shadows that other test classes' activities left cached.
@Config(shadows = ManagedDialogs.class, instrumentedPackages = "com.evrerel.app.audio594865test")
public class Audio594865Test {
    private static final String STATION = "http://127.0.0.1:8011";
    /**
     * URL of the second row; it keys the fake metadata, the cache lookups and the expected share
     * text.
     */
    private static final String WEATHER = STATION + "/audio/weather-report.wav";
    /**
     * Action compared against dispatched intents to prove a launch did not ask the playlist
     * manager to expand.
     */
    private static final String EXPAND = "com.evrerel.app.Audio594865.PlaylistManager.action.EXPAND";

    /**
     * Shared by the screen and all service controllers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so a bound service and the same class started by intent resolve to one
     * controller and one instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents registered for binding; runUntil drops started intents that filterEquals one of
     * them.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Every intent runUntil handed to a service, in order, for later inspection or removal by
     * nextStarted.
     */
    private final List<Intent> started = new ArrayList<>();
    private StationServer server;
    private HttpServer standIn;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio594865> controller;
    private Audio594865 screen;
    /**
     * Incremented before each startCommand, so each command gets a new id starting at 1.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every track lasts five minutes and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        // Downloads and the set-as-sound paths need mounted storage; one test switches it to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started before the services so any request they make on creation finds it listening.
        server = StationServer.start(StationServer.DEFAULT_PORT);
        // The player is bound with an action-bearing intent and the cache with a plain one; each
        // pairing below must equal what the screen passes to bindService for the binder to be
        // returned.
        player = (AudioService) bindable(AudioService.class,
                new Intent("com.evrerel.app.audio.action.START", null, app, AudioService.class));
        cache = (AudioCacheService) bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // The activity goes first, while the services it is bound to still exist.
        close();
        // Stopping the stub frees the port before the next test binds it again.
        server.stop();
        if (standIn != null) {
            standIn.stop(0);
        }
        // Destroys every service this test created, including ones created only by a started
        // intent.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The current playlist is held statically, so it would otherwise outlive this test
        // instance.
        Audio594865_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates the service for real and answers the screen's bindService with its binder. */
    private Service bindable(Class<? extends Service> cls, Intent bindIntent) {
        bindIntents.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, cls), service(cls).get().onBind(bindIntent));
        return service(cls).get();
    }

    private ServiceController<? extends Service> service(Class<? extends Service> cls) {
        // computeIfAbsent builds and creates a service only on its first request; later calls
        // reuse it.
        return services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create());
    }

    /**
     * Runs the main looper, 10 ms of clock at a time, and hands each service the app starts to
     * that service, until the condition holds (at most 20 s).
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // 20000 ms of wall clock bounds the wait; looper time moves separately, 10 ms per pass.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before every pass, so one that already holds runs no pass at
        // all.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Intent intent;
            // Drains every queued start before idling, since a started service may post work the
            // looper then runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bindings among the started services; binding starts nothing.
                if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                    started.add(intent);
                    // The component's class name picks the controller; flags are 0 and the id is
                    // fresh each time.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .withIntent(intent).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real sleep gives the stub server, downloads and other worker threads time to move on
            // between passes.
            Thread.sleep(5);
        }
        // Rechecked after the deadline, so a condition met on the last pass still passes.
        assertTrue("waited too long", done.getAsBoolean());
    }

    /**
     * Keeps pumping until millis of wall clock have gone; with millis 0 the condition holds at
     * once, so no pass runs and the looper is not idled.
     */
    private void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    private static Intent launcher() {
        // Same action and category a home-screen tap sends, aimed explicitly at the screen's
        // class.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evrerel.app", Audio594865.class.getName());
    }

    private Audio594865 launch(Intent intent) throws Exception {
        // Only one screen is alive at a time, so a relaunch first takes the previous one down.
        close();
        // setup runs create, start, resume and the visible step in order.
        controller = Robolectric.buildActivity(Audio594865.class, intent).setup();
        screen = controller.get();
        // The adapter is null until a playlist arrives, so the null check must come before the
        // count.
        runUntil(() -> adapter() != null && adapter().getItemCount() > 0);
        return screen;
    }

    /** Launches from the launcher and waits for the first track to play. */
    private void launchAndPlay() throws Exception {
        launch(launcher());
        // The launcher path is expected to start the first row by itself.
        runUntil(() -> player.isPlaying());
    }

    private void close() {
        if (controller != null) {
            // Lifecycle order pause, stop, destroy; nulling makes a second call from tearDown do
            // nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        // Laying the list out in a 1080 by 4000 box makes RecyclerView bind view holders; without
        // a layout pass findViewHolderForAdapterPosition has no holder to return for the row.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        // The 50 ms afterwards lets intents and messages the click caused be handled before
        // assertions.
        screen.findViewById(id).performClick();
        runFor(50);
    }

    private void menu(int id) throws Exception {
        // Goes through the activity's options-item handling as a real menu tap would.
        shadowOf(screen).clickMenuItem(id);
        runFor(50);
    }

    private String playing() {
        // Null when the player has no current item, so equals checks against it stay null-safe
        // when written as "x".equals(playing()).
        return player.getCurrentItem() != null ? player.getCurrentItem().title : null;
    }

    /** Long-presses a row: the titles of its context menu. */
    private List<String> longPress(int position) {
        // The row's context menu appears as an alert dialog whose list adapter yields the menu
        // items, so titles come back in on-screen order and an index in this list is a click
        // position.
        row(position).performLongClick();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu (the main looper is not run). */
    private void choose(int position, int title) {
        // A missing entry fails with the entry's title as the message rather than clicking
        // position -1.
        int index = longPress(position).indexOf(app.getString(title));
        assertTrue(app.getString(title), index >= 0);
        // The index is used as both position and id, matching how the list was read in longPress.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
    }

    private Intent nextStarted(Class<?> cls) {
        // Finds the first dispatched intent for the class, oldest first.
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                // The list is changed only right before returning, so iteration never continues
                // over it; repeated calls thus take matching intents one by one, and null means
                // none is left.
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** The showing track info dialog (2) or progress dialog (3), or null. */
    private static Dialog dialog(int id) {
        // Looks through every dialog shown so far and returns the first still showing; any dialog
        // holding a title_text view counts as track info.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && (id == 3 ? dialog instanceof ProgressDialog
                    : dialog.findViewById(R.id.title_text) != null)) {
                return dialog;
            }
        }
        return null;
    }

    private String dialogText(int id) {
        // Needs the info dialog to be showing; a hidden field reads as null, which is how tests
        // assert the dialog left a row out.
        View view = dialog(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Takes the station's place: answers every request of the path with the status code (200
     * with 8000 bytes), each request once the hold is released.
     */
    private void standIn(String path, int code, AtomicInteger asked, CountDownLatch hold) throws Exception {
        server.stop();
        standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.DEFAULT_PORT), 0);
        standIn.createContext(path, exchange -> {
            // Counted before waiting, so tests can see a request arrive while it is still held.
            asked.incrementAndGet();
            try {
                // Waits at most 20 s for the latch, then answers anyway.
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // For 200 the length is fixed at 8000; any other code sends -1, meaning no body, so no
            // body is written.
            exchange.sendResponseHeaders(code, code == 200 ? 8000 : -1);
            if (code == 200) {
                exchange.getResponseBody().write(new byte[8000]);
            }
            exchange.close();
        });
        // A cached pool lets further requests be taken while earlier ones are held.
        standIn.setExecutor(Executors.newCachedThreadPool());
        standIn.start();
    }

    private void allowWritingSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package; errored mode is what the
        // screen sees as refusal.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensIdleThenExpandsFromTheStationAndPlaysTheFirstTrack() throws Exception {
        // Built directly instead of through launch so the idle state is checked before the looper
        // runs and the playlist arrives.
        controller = Robolectric.buildActivity(Audio594865.class, launcher()).setup();
        screen = controller.get();
        assertEquals(app.getString(R.string.Audio594865_activity_title), screen.getTitle().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        screen.findViewById(R.id.next).performClick();
        // With no playlist yet, next only answers with a toast.
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        // Pumping lets the expansion finish and the first row start.
        runUntil(() -> player.isPlaying());
        // The podcasts entry became the station's two podcasts.
        String[] titles = {"Jingle", "Weather Report", "Evrerel Radio Live", "Interview", "Jazz Hour"};
        // Five rows: the expanded podcasts entry now appears as two rows, Interview and Jazz Hour.
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("Jingle", playing());
        assertEquals("Jingle", text(R.id.track_title));
        assertEquals("5:00", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        // The expanded playlist is written to app storage under this name; the reopen test reads
        // and edits it.
        assertTrue(app.getFileStreamPath("Audio594865_playlist.json").exists());
    }

    @Test
    public void reopenedItReloadsTheSavedPlaylistWithoutTheStation() throws Exception {
        launchAndPlay();
        close();
        // After the screen closes, the manager's status must reach SAVED before the file is
        // edited.
        runUntil(() -> Audio594865_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        server.stop();
        // Intents from the first launch are cleared so the expand check below sees only the
        // relaunch.
        started.clear();
        // Meanwhile the bundled jingle went missing from the saved playlist's assets.
        File saved = app.getFileStreamPath("Audio594865_playlist.json");
        // The row keeps its title after its asset name changes, as the assertions below check.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("jingle.wav", "missing.wav"));

        launch(launcher());
        assertEquals(5, adapter().getItemCount());
        assertEquals("Interview", adapter().getItem(3).title);
        assertEquals(PlaylistStatus.FRESH, Audio594865_PlaylistManager.readStatus(app));
        // No expand action was dispatched, so the rows came from the file, not the stopped
        // station.
        assertTrue(started.stream().noneMatch(intent -> EXPAND.equals(intent.getAction())));
        // The player goes on with the reloaded playlist, and the bar follows it.
        assertEquals("Jingle", text(R.id.track_title));
        assertTrue(visible(R.id.pause));

        // Its track info has the title and description alone.
        choose(0, R.string.audio_context_menu_track_info);
        runUntil(() -> dialog(2) != null);
        assertEquals("Jingle", dialogText(R.id.title_text));
        assertEquals("The station's jingle, bundled with the app.", dialogText(R.id.description_text));
    }

    @Test
    public void refreshExpandsAgainUnderASpinner() throws Exception {
        launchAndPlay();
        // The refresh item's expanded action view is the spinner the test watches.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        AudioItem before = adapter().getItem(3);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Expanded at once, before the looper runs.
        assertTrue(refresh.isActionViewExpanded());
        runUntil(() -> !refresh.isActionViewExpanded());
        // A different object at the same row shows the list was rebuilt, not left as it was.
        assertNotSame(before, adapter().getItem(3));
        assertEquals("Interview", adapter().getItem(3).title);

        // Without the station the expansion fails: the spinner stops and the list stays.
        server.stop();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runUntil(() -> !refresh.isActionViewExpanded());
        // The failure is recorded as a status while the old five rows stay in the adapter.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio594865_PlaylistManager.readStatus(app));
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    public void playPausePreviousNextSeekAndStop() throws Exception {
        launchAndPlay();
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // Paused, the elapsed time blinks.
        runFor(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean shown = visible(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != visible(R.id.time_current));

        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        runUntil(() -> "Weather Report".equals(text(R.id.track_title)) && player.isPlaying());
        click(R.id.prev);
        runUntil(() -> "Jingle".equals(text(R.id.track_title)) && player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called straight with fromUser true; 61000 ms is 61 s, shown as "1:01"
        // before the player has moved.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals("1:01", text(R.id.time_current));
        runFor(50);
        // After 50 ms the player has taken the seek, so its position is at least the asked 61000.
        assertTrue(player.getPosition() >= 61000);

        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(visible(R.id.play));
        // Stopping resets the elapsed time to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void anotherScreensPlaylistLeavesTheBarIdleAndPrevNextOnlyMoveTheSelection() throws Exception {
        // Two tracks under another owner and folder, so this screen's playlist is not the one
        // playing.
        Playlist other = new Playlist.PlaylistBuilder("other.Screen", "other/playlist_1").addTracks(
                new String[] {STATION + "/audio/jazz-hour.wav", STATION + "/audio/interview.wav"},
                new String[] {"Jazz Hour", "Interview"}, new String[] {"", ""},
                new String[] {"file", "file"}).build();
        player.setPlaylist(other);
        // Started through the player's own play action before the screen opens.
        service(AudioService.class).withIntent(new Intent(player.getPlayAction(), null, app, AudioService.class))
                .startCommand(0, ++startId);

        launch(launcher());
        runFor(200);
        assertEquals("Jazz Hour", playing());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(visible(R.id.play));
        // Leaving and coming back meanwhile.
        controller.pause().stop().restart().start().resume();
        runFor(100);

        // Its broadcasts do not reach the bar.
        service(AudioService.class).withIntent(new Intent(player.getNextAction(), null, app, AudioService.class))
                .startCommand(0, ++startId);
        runFor(100);
        assertEquals("Interview", playing());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // Next moves this list's selection, silently; play then plays it.
        click(R.id.next);
        assertEquals("Interview", playing());
        // Play then plays the selected row, the second, Weather Report.
        click(R.id.play);
        runUntil(() -> "Weather Report".equals(playing()) && player.isPlaying());
        assertEquals("Weather Report", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        launchAndPlay();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // Paired by index with modes: three taps step ONE_TRACK, ALL_TRACKS, OFF, each with its
        // toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
        }

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Relaunching shows the modes set from the menu were kept.
        launch(launcher());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called explicitly so the check marks are filled in from the kept modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The player also ends up repeating all tracks after the relaunch.
        runUntil(() -> player.getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void shareWhatPlaysOrARowTapARowAndGoToTheCurrentTrack() throws Exception {
        launchAndPlay();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The jingle is bundled, and its share text has no URL after the title.
        assertEquals("Listening to Jingle", share.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        runUntil(() -> "Weather Report".equals(playing()) && player.isPlaying());
        menu(R.id.share);
        // A station track's share text ends with its URL.
        assertEquals("Listening to Weather Report " + WEATHER,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's menu shares that row, not the playing track.
        choose(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Interview " + STATION + "/audio/interview.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        // The go-to entry answers here with the no-current-track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsContextMenuOffersItsActions() throws Exception {
        launchAndPlay();
        // Entries for a row that is not playing, in menu order; the dialog title is the row's
        // title.
        assertEquals(List.of("Play", "Download and play", "Download", "Track info",
                "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), longPress(1));
        assertEquals("Weather Report", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The current row pauses, stops and restarts instead.
        assertEquals(List.of("Pause", "Stop", "Play from the start"), longPress(0).subList(0, 3));

        // Without telephony there is no ringtone entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(1).contains("Set as ringtone"));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatistics() throws Exception {
        launchAndPlay();
        choose(2, R.string.audio_context_menu_track_info);
        // No looper pass runs (see runFor), so the progress dialog is checked before the loader
        // can finish.
        runFor(0);
        assertNotNull(dialog(3));
        runUntil(() -> dialog(2) != null);
        // The progress dialog is gone once the info dialog shows.
        assertNull(dialog(3));

        // The title field holds the title and, after a blank line, a further non-empty part.
        String[] title = dialogText(R.id.title_text).split("\n\n");
        assertEquals("Evrerel Radio Live", title[0]);
        assertTrue(title[1].length() > 0);
        // Statistics come line by line: status first, listeners second, bitrate fifth.
        String[] statistics = dialogText(R.id.shoutcast_text).split("\n");
        assertEquals("Status: online", statistics[0]);
        assertTrue(statistics[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
        assertEquals("Bitrate: 64 kbps", statistics[4]);
        assertEquals("The station's live broadcast.", dialogText(R.id.description_text));
        // A live stream shows no artist row.
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileAndAnAssetSurvivesARotation() throws Exception {
        // Fake tags keyed by the row's URL, read back by the info dialog.
        ShadowMediaMetadataRetriever.addMetadata(WEATHER, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evrerel Audio");
        ShadowMediaMetadataRetriever.addMetadata(WEATHER, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Show");
        ShadowMediaMetadataRetriever.addMetadata(WEATHER, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        launchAndPlay();
        choose(1, R.string.audio_context_menu_track_info);
        runUntil(() -> dialog(2) != null);
        assertEquals("Weather Report", dialogText(R.id.title_text));
        assertEquals("Evrerel Audio", dialogText(R.id.artist_text));
        assertEquals("Morning Show", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Today's weather, downloadable from the station.", dialogText(R.id.description_text));
        ((AlertDialog) dialog(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(50);
        assertNull(dialog(2));

        // The bundled jingle carries no tags: its title and description.
        choose(0, R.string.audio_context_menu_track_info);
        runUntil(() -> dialog(2) != null);
        assertEquals("Jingle", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("The station's jingle, bundled with the app.", dialogText(R.id.description_text));

        // Recreating gives a new screen object, so the field is refreshed; the shown dialog must
        // come back.
        controller.recreate();
        screen = controller.get();
        runFor(100);
        assertEquals("Jingle", dialogText(R.id.title_text));
        assertEquals("The station's jingle, bundled with the app.", dialogText(R.id.description_text));

        // Rotated while the jingle's info loads, before the new screen has its playlist again.
        ((AlertDialog) dialog(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(50);
        // The info request is made and the screen recreated with no looper pass between them.
        choose(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        runUntil(() -> dialog(2) != null);
        assertEquals("Jingle", dialogText(R.id.title_text));
    }

    @Test
    public void aFailedStatusPageShowsNoStatisticsAndIsRemembered() throws Exception {
        launchAndPlay();
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch hold = new CountDownLatch(1);
        // Every status-page request now gets a 404 after being held.
        standIn("/7.html", 404, asked, hold);
        // Cancelling the progress dialog cancels the loader: no info follows.
        choose(2, R.string.audio_context_menu_track_info);
        // Waiting until the request arrives ensures the loader is mid-request when cancelled.
        runUntil(() -> asked.get() == 1);
        // Taken before cancelling so the task can be checked after the dialog is gone.
        TrackInfoTask loader = screen.infoTask;
        dialog(3).cancel();
        runFor(50);
        assertTrue(loader.isCancelled());
        assertNull(dialog(3));
        // Released only after the cancel; the 300 ms then shows no info dialog appears late.
        hold.countDown();
        runFor(300);
        assertNull(dialog(2));

        choose(2, R.string.audio_context_menu_track_info);
        runUntil(() -> dialog(2) != null);
        assertEquals(2, asked.get());
        assertEquals("Evrerel Radio Live", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("The station's live broadcast.", dialogText(R.id.description_text));
        dialog(2).cancel();
        runFor(50);

        // The page is remembered: the next request does not ask the server again.
        choose(2, R.string.audio_context_menu_track_info);
        runUntil(() -> dialog(2) != null);
        assertEquals(2, asked.get());
        assertEquals("Evrerel Radio Live", dialogText(R.id.title_text));
    }

    @Test
    public void setAsRingtoneThroughBothPermissionDialogs() throws Exception {
        // Refused first, so the screen must ask for the settings permission.
        allowWritingSettings(false);
        launchAndPlay();
        choose(1, R.string.audio_context_menu_ringtone);
        runFor(50);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(50);
        // The settings screen is opened for this package, awaiting a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.evrerel.app", settings.getDataString());

        // Back from the settings with the permission: the storage permission is asked for.
        allowWritingSettings(true);
        // With the permission now allowed, an OK result moves on to the storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with the same request code the screen asked with.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runFor(50);
        // The set-as-sound work goes to its service with the row's item and folder as extras.
        Intent set = nextStarted(SetRingtoneService.class);
        AudioItem item = set.getParcelableExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM");
        assertEquals(WEATHER, item.url);
        assertEquals("Audio594865/playlist_3", set.getStringExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", 0));

        // A refused settings screen drops the request.
        allowWritingSettings(false);
        choose(1, R.string.audio_context_menu_alarm_sound);
        runFor(50);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(50);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        runFor(50);
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void setAsSoundRefusesALiveStreamNoStorageAndARingtoneWithoutAPhone() throws Exception {
        allowWritingSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchAndPlay();
        choose(2, R.string.audio_context_menu_alarm_sound);
        // A live stream cannot become a sound; only a toast follows.
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        // Sent straight to onContextItemSelected, since without a phone the menu no longer lists
        // the ringtone entry.
        screen.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Storage removed: the notification-sound request must stop at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Time to dispatch, then no set-as-sound intent may exist.
        runFor(50);
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayARow() throws Exception {
        launchAndPlay();
        choose(1, R.string.audio_context_menu_download);
        runUntil(() -> cache.isDownloaded(WEATHER));
        // The cache reports where it wrote the file.
        File file = new File(cache.getFilePath(WEATHER));
        assertTrue(file.exists());

        // Reopened, the screen checks the cache against the files: a kept file stays downloaded,
        // a vanished one does not.
        launch(launcher());
        // The 300 ms lets the screen's check run against the cache.
        runFor(300);
        assertTrue(cache.isDownloaded(WEATHER));
        // Deleting the file before the next launch makes that check mark it not downloaded.
        assertTrue(file.delete());
        launch(launcher());
        runUntil(() -> !cache.isDownloaded(WEATHER));

        choose(1, R.string.audio_context_menu_download);
        runUntil(() -> cache.isDownloaded(WEATHER));
        choose(1, R.string.audio_context_menu_delete_download);
        runUntil(() -> !cache.isDownloaded(WEATHER) && !file.exists());

        // Download and play both caches and plays the row, and the bar follows it.
        choose(3, R.string.audio_context_menu_download_and_play);
        runUntil(() -> "Interview".equals(playing()) && player.isPlaying());
        assertTrue(cache.isDownloaded(STATION + "/audio/interview.wav"));
        assertEquals("Interview", text(R.id.track_title));

        // A download under way can be cancelled.
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch hold = new CountDownLatch(1);
        // Every /audio/ request now answers 200 with 8000 zero bytes once released.
        standIn("/audio/", 200, asked, hold);
        choose(1, R.string.audio_context_menu_download);
        // Cancelled right after asking, before any looper pass.
        choose(1, R.string.audio_context_menu_cancel_download);
        runUntil(() -> asked.get() == 1);
        hold.countDown();
        // The held request is let go only after the cancel; the item must end CANCELLED with no
        // file kept.
        runUntil(() -> cache.getCacheItem(WEATHER).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(WEATHER) || file.exists());
    }

    @Test
    public void theCurrentRowPausesResumesRestartsAndStops() throws Exception {
        launchAndPlay();
        choose(0, R.string.audio_context_menu_pause);
        runUntil(() -> player.isPaused());
        choose(0, R.string.audio_context_menu_resume);
        runUntil(() -> player.isPlaying());
        // Five seconds of looper time advance the playing track to at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.getPosition() >= 5000);
        choose(0, R.string.audio_context_menu_restart);
        runFor(50);
        // Restart moves the position back below 1000 ms.
        assertTrue(player.getPosition() < 1000);
        choose(0, R.string.audio_context_menu_stop);
        runUntil(() -> player.isStopped());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void noAutoPlayAfterRotationOrFromTheNotificationButTheAskedRow() throws Exception {
        launchAndPlay();
        click(R.id.pause);
        // Recreated while paused, the new screen must not resume playback.
        controller.recreate();
        screen = controller.get();
        runUntil(() -> adapter() != null && adapter().getItemCount() > 0 && visible(R.id.play));
        runFor(200);
        assertTrue(player.isPaused());
        assertEquals("Jingle", text(R.id.track_title));

        menu(R.id.stop);
        // Opened from the notification, a stopped player stays stopped.
        launch(launcher().putExtra("fromNotification", true));
        runFor(200);
        assertTrue(player.isStopped());

        // The extra names row 3, Interview, which must then play.
        launch(launcher().putExtra("AutoPlayTrack", 3));
        runUntil(() -> "Interview".equals(playing()) && player.isPlaying());
    }
}
