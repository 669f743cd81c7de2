package com.evrerel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist with MediaPlayer: bundled tracks from the playlist's asset folder,
 * downloaded ones from the cache, the rest from their url. Screens bind to it with the START
 * action and drive it with the play, pause, stop, previous and next actions as start commands;
 * it reports its state, the position after a seek, the now-playing text, track changes and
 * errors by local broadcasts, and shows a playback notification that reopens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Paused, Preparing, Playing, Stopped }

    private static final String ACTION_PREFIX = "com.evrerel.app.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.evrerel.app.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evrerel.app.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.evrerel.app.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.evrerel.app.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evrerel.app.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.evrerel.app.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.evrerel.app.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evrerel.app.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.evrerel.app.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.evrerel.app.broadcast.";
    private static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call on their threads. */
    private static volatile AudioService instance;

    /**
     * The last playlist seen for each owner id (handed over by a screen, loaded or expanded by a manager),
     * so that a download-and-play request finds its playlist while the service plays another.
     */
    static final Map<String, Playlist> knownPlaylists = new ConcurrentHashMap<>();

    /** Where the next prepared track starts, in ms; the screens reset it to 0. */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * A download-and-play request waiting for its playlist: it plays when the playlist's manager
     * hands the playlist over, unless the screens turn autoplay off first.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    /** A manager loaded a saved playlist: a request waiting for it plays now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        remember(playlist);

        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** A manager expanded a playlist: it replaces the copy kept of it, as a loaded one does. */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private static void remember(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            knownPlaylists.put(playlist.id, playlist);
        }
    }

    /** The playlist's owner id is the PLAYLIST_ID of a request; its name is accepted too. */
    private static boolean isPlaylist(Playlist playlist, String playlistId) {
        return playlist != null &&
                (playlistId.equals(playlist.id) || playlistId.equals(playlist.name));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START only keeps the service running.
        return START_NOT_STICKY;
    }

    //--------------------------------------------------------------------------
    // What the screens call
    //--------------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a screen's playlist; the track playing goes on until another one is started. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        remember(playlist);
    }

    /** Off drops a download-and-play request that still waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** True while a track is prepared, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, -1 without a prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track; POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.sourceMode != null &&
                currentItem.sourceMode.isLiveStream();
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track playing, paused or being prepared; null when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : repeatMode);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    //--------------------------------------------------------------------------
    // Playing
    //--------------------------------------------------------------------------

    /**
     * PLAY: a request naming a playlist (download and play) plays in that playlist, waiting for
     * its manager to load it when the service does not know it. Otherwise the track at
     * TRACK_INDEX (or the current one) plays; the track that is paused resumes, the one playing
     * goes on.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && !isPlaylist(playlist, playlistId)) {
            Playlist known = knownPlaylists.get(playlistId);

            if (known == null) {
                for (Playlist candidate : knownPlaylists.values()) {
                    if (isPlaylist(candidate, playlistId)) {
                        known = candidate;
                    }
                }
            }

            if (known == null) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                sendLoadIntent();
                return;
            }

            setPlaylist(known);
            startTrack(findTrack(index, intent.getStringExtra(EXTRA_TITLE)));
            return;
        }

        if (playlist == null) {
            return;
        }

        if (index < 0) {
            index = playlist.getCurrentIndex();
        }

        AudioItem item = playlist.getItem(index);

        if (item != null && item.matches(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);

            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * The track a download-and-play request means: the one at its index, or when the reloaded
     * playlist holds another title there, the first track with the request's title.
     */
    private int findTrack(int index, String title) {
        AudioItem item = playlist.getItem(index);

        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); ++i) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    private boolean isPendingFor(Playlist loaded) {
        return autoPlay && pendingPlaylistId != null && isPlaylist(loaded, pendingPlaylistId);
    }

    private void playPending(Playlist loaded) {
        if (isPendingFor(loaded)) {
            int index = pendingIndex;
            String title = pendingTitle;

            setAutoPlay(false);
            setPlaylist(loaded);
            startTrack(findTrack(index, title));
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /** Prepares the playlist's track at an index and plays it once it is prepared. */
    private void startTrack(int index) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);

        if (item == null) {
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        nowPlayingText = (!TextUtils.isEmpty(item.title) ? item.title : item.url);
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    /**
     * The file the shared download cache (the screens' "audio_cache.dat") holds for a url, or null
     * when the url is not downloaded.
     */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

        if (cache != null && cache.isDownloaded(url)) {
            String path = cache.getFilePath(url);
            return (path.length() > 0 ? path : null);
        }
        return null;
    }

    /** Bundled tracks from the asset folder, downloaded ones from the cache, the rest from their url. */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = (TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            AssetFileDescriptor descriptor = getAssets().openFd(path);

            try {
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else {
            String cached = getCachedPath(item.url);
            player.setDataSource(cached != null ? cached : item.url);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;

        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
            startIndex = 0;
        }

        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** A track that ends moves on as the repeat mode says; after the last one playing stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (prepared) {
            broadcast(new Intent(POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        setAutoPlay(false);
        releasePlayer();

        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /** The track cannot be played: playing stops and the screens show why. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        broadcast(new Intent(STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------
    // Notification
    //--------------------------------------------------------------------------

    /**
     * While a track is prepared or played the service runs in the foreground with a notification
     * that reopens the playlist's screen; paused, the notification stays; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);

        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Notification notification = builder.build();

        if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
