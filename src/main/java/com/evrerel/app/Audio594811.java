/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks downloads
 * and cached files. Both services are bound in onStart and unbound in onStop. When the audio
 * service connects, its playlist is reconciled with the local one and any pending autoplay starts.
 * The service reports state through local broadcasts, and inner receivers turn these into seek
 * bar, button, title and row updates. Shuffle and repeat modes are kept in shared preferences and
 * copied into both the local and the service playlist.
 */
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

/**
 * Implements the view click listener for the transport buttons, plus the adapter's item-click and
 * context-menu callbacks, so rows in the RecyclerView report taps and long presses back to this
 * activity.
 */
public class Audio594811 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isParentReachable() {
        // Delegates the up-navigation decision to one static checker shared by all instances of
        // this class, using the key "material".
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594811_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lower-cases the type string and appends a suffix, so the result is always "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Last toolbar swatch color from onToolbarSwatchReady. It is stored only when the swatch is
     * not -1 and is used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate. All three receivers below are registered through it in onStart and
     * unregistered in onStop, so they only get app-local broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set from the binder when the cache connection completes.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so true means a binding was requested, not
     * that cacheService is already non-null.
     */
    private boolean cacheServiceBound;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean sInitialized = true;
    private static AndromoActivity.ParentReachabilityChecker sParentReachability =
            new AndromoActivity.ParentReachabilityChecker();
    /**
     * Background pass that reconciles list rows with the cache. It is created when the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Resource id of the source name used as fallback share text. -1 means unresolved, and
     * onCreate fills it only in that case.
     */
    int appTitleId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index held while a permission
     * prompt is outstanding. -1 in both means nothing is pending. The permission and
     * activity-result callbacks read them back to finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private AudioSourceMode sourceMode = AudioSourceMode.STREAM;
    /**
     * One reusable toast, created lazily in showToast, so quick shuffle or repeat messages replace
     * each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Starting tint values until applyThemeColors runs in onCreate and again when the toolbar
     * swatch arrives. primaryColor tints the transport controls and accentColor tints the inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindingInProgress marks a bindService
     * call whose connection has not arrived yet, so onStart does not bind twice and onStop still
     * unbinds a pending binding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * The four menu flags are checked both when the row context menu is built and again when an
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether the toolbar share action is kept as an always-visible icon or removed from
     * the options menu.
     */
    private boolean shareOptionEnabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
     * text, which makes the time flash while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the constructing thread, which is the main thread for an
     * activity. Track info results are posted through it so dialog calls run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, either when the audio service connects or when the list is refreshed, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's own playlist. It may be swapped for the service's instance of a matching
     * playlist so both see the same current index and state.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's reference and can come back null, so every
            // later step checks audioService first.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so the seek bar and
            // title already show whatever the service is playing.
            updateControls();

            // Connecting to a service that is paused on this playlist restarts the flashing time
            // display, the same reaction as a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists. A service with no playlist, or an empty one, is given this
            // list without autoplay. A service holding a matching list keeps its instance, and the
            // activity and adapter adopt it so both share state. A service on another list is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the service's instance of the same playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay waits until the service exists. An explicit track from the intent wins
                // over the start-on-load flag, which plays track 0. Both are cleared so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            // Indicators are redrawn from the saved modes once the service-dependent controls are
            // in place.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. The audioService reference itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before this screen's own cache file is merged. The
            // sync task started below then compares the rows against the combined entries.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594811_cache.dat");

            // The rows are reconciled with the cache once the service can answer.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this back-reference.
            cacheSyncTask.activity = Audio594811.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again. The cache session is dropped
            // with it.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible to make the time flash. It is
     * started when the service reports Paused and stopped through stopBlinking, which also forces
     * the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    //--------------------------------------------------------------------------
    // Controls
    //--------------------------------------------------------------------------

    private SeekBar seekBar;
    /**
     * The time, title and button views are looked up lazily and cached. onStop clears the title
     * view and seek bar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service once a second while playback runs. Each run copies the position into the
     * seek bar and time text, and reposts itself only while isPlaying is true, so it stops on its
     * own after a pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause. Pause is visible only when playback is running and the
     * service is on this screen's playlist; in every other case play is visible. Views are looked
     * up lazily, and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentTrack = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the transport area from the service. With no service, or a service on another
     * playlist, everything resets to 0:00 and the no-track title, blinking stops, and the list is
     * redrawn so no row looks active. Otherwise the seek bar is enabled and, once the service is
     * prepared, its max, position, total time and title are copied, and the one-second poller
     * starts if playback is running.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it. Without it the
        // method updates nothing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // Before the service is prepared there is no duration to use, so only the progress is
            // reset and the times and title keep their values.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is set yet or it still shows
                // no_track. An error text or a broadcast title already on screen is kept, until
                // playTrack clears trackTitleView and lets the next update replace it.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is attached again on each refresh. Only user drags seek, and only when
            // the service is on this playlist. The time text follows the drag whenever a service
            // exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Finds and caches the total-time view on first use. A layout without that view makes the call
     * do nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time text that also blinks while paused.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view is touched, so the status survives even when the
        // title view is not available yet.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been found, since that view is only set lazily.
     * Otherwise it stops the timer and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Share text
    //--------------------------------------------------------------------------

    private String describeTrack(AudioItem item) {
        // Builds share text as "title (artist, album, year)" from the non-empty parts, leaving out
        // the parenthesis when all three are empty. A web link adds its URL after a space. For
        // example, title "Song" with no artist, album "A" and year "1999" gives "Song (A, 1999)".
        // The result is wrapped in listening_to, or is "" when nothing was found.
        String titleText = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    titleText = title + " (";

                    if (hasArtist) {
                        titleText += artist;

                        if (hasAlbum) {
                            titleText += ", " + album;
                        }

                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleText += album;

                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }

                    titleText += ")";
                } else {
                    titleText = title;
                }

                if (item.isWebLink()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }

                    titleText += item.url;
                }
            } else {
                // An untitled item falls back to its URL. An item with neither yields "", and
                // callers then use the app's source name.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    titleText = item.url;
                }
            }
        }

        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    //--------------------------------------------------------------------------
    // Request permission dialogs
    //--------------------------------------------------------------------------

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing with back or an outside touch goes to the cancel listener instead, so callers
        // reset their pending state in both.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    //--------------------------------------------------------------------------
    // Track info dialog state
    //--------------------------------------------------------------------------

    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are saved to and restored from the instance state so
     * the dialog can be rebuilt after recreation, and onPrepareDialog reads them to fill dialog 2.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is loading while the progress dialog (id 3) shows. While it is non-null it
     * is saved in the instance state, so a recreated activity can restart the load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of a status page whose load failed with an HTTP or parse error. It is volatile and
     * written by the loader's error callback. isNewHtml compares against it so the same address is
     * not requested again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open. Its OK button and cancel clear it. It decides whether
     * onPrepareDialog fills the views and whether onCreate forces a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Turns loaded stream metadata into dialog 2. The load is first marked finished. Then, on the
     * handler, the progress dialog is removed, the fields are set and the info dialog is shown.
     * Missing or empty metadata shows only the item title. Otherwise the song title is added after
     * two line breaks, and a status block lists online state, listeners, peak, maximum and
     * bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of just hiding it,
                    // so the next request creates a new one through onCreateDialog.
                    removeDialog(3);

                    String dataText = "";

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // The platform line separator joins the title lines and each line of the
                        // status block.
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        dataText =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = dataText;

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which reads the fields assigned above,
                    // so they must all be set before this call.
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    //--------------------------------------------------------------------------
    // Shuffle/repeat UI
    //--------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential draws the shuffle icon in the accent color. Shuffle keeps the current icon
        // and switches to the primary color, so the active mode stands out. Any other mode gets
        // the shuffle icon with the accent tint.
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, redraws the indicator, stores
     * the name under PLAYLIST_MODE and shows the optional message. When shuffling, the local list
     * is shuffled. The service list is shuffled on its own only when sharesTracks reports false
     * for the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharesTracks = (playlist != null ? audioPlaylist.sharesTracks(playlist) : false);

                if (!sharesTracks) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes at once. loadShuffleMode reads the value back through
                // ShuffleMode.valueOf, so only enum constant names may be stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off draws the repeat icon with the accent tint. Repeat-one uses the repeat-one icon and
     * repeat-all the plain repeat icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            int color = accentColor;

            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * playlist field, while the local playlist's field is set directly. The name is stored under
     * REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //--------------------------------------------------------------------------
    // Set as sound UI
    //--------------------------------------------------------------------------

    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // Stores the request so a later permission callback can finish it. If storage write is
        // already granted, the sound is set at once and the pending state is cleared. Otherwise
        // the system prompt is requested with the same code, after an explanation dialog when the
        // platform asks for a rationale. Codes 1, 2 and 3 mean ringtone, notification and alarm.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode because this listener runs
                                        // later. The grant result comes back in
                                        // onRequestPermissionsResult under that code.
                                        ActivityCompat.requestPermissions(Audio594811.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending request, so
                                        // nothing stays queued for a later callback.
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
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // These request codes are the same as context menu groups 1 to 3 from
            // onContextItemSelected. Any other code sets nothing, but the pending state is still
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //--------------------------------------------------------------------------
    // Miscellaneous methods
    //--------------------------------------------------------------------------

    private MenuItem refreshMenuItem;

    /**
     * True when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist can be expanded
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track resources describe a playlist that the manager service must expand. It
     * chooses between loading through the manager and building directly in onCreate, and it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Track 0 then starts once both
     * the playlist and the service are present, and the flag is cleared.
     */
    private boolean startPlaybackOnLoad;

    /**
     * False until both the service and a playlist exist. After that it is true when the service's
     * playlist matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return isPlayingCurrentPlaylist;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track. A different
     * service instance that does not match the new list makes it return without any change. On a
     * match, the current index comes from the service list if that entry agrees with the playing
     * item. Otherwise the playing item is searched in the new list by item, then by URI. The
     * player state is carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // For example, if index 4 of the service list is not the item being played,
                    // that item is looked up in the new list and, if found at 7, index 7 is set.
                    // When neither lookup finds it, -1 fails isValidIndex and the new list keeps
                    // its own index.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist, in which case the new list is simply
            // installed. startIndex is reset to 0 as in the other places that install a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it to the JSON file afterwards. A playlist built with the saved shuffle and repeat
     * modes is set as the manager's current playlist before the service starts. The result arrives
     * as PLAYLIST_EXPANDED, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evrerel.app.Audio594811.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594811_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio594811/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same id used when onCreate builds the list
        // directly.
        builder.id = getClass().getName();

        Audio594811_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594811_track_files);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594811_track_titles);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594811_track_descriptions);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594811_track_types);
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", "Audio594811_playlist.json");
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or gives the current playlist to the existing adapter, then
     * restores the saved scroll position and handles pending autoplay. Playback starts here only
     * when the service is preparing, or is paused on a different playlist. The pending flags are
     * cleared either way, so this attempt happens once.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio594811));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPlaybackOnLoad = false;
            } else if (startPlaybackOnLoad) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                startPlaybackOnLoad = false;
            }
        }
    }

    /**
     * Marks the index current, installs this playlist in the service without autoplay, and sends a
     * play intent with the index. If the adapter has no item at that index, only the current index
     * changes. trackTitleView is cleared so the next controls update takes the service's
     * now-playing title. An unbound service is bound again, and its connection then refreshes the
     * controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evrerel.app.extra.TRACK_INDEX", index);

                startService(playIntent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. Scroll position and player
     * state go to the activity's own preferences instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.evrerel.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved preference first. The fallbacks to the playlist, then the service, then
     * sequential apply only when loadShuffleMode gives null, which happens only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key reads as SEQUENTIAL, so null comes back only when getAudioPrefs returns no
     * preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved value, then the playlist, then the service, and OFF
     * when none of these exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A missing REPEAT_MODE key reads as OFF, so null comes back only without a preferences
     * object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Set in onCreate. Several handlers use it without a null check, so it has to exist before any
     * playlist or service callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving NO_POSITION as 0. It also stores the playlist's
     * player state name and current index, all in the activity's private preferences. It runs on
     * every pause and before a refresh expansion.
     */
    private void saveScrollPosition() {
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
     * The playlist is passed through the manager's static current-playlist slot rather than the
     * intent, which carries only the file name. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.evrerel.app.Audio594811.PlaylistManager.action.SAVE", null,
                        this, Audio594811_PlaylistManager.class);

        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", "Audio594811_playlist.json");
        Audio594811_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge goes in as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evrerel.app.Audio594811.PlaylistManager.action.LOAD", null, this,
                Audio594811_PlaylistManager.class);

        intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", "Audio594811_playlist.json");
        intent.putExtra("com.evrerel.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is kept
     * in startProgressWhenReady so onCreateOptionsMenu can replay it.
     */
    private void showRefreshItem() {
        boolean startPendingTask = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startPendingTask = false;
        }

        startProgressWhenReady = startPendingTask;
    }

    /**
     * Collapses the action view and drops any stored request, so a menu created later does not
     * show the spinner again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    //--------------------------------------------------------------------------
    // Playlist item click and context menu
    //--------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu. Every entry's item id is the row position, and the group id names
        // the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
        // entry also needs a phone radio. An invalid position gives an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    String title = item.title;

                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set when the menu was built. -1 marks an entry that did
        // not come from a row menu, and it is passed to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a sound, 4 shares, and 6 loads track info. The adapter's GROUP_
        // constants cover downloading, deleting and cancelling cached files as well as play,
        // pause, stop and restart.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs both write-settings and storage write.
                    // Write-settings is asked for first, and its result comes back through
                    // onActivityResult into setAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            String titleText = describeTrack(trackItem);

                            // An item that yields no description shares "listening to" with the
                            // app's source name instead.
                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to,
                                        ResourceUtils.getSourceName(this, appTitleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);

                    // Only remote items that are not live streams can be downloaded and then
                    // played. The play intent becomes a PendingIntent with a new request code, so
                    // it does not replace an earlier one. It goes to the cache service as this
                    // download's autoplay action, carrying the playlist id, the manager prefix,
                    // the title and a PendingIntent that reloads the saved playlist file.
                    if (playItem != null && playItem.isRemote() && !playItem.sourceMode.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;

                        Intent playIntent = new Intent("com.evrerel.app.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evrerel.app.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evrerel.app.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evrerel.app.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594811_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evrerel.app.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio594811_PlaylistManager.createLoadIntent(this,
                                "Audio594811_playlist.json");
                        playIntent.putExtra("com.evrerel.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY set, which starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(playItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.evrerel.app.extra.FROM_URI", playItem.url);
                                downloadIntent.putExtra("com.evrerel.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evrerel.app.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case PlaylistAdapter.GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);

                    if (downloadItem != null && downloadItem.isRemote()) {
                        if (!downloadItem.sourceMode.isLiveStream()) {
                            Intent downloadIntent;

                            // Without the bound service a DOWNLOAD intent with AUTOPLAY false
                            // starts the cache service. Live streams are skipped entirely.
                            if (cacheService == null) {
                                downloadIntent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.evrerel.app.extra.FROM_URI", downloadItem.url);
                                downloadIntent.putExtra("com.evrerel.app.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(downloadItem.url);
                            }
                        }
                    }
                }
                break;

            case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);

                    if (deleteItem != null) {
                        Intent deleteIntent;

                        // Deletion works with or without the binding. Unbound, it goes as a DELETE
                        // intent carrying the item URL.
                        if (cacheService == null) {
                            deleteIntent =
                                    new Intent("com.evrerel.app.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.evrerel.app.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(deleteItem.url);
                        }
                    }
                }
                break;

            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    // Cancelling a download needs the bound cache service. There is no intent path
                    // for it, so it does nothing while unbound.
                    if (cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);

                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                }
                break;

            case PlaylistAdapter.GROUP_PLAY:
            // Play and resume share playTrack, which reinstalls this playlist and plays the row.
            case PlaylistAdapter.GROUP_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PlaylistAdapter.GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service is on this playlist and the row is
                    // selectable. Autoplay is turned off first, like the other commands here.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case PlaylistAdapter.GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    // Restart rewinds the service when it is on this playlist and clears the
                    // stored progress for the track's file. For any other playlist, only the
                    // stored progress is cleared. The list is redrawn when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getFilename(position), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getFilename(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);

                    if (infoItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for the
                        // progress dialog reads it to choose and start the loader.
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //--------------------------------------------------------------------------
    // Permissions support
    //--------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 write-settings needs no runtime grant, so true is returned. From API 23
        // on, Settings.System.canWrite decides.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Shows an explanation, then opens the system's manage-write-settings screen for this package
     * with request code 50. The decision is checked in onActivityResult, since that screen returns
     * no grant result.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.evrerel.app"));
                            startActivityForResult(intent, 50);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The grant is read with canWriteSettings rather than from resultCode. If granted, the
        // stored request moves on to the storage permission step with the same code and row.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types stored by setAsSoundWithPermission, and
        // pendingTrackIndex still holds the row. A sound is set only for a non-empty, granted
        // result. The pending state is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //--------------------------------------------------------------------------
    // Set as sound support
    //--------------------------------------------------------------------------

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED. setRingtone stops with a toast
     * otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * a phone radio for the ringtone type. Each failure shows its own toast. On success the item,
     * the playlist folder and the type go to SetRingtoneService, and SetRingtoneReceiver listens
     * for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (item != null) {
                    if (!item.sourceMode.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            CharSequence text =
                                    getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        CharSequence text =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence text =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------------------
    // Track info/cache support methods
    //--------------------------------------------------------------------------

    private boolean isNewHtml(String html) {
        // True for a non-null address that differs from the last failed one. It decides whether a
        // live stream's status page is requested or empty metadata is shown at once.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * A color of -1 means none was given. The primary color then becomes a darker shade from the
     * toolbar theme, if one is set; otherwise the given color is used as is. The accent is the
     * primary blended through the toolbar theme, or the primary itself when there is no theme.
     * Primary tints the buttons, title and times, and accent tints the indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                primaryColor =
                        ThemeUtils.getDarkerColor(
                                ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            accentColor =
                    ThemeUtils.getBlendedColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Reuses one toast, so each new message replaces the visible one. Null or empty text shows
     * nothing.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    //--------------------------------------------------------------------------
    // Options menu support
    //--------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action as an always-visible icon, or removes it. Keeps the refresh item
        // only when the playlist can be expanded, and replays a pending spinner request now that
        // refreshMenuItem exists. The base class's three-argument overload finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text while it is prepared, plus the URL
            // for web links. Otherwise the local current item is described. Failing both,
            // "listening to" with the app's source name is used.
            case R.id.share:
                String dataText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        dataText = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.isWebLink()) {
                        if (dataText.length() > 0) dataText += " ";
                        dataText += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    dataText = describeTrack(playlist.getCurrentItem());
                }

                if (dataText.length() == 0) {
                    dataText = getString(R.string.listening_to,
                            ResourceUtils.getSourceName(this, appTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, dataText);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;

            // The scroll position is saved first because the rebuilt list is shown through
            // refreshList, which restores that position.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            // The shuffle menu entries change the mode without a toast and leave consumed false,
            // so the selection also reaches the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat choices need a playlist. Without one they fall through to the base class
                // unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                consumed = true;
                break;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, ticks the submenu entries that match the saved shuffle and
        // repeat modes, so changes made with the indicator buttons show up here.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resourceId = R.id.shuffle_mode_on;

                switch (mode) {
                    case SEQUENTIAL:
                        resourceId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        resourceId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(resourceId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(resourceId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //--------------------------------------------------------------------------
    // Track info dialog support
    //--------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs. Id 3 is an indeterminate progress dialog shown while track info
        // loads, and id 2 is the info dialog built around an inflated layout. Both are created
        // again after removeDialog, and onPrepareDialog fills them on every show.
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;

                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader and forgets the
                        // pending item, so onSaveInstanceState no longer saves it for a restart.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder =
                        (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView);

                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a closed dialog is neither
                        // refilled nor saved as open.
                        showingTrackInfo = false;
                    }
                });

                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = alertDialogBuilder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section (artist, album, year, stream status, description) shows its
        // heading and divider only when its text is non-empty, and is hidden otherwise. The title
        // falls back to track_has_no_title. For dialog 3 it starts the loader that suits the
        // pending item.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView headingTextView = trackInfoView.findViewById(R.id.title_text);

                if (headingTextView != null) {
                    headingTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set text is laid out. It
                        // restores the offset saved in onSaveInstanceState, or 0 for fresh info.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A live stream loads status metadata from its URL unless that address failed before,
            // in which case empty metadata is shown at once. Other items read tags, from an asset
            // descriptor or from a file path.
            final AudioItem infoItem = pendingTrackInfoItem;

            if (infoItem != null) {
                if (infoItem.sourceMode.isLiveStream()) {
                    if (isNewHtml(infoItem.url)) {
                        pendingTrackInfoItem = infoItem;

                        MetadataLoader.Listener callback =
                                new MetadataLoader.Listener() {
                                    @Override
                                    public void onResult(TrackMetadata metadata) {
                                        showTrackInfo(infoItem, metadata);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // A status page that was read but not understood, or an
                                        // HTTP error, is remembered, so it is not asked again. The
                                        // loader then reports the empty metadata.
                                        if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_PARSE) {
                                            lastBadHtml = html;
                                        }
                                    }
                                };

                        // The loader is kept in trackInfoTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{ infoItem.url });
                    } else {
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = infoItem;

                    TrackInfoCallback callback =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackData result)
                                {
                                    // Marks the load finished first, then copies the tag fields. A
                                    // null result leaves them empty, which hides those rows.
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    String albumText = "";
                                    String artistText = "";
                                    String yearText = "";

                                    if (result != null) {
                                        albumText = result.album;
                                        artistText = result.artist;
                                        yearText = result.year;
                                    }

                                    trackInfoAlbum = albumText;
                                    trackInfoArtist = artistText;
                                    trackInfoYear = yearText;
                                    trackInfoShoutcast = "";

                                    trackInfoTitle = infoItem.title;
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    removeDialog(3);
                                    showDialog(2);

                                    isNewHtml(infoItem.url);
                                }
                            };

                    if (infoItem.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
                        trackInfoTask = assetInfoLoader;

                        try {
                            String filename = infoItem.url;

                            // Asset names are relative to the playlist folder when one is set. For
                            // example, folder "tracks" and url "a.mp3" open "tracks/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoLoader.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets the dialog, showing only
                            // title and description. It is posted so it runs after the current
                            // dialog preparation returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = infoItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        removeDialog(3);
                                        showDialog(2);

                                        isNewHtml(infoItem.url);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);
                        trackInfoTask = fileInfoLoader;
                        fileInfoLoader.execute(new String[]{ infoItem.url });
                    }

                }
            } else {
                // With no pending item there is nothing to load, for example after a cancelled
                // load. The progress dialog is then removed on the next message instead of inside
                // its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Audio services
    //--------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns the audio service's local broadcasts into UI updates. Every broadcast is ignored
         * while the service is on another playlist, so this screen only mirrors its own playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.evrerel.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evrerel.app.extra.STATE");
                intent.getIntExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);

                // Paused shows play and starts the flashing. Preparing shows pause, takes the
                // now-playing title and resets the time. Playing rebuilds all controls. Stopped
                // resets the seek bar and time and blanks a real title while leaving no_track as
                // it is. Afterwards the list is redrawn so row states follow.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evrerel.app.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates use only the cached seek bar, so they are dropped until
                // updateControls has found it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evrerel.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evrerel.app.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, a non-empty text is
                // blanked when a real title is already on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.evrerel.app.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evrerel.app.broadcast.ERROR".equals(action)) {
                // An error replaces the title. Because statusText now holds it, a prepared
                // service's title does not overwrite it until playTrack clears the title view.
                String errorText = intent.getStringExtra("com.evrerel.app.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. A loaded or expanded list replaces the local
         * one, takes the saved modes, is synced into the service, and refreshes the list and
         * indicators. PLAYLIST_NOT_LOADED starts an expansion instead, and an expansion error
         * hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old local list, and in that case the new list
                // is installed in the service as well.
                boolean isPlayingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio594811_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes replace the loaded list's own shuffle and repeat settings,
                    // so the list agrees with the indicators and menus.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves the list back. The expanded branch relies on
                    // SAVE_AFTER_EXPANDING, set in expandPlaylist.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls and the paused flashing are refreshed only after a load. The
                    // expanded branch hides the refresh spinner instead.
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio594811_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evrerel.app.Audio594811.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.evrerel.app.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // valueOf needs the status extra to be an enum constant name. ERROR_EXPANDING
                    // is the only status with a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evrerel.app.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evrerel.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles cache entries with disk and playback. A
     * pinned entry whose file is gone loses its flag. A downloaded entry gets the flag when its
     * file exists, or is reset to NONE. With the service bound, queued entries download when
     * auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594811 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean automaticallyDownload = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty() and isPlayingCurrentPlaylist stays false, so no row is
                    // marked as playing.
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = (isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filePath = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);

                                if (cacheItem.pinned) {
                                    // Check to make sure pinned item still exists
                                    boolean fileExists =
                                            cacheEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    // A disabled cache counts as a missing file, so in that case
                                    // every pinned entry checked here loses its flag.
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check to make sure downloaded item still exists
                                    boolean fileExists =
                                            cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    // changed is set even when the file exists, so any downloaded
                                    // entry leads to a redraw.
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (automaticallyDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download queued items if required
                                    if (item.isRemote() && !item.sourceMode.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the
                                    // service's current item is stale and is reset to STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item is marked last, so its live state overrides the
                            // disk checks above: STREAMING or PLAYING while running, PAUSED while
                            // paused.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run. A pinned entry whose
                    // file still exists is skipped without counting as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filePath = item.url;

                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);

                                if (cacheItem.pinned) {
                                    // Check to make sure pinned item still exists
                                    boolean fileExists =
                                            cacheEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                    } else {
                                        continue;
                                    }

                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check to make sure downloaded item still exists
                                    boolean fileExists =
                                            cacheEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list once, and only when the pass was not cancelled and found a change.
            boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Activity life cycle methods
    //--------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the layout, controls and list, and restores dialog and status state. It then gets
     * the playlist: an expandable list is loaded through the manager service unless a load or
     * expansion is already running, and a fixed list is built straight from the track resource
     * arrays. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio594811_activity_title);
        // The controls are inflated from a stub. NO_ID keeps the inflated layout's own root id
        // instead of assigning one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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
        // The list must exist in this layout, since later handlers use recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = ResourceUtils.getSourceId(this);
        }

        boolean hasPendingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means the activity was recreated during a load. When the managed
            // progress dialog is restored, onPrepareDialog starts the load again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                hasPendingTrackInfo = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isNotificationIntent = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotificationIntent = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch starts playback on load. Recreation and notification launches leave
        // the flag false.
        startPlaybackOnLoad = (savedInstanceState == null && !isNotificationIntent);

        // When the manager is already loading or expanding, the playlist is left to its broadcast.
        // Only the refresh flags are set here, and the spinner shows during an expansion.
        if (!Audio594811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio594811_track_types,
                            R.array.Audio594811_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Entries older than one day are not reused. While track info is showing or
                // pending, 0 is passed, which forces a fresh load.
                loadPlaylist(showingTrackInfo || hasPendingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built at once and shown immediately. needRefreshAction is
                // not set on this path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio594811/playlist_1";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio594811_track_files,
                        R.array.Audio594811_track_titles,
                        R.array.Audio594811_track_descriptions,
                        R.array.Audio594811_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio594811_track_types,
                                R.array.Audio594811_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio594811_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme. onToolbarSwatchReady applies them again
        // later with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service once, guarded by bindingInProgress. Starts, then binds, the cache
     * service. Registers the three local receivers and refreshes the controls. Each receiver is
     * created only while null, pairing with onStop, which unregisters it and sets it back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceMode = PodcastPreferences.getSourceMode(this);

        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;

                Intent bindIntent = new Intent("com.evrerel.app.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // Starting the cache service before binding keeps it running after onStop unbinds,
            // since a started service outlives its bindings.
            startService(new Intent("com.evrerel.app.AudioCache.action.START", null, this, AudioCacheService.class));
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evrerel.app.broadcast.STATE_CHANGED");

            filter.addAction("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.evrerel.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evrerel.app.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.evrerel.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evrerel.app.Audio594811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evrerel.app.Audio594811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart, an expanded playlist is expanded again, and a saved one is reloaded if it is
        // younger than one day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status =
                    Audio594811_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds both services including a binding still in progress, and unregisters all
     * receivers. The cached seek bar and title view are dropped so they are looked up again, and
     * the refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio594811_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, player state and current index are saved on every pause, so
        // restoreScrollPosition finds them after any return.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info load and clears the pending item and the service reference
        // before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog fields, refresh flags and status text that onCreate reads back. The
        // info dialog's scroll offset is read from its view only while the dialog is showing;
        // otherwise the last stored value is not written.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the controls' background unchanged. The text color is always
        // passed on, where -1 again means it is derived from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play installs this playlist in the service and plays its current index. Prev and next go to
     * the service only when it is on this playlist; otherwise they move the local current index
     * and redraw. The shuffle button toggles between its two modes, and the repeat button cycles
     * off, one track, all tracks, each time with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist, index 0 is requested.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evrerel.app.extra.TRACK_INDEX", trackIndex);

                    playIntent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;

                // For example, pressing repeat while it is ONE_TRACK switches to ALL_TRACKS and
                // shows repeating_all_songs, and the next press returns to OFF.
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }
}
