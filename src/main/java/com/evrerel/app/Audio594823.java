/*
 * Runs a music list screen: a RecyclerView of tracks plus play, pause, previous, next, shuffle,
 * repeat and seek controls that drive a bound AudioService, mostly through action intents. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio594823_PlaylistManager. That manager reports back through local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver keeps the seek bar, title and buttons in
 * step with the player. Callbacks share the playlist field, the audioService reference and the
 * pendingRequestCode/pendingTrackIndex pair. onCreate picks the playlist source, onStart binds and
 * registers receivers, onServiceConnected reconciles playlists and auto-plays once, and onStop
 * saves, unbinds and unregisters.
 */
package com.evrerel.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio594823 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file that holds the persisted shuffle and repeat modes (see
     * getPrefs). The list scroll position is kept elsewhere, in the activity-private preferences
     * used by saveListPosition and restoreListPosition.
     */
    private static final String PREFS_NAME = "com.evrerel.app.AudioActivity";
    /**
     * File name handed to the playlist manager for every load, save and expand request, so all
     * three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio594823_playlist.json";
    /**
     * Id stamped on every playlist this activity builds, both the direct build in onCreate and the
     * template published in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio594823/playlist_2";
    private static final String CACHE_FILENAME = "Audio594823_cache.dat";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; WAITING_DIALOG is shown first
     * and is replaced by TRACK_INFO_DIALOG once metadata arrives.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int WAITING_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the set-as-sound flow.
     */
    private static final int WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the row
     * position in the item id, and onContextItemSelected decodes both.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Runtime permission request codes, also stored in pendingRequestCode. They share values with
     * the context menu groups above but are a separate namespace, matched only in
     * checkSetSoundPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();

    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view was missing. It survives
     * recreation through the instance state, and several branches compare it with the no_track
     * string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Service instance taken from the binder. It stays null until onServiceConnected and is
     * cleared again in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null only between onStart, which registers them, and onStop,
     * which unregisters them; the null checks keep registration to once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog state. setTrackInfo fills it, onPrepareDialog reads it, and it is saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the waiting dialog is up or about to start
     * a loader; it is saved as GettingTrackInfo and restored in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; kept so a cancelled waiting dialog or onDestroy can cancel it.
     */
    TrackInfoTask infoLoader;
    /**
     * Compared against item URLs in hasChangedHtml and persisted under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. It selects manager-based
     * loading in onCreate, re-expansion in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not coming from a notification; cleared once track 0 has been
     * started or the chance to auto-play has passed.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh entry.
     * refreshSpinning remembers a spin request made before that item existed, and refreshNeeded
     * decides whether the entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts as -1 to mean "not resolved yet"; onCreate fills it from ResourceUtils and it is later
     * passed to getSourceName for the share fallback text.
     */
    int sourceId = -1;
    /**
     * Pending set-as-sound request. Both fields hold -1 when nothing is pending, and they carry
     * the request across the permission dialog, the system settings screen and the permission
     * callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private AudioSourceMode sourceMode = AudioSourceMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: activeColor for enabled states, inactiveColor for the shuffle and
     * repeat indicators when off. applyThemeColors recomputes both from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection completes, while bindRequested is set as soon as
     * bindService is called. Together they keep onStart and playTrack from binding twice; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and for placing the share action in the toolbar menu.
     */
    private boolean allowRingtones = true;
    private boolean allowNotifications = true;
    private boolean allowAlarms = true;
    private boolean allowShare = true;
    private boolean shareInMenu = true;
    /**
     * Blink phase; the blinker runnable applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed the
     * activity, its main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, -1 for none. onServiceConnected or
     * refreshList consume it once and then reset it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the reference it holds may yield null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the controls reflect the service state right away, before the
            // playlists are reconciled.
            updateSeekBar();
            // A paused player on this playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles playlists. When the service already holds a non-empty playlist that
            // matches ours, its instance is adopted so both sides share one object with one
            // current index. When the service holds nothing, ours is handed over. A non-empty
            // unrelated service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Every handover of a playlist to the service in this class resets
                        // startIndex to 0 and clears the play-pending flag in the same way.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs once per launch: an explicit AutoPlayTrack index wins over
                // autoPlayOnStart, and both flags are cleared afterwards. This is reached only
                // when the playlist already exists; otherwise refreshList performs the same check
                // after loading.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is switched to its file before loadAndMerge folds in this screen's cache
            // file; the order decides which file receives the merged entries.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio594823.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops cacheSession together with the binding.
            cacheSession = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored phase and then flips it; with timeBlinkVisible starting
            // false, the first tick hides the time and the next one shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the elapsed time. It reschedules itself only while the
     * service reports playing, so it stops on its own after a pause or stop; updateSeekBar
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the player has none, so the text falls back to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * and a URL "u" give "Song (A, 1999) u" inside the listening_to string. Artist, album and year
     * are joined by ", " in that order and the parentheses are added only if at least one is
     * present. Without a title only the URL is used; with neither, the text is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                nowPlaying = title;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Second step of the set-as-sound flow, after the write-settings check. The request is stored
     * first because the rationale dialog and onRequestPermissionsResult read it later. Without
     * WRITE_EXTERNAL_STORAGE it either explains and then asks, or asks directly, and returns; the
     * result arrives in onRequestPermissionsResult. With the permission it applies the sound at
     * once and clears the pending pair.
     */
    private void checkSetSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any answer other than the positive button, like a cancel, drops
                                // the pending request so a later permission result does not apply
                                // a stale track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio594823.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // The answer comes back in onRequestPermissionsResult under this same code, which is
            // one of the PERMISSION_REQUEST_* values.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Maps a permission request code to a RingtoneManager type; unknown codes do nothing but
        // still clear the pending pair.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist if it is no older than the
     * given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent("com.evrerel.app.Audio594823.PlaylistManager.action.LOAD", null, this, Audio594823_PlaylistManager.class);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from fetched metadata. With metadata, the metadata text is
     * appended to the title after a blank line, and a stream block is built with one line each for
     * online status, current and unique listeners, peak and maximum listeners, and bitrate.
     * Without it, only the title is kept and the stream block is empty. Artist, album and year are
     * always cleared here, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;
        if (info != null && info != TrackMetadata.empty()) {
            String linefeed = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + linefeed + linefeed + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    linefeed + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    linefeed + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    linefeed + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    linefeed + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Target of Audio594823_StreamInfoListener. The loader and pending item are dropped
     * at once so a cancel or onDestroy no longer touches them, and the dialog work is posted to
     * the handler to run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the waiting dialog goes first, the fields are filled and the
                    // scroll reset, and showingTrackInfo is set before showDialog because
                    // onPrepareDialog fills the view only while that flag is true.
                    removeDialog(WAITING_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other mode, shows the shuffle icon with the inactive tint; SHUFFLE only
     * switches the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode and optionally shows a message. The service playlist is
     * shuffled only when its content differs from ours, so a list shared by both or equal in
     * content is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.sharesTracks(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in loadShuffleMode, so renaming a
                // ShuffleMode constant would make the stored value throw on the next read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null here and get no toast; button presses pass a confirmation
        // text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain repeat icon active; unknown modes are drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * persists the mode under REPEAT_MODE by enum name, which loadRepeatMode turns back with
     * valueOf. commit writes synchronously, so the value is stored before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the player is playing and the service holds this
     * screen's playlist; in every other case the play button is shown. Both views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean trackPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trackPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the path the
     * cache service builds for the file.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as changed.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * First step of the set-as-sound flow when the app may not modify system settings. The request
     * is stored, and the positive answer opens the system write-settings screen for this package.
     * onActivityResult then picks up the stored request and continues with
     * checkSetSoundPermission.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evrerel.app"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Points the service at the given playlist, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist list) {
        // A null list or a missing service leaves everything unchanged.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                // When the service's playlist does not match the activity's current playlist
                // field, it is synced only if it matches the new list. An unrelated service
                // playlist makes the method return without handing anything over.
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by URL.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceIndex = list.indexOf(current);
                            if (serviceIndex == -1) {
                                serviceIndex = list.indexOfUri(current.url);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // Only an index the new list accepts is applied, so a lookup that found
                    // nothing (-1) leaves the list's current index unchanged.
                    if (list.isValidIndex(serviceIndex)) {
                        list.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the player's state before it replaces the service's
                // playlist, so state-dependent UI stays correct after the swap.
                list.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Recomputes the control tints and applies them. A contrastColor of -1 means "derive it from
     * the toolbar theme"; when that theme attribute is absent (0), activeColor keeps its previous
     * value. inactiveColor starts equal to activeColor and is replaced by a blend against the
     * toolbar theme when one exists.
     */
    private void applyThemeColors(int contrastColor) {
        if (contrastColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contrastColor = ThemeUtils.getDarkerColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = contrastColor;
            }
        }
        else {
            activeColor = contrastColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, prev, next and the time and title texts get the active tint. The shuffle
        // and repeat indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the active tint for the current mode.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates the row and hands it to SetRingtoneService, whose result broadcasts go to
     * SetRingtoneReceiver. The checks run in order: external storage mounted, playlist present,
     * item at the position, item not a live stream, and telephony available when the target is the
     * ringtone. Each failure shows its own long toast. ringtoneType must be one of the three
     * RingtoneManager types, because getSoundTypeName throws for any other value.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.sourceMode.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row. The playlist's current index is set first so the adapter and service see the
     * selection. The item is taken from the adapter at the same position, and nothing is sent
     * unless both the item and the service exist. The service then gets the playlist and a play
     * intent carrying TRACK_INDEX. recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch a fresh now-playing title
            // from the service.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind; onServiceConnected then
            // updates the seek bar, so the direct update is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localised name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even if the view is missing, so the instance state and the
        // no_track checks still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * playlist with this screen's id, source, persisted modes and owner is published as the
     * manager's current playlist before the service starts, so the manager finds it ready. The
     * manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR; the spinner
     * started here is stopped by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evrerel.app.Audio594823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594823_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio594823_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594823_track_files);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594823_track_titles);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594823_track_descriptions);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594823_track_types);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist and then handles deferred auto-play. The adapter is created once
     * and afterwards only given the new playlist, and the saved scroll position is restored. With
     * a service present, an AutoPlayTrack index plays only if the service is idle or preparing, or
     * paused on a different playlist, and is then discarded either way. autoPlayOnStart plays
     * track 0 under the same condition.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Without a recycler view there is nothing to show, and the auto-play flags stay pending
        // for onServiceConnected.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594823));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Neither auto-play request is pending, so nothing else to do.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The fallbacks run only when loadRepeatMode returns null, which happens only if getPrefs
     * returns null. Otherwise the stored value wins, and it defaults to OFF when nothing was
     * saved, so the playlist and service modes are not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, wins over the
     * playlist's and the service's modes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // ShuffleMode constant.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the row index saved by saveListPosition, or the top (0) when none was saved.
     * It reads the activity-private preferences, not the PREFS_NAME file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index. Runs from onPause and before a refresh
     * expands the playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also resolves the seek bar lazily, because onStop drops the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service exists and holds a playlist that matches this screen's. Most
     * service-driven UI updates are gated on this test, so playback of a different playlist leaves
     * this screen's controls idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from API 23 the
     * user must have allowed it in system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE counts as "no telephony"; a missing TelephonyManager is
        // treated as telephony being available.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only a fully mounted state counts; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        String extState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(extState));
    }

    /**
     * When the menu item does not exist yet, refreshSpinning records the request so
     * onCreateOptionsMenu can start the spin once the item is created.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the player controls from the service state. When the service is absent or playing
     * another playlist, everything is reset to 0:00 and no_track, the blink stops and the list
     * redraws. Otherwise the seek bar takes the track's duration as its maximum and the elapsed
     * time as its progress, the time texts are updated, and the once-a-second updater starts while
     * playing. The view is looked up again each time because onStop clears it.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeZero = "0:00";
                setCurrentTimeText(timeZero);
                setTotalTimeText(timeZero);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            String title = null;
            int totalTime = -1;
            if (audioService.isPrepared()) {
                totalTime = audioService.getDuration();
                seekBar.setMax(totalTime);
                // The title is fetched from the service only when none is known yet or it still
                // shows no_track, so a title set by a broadcast is not overwritten.
                if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentTime = audioService.getPosition();
                String positionText = null;
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    positionText = TimeFormatter.format(currentTime);
                }
                else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                if (totalTime != -1) {
                    positionText = TimeFormatter.format(totalTime);
                }
                else {
                    positionText = "0:00";
                }
                setTotalTimeText(positionText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this playlist; the
            // elapsed-time text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String positionText = TimeFormatter.format(progress);
                        setCurrentTimeText(positionText);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager before starting the save, because the manager
     * saves its current playlist rather than reading one from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evrerel.app.Audio594823.PlaylistManager.action.SAVE", null, this, Audio594823_PlaylistManager.class);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio594823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Draws both indicators from the persisted modes, which getShuffleMode and getRepeatMode
     * prefer over the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink and forces the time text visible, so it is not left hidden mid-blink. It
     * does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A row without an item still offers the sound and share entries under a generic
                // header, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtones && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotifications) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarms) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594823_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                checkSetSoundPermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String event = getEventName();
                        String title = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                    // Toggles against the persisted mode rather than the playlist's field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
                    // confirmation toast.
                    Playlist.RepeatMode previousMode = getRepeatMode();
                    switch (previousMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Starts a download of a remote, non-live row and asks for playback once it finishes. The play
     * intent carries the track index, playlist id, manager preferences name, title and a
     * PendingIntent that reloads the playlist. It is wrapped in a PendingIntent and given to the
     * cache service, or sent in a DOWNLOAD intent with AUTOPLAY true when the service is not
     * bound. Returns whether the download was requested.
     */
    private boolean handleDownloadAndPlayAudioItem(int position) {
        boolean handled = false;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isRemote() && !item.sourceMode.isLiveStream()) {
                // Fresh request codes from IdGenerator keep PendingIntents apart; PendingIntents
                // whose intents differ only in extras and share a request code would otherwise be
                // merged into one.
                int requestCode = IdGenerator.next();
                Playlist nowPlaying = playlist;
                String title = item.title;
                Intent intent = new Intent("com.evrerel.app.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", position);
                intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                if (nowPlaying != null) {
                    intent.putExtra("com.evrerel.app.extra.PLAYLIST_ID", nowPlaying.id);
                }
                intent.putExtra("com.evrerel.app.extra.PLAYLIST_MANAGER_PREFIX", Audio594823_PlaylistManager.getKeyPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.evrerel.app.extra.TITLE", title);
                }
                Intent loadIntent = Audio594823_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                intent.putExtra("com.evrerel.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (autoplayIntent != null) {
                    if (cacheService != null) {
                        cacheService.download(item.url, false, true, autoplayIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.evrerel.app.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.evrerel.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    handled = true;
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
        if (handled) {
            String event = getEventName();
            String title = getActivityTitleForAnalytics();
        }
        return handled;
    }

    /**
     * Requests a download without auto-play for a remote, non-live row, directly through the bound
     * cache service or through a DOWNLOAD intent when it is not bound.
     */
    private boolean handleDownloadOnlyAudioItem(int position) {
        boolean handled = false;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isRemote() && !item.sourceMode.isLiveStream()) {
                if (cacheService == null) {
                    Intent intent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
                    intent.putExtra("com.evrerel.app.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else {
                    cacheService.downloadFile(item.url);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Removes the cached file for any row, directly when the cache service is bound, otherwise
     * through a DELETE intent.
     */
    private boolean handleDeleteDownloadedAudioItem(int position) {
        boolean handled = false;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (cacheService == null) {
                    Intent intent = new Intent("com.evrerel.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
                    startService(intent);
                }
                else {
                    cacheService.deleteCachedFile(item.url);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Always reports the action as handled, even when playTrack found no item or service.
     */
    private boolean handlePlay(int position) {
        playTrack(position);
        String event = getEventName();
        String title = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Pauses only when the service holds this playlist and the row can play; the pause intent
     * itself names no track, so it acts on whatever the service is playing.
     */
    private boolean handlePause(int position) {
        boolean handled = false;
        if (audioService != null && playlist != null) {
            handled = (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position));
            if (handled) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        return handled;
    }

    /**
     * Same gate as handlePause, sending the stop action instead.
     */
    private boolean handleStop(int position) {
        boolean handled = false;
        if (audioService != null && playlist != null) {
            handled = (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position));
            if (handled) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        return handled;
    }

    /**
     * Restarts a row from the beginning. When the service plays this playlist, it seeks to 0 and
     * resets the cached progress. Otherwise only the cached progress is reset, which needs a bound
     * cache service. The list redraws whenever something was done.
     */
    private boolean handleRestart(int position) {
        boolean handled = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getFilename(position), 0);
                }
                handled = true;
            }
            else if (cacheService != null) {
                cacheService.setItemProgress(playlist.getFilename(position), 0);
                handled = true;
            }
            if (handled) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id; -1 means the entry did not come from a row
        // menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sets pendingItem before showing the waiting dialog, because onPrepareDialog reads it
            // to choose and start the info loader.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(WAITING_DIALOG);
                    }
                }
                break;
            }
            // Without write-settings access, the flow starts at the settings screen; with it, it
            // goes straight to the storage permission check.
            case CONTEXT_MENU_RINGTONE: {
                if (allowRingtones) {
                    if (canWriteSettings()) {
                        checkSetSoundPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (allowNotifications) {
                    if (canWriteSettings()) {
                        checkSetSoundPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (allowAlarms) {
                    if (canWriteSettings()) {
                        checkSetSoundPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Builds the share text from the row, with the station name as the
                            // fallback when the text comes out empty.
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // The row handlers above take these groups; play and resume both play.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                handleDownloadAndPlayAudioItem(position);
                break;

            case PlaylistAdapter.GROUP_DOWNLOAD:
                handleDownloadOnlyAudioItem(position);
                break;

            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_RESUME:
                handlePlay(position);
                break;

            case PlaylistAdapter.GROUP_PAUSE:
                handlePause(position);
                break;

            case PlaylistAdapter.GROUP_STOP:
                handleStop(position);
                break;

            case PlaylistAdapter.GROUP_RESTART:
                handleRestart(position);
                break;

            case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
                handleDeleteDownloadedAudioItem(position);
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its action did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio594823_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated control bar keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip layout passes when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = ResourceUtils.getSourceId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only happens on a fresh launch that did not come from a notification;
        // recreations and notification taps keep the current playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // When the manager is already loading, a second request is not started; the pending
        // broadcast delivers the playlist, and the spinner restarts if an expansion is running.
        if (!Audio594823_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594823_track_types, R.array.Audio594823_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A track info dialog that is showing or pending forces a fresh load (maximum age
                // 0); otherwise a stored playlist up to a day old is accepted.
                long maxPlaylistAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio594823_track_files,
                        R.array.Audio594823_track_titles,
                        R.array.Audio594823_track_descriptions,
                        R.array.Audio594823_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // After recreation these flags come from the saved state, so only a fresh launch
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594823_track_types, R.array.Audio594823_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio594823_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the contrast colour from the toolbar theme;
        // onToolbarSwatchReady may later supply a real one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case WAITING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running loader and removes the dialog, so a later
                        // showDialog creates and prepares it anew; with no loader running, the
                        // cancel leaves the fields alone.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(WAITING_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and those left with handled false, go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and playback info whenever the screen leaves the foreground.
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        }
        else if (id == WAITING_DIALOG) {
            // Only the item captured here is used; the listeners close over it, so a later change
            // to pendingItem does not redirect the result.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.sourceMode.isLiveStream()) {
                    if (hasChangedHtml(item.url)) {
                        pendingItem = item;
                        MetadataLoader loader = new MetadataLoader(new Audio594823_StreamInfoListener(this, item));
                        infoLoader = loader;
                        loader.execute(new String[] { item.url });
                        return;
                    }
                    // A live URL that fails hasChangedHtml gets empty metadata, so only the title
                    // and description appear.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(new Audio594823_TrackDataListener(this, item));
                    infoLoader = loader;
                    try {
                        String filename = item.url;
                        // The asset path is the playlist directory plus the file name, e.g.
                        // "audio" and "a.mp3" give "audio/a.mp3"; a null or empty directory leaves
                        // the file name alone.
                        String directory = playlist != null ? playlist.folder : null;
                        String path = directory != null && !"".equals(directory) ? directory + "/" + filename : filename;
                        loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoLoader = null;
                        pendingItem = null;
                        // The info is shown with the title and description alone.
                        if (handler != null) {
                            handler.post(new Audio594823_TitleOnlyTrackInfo(this, item));
                        }
                        return;
                    }
                }
                FileInfoLoader loader = new FileInfoLoader(new Audio594823_TrackDataListener(this, item));
                infoLoader = loader;
                loader.execute(new String[] { item.url });
                return;
            }
            // Without a pending item there is nothing to load, so the waiting dialog is removed
            // again and the user is told.
            if (handler != null) {
                handler.post(new Audio594823_TrackInfoError(this));
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while it is showing.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String titleString = null;
                // A missing or empty title falls back to the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleString = trackInfoTitle;
                }
                else {
                    titleString = getString(R.string.track_has_no_title);
                }
                titleText.setText(titleString);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted because the ScrollView has not laid out its new content yet,
                        // and scrolling before layout would be clamped.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Drops the finished info loader and its item, as showTrackInfo does.
     */
    void resetTrackInfoLoading() {
        infoLoader = null;
        pendingItem = null;
    }

    /**
     * A new track info starts at the top of its scroll view.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio594823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        sourceMode = PodcastPreferences.getSourceMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evrerel.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            startService(new Intent("com.evrerel.app.AudioCache.action.START", null, this, AudioCacheService.class));
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.broadcast.STATE_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evrerel.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evrerel.app.Audio594823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio594823_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int contrastColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrerel.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evrerel.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old playlist.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio594823_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // The persisted modes override whatever the stored playlist carried, so the
                    // indicators and the list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio594823_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.evrerel.app.Audio594823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evrerel.app.Audio594823.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evrerel.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evrerel.app.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.evrerel.app.extra.STATE");
                final int playerType = intent.getIntExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the elapsed time; the duration is filled in later by the Playing
                    // branch through updateSeekBar.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears a real title to an empty string but leaves no_track as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also restarts the once-a-second updater, which stopped
                        // itself when playback paused.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evrerel.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evrerel.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.evrerel.app.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A real title arriving while the player is
                // stopped is blanked, unless no_track is what is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.evrerel.app.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evrerel.app.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evrerel.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reaches the activity only through this field, which doInBackground
         * dereferences, so it has to be set before execute.
         */
        Audio594823 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean currentMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in so no row
                    // counts as current.
                    AudioItem currentAudioItem = (currentMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentAudioItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued remote non-live item is
                                // handed to downloadFile again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.sourceMode.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentMatch || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the row as it is.
                            if (currentMatch && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the persistence rules apply; the playing-state rules
                    // need the player.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Already persistent with its file present and auto-caching
                                    // on, so the row needs no change.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled, something changed and the
            // recycler view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
