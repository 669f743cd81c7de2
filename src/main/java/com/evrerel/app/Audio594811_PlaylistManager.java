/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. A load reads a file and keeps the playlist only
 * if the file is recent enough. It then hands the playlist to AudioService, and the loaded
 * broadcast stores it in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, tells AudioService, broadcasts it and may save
 * it. A save writes currentPlaylist to a named file. Each status change goes to SharedPreferences
 * through setStatus, so the static helpers can report progress from any context. Cancel requests
 * are handled on the main thread in onStartCommand by marking the loader and builder, which the
 * worker checks after its work returns.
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

public class Audio594811_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives each service instance. It is set just before a loaded or
	 * expanded broadcast and through setCurrentPlaylist, and it is read by expand and save
	 * requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread; status starts as
	 * UNKNOWN and setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	public Audio594811_PlaylistManager() {
		super(Audio594811_PlaylistManager.class.getSimpleName());
	}
	
	// A max age of 0 loads the playlist regardless of how old the file is
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio594811_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is left alone while the status is SAVING, so destroying the
		// service marks only a load as cancelled; the builder is cancelled whenever it is still
		// pending or running.
		if ((status != PlaylistStatus.SAVING) &&
			(fileLoader != null) &&
			(fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ((expander != null) && 
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still on the worker thread instead of waiting its turn. The cancel intent
	 * is still queued afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stop any running load or expansion as soon as a cancel request arrives
		if ((intent != null) && 
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra use a one-day limit; createLoadIntent always passes 0,
				// so that path never rejects a file for age.
				final long MAX_AGE = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING before any file access.
				if ((FILENAME != null) && !"".equals(FILENAME)) {
					playlist = loadPlaylist(FILENAME, MAX_AGE);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				
				// This is checked after loading, so a cancel that arrived during the read
				// overrides any result and reports CANCELLED_LOADING even if a playlist was read.
				if (cancelled || 
					((fileLoader != null) && fileLoader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				
				// A null playlist covers a stale, missing, unreadable, failed or cancelled read;
				// the not-loaded broadcast carries whatever status loadPlaylist left.
				if (playlist != null) {
					broadcastPlaylistLoaded(FILENAME, playlist);
				} else {
					broadcastPlaylistNotLoaded(FILENAME);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				// Taken once so the whole expansion works on one playlist even if the static field
				// is replaced meanwhile.
				final Playlist OLD_PLAYLIST = currentPlaylist;
				if (OLD_PLAYLIST == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String OLD_PLAYLIST_ID = OLD_PLAYLIST.id;
				
				// Each id defaults to 0 when absent, and Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot resolve, so callers must supply
				// all four arrays.
				final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still yields true here when the flag is set; savePlaylist then
				// rejects it with ERROR_SAVING and an error broadcast.
				final boolean SAVE_AFTER = !"".equals(FILENAME) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, OLD_PLAYLIST_ID);
					return;
				} else if (OLD_PLAYLIST != null) {
					final Resources RESOURCES = getResources();
					if (RESOURCES != null) {
						// The new playlist keeps the old id, name, description, artwork, author
						// and category, and takes its tracks from the four arrays.
						expander = new Playlist.PlaylistBuilder(OLD_PLAYLIST.id, OLD_PLAYLIST.name);
						if (expander != null) {
							final String[] FILES = RESOURCES.getStringArray(FILES_RES_ID);
							final String[] TITLES = RESOURCES.getStringArray(TITLES_RES_ID);
							final String[] DESCRIPTIONS = RESOURCES.getStringArray(DESCRIPTIONS_RES_ID);
							final String[] TRACK_TYPES = RESOURCES.getStringArray(TRACK_TYPES_RES_ID);
							
							expander.description = OLD_PLAYLIST.description;
							expander.artwork = OLD_PLAYLIST.artwork;
							expander.author = OLD_PLAYLIST.author;
							expander.category = OLD_PLAYLIST.category;
							
							playlist = expander.addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
						}
					}
				}
				
				// A cancel from onStartCommand during building is reported as CANCELLED_EXPANDING
				// instead of delivering the built playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, OLD_PLAYLIST_ID);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told before the broadcast replaces currentPlaylist, and it is
					// given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					
					if (SAVE_AFTER) {
						savePlaylist(playlist, FILENAME);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);			
					broadcastError(null, OLD_PLAYLIST_ID);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the write starts, so onDestroy will not mark the write as
				// cancelled.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, 
							 intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// This action is handled by onStartCommand()
			}
		}
	}
	
	/**
	 * NOW is taken before the read, so the time spent reading does not count toward the age. With
	 * maxAge 86400000 and a file stamped two hours earlier, AGE is 7200000, so the playlist is
	 * read and the status becomes FRESH. A future timestamp gives a negative AGE and STALE unless
	 * maxAge is 0 or less. A cancelled or failed read returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		fileLoader = new Playlist.PlaylistFile();
		final Playlist.PlaylistFile FILE_LOADER = fileLoader;
		Playlist playlist = null;
		if (FILE_LOADER != null) {
			try {
				final long NOW = System.currentTimeMillis();
				fileLoader.read(this, filename);
				if (!fileLoader.isCancelled() &&
					!fileLoader.hasFailed()) {
					final long AGE = NOW - fileLoader.timestamp;
					if ((maxAge <= 0) || ((AGE >= 0) && (AGE <= maxAge))) {
						playlist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation and before the broadcast sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty name fails with ERROR_SAVING and an error broadcast
	 * before any file work. Otherwise the new loader replaces fileLoader and writes the playlist,
	 * and a saved broadcast follows success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistFile(playlist);
		final Playlist.PlaylistFile FILE_LOADER = fileLoader;
		if (FILE_LOADER == null) {
			return;
		}
		
		try {
			fileLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * Returns the status last stored by setStatus, so callers learn progress without a reference
	 * to the service; it returns UNKNOWN when nothing is stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STORED_STATUS)) {
		    	status = PlaylistStatus.valueOf(
		    		prefs.getString(PREF_STORED_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Keeps the volatile field and the stored copy in step, so the field feeds broadcasts and the
	 * stored copy feeds the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STORED_STATUS, status);
	}
	
	/**
	 * Returns PREFIX with a trailing dot, the same text that starts each action and broadcast name
	 * declared here.
	 */
	public static String getKeyPrefix() {
		return PREFIX + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the stored status, so they reflect the last step of the most recent
	 * request, even one from an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status ||
			   PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status ||
			   PlaylistStatus.EXPANDING == status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();    
		result.setAction(PLAYLIST_SAVED_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);     
	}
	
	/**
	 * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees the
	 * new playlist; playlist must be non-null because its id is read.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent result = new Intent(); 
		result.setAction(PLAYLIST_LOADED_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(result);
	}
		
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();   
		result.setAction(PLAYLIST_NOT_LOADED_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}
	
	/**
	 * This uses the same order as the loaded broadcast: the expanded playlist becomes current
	 * before receivers are told.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent result = new Intent();   
		result.setAction(PLAYLIST_EXPANDED_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(result);
	}
	
	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();    
		result.setAction(ERROR_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);     
	}
	
	private void storeStatus(String key, 
			 PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// the new value.
				editor.commit();		
			}
		}
	}

	
	/**
	 * Shared root of the action names, the broadcast names and the preference file name.
	 */
	private static final String PREFIX =
			"com.evrerel.app.Audio594811.PlaylistManager";
	
	// Requests handled by this service
	
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	// Intent extras
	
	private static final String EXTRA_FILENAME =
			"com.evrerel.app.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.evrerel.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.evrerel.app.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.evrerel.app.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.evrerel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.evrerel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.evrerel.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
			"com.evrerel.app.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.evrerel.app.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Used only when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	// Stored status
	
	private static final String PREF_FILE = PREFIX;
	
	/**
	 * The single key under which every status change is stored, so only the latest status
	 * survives.
	 */
	private static final String PREF_STORED_STATUS = "STATUS";
	
	// Actions used to communicate with main activity
	
	private static final String ERROR_ACTION = PREFIX +
			".broadcast.ERROR";

	private static final String PLAYLIST_LOADED_ACTION = PREFIX +
			".broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX +
			".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_EXPANDED_ACTION = PREFIX +
			".broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_SAVED_ACTION = PREFIX +
			".broadcast.PLAYLIST_SAVED";
	
}
