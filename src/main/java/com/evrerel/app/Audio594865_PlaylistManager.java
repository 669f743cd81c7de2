/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can check progress through the
 * static readStatus helpers without binding to the service. A load reads a file into the static
 * currentPlaylist. An expand builds a larger playlist from that playlist plus four string-array
 * resources and replaces it, and a save writes the current playlist to a file. Cancel intents are
 * caught on the main thread in onStartCommand, so they can reach a loader or builder that is still
 * running.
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

public class Audio594865_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.evrerel.app.Audio594865.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use a different prefix from the action names, so senders must use these constants
	 * rather than deriving keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.evrerel.app.PlaylistManager.extra.";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// operational state fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both loadPlaylist and savePlaylist assign this, so onStartCommand and onDestroy act on
	 * whichever file operation was started last; volatile because the worker thread writes it and
	 * the main thread reads it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread;
	 * nothing in this class resets it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio594865_PlaylistManager() {
		super("Audio594865_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, whereas an intent that lacks the
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594865_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file header first, checks its age and only then parses the tracks, returning null
	 * on cancel, failed read, stale data, a missing file or an I/O error. Example: with maxAge
	 * 86,400,000 and a timestamp 30 hours old, the age is 108,000,000, so the status becomes
	 * STALE. A timestamp in the future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus failureStatus = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, filename);
				// Status stays LOADING here; onHandleIntent then reports either a cancellation or
				// a NOT_LOADED broadcast carrying LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long ageMilliseconds = currentTimeMillis - loader.timestamp;
				if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the loaded broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failureStatus != null)
				setStatus(failureStatus);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Preference file name is ACTION_PREFIX without its trailing dot, and it must match the
		// name used in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored text is not a constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last recorded step even after
	 * the service has stopped; a final state such as SAVED makes all three false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so the loaded or expanded playlist outlives each service instance and is shared with
	 * callers of the accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is the only way a cancel can
		// reach work already running on the worker thread; the intent is still passed on, and
		// onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED; // cancel
				if (expander != null)
					expander.cancel(); // cancel
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so destroying the service does not abort a write in
		// progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action, filename, playlistId;
			final String EMPTY_STRING = "";
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist;
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || EMPTY_STRING.equals(filename)) {
					// no filename given: treat as a loading error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else { // filename specified
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loading returns and takes precedence over any result, because
					// onStartCommand may have flagged the field or the loader.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
						// cancelled or failed read.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that was already loaded; without one it fails with
				// ERROR_EXPANDING and no ids.
				Playlist masterPlaylist = currentPlaylist;
				if (masterPlaylist != null) {
					Playlist playlist = null;
					Resources res = null;
					playlistId = masterPlaylist.id;
					// Missing resource-id extras default to 0, so callers need to supply all four
					// arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename passes the empty check, so with the flag set
					// savePlaylist runs and rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !EMPTY_STRING.equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylist.id);
						return;
					} else if (masterPlaylist != null && (res = getResources()) != null) {
						expander = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = masterPlaylist.artist;
							expander.artwork = masterPlaylist.artwork;
							expander.description = masterPlaylist.description;
							expander.created = masterPlaylist.created;
							// The builder carries over the master playlist's id, name and
							// metadata, so only the track list differs.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Catches a cancel that arrived through onStartCommand while the tracks were
					// being built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the expanded broadcast, so listeners receive EXPANDED
						// before SAVED or a save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left in currentPlaylist.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it
	 * replaces loader with a writer wrapping the playlist, and the new SAVING status keeps
	 * onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		String EMPTY_STRING = "";
		if (playlist == null || filename == null || EMPTY_STRING.equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Field and preferences are both updated before any broadcast, so receivers that call
	 * readStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which kind of failure occurred; filename and id are
		// added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
