package com.evrerel.app;

import android.Manifest;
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

/**
 * Implements the row click and row context-menu callbacks of PlaylistAdapter and the plain view
 * click listener, so list taps reach playTrackAt, long presses reach onCreateItemContextMenu and
 * onContextItemSelected, and control buttons reach onClick.
 */
public class Audio594835 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Stays -1 until onCreate resolves it through ResourceUtils.getSourceId. Share text uses it as
     * a fallback when no track text can be built.
     */
    int sourceId = -1;
    /**
     * These two fields carry a ringtone, notification or alarm request through the permission
     * dialogs and the system settings screen. A value of -1 means nothing is pending, and every
     * outcome of the flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Taken from the binder in serviceConnection. It stays null until the first connection and is
     * cleared in onDestroy, so nearly every use below checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the last text passed to setTrackTitle. Code elsewhere compares it with the no_track
     * string to tell a real status apart from the idle placeholder, and onSaveInstanceState stores
     * it.
     */
    private String trackStatusText;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private AudioSourceMode sourceMode = AudioSourceMode.STREAM;
    private Toast toast = null;
    
    /**
     * White at about 87% alpha, used until applyThemeColors resolves a theme color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Starts equal to the primary default. applyThemeColors replaces it with a blend of the
     * toolbar theme, and the shuffle and repeat icons use it in their inactive states.
     */
    private int accentColor = 0xdfffffff;
    
    /**
     * onServiceConnected sets serviceBound. bindRequested is set before each bindService call, so
     * onStart and playTrackAt do not bind twice while a connection is pending. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * inline. It decides between loading and building in onCreate, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first of
     * serviceConnection or refreshList that finds both a playlist and a service consumes it and
     * plays track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Flipped by the blink runnable on each tick, so the current-time label alternates between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed and used to post track-info results onto its
     * thread, which owns the dialogs.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. When
     * set, it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null before the
     * menu exists or when the menu drops refresh.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu was built, so onCreateOptionsMenu can replay
     * it. It also survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The track-info dialog's state. onSaveInstanceState writes these fields and onCreate reads
     * them back, so an open dialog comes back with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. The progress dialog's onPrepareDialog reads it to
     * start the lookup, and the saved state keeps it across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. onDestroy and a cancel of the progress dialog call cancel(true) on
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a stream url against this value, and a match skips the network lookup.
     * Being volatile, a write to it from another thread becomes visible to the thread that reads
     * it.
     */
    volatile String lastBadHtml;

    // Context menu group ids; 1-3 double as permission request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * From this value down, the constants are pure context-menu group ids with no permission
     * meaning; onContextItemSelected switches on all of them.
     */
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int DOWNLOAD_PLAY_MENU_ID = 11;
    private static final int DOWNLOAD_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int PLAY_MENU_ID = 14;
    private static final int RESUME_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int SEEK_TO_START_MENU_ID = 18;
    private static final int DELETE_MENU_ID = 19;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. They share
     * numbers with the menu group ids, but they are looked up in a separate namespace.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to resume
     * the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day: the max age passed with a playlist load when the list can be expanded.
     */
    private static final long TRACK_LIST_EXPIRY_TIME = DateUtils.DAY_IN_MILLIS;

    /**
     * Builds the share or now-playing line for one item and wraps it in the listening_to string.
     * With title "Song", no album, artist "Band" and year "1999", the inner text is "Song (Band,
     * 1999)". With all three present the order is album, artist, year. An item with no title falls
     * back to its url alone, with no extras.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null
                    || nowPlayingText.length() <= 0) {
                nowPlayingText = item.url;
                if (nowPlayingText == null
                        || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Web-link items have their url appended after the details, for example "Song
                // (Band) <url>". This happens only when a title exists, because the title-less
                // branch already used the url.
                if (item.isWebLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
        }
        // An empty result comes back as "" rather than a wrapped empty string. Callers test its
        // length and then substitute the source name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Registered on the local broadcast manager in onStart for five actions and unregistered in
     * onStop. It translates service events into seek-bar, time-label, title and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This guard covers every action below, including errors. Events about another list's
            // playback never touch this screen.
            if (!isCurrentPlaylistPlaying()) {
                // Not playing the current playlist, ignore the event
                return;
            }
            if ("com.evrerel.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evrerel.app.extra.STATE");
                intent.getIntExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts blinking the current-time label.
                    // Playing and Preparing stop the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // updateSeekBar reads the duration and position again and schedules the
                    // once-a-second progress poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing switches to the pause button before audio starts and resets the
                    // position to zero for the incoming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may have to be looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the idle
                        // no_track text, so the placeholder stays in place.
                        if (trackStatusText != null
                                && !trackStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // Every state change rebinds all rows, so each row can redraw from the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evrerel.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is in the same units as the seek bar's max, which
                    // updateSeekBar sets from the service's duration.
                    int seekPosition = intent.getIntExtra("com.evrerel.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evrerel.app.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track placeholder. Non-empty text is
                // blanked when the service is stopped and the title already shows a real status,
                // which matches the Stopped branch above.
                if (nowPlaying == null
                        || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && trackStatusText != null
                        && !trackStatusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.evrerel.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evrerel.app.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message is ignored.
                String msg = intent.getStringExtra("com.evrerel.app.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evrerel.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evrerel.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    
    /**
     * Receives the playlist manager's results. The loaded or expanded list comes from the
     * manager's static getLoadedPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before `playlist` is replaced, so it compares the service
                // against the old list. The service takes the new list only when it had none or
                // was playing this screen's list.
                boolean serviceCanTakePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap. The effective getters prefer saved preferences,
                // so the new list adopts the user's persisted shuffle and repeat choices.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio594835_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist moves the service's current index and playback state
                    // onto the new list, then hands the list to the service.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A freshly loaded list is written back at once through the manager. The
                    // expanded branch below skips this step.
                    savePlaylist();
                    if (serviceCanTakePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, blinking starts again, because the
                    // Paused broadcast may have arrived before the list was in place.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, for example because it is missing or older
                // than the max age, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without savePlaylist, because expandPlaylist asked
                // the manager to save after expanding. This branch also ends the refresh spinner.
                boolean serviceCanTakePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio594835_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (serviceCanTakePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evrerel.app.Audio594835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evrerel.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner, and other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                    }
                }
            }
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes out of the ServiceBinder's serviceRef, and audioService is
            // checked for null below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // See if we are viewing the playlist the service is playing
                // or a new list.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty list that matches this one, the activity
                // adopts the service's own instance. That way both share one object and one
                // current index. A non-matching service list is left alone, so another screen's
                // playback is not replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The AudioService has an empty playlist, so give it the current one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is handled here once a connection exists. An explicit track from the
                // intent beats the plain first-track request, and both flags are consumed.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is pointed at the shared cache file first and then merges this
            // activity's own cache file into it. After that, a CacheSyncTask checks the merged
            // entries against the playlist.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594835_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio594835.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist and with the service's
     * playback. It returns a Boolean telling whether any entry changed, so onPostExecute knows
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594835 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;
            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    // Whether this list is the one playing is decided once before the loop. When
                    // it is not, AudioItem.empty() stands in, so no item matches as the playing
                    // one.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel(true) ends the loop
                    // partway through the list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean playingItem = item.matches(audioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A cached item stays marked cached only if cacheEnabled is set
                                    // and its file still exists under the cache directory.
                                    // Otherwise the flag is cleared.
                                    boolean verified = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!verified) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (verified) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // cacheState comes from the CacheItem fetched before the flag and
                                // status calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only remote items that are not live streams.
                                if (autoDownload
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.sourceMode.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying
                                            || !playingItem) {
                                        // Service is no longer playing this uri
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Tell the cache the state of the current track
                            if (playlistPlaying
                                    && playingItem) {
                                // The playing track's entry is set to STREAMING, PLAYING or PAUSED
                                // from the service's state. When it is none of these, continue
                                // skips the change mark.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only file checks run and playback states are left
                    // alone. Entries whose files check out, or that are neither pinned nor
                    // downloaded, reach continue and do not count as changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean verified = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!verified) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (verified) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            // onPostExecute runs on the activity's thread. It redraws the rows only when the pass
            // finished uncancelled and changed something.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Each tick toggles the current-time label, giving a blinking clock while playback is paused.
     * stopBlinking stops the timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Holds the toolbar swatch color, which is also painted behind the music-controls bar.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static checker with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that has no adapter position, are dropped.
        if (position < 0) {
            return;
        } else {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
        // A baseColor of -1 means no swatch, so the controls keep their background. textColor
        // passes through unchanged, and -1 there makes applyThemeColors fall back to the theme.
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action as the group id and the row position as the item id, which
        // is how onContextItemSelected decodes it. The ringtone entry appears only on devices with
        // a phone radio, as reported by hasPhoneService.
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(PERMISSION_REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PERMISSION_REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position and the group id carries the action.
        // menu.add(group, position, 0, title) in onCreateItemContextMenu builds items that way.
        int position = menuItem.getItemId();
        // A position of -1 means the item was not built by onCreateItemContextMenu, so it is left to the
        // superclass.
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case PLAY_MENU_ID:
                case RESUME_MENU_ID:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // The item is stored before showDialog, because the progress dialog's
                // onPrepareDialog reads pendingTrackItem to start the lookup.
                case TRACK_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case PAUSE_MENU_ID:
                    // Pause and stop act only when the service is playing this list and the row is
                    // its current track. Otherwise the choice does nothing.
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_MENU_ID:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case SEEK_TO_START_MENU_ID:
                    // For the current track of this list, the service seeks to zero and the cached
                    // progress resets. For any other row, only the cached progress under its file
                    // name resets, which needs the cache service bound.
                    if (audioService != null
                            && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getFilename(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getFilename(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_MENU_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Only remote items that are not live streams can be downloaded. The
                            // bound service is called directly, and otherwise an intent starts the
                            // cache service with the uri.
                            if (item.isRemote() && !item.sourceMode.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.url);
                                } else {
                                    Intent intent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
                                    intent.putExtra("com.evrerel.app.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_PLAY_MENU_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isRemote() && !item.sourceMode.isLiveStream()) {
                                // Builds a PendingIntent that plays this row in AudioService once
                                // the download finishes. A second PendingIntent lets the service
                                // reload the saved playlist. Each gets its own IdGenerator request
                                // code, because with flags 0 PendingIntent.getService returns an
                                // existing matching PendingIntent instead of a new one.
                                int cacheRequestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = item.title;
                                Intent serviceIntent = new Intent("com.evrerel.app.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.evrerel.app.extra.TRACK_INDEX", position);
                                serviceIntent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.evrerel.app.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                serviceIntent.putExtra("com.evrerel.app.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio594835_PlaylistManager.getPrefixName());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.evrerel.app.extra.TITLE", trackTitle);
                                }
                                Intent loadPlaylistIntent = Audio594835_PlaylistManager.createLoadIntent(
                                        this, "Audio594835_playlist.json");
                                PendingIntent playlistIntent = PendingIntent.getService(
                                        this, IdGenerator.next(),
                                        loadPlaylistIntent, 0);
                                serviceIntent.putExtra("com.evrerel.app.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                                PendingIntent playIntent = PendingIntent.getService(this, cacheRequestId, serviceIntent, 0);
                                // If no PendingIntent comes back, the download is not started and
                                // a toast reports that the audio service could not start.
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.url, false, true, playIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
                                        cacheIntent.putExtra("com.evrerel.app.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.evrerel.app.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_ID:
                   // Cancelling needs the bound cache service and has no intent fallback, so it
                   // does nothing while unbound.
                   if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.url);
                            }
                        }
                    }
                    break;
                case DELETE_MENU_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deleting uses the bound service when available, and otherwise sends
                            // a DELETE intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent intent = new Intent("com.evrerel.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case PERMISSION_REQUEST_SET_RINGTONE:
                    // Write-settings access comes first. With it, the flow goes straight to the
                    // storage permission. Without it, the user is sent to the system screen, and
                    // onActivityResult resumes into requestSavePermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case SHARE_MENU_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Shares the item's now-playing text, or "listening to" plus the
                                // source name when that text is empty.
                                String text = getNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio594835.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio594835.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    // Unknown group ids, and items whose id is -1 below, are passed to the
                    // superclass.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }


    /**
     * Seeds the manager's static loaded playlist with an empty list carrying this screen's name,
     * id and current modes. It then asks the manager to expand the track resource arrays and save
     * the result afterwards. The receiver's PLAYLIST_EXPANDED branch picks up the result, and the
     * refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evrerel.app.Audio594835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594835_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio594835/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id =
                getClass().getName();
        Audio594835_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594835_track_files);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594835_track_titles);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594835_track_descriptions);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594835_track_types);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", "Audio594835_playlist.json");
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * A textColor of -1 means none was computed. In that case primary becomes the darker color of
     * the toolbar theme, or keeps its current value (initially 0xdfffffff) when the theme
     * attribute does not resolve. Accent is primary blended through the same theme. Primary tints
     * the play, pause, previous and next icons, the title and the time labels, while accent tints
     * the shuffle and repeat indicators.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1) {
            primaryColor = textColor; // use text color if it was computed
        } else {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                primaryColor = ThemeUtils.getDarkerColor(ThemeUtils.getThemedContext(this, resourceId)); // get default toolbar theme color
            }
        }
        accentColor = primaryColor;
        int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            accentColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
        }

        ImageView playButtonIcon = findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIcon = findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleLabel = findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(primaryColor);
        }

        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * The adapter is created once and later only gets the new playlist, so the RecyclerView keeps
     * its adapter instance. The saved scroll position is restored after each fill.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // See if there is already an existing adapter in place.
        if (recyclerView.getAdapter() == null) {
            // No adapter set up yet, create one now.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio594835
            );
            recyclerView.setAdapter(adapter);

        } else {
            // Adapter is already set up, just give it the new playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different list, so an
        // active session is never interrupted. The request is consumed either way: if the service
        // is playing another list, autoPlayTrack 3 is simply dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Carries the service's position over to a freshly loaded copy of the list it is playing, then
     * gives that copy to the service. A service list that neither passes isSame against `playlist`
     * nor matches loadedPlaylist stops the merge early, and the service keeps what it has.
     */
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureLoaded is called before the comparisons and index lookups below.
                Playlist.ensureLoaded();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // loaded list, first with indexOf and then by url. An index that is still -1
                    // is skipped by isValidIndex.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service receives the loaded list both when it had no list and after a merge.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // A seek bar belongs to this screen only while the service plays this list. Before
                // the player is prepared, the bar is enabled but held at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title that already shows a real status is kept. Only the idle placeholder,
                    // or an unfetched title view, is replaced by the service's now-playing text.
                    if (trackTitleView != null
                            && trackStatusText != null
                            && !trackStatusText.equals(getString(R.string.no_track))) {
                        // Track title is already displaying a status, so don't replace it
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String time;
                    // A position or duration of -1 shows as "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int trackDuration = audioService.getDuration();
                    setTotalTimeText(
                            trackDuration != -1
                                    ? TimeFormatter.format(trackDuration)
                                    : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll, which keeps rescheduling itself while the
                        // service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set in code also calls this
                        // listener, but with fromUser false it is ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no bound service, or with the service playing another list, every control
                // resets to idle and the title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position every 1000 ms and stops rescheduling once playback is no longer
     * active. A -1 position shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the service is bound and its list matches this screen's list, whatever the
     * playback state. "Playing" here means "owns the service".
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Marks the row as selected, looks the track up through the adapter so positions follow the
     * displayed order, gives this list to the service and sends the play action with TRACK_INDEX.
     * If the service is not bound yet, the same intent is used to bind it. Otherwise the seek bar
     * refreshes at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set the current index on the UI playlist, making it the selected track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? adapter.getItem(position) : null;
        if (trackToPlay != null
                && audioService != null) {
            // Set the playlist to be the list we want to play from.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Tell the service to play the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share always shows as a toolbar action with the share icon. Otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes. Any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, the share text comes from the service's now-playing
                // text plus any web-link url. Otherwise it comes from the playlist's selected
                // item, and when both are empty the source name is used.
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null
                            && item.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                } else if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = getNowPlayingText(item);
                }
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId))
                        : text;
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists. Otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The label views are cached once found. onStop nulls the title view and seek bar so they are
     * fetched again after a restart.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String status) {
        // The text is recorded even when the view is missing, so onSaveInstanceState still stores
        // it.
        trackStatusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evrerel.app.Audio594835.PlaylistManager.action.SAVE", null, this, Audio594835_PlaylistManager.class);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", "Audio594835_playlist.json");
        // The list travels to the manager through its static holder, which must be set before the
        // SAVE intent starts the service.
        Audio594835_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The label is forced visible because the blink timer may have stopped on an invisible
        // frame.
        if (blinkTimer != null
                && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594835_activity_title);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, the request is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts. Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by `which`. Back or an
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play restarts the service on this list at its selected index, or at 0 when
                    // there is no playlist.
                    intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service owns this list, previous and next go to the service. Otherwise
                // they only move the selection in this list and redraw the rows, with no playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio594835.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio594835.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and names the new state in a
                // toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                String message;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An unexpected mode
                // leaves everything unchanged.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, message);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Setup toolbar
        setToolbarTitle(R.string.Audio594835_activity_title);
        // The control bar is inflated from a ViewStub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler, because it is used here without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine the source ID
        if (sourceId == -1) {
            sourceId = ResourceUtils.getSourceId(this);
        }

        boolean queryingTrackMetadata = false;

        // Restores the track-info dialog state and the menu flags. A saved pending item shows that
        // a metadata lookup was running at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                queryingTrackMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0
            );

            trackStatusText = savedInstanceState.getString("StatusText");
            if (trackStatusText != null) {
                setTrackTitle(trackStatusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean createdFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            createdFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a fresh launch that did not come from the notification. A
        // recreated or notification-launched screen leaves the current playback as it is.
        autoPlayPending = savedInstanceState == null
                && !createdFromNotification;

        if (!Audio594835_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is not currently doing anything, so either
            // load the saved playlist or build one from the resources.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio594835_track_types,
                    R.array.Audio594835_track_files
            );
            if (playlistExpandable) {
                // Attempt to load from existing serialized data
                needRefreshAction = true;
                // A max age of 0 is passed when the track info dialog is showing or a metadata
                // query was in flight at save time; otherwise a saved playlist older than one day
                // is passed with that limit.
                long maxAge = (showingTrackInfo || queryingTrackMetadata) ? 0 : TRACK_LIST_EXPIRY_TIME;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the effective modes and the class name as its id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio594835/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio594835_track_files,
                        R.array.Audio594835_track_titles,
                        R.array.Audio594835_track_descriptions,
                        R.array.Audio594835_track_types
                );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getEffectiveShuffleMode();
                trackBuilder.repeatMode = (getEffectiveRepeatMode());
                trackBuilder.id =
                        (getClass().getName());
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy. A fresh launch recomputes expandability, and a
            // recreation keeps the values from the saved state. The spinner shows only while
            // expanding, not while loading.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio594835_track_types,
                        R.array.Audio594835_track_files
                );
            }
            // The playlist manager is expanding, so show progress until it finishes.
            if (Audio594835_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the (initial) ad.
        LinearLayout placeholder = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, placeholder);

        // Determine the initial rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme-based colors now. onToolbarSwatchReady applies them again once a
        // swatch is available.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops the service reference, so callbacks that arrive
        // late find nothing to update.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

        @Override
    protected void onRestart() {
        super.onRestart();
        // On restart, an expandable list is refreshed from the manager's last status: EXPANDED
        // triggers a new expansion, and SAVED triggers a reload limited to one day.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio594835_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(TRACK_LIST_EXPIRY_TIME);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved JSON file. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.evrerel.app.Audio594835.PlaylistManager.action.LOAD", null, this, Audio594835_PlaylistManager.class);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", "Audio594835_playlist.json");
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings check, so the answer is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name for messages. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the request and then checks the storage permission. If it is missing, the request
     * goes out either directly or after a rationale dialog, and onRequestPermissionsResult
     * continues it. If it is granted, the matching sound type is set at once and the pending
     * fields are cleared.
     */
    private void requestSavePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio594835.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Refuses when external storage is not mounted, when the item is a live stream, or when a
        // ringtone is asked for on a device with no phone radio. Otherwise the item, playlist
        // folder and type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.sourceMode.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastBadHtml. For a null uri it returns
     * false, so a live stream with a null uri gets empty metadata instead of a lookup.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the pending lookup and then, on the handler's thread, closes the progress dialog,
     * fills the trackInfo fields and opens the info dialog. With real metadata, the title gets the
     * stream's song title two lines below, and the info text lists online status, listeners, peak,
     * max and bitrate, one per line. Empty metadata leaves only the title and the description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String info;
                    if (metadata != null
                            && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /** Clears the finished track-info load. */
    void cancelTrackInfoLoad() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Pushes the trackInfo* fields to the info dialog's views when it is showing. */
    void updateTrackInfoText() {
        if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
            onPrepareDialog(TRACK_INFO_DIALOG_ID, trackInfoDialog);
        }
    }

    /** The info dialog opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private SharedPreferences getAudioPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file. The list scroll position
        // lives in the activity's own getPreferences file.
        return getSharedPreferences("com.evrerel.app.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws on an unknown name. Null is
     * returned only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Same as the shuffle read, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's mode, then SEQUENTIAL are
     * used only when no preference could be read.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same order of precedence as the shuffle lookup, ending at OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Active shuffle is tinted primary on the current drawable. Every other mode resets
            // the drawable and tints it with the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's list and shuffles it when turning shuffle on. The service's
     * list gets the mode too, but it is shuffled separately only when there is no screen list or
     * the two do not share tracks. The mode is then stored with a synchronous commit and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.sharesTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // Only ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted
            // primary, and OFF is tinted with the accent color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the screen's list, the icon and the stored preference are all updated, so the
     * mode also holds for later launches.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // Scrolls to the stored first row, or to the top when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row was fully visible, the top of the list is stored.
            if (visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", visibleItem);
                    // The playlist's player state and current index are stored next to the scroll
                    // row.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Sends the user to this package's system write-settings page. The result comes back in
        // onActivityResult with REQUEST_WRITE_SETTINGS.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.evrerel.app"));
                            startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service owns this list. Otherwise the
        // play button shows, so the two never appear together.
        if (playing && isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant, the stored track index is used, because the callback carries only the
        // request code. The pending fields are cleared whatever the outcome.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the system settings screen. If the permission
            // was granted, continue with the pending request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1){
                    requestSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no
        // phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(Audio594835.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = trackInfoDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog through OK or cancel clears showingTrackInfo, so
                        // it is not reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running loader and
                        // removes the dialog, so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fills the info dialog from the trackInfo fields. An empty title becomes
            // track_has_no_title, and each empty section hides its heading, line and text.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // new text. Otherwise scrollTo would act on stale content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Starts the lookup that matches the pending item. Live streams use MetadataLoader
            // unless isNewHtml refuses the url, in which case empty info is shown at once. Assets
            // are opened through the AssetManager, and other items use FileInfoLoader on the url.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.sourceMode.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataLoader task = new MetadataLoader(new Audio594835_StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio594835_TrackDataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(listener);
                        pendingTask = task;
                        AssetFileDescriptor afd;
                        try {
                            String fileName = item.url;
                            // Asset names are relative to the playlist's folder when one is set,
                            // for example a folder "audio" and a file "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The asset cannot be opened: its title and description are shown.
                                handler.post(new Audio594835_TitleOnlyTrackInfo(this, item));
                            }
                        }
                    } else {
                        FileInfoLoader task = new FileInfoLoader(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    // No item to look up: no info can be had.
                    handler.post(new Audio594835_TrackInfoError(this));
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        sourceMode = PodcastPreferences.getSourceMode(this);

        // Bind Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evrerel.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound. bindService's return value becomes cacheBound,
        // so onStop unbinds only after a binding that succeeded.
        startService(new Intent("com.evrerel.app.AudioCache.action.START", null, this, AudioCacheService.class));
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up audio broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.broadcast.STATE_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up ringtone setter broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evrerel.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Set up playlist loader receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evrerel.app.Audio594835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evrerel.app.Audio594835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date at once, even before the service connects, when they show
        // the idle state.
        updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Audio594835_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before the cache service is unbound.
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

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next start looks them up again,
        // and the refresh spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending lookup item, the dialog flag and text, the menu flags and the status
        // text, which onCreate reads back. The info dialog's scroll offset is read from its view
        // only while it is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackStatusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll row each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }


}
