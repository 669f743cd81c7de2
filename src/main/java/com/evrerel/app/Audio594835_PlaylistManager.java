/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling
 * queued intents one at a time and reporting each outcome through local broadcasts. LOAD reads a
 * file and puts the playlist into a static field. EXPAND and SAVE then work on whatever that field
 * holds, so a load must come first. Every status change is also written to private
 * SharedPreferences, so the static helpers can query progress without a service instance. CANCEL
 * is intercepted on the main thread in onStartCommand, where it flags the current file read or
 * builder; the worker checks those flags after each step.
 */
package com.evrerel.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594835_PlaylistManager extends IntentService
{
	private static final String packageNamePrefix = "com.evrerel.app.Audio594835.PlaylistManager.";
	private static final String preferencesName = "com.evrerel.app.Audio594835.PlaylistManager";
	private static final String statusKey = "STATUS";
	private static final String actionPrefix = packageNamePrefix + "action.";
	/**
	 * Extra keys are built from this prefix, which differs from packageNamePrefix, so a sender
	 * must use extraPrefix keys rather than getPrefixName().
	 */
	private static final String extraPrefix = "com.evrerel.app.PlaylistManager.extra.";
	public static final String statusExtra = extraPrefix + "STATUS";
	public static final String broadcastPrefix = packageNamePrefix + "broadcast.";
	public static final String playlistLoadedBroadcast = broadcastPrefix + "PLAYLIST_LOADED";
	public static final String playlistExpandedBroadcast = broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String playlistSavedBroadcast = broadcastPrefix + "PLAYLIST_SAVED";
	public static final String playlistNotLoadedBroadcast = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String errorBroadcast = broadcastPrefix + "ERROR";
	/**
	 * Default maximum age for a LOAD intent that carries no MAX_AGE_MILLISECS extra.
	 */
	public static final long expirationMillisecs = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty.
	 * Each successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio594835_PlaylistManager() 
	{
		super("Audio594835_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(statusKey))
			status = PlaylistStatus.valueOf(settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(actionPrefix + "LOAD", null, context, Audio594835_PlaylistManager.class);
		intent.putExtra(extraPrefix + "FILENAME", filename);
		intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getPrefixName()
	{
		return packageNamePrefix;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, not a live service. A status left behind by a
	 * stopped instance still counts.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancelling takes
		// effect at once instead of waiting behind the running task. The CANCEL intent is still
		// queued, and onHandleIntent ignores it.
		if (intent != null && (actionPrefix + "CANCEL").equals(intent.getAction()))
		{
			// Nothing resets this flag, so a later LOAD or EXPAND handled by the same instance is
			// also reported as cancelled.
			this.cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled. Only a read that is pending or running is.
		if (status != PlaylistStatus.SAVING && 
			playlistFile != null && 
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    if (intent != null)
	    {
	    	String action = intent.getAction();
	        if ((actionPrefix + "LOAD").equals(action))
	        {
	            // Set before reading, so isLoadingOrExpanding returns true while the file is read.
	            setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(extraPrefix + "FILENAME");
	            long maxAge = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", expirationMillisecs);
	            
	            // A missing or empty filename gives ERROR_LOADING. If the filename is null,
	            // broadcastError leaves it out of the intent.
	            if (filename != null && !"".equals(filename))
	            {
	            	Playlist loaded = loadPlaylist(filename, maxAge);
	            	
	            	// Cancellation is checked only after loadPlaylist returns, and any one of the
	            	// three flags is enough.
	            	if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
	            		(expander == null || !expander.isCancelled()))
		            {
		            	if (loaded != null)
		            	{
		            		// Broadcast success
		            		if (loaded != null)
		            		{
			            		Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction(playlistLoadedBroadcast);
			            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		// The static playlist is replaced before the broadcast is sent, so
			            		// receivers calling getLoadedPlaylist see the new one.
			            		setLoadedPlaylist(loaded);
			            		broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
			            		broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", loaded.id);
			            		broadcastManager.sendBroadcast(broadcastIntent);
		            		}
		            	}
		            	else
		            	{
		            		// Broadcast failure
		            		Intent broadcastIntent = new Intent();
		            		// The status extra tells receivers why nothing loaded. A file older
		            		// than maxAge gives STALE, and a missing file gives NOT_FOUND. A read
		            		// that failed without an exception leaves the status at LOADING.
		            		broadcastIntent.setAction(playlistNotLoadedBroadcast);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		broadcastIntent.putExtra(statusExtra, status.name());
		            		broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
		            		broadcastManager.sendBroadcast(broadcastIntent);
		                }
	            	}
	            	else
	            	{
	            		// A cancelled load goes out as an error broadcast carrying
	            		// CANCELLED_LOADING.
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
	            	}
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        }
	        else if ((actionPrefix + "EXPAND").equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlistToExpand = Audio594835_PlaylistManager.getLoadedPlaylist();
	            if (playlistToExpand != null)
	            {
		        	String playlistId = playlistToExpand.id;
		        	// All four array IDs are required. A missing one defaults to 0, and
		        	// Resources.getStringArray throws Resources.NotFoundException for 0.
		        	int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
		        	int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
		        	int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
		        	String saveToFilename = intent.getStringExtra(extraPrefix + "FILENAME");
		        	// A null filename passes this test when the flag is set. savePlaylist then
		        	// rejects it and reports ERROR_SAVING.
		        	boolean save = !"".equals(saveToFilename) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
		        	
		        	Playlist expanded = null;
		        	// If a CANCEL has already arrived, nothing is built.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	            		return;
		        	}
		        	else if (playlistToExpand != null)
		        	{
		        		Resources resources = getResources();
		        		
		        		if (resources != null)
			        	{
		        			// Kept in a field so that onStartCommand and onDestroy can cancel the
		        			// builder while addTracks runs.
		        			expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
		        			if (expander != null)
		        			{
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes = resources.getStringArray(trackTypesResId);
				        		// The builder is constructed with only an id and a name, so the
				        		// remaining metadata is copied across from the loaded playlist.
				        		expander.description = playlistToExpand.description;
				            	expander.artwork = playlistToExpand.artwork;
				            	expander.author = playlistToExpand.author;
				            	expander.link = playlistToExpand.link;
				        		expanded = expander.
				        			addTracks(files, titles, descriptions, trackTypes).
				        			build();
		        			}
			        	}
		        	}
		        	
		        	// A cancelled builder gives CANCELLED_EXPANDING even if a playlist came back.
		        	// If resources was null, expander may be null or left from an earlier intent,
		        	// and expanded stays null, which leads to ERROR_EXPANDING.
		        	if (!(expander != null && expander.isCancelled()))
		        	{
			        	if (expanded != null)
	            		{
			        		setStatus(PlaylistStatus.EXPANDED);
			        		
			        		// AudioService is told about the expanded playlist, which also
			        		// replaces the static copy just below.
			        		AudioService.onPlaylistExpanded(expanded);
			        		
				            if (expanded != null)
				            {
				            	// Broadcast success
			            		Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction(playlistExpandedBroadcast);
			            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		setLoadedPlaylist(expanded);
			            		broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", expanded.id);
			            		broadcastManager.sendBroadcast(broadcastIntent);
				            }
				            
				            // Saving runs after the expanded broadcast, so within one intent the
				            // status moves from EXPANDED to SAVING and then to SAVED or
				            // ERROR_SAVING.
				            if (save)
		            		{
		            			savePlaylist(expanded, saveToFilename);
		            		}
	            		}
		            	else
		        		{
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		                }
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
		        	}
	            }
		        else
	        	{
	        		// No playlist has been loaded, so the error broadcast carries neither a
	        		// filename nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	            }
	            
	        }
	        else if ((actionPrefix + "SAVE").equals(action))
	        {
	            // Saves whatever the static field holds. A null playlist or filename ends in
	            // ERROR_SAVING inside savePlaylist.
	            setStatus(PlaylistStatus.SAVING);
	            Playlist playlistToSave = Audio594835_PlaylistManager.getLoadedPlaylist();
	            String saveToFilename = intent.getStringExtra(extraPrefix + "FILENAME");
	            savePlaylist(playlistToSave, saveToFilename);
	        }
	        else if ((actionPrefix + "CANCEL").equals(action))
	        {
	            // Cancelling is handled in onStartCommand
	        }
	    }
	}
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Each load replaces the field, so a CANCEL marks the current read rather than an older
    	// one.
    	playlistFile = new Playlist.PlaylistFile();
    	Playlist playlist = null;
    	
    	if (playlistFile != null)
    	{
    		try 
    		{
    			// The time is taken before the read, so the age is measured from when the request
    			// started.
    			long now = System.currentTimeMillis();
    			playlistFile.read(this, filename);
    			
    			// A cancelled or failed read returns null and leaves the status at LOADING. The
    			// caller works out cancellation from the flags.
    			if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
    			{
    				long elapsedSince = now - playlistFile.timestamp;
    				// A maxAge of zero or less accepts any file. Otherwise the age must lie
    				// between 0 and maxAge, so a timestamp in the future counts as STALE. With a
    				// one-day limit of 86400000 ms, a file 90000000 ms old gives STALE, while with
    				// maxAge 0 it is read.
    				if (maxAgeMillisecs <= 0 || (elapsedSince >=0 && elapsedSince <= maxAgeMillisecs))
    				{
    					playlist = playlistFile.readPlaylist(this);
    					
    					setStatus(PlaylistStatus.FRESH);
    					
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else 
    				{
    					setStatus(PlaylistStatus.STALE);
    					playlist = null;
    				}
    			}
    		} 
    		catch (FileNotFoundException e) 
    		{
    			// This catch must stay before the IOException one, because FileNotFoundException
    			// is a subclass of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);	
    		
    		// Replaces playlistFile. While the status is SAVING, onDestroy leaves this write
    		// alone.
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		
    		if (playlistFile != null)
    		{
	    		try 
	    		{
	    			playlistFile.write(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	    			// Returning here skips the ERROR_SAVING report below, which every other path
	    			// reaches.
	    			return;
	    		} 
	    		catch (IOException e) 
	    		{
	    			e.printStackTrace();
	    		}
	    		
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field feeds the STATUS extra of broadcasts, and the persisted copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	saveStatus(statusKey, status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
    	intent.setAction(playlistSavedBroadcast);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(extraPrefix + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
    	intent.setAction(errorBroadcast);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// This key is the same as statusExtra. It carries the current status, which tells
    	// receivers which operation failed and how.
    	intent.putExtra(extraPrefix + "STATUS", status.name());
    	if (filename != null)
    		intent.putExtra(extraPrefix + "FILENAME", filename);
    	if (playlistId != null)
    		intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences settings = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    	
    	if (settings != null)
    	{
    		SharedPreferences.Editor prefsEditor = settings.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// status as soon as setStatus returns.
				prefsEditor.commit();
			}
    	}
    }
    
    /**
     * Returns null until a load or expand has succeeded, or until setLoadedPlaylist is given a
     * value.
     */
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
}
