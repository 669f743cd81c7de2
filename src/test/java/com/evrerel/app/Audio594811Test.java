package com.evrerel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerel.stubs.StationServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio594811 screen run as its users run it: opened from the launcher, its control bar and
 * rows tapped, rows long-pressed and their menu used, its options menu used. The player and the
 * cache services run for real (started and bound as the screen starts and binds them), the
 * station's server is the stand-in on port 8011.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the package named is only its key): Robolectric caches which shadow an
// activity class gets per sandbox, so ManagedDialogs would not reach an activity class that a
// test class run before this one already used.
@Config(shadows = ManagedDialogs.class, instrumentedPackages = "com.evrerel.app.screen811")
public class Audio594811Test {
    /**
     * Both URLs point at the loopback port that startStation and serve bind; NEWS is row 1 and
     * LIVE row 2 of the screen's list.
     */
    private static final String NEWS = "http://127.0.0.1:8011/audio/morning-news.wav";
    private static final String LIVE = "http://127.0.0.1:8011/live";
    /**
     * The action that begins playback; count(PLAY) shows whether the screen started a track on its
     * own.
     */
    private static final String PLAY = "com.evrerel.app.audio.action.PLAY";

    private Application app;
    /**
     * Service controllers keyed by class name: dispatch reuses an entry for later starts, so each
     * service class has one instance per test, and tearDown destroys them all.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Intents the screen binds with; dispatch treats a started intent equal to one of these as a
     * bind and does not run it.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Every start intent dispatch has run, in order; count and the set-as-sound tests read it.
     */
    private final List<Intent> started = new ArrayList<>();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio594811> controller;
    private Audio594811 screen;
    private StationServer station;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track is ten minutes long, so none ends while a test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Mounted storage lets download and set-as-sound go ahead unless a test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services exist before the screen launches, so its bind calls already receive their
        // binders.
        player = (AudioService)bindable(AudioService.class,
                new Intent("com.evrerel.app.audio.action.START", null, app, AudioService.class));
        cache = (AudioCacheService)bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        // The caches are registered through a static method, so they outlive the service
        // instances; registering null under both names keeps one test's downloads out of the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio594811_cache.dat", null);
        // Both servers use port 8011; stopping them frees it for the next test.
        if (station != null) {
            station.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    //--------------------------------------------------------------------------
    // Opening, the control bar and the options menu
    //--------------------------------------------------------------------------

    @Test
    public void opensWithItsListThenStartsTheFirstTrackButNotAfterARotation() {
        // Launched from the launcher rather than a notification, so the screen itself asks for the
        // first track.
        launch(false);
        assertEquals("Morning Show", screen.getTitle().toString());
        assertEquals(List.of("Intro", "Morning News", "Evrerel Radio Live"), rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // The screen's start intents only take effect once dispatch hands them to the player.
        dispatch();
        assertTrue(player.isPlaying());
        assertEquals("intro.wav", player.getCurrentItem().url);
        assertEquals("Intro", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The duration from setUp: 600000 ms is 600 s, 600 / 60 = 10 minutes and 600 % 60 = 0
        // seconds, shown as 10:00.
        assertEquals("10:00", text(R.id.time_total));
        assertEquals(1, count(PLAY));

        // A rotation must not send a second PLAY, yet the bar must come back showing the playing
        // track.
        controller.recreate();
        screen = controller.get();
        dispatch();
        assertEquals(1, count(PLAY));
        assertEquals("Intro", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && view(R.id.seekbar).isEnabled());
    }

    @Test
    public void barFollowsOnlyThisScreensPlaylistAndNothingStartsFromTheNotification() {
        // Opened from a notification, the screen starts nothing, so the bar shows no track.
        launch(true);
        dispatch();
        assertEquals(0, count(PLAY));
        assertIdleBar();
        // Kept before the player switches playlists, to check later that next moves this list's
        // own current row.
        Playlist mine = player.getPlaylist();

        // Another screen's playlist plays: this bar stays idle, next only moves this list's row.
        Playlist other = new Playlist.PlaylistBuilder("other.Screen", "Other/playlist_1").addTracks(
                new String[] {NEWS}, new String[] {"Elsewhere"}, new String[] {""}, new String[] {"file"}).build();
        // The player gets another screen's playlist and is told to play it directly, bypassing
        // this screen.
        player.setPlaylist(other);
        startService(new Intent(PLAY, null, app, AudioService.class));
        dispatch();
        assertEquals("Elsewhere", player.getNowPlayingText());
        assertIdleBar();
        click(R.id.next);
        dispatch();
        assertEquals(1, mine.getCurrentIndex());
        assertEquals(0, count("com.evrerel.app.audio.action.NEXT"));
        assertEquals("Elsewhere", player.getNowPlayingText());
    }

    @Test
    public void controlBarPausesResumesSkipsSeeksAndTheMenuStops() {
        launch(false);
        dispatch();

        click(R.id.pause);
        dispatch();
        assertTrue(player.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // Half a second into the pause the elapsed time is expected to be invisible.
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        dispatch();
        assertTrue(player.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));

        click(R.id.next);
        dispatch();
        assertEquals(NEWS, player.getCurrentItem().url);
        assertEquals("Morning News", text(R.id.track_title));
        click(R.id.prev);
        dispatch();
        assertEquals("Intro", text(R.id.track_title));

        SeekBar bar = (SeekBar)view(R.id.seekbar);
        // A user drag to 90000 ms: 90 s is 1 minute and 30 seconds, so the label reads 1:30 and
        // the player lands within that second.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        dispatch();
        assertTrue(player.getPosition() >= 90000 && player.getPosition() < 91000);
        assertEquals("1:30", text(R.id.time_current));

        // Stop lives in the options menu, not on the bar; afterwards the elapsed time returns to
        // 0:00.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        dispatch();
        assertTrue(player.isStopped() && shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheRowShowsIt() {
        launch(false);
        dispatch();
        // The tapped row only plays once dispatch passes the screen's start intent to the player.
        row(2).performClick();
        dispatch();
        assertEquals(LIVE, player.getCurrentItem().url);
        assertEquals("Evrerel Radio Live", text(R.id.track_title));
        // Only the current row shows a state icon; row 0 is no longer current, so its icon is
        // gone.
        assertEquals("Playing", row(2).findViewById(R.id.row_state).getContentDescription());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedOnReopening() {
        launch(false);
        dispatch();
        // Each tap flips shuffle and announces the new state in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Repeat steps from off through one track and all tracks back to off, one step per tap.
        for (int i = 0; i < toasts.length; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
        }

        // The options menu sets the modes directly, apart from the buttons.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // Closing fully and reopening from a notification, so nothing starts, shows the modes were
        // saved: the menu reads them back checked.
        controller.pause().stop().destroy();
        launch(true);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        // The playlist is not expandable: no refresh action.
        assertEquals(null, menu.findItem(R.id.refresh));
    }

    @Test
    public void shareWhatIsPlayingOrARowAndGoToCurrentTrack() {
        // Before any row is tapped, share describes the current row; Intro's text carries no URL,
        // while the remote rows below carry theirs.
        launch(true);
        dispatch();
        // Nothing plays yet: the current row is shared.
        assertEquals("Listening to Intro", sharedText(R.id.share));

        row(1).performClick();
        dispatch();
        assertEquals("Listening to Morning News " + NEWS, sharedText(R.id.share));

        // A row's own share entry shares that row, here the live stream, whatever is playing.
        choose(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Evrerel Radio Live " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    //--------------------------------------------------------------------------
    // Track info
    //--------------------------------------------------------------------------

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatisticsAndSurvivesARotation() {
        // The station server answers the live stream's status page, which fills the statistics
        // block.
        startStation();
        launch(true);
        dispatch();
        choose(2, R.string.audio_context_menu_track_info);
        await(this::infoShowing);

        // The dialog joins its lines with the platform line separator, so the expected texts are
        // built with it.
        String sep = System.getProperty("line.separator");
        String title = dialogText(R.id.title_text);
        assertTrue(title, title.startsWith("Evrerel Radio Live" + sep + sep + "Evrerel Audio - "));
        String statistics = dialogText(R.id.shoutcast_text);
        assertTrue(statistics, statistics.startsWith("Status: online" + sep + "Listeners: "));
        assertTrue(statistics, statistics.endsWith("Max listeners: 32" + sep + "Bitrate: 64 kbps"));
        assertEquals("The station's live broadcast.", dialogText(R.id.description_text));
        // A live stream shows no tags, so the artist line stays hidden.
        assertFalse(dialogShows(R.id.artist_text));

        // After a rotation the same dialog must be showing again with the same texts.
        controller.recreate();
        screen = controller.get();
        assertTrue(infoShowing());
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(statistics, dialogText(R.id.shoutcast_text));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A file's info afterwards shows no stream block.
        choose(1, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertEquals("Morning News", dialogText(R.id.title_text));
        assertFalse(dialogShows(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndOfAnAssetItsDescription() {
        // The metadata shadow answers for NEWS with these three tags, which the file's info dialog
        // must show.
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evrerel Audio");
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Show");
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        launch(true);
        dispatch();
        choose(1, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertEquals("Morning News", dialogText(R.id.title_text));
        assertEquals("Evrerel Audio", dialogText(R.id.artist_text));
        assertEquals("Morning Show", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals("The morning bulletin, downloadable from the station.", dialogText(R.id.description_text));
        assertFalse(dialogShows(R.id.shoutcast_text));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The asset row has no tags registered, so only its title and description show.
        choose(0, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertEquals("Intro", dialogText(R.id.title_text));
        assertEquals("A short welcome tone, bundled with the app.", dialogText(R.id.description_text));
        assertFalse(dialogShows(R.id.artist_text) || dialogShows(R.id.year_text));
    }

    @Test
    public void failedStatusPageShowsTheDialogWithoutStatisticsAndIsNotAskedAgain() {
        // The status page fails with 500; the counter records how often the screen asks for it.
        AtomicInteger asked = new AtomicInteger();
        serve("/7.html", exchange -> {
            asked.incrementAndGet();
            respond(exchange, 500, "<html><body>Internal error</body></html>");
        });
        launch(true);
        dispatch();
        choose(2, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertEquals("Evrerel Radio Live", dialogText(R.id.title_text));
        assertFalse(dialogShows(R.id.shoutcast_text));
        assertEquals("The station's live broadcast.", dialogText(R.id.description_text));
        // No progress dialog may remain on screen once the info dialog is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // One opening, one request.
        assertEquals(1, asked.get());
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The page is remembered, also over a rotation: the dialog opens without asking again.
        controller.recreate();
        screen = controller.get();
        // No await here: the dialog must show at once, and the counter must stay at one.
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(infoShowing());
        assertEquals("Evrerel Radio Live", dialogText(R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        // The handler holds the status request on the latch, so the loader is still waiting when
        // the progress dialog is cancelled.
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        serve("/7.html", exchange -> {
            asked.incrementAndGet();
            await(release);
            respond(exchange, 200, "<html><body>1,1,1,32,1,64,Song</body></html>");
        });
        launch(true);
        dispatch();
        choose(2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Makes sure the loader has reached the server before the cancel, so the cancel hits a
        // running request.
        await(() -> asked.get() == 1);

        // Idling delivers the cancel on the main thread before the response is let through.
        progress.cancel();
        shadowMainLooper().idle();
        release.countDown();
        // Tasks run one after another: once this one has run, the loader has ended.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // Runs whatever the ended loader posted to the main thread, so a result that slipped
        // through would show up here.
        shadowMainLooper().idle();
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog: the cancelled loader opened no info
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    //--------------------------------------------------------------------------
    // Set as sound
    //--------------------------------------------------------------------------

    @Test
    public void setAsRingtoneThroughTheSettingsAndStoragePermissions() {
        // Writing settings is refused for the app, so the screen must first ask to open the
        // system's write-settings page.
        AppOpsManager ops = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        launch(true);
        dispatch();
        choose(0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The page is opened for this package only.
        assertEquals("package:com.evrerel.app", settings.intent.getDataString());

        // Allowed there, the user comes back and is asked for the storage permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Coming back with the op allowed moves on to the storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting it lets the screen start the ringtone service, whose copy runs in the
        // background until the default ringtone is set.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Intent set = started.get(started.size() - 1);
        assertEquals("Intro", ((AudioItem)set.getParcelableExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM")).title);
        // SetRingtoneService opens an asset as folder + "/" + url, here
        // Audio594811/playlist_1/intro.wav for row 0.
        assertEquals("Audio594811/playlist_1", set.getStringExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void setAsSoundRefusals() {
        launch(true);
        dispatch();
        // The storage permission refused after its explanation: nothing is set.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // A denial after the explanation ends the request with nothing started.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream cannot become a sound file, so the alarm entry is refused with a toast
        // even with the permission granted.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed the request stops with a toast before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without telephony the row offers no ringtone, and a ringtone request is refused.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu(0).contains("Set as ringtone"));
        // Sent directly as a group 1 item on row 0, which the screen takes as the ringtone
        // request, since the row menu no longer offers it.
        assertTrue(screen.onContextItemSelected(menuItem(1, 0)));
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());

        // Runs everything still queued, then checks that none of the refusals started the ringtone
        // service.
        dispatch();
        for (Intent intent : started) {
            assertFalse(intent.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    //--------------------------------------------------------------------------
    // Row actions of the cache and the player
    //--------------------------------------------------------------------------

    @Test
    public void downloadThenDeleteTheCachedCopyAndAGoneCopyIsForgottenOnReturn() {
        startStation();
        launch(true);
        dispatch();
        // The screen starts the cache service besides binding it, so a download outlives the screen.
        assertEquals(1, count("com.evrerel.app.AudioCache.action.START"));
        choose(1, R.string.audio_context_menu_download);
        await(() -> cache.isDownloaded(NEWS));
        // The size shows a real file arrived, not an empty one.
        File file = new File(cache.getFilePath(NEWS));
        assertTrue(file.length() > 16000);
        // A plain download does not play the row.
        assertFalse(player.isPlaying());

        choose(1, R.string.audio_context_menu_delete_download);
        await(() -> !file.exists() && !cache.isDownloaded(NEWS));

        // A copy deleted behind the screen's back is forgotten when the screen comes back.
        choose(1, R.string.audio_context_menu_download);
        await(() -> cache.isDownloaded(NEWS));
        assertTrue(new File(cache.getFilePath(NEWS)).delete());
        // Stopping and restarting the screen is what makes it recheck its downloaded files.
        controller.pause().stop();
        controller.restart().start().resume();
        await(() -> !cache.isDownloaded(NEWS));
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceDownloaded() {
        // Download and play waits for the download, then plays the row.
        startStation();
        launch(true);
        dispatch();
        choose(1, R.string.audio_context_menu_download_and_play);
        await(() -> player.isPlaying());
        assertTrue(cache.isDownloaded(NEWS));
        assertEquals(NEWS, player.getCurrentItem().url);
        assertEquals("Morning News", text(R.id.track_title));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // The response promises 32768 bytes but sends 8192 and then waits on the latch, so the
        // download keeps running until the cancel has been chosen.
        CountDownLatch release = new CountDownLatch(1);
        serve("/audio/morning-news.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 32768);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                await(release);
                out.write(new byte[32768 - 8192]);
            }
        });
        launch(true);
        dispatch();
        choose(1, R.string.audio_context_menu_download);
        await(() -> cache.getCacheItem(NEWS).state == CacheItem.CacheState.DOWNLOADING);

        // The row offers cancel (group 13) while the download runs.
        choose(1, R.string.audio_context_menu_cancel_download);
        dispatch();
        // Released only after the cancel, so a finished download cannot overtake the cancelled
        // state.
        release.countDown();
        await(() -> cache.getCacheItem(NEWS).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(NEWS));
    }

    @Test
    public void rowMenuPausesResumesRestartsAndStopsThePlayingRow() {
        launch(false);
        dispatch();
        choose(0, R.string.audio_context_menu_pause);
        dispatch();
        assertTrue(player.isPaused());
        choose(0, R.string.audio_context_menu_resume);
        dispatch();
        assertTrue(player.isPlaying());

        // Five seconds of looper time move the shadow player's position on, so restart can be seen
        // to bring it back near zero.
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertTrue(player.getPosition() >= 5000);
        choose(0, R.string.audio_context_menu_restart);
        dispatch();
        assertTrue(player.getPosition() < 1000);

        choose(0, R.string.audio_context_menu_stop);
        dispatch();
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
    }

    //--------------------------------------------------------------------------
    // The device: services, the station, the screen's views
    //--------------------------------------------------------------------------

    /** A service created as Android creates it, whose binder answers the screen's bind intent. */
    private Service bindable(Class<? extends Service> type, Intent bind) {
        // Created but not started: the screen's own start intents reach it later through dispatch,
        // and its binder is handed out for the given bind intent.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.put(type.getName(), service);
        bindIntents.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                service.get().onBind(bind));
        return service.get();
    }

    private void launch(boolean fromNotification) {
        // The extra alone marks a launch from the notification, which the tests use to keep the
        // screen from starting a track.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio594811.class);
        if (fromNotification) {
            intent.putExtra("fromNotification", true);
        }
        // setup runs create, start and resume, so the screen has bound the services when this
        // returns.
        controller = Robolectric.buildActivity(Audio594811.class, intent).setup();
        screen = controller.get();
    }

    private void startService(Intent intent) {
        app.startService(intent);
    }

    /** Runs the services started since the last call, as Android would (binds start nothing). */
    @SuppressWarnings("unchecked")
    private void dispatch() {
        Intent intent;
        // Intents that equal a bind intent by filterEquals count as binds and are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            boolean bind = false;
            for (Intent bindIntent : bindIntents) {
                bind |= bindIntent.filterEquals(intent);
            }
            if (bind) {
                continue;
            }
            started.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            try {
                if (service == null) {
                    // A service first started here is built with its start intent and kept for
                    // later starts of the same class.
                    service = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
                    running.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // The start id is the count of intents run so far, so every start gets a new, rising
            // id.
            service.get().onStartCommand(intent, 0, started.size());
        }
        // Runs what the services posted to the main thread, such as the screen's updates.
        shadowMainLooper().idle();
    }

    /** Runs the services and the main looper until the condition holds (about 20 s at most). */
    private void await(BooleanSupplier condition) {
        // Each round runs the queued starts, checks the condition, then moves the main looper 10
        // ms and sleeps 10 ms of real time so background threads can progress.
        for (int i = 0; i < 1000; ++i) {
            dispatch();
            if (condition.getAsBoolean()) {
                return;
            }
            shadowMainLooper().idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached after 1000 rounds without the condition holding.
        fail("timed out");
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits 20 s at most and then goes on either way, so a handler never holds the server
            // for good; an interrupt restores the flag.
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Counts run start intents with this action; binds never reach started.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : started) {
            n += (action.equals(intent.getAction()) ? 1 : 0);
        }
        return n;
    }

    private void startStation() {
        station = onStationPort(() -> StationServer.start(StationServer.DEFAULT_PORT));
    }

    /** The station replaced on its port by a server of the test's own, for one path. */
    private void serve(String path, HttpHandler handler) {
        server = onStationPort(() -> {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        StationServer.DEFAULT_PORT), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        server.createContext(path, handler);
        server.start();
    }

    /** Waits (a minute at most) while another run on this machine holds the station's port. */
    private static <T> T onStationPort(Supplier<T> server) {
        // Tries 61 times, i = 0 to 60, with a one-second sleep between, retrying only on
        // UncheckedIOException; the last failure, or an interrupt, rethrows it.
        for (int i = 0; ; ++i) {
            try {
                return server.get();
            } catch (UncheckedIOException e) {
                if (i == 60) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        // The content length is the UTF-8 byte count, so the whole body is sent.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void assertIdleBar() {
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(view(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView)view(R.id.recycler);
        // Measured and laid out at 480 by 800 so the list creates and binds its view holders
        // before one is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView)view(R.id.recycler)).getAdapter().getItemCount(); ++i) {
            titles.add(((TextView)row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The entries of the menu a long press on the row shows. */
    private List<String> rowMenu(int position) {
        // The long press opens the row's context menu as the latest alert dialog; its list entries
        // are the menu items themselves.
        row(position).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); ++i) {
            titles.add(((MenuItem)items.getItem(i)).getTitle().toString());
        }
        // Dismissed so the next long press opens a fresh menu.
        menu.dismiss();
        return titles;
    }

    /** Long-presses the row and taps the entry with this title in its menu. */
    private void choose(int position, int title) {
        // The first press only finds the entry's index; a second press rebuilds the menu and the
        // same index is tapped, which relies on both listing entries in the same order.
        int index = rowMenu(position).indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " offered", index >= 0);
        row(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowMainLooper().idle();
    }

    private static MenuItem menuItem(int group, int position) {
        // The item id is the row position, as PlaylistAdapter adds its row actions with the
        // position as item id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private Menu optionsMenu() {
        // PopupMenu only supplies an empty Menu; creating then preparing it gives the items and
        // checked states the screen would show.
        Menu menu = new PopupMenu(screen, view(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText(int menuId) {
        shadowOf(screen).clickMenuItem(menuId);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Every share is a plain-text SEND intent.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Checks the message of the dialog that asks, and taps one of its buttons. */
    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // The dialog's message must be the expected request before its button is pressed.
        assertEquals(screen.getString(message), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowMainLooper().idle();
    }

    private boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requires the title_text view, so only the info dialog counts.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private String dialogText(int id) {
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private boolean dialogShows(int id) {
        // Checks visibility only; a hidden view is still found in the dialog.
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
