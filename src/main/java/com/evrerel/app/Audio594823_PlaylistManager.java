/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The intent action picks the job, and the extras
 * carry the file name, the maximum file age and string-array resource IDs; onHandleIntent then
 * calls loadPlaylist, the expand block or savePlaylist. The static currentPlaylist links the jobs:
 * a load sets it, an expand uses it as a template and replaces it, and a save writes it. Each
 * step's status is kept in a volatile field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding queries can read it from any context. A cancel request is acted on in
 * onStartCommand, where it sets flags that the worker checks.
 */
package com.evrerel.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists. Loads, expands and
 * saves Playlists asynchronously and reports the results as local broadcasts.
 */
public class Audio594823_PlaylistManager extends IntentService {
    /**
     * Reader or writer of the current load or save job, replaced on each job. It is kept, and
     * volatile, so that onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the running expand job, kept so that cancellation from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Playlist shared by all jobs and static callers: a load or expand sets it, and expand and
     * save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Serves as the shared-preferences file name for the status and as the base of every broadcast
     * and action string.
     */
    private static final String PREFIX 
                                = "com.evrerel.app.Audio594823.PlaylistManager";
    /** Shared preferences key of the stored status. */
    private static final String STATUS_KEY = "STATUS";
    /** Broadcast actions. */
    private static final String BROADCAST_PREFIX 
                                = PREFIX + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED 
                                = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 
                                = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED 
                                = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 
                                = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR 
                                = BROADCAST_PREFIX + "ERROR";
    
    /** Intent actions. */
    private static final String ACTION_PREFIX 
                                = PREFIX + ".action.";
    public static final String ACTION_LOAD 
                                = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND 
                                = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE 
                                = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL 
                                = ACTION_PREFIX + "CANCEL";

    /** Extra keys. */
    private static final String EXTRA_PREFIX 
                                = "com.evrerel.app.PlaylistManager.extra.";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS 
                                = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME 
                                = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID 
                                = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * These four resource IDs of string arrays are read only by the expand action and default to
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID 
                                = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID 
                                = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID 
                                = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID 
                                = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING 
                                = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Files older than this are not loaded. A missing extra means one day, and a value of 0 or
     * less turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS 
                                = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcaster;

    private volatile boolean cancelled;
    
    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public Audio594823_PlaylistManager() {
        super("Audio594823_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, so the file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent 
        = new Intent(ACTION_LOAD, null, context, Audio594823_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the read is cancelled, fails, the file is missing or older than
     * maxAgeMillisecs. A maxAgeMillisecs of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // request. For example, a file stamped 2 hours earlier under a one-day limit gives
                // an age of 7,200,000 against 86,400,000, so it loads.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read returns null without setting a status, so the status
                // stays LOADING as onHandleIntent set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    playlist = null;
                    // Loads when the check is off or when 0 <= age <= maxAgeMillisecs; a timestamp
                    // in the future gives a negative age and counts as stale.
                    if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // the load.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {  //file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND and any other I/O error gives ERROR_LOADING; both
                // return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status saved by setStatus and gives UNKNOWN when none is stored. valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status 
        = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(STATUS_KEY
                                , PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
	/**
	 * Returns PREFIX followed by a dot, for building keys in the same namespace.
	 */
	public static String getKeyPrefix() {
		return PREFIX + ".";
	}

	/**
	 * Replaces the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to filename and broadcasts SAVED on success. A null playlist, a null or
     * empty filename, or an IOException each end in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Stores the status in this service and in the shared preferences. */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance, while the saved copy serves the static queries.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio594823_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings 
        	= getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first. The filename and playlist ID extras
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Worker-side copy of the status, which onDestroy and broadcastError read instead of the
     * preferences.
     */
    private volatile PlaylistStatus status 
    												= PlaylistStatus.UNKNOWN;

    /**
     * Gets current playlist.
     * 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the saved status, so they work from any context even when the service is
     * not running. isLoading and isSaving both count EXPANDING as busy.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result is sent through this manager, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left running when the status is SAVING; otherwise a pending or
        // running loader is marked cancelled through its state field.
        if (status != PlaylistStatus.SAVING 
        		&& loader != null) {
            if (loader.isPending() || loader.isRunning()) { 
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && 
        		(expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist;
    	int filesResID, titlesResID;
    	int descriptionsResID, trackTypesResID;
    	boolean saveAfterExpanding; 
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before validation, so a request with no filename still moves
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day, whereas createLoadIntent always puts 0.
                long maxAgeMillisecs 
                	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                				      		 DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes priority over a result: even a loaded playlist is reported as
                // CANCELLED_LOADING when any cancel flag is set.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(Audio594823_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio594823_PlaylistManager.EXTRA_PLAYLIST_ID
                        				, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for NOT_FOUND, STALE, ERROR_LOADING, or a failed read still at
                    // LOADING; receivers tell these cases apart by the status extra.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio594823_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audio594823_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is the last loaded or expanded playlist; with none, the request
                // ends in ERROR_EXPANDING with no ID.
                Playlist template = currentPlaylist;
                String templateId = (template != null ? template.id : null);
                playlist = null;
                if (template != null) {
                    final Resources res = getResources();
                    // Each ID must name a string array resource, because getStringArray throws
                    // Resources.NotFoundException for an ID that names none, such as the default
                    // 0.
                    filesResID 
                		= intent.getIntExtra(EXTRA_FILES_RES_ID
                									, 0);
                    titlesResID 
                		= intent.getIntExtra(EXTRA_TITLES_RES_ID
                									, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    } else if (template != null && res != null) {
                        // The builder takes the template's id and name, and the fields below copy
                        // its description, artwork, author and category, so only the tracks come
                        // from the resource arrays.
                        expander = new Playlist.PlaylistBuilder(template.id, template.name);
                        if (expander != null) {   //builds Playlist
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);
                            expander.description = template.description;
                            expander.artwork = template.artwork;
                            expander.author = template.author;
                            expander.category = template.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during the build is reported as CANCELLED_EXPANDING and the built
                    // playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
	                    // Receives the expanded playlist, which also replaces currentPlaylist just
	                    // below.
	                    AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio594823_PlaylistManager.EXTRA_PLAYLIST_ID
                            							, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same worker pass after the expanded broadcast, moving
                        // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each request arrives, before IntentService queues it. This lets a
     * cancel reach the job being handled now instead of waiting behind it. The cancel intent is
     * still queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
