/*
 * Shows a playlist of audio tracks in a RecyclerView above a player bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps download records. The
 * playlist is either built straight from resource arrays or, when expandable, loaded or expanded
 * by the playlist manager service. That service's result returns as a local broadcast, which swaps
 * the playlist in, hands it to the audio service and refreshes the list. Player state comes back
 * through broadcasts and a one-second progress poll. onStart binds both services and registers
 * three receivers, and onStop undoes each step, so the two must stay paired.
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
 * Acts as its own click listener for the player bar buttons, and as both the row click listener
 * and the context menu listener that refreshTrackList passes to PlaylistAdapter.
 */
public class Audio594865 extends AndromoActivity
			implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, its scroll offset, the title and the refresh spinner survive recreation.
	 */
	private static final String TITLE_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Bundle key for lastBadHtml.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * Bundle key for startProgressWhenReady, which holds a spinner request made before the options
	 * menu existed.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * File name passed to the playlist manager with every load, save and expand request, so all
	 * three work on the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio594865_playlist.json";

	private static boolean shouldAutoStart = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachability =
			new AndromoActivity.ParentReachabilityChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. updatePlayerUi compares it with the no_track string to
	 * decide whether the title still has to be filled in from the service.
	 */
	private String currentTrackName;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use below
	 * checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Obtained from the cache binder. CacheSyncTask and the download actions use it directly when
	 * present, and fall back to intents sent to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest background sync started by syncCache, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track info dialog inflated in onCreateDialog; populateTrackInfo and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by fillTrackInfo and saved across recreation, so
	 * the dialog can be redrawn without repeating the lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
	 * and a non-null value in the saved state means a lookup was running.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata lookup, kept so cancelling the progress dialog and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewErrorPage compares stream urls against this; an equal url makes onPrepareDialog skip
	 * the stream metadata lookup. Being volatile, writes are seen by other threads at once.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list must be expanded by the playlist manager; it decides
	 * whether the playlist is loaded at start, saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh start not launched from a notification. The first place
	 * that has both playlist and service (service connection or refreshTrackList) tries to play
	 * track 0 and clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose expanded action view serves as the progress indicator; null before the
	 * options menu is created or when refresh is not offered.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK and cancel
	 * handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list. It can be replaced by the service's own instance when the two
	 * match, or by the playlist manager's loaded or expanded one.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;

	/**
	 * Player bar views, looked up lazily on first use; onStop drops some of them so the next start
	 * looks them up afresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate fills it from ResourceUtils; share text names this source when no track
	 * text exists.
	 */
	int sourceId = -1;
	/**
	 * Sound choice waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, with
	 * pendingTrackIndex as the row; -1 in both means nothing is pending. The type also serves as
	 * the permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private AudioSourceMode audioSourceMode = AudioSourceMode.STREAM;

	/**
	 * One Toast object reused by showToast for every message, with its text replaced each time.
	 */
	private Toast toast = null;

	/**
	 * Tint of the player controls, recomputed in applyThemeColors; inactiveColor tints shuffle and
	 * repeat while they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindRequested keeps onStart from binding a second time before the connection arrives; onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Decide which context menu entries appear and whether a chosen one is carried out.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the blink timer gives the current time on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; task callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once
	 * playlist and service are both ready, then reset so it plays only once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder bin)
		{
			// The lookups below allow audioService to come out null, and each later use checks for
			// that.
			ServiceBinder binder = (ServiceBinder) bin;
			audioService = (AudioService) (binder.serviceRef.get());
			serviceBound = true;
			updatePlayerUi();
			// A service paused on this playlist starts the blinking time display straight away.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					startTimeBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist with autoplay off, so the hand-over
				// alone starts no sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Give the service the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both describe the same playlist, the local one is replaced by the
					// service's instance and the adapter switches to it, so the current index and
					// state shown are the service's. A different playlist on the service is left
					// untouched.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track from the launching intent wins over playing the first track; each
				// request is cleared after use, so a later reconnection does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag drops; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder bin)
		{
			ServiceBinder binder = (ServiceBinder) bin;
			// The file switch and the merge run before syncCache, so the first sync works on the
			// records they leave.
			audioCacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio594865_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (null != currentTimeView)
			{
				// Shows the time on one tick and hides it on the next; stopTimeBlink forces it
				// visible again.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position once a second, rescheduling itself only while isPlaying
	 * stays true, so it ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (null == audioService)
				return;
			if (null != seekBar)
			{
				int position = audioService.getPosition();
				// -1 from getPosition means no position is known; the bar still receives the value
				// and the time reads 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts, e.g. title "Song", artist
	 * "Band", year "1999" gives "Song (Band, 1999)". Link items get their uri appended, untitled
	 * items use the uri alone, and a non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";
		if (null != item)
		{
			String text = item.title;
			if (null != text && text.length() > 0)
			{
				String artist = item.artist;
				boolean hasArtist = (null != artist && artist.length() > 0);
				String album = item.album;
				boolean hasAlbum = (null != album && album.length() > 0);
				String year = item.year;
				boolean hasYear = (null != year && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String temp = text + " (";
					if (hasArtist)
					{
						temp += artist;
						if (hasAlbum)
							temp += ", " + album;
						if (hasYear)
							temp += ", " + year;
					}
					else if (hasAlbum)
					{
						temp += album;
						if (hasYear)
							temp += ", " + year;
					}
					else if (hasYear)
						temp += year;
					text = temp + ")";
				}

				if (item.isWebLink())
				{
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
				result = text;
			}
			else
			{
				String path = item.url;
				if (null != path && path.length() > 0)
					result = item.url;
			}
		}

		// listening_to is a format string that takes the built text as its argument; an empty
		// result stays empty so callers can fall back to the source name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Records the sound request, then either applies it at once or asks for permission to write
	 * external storage. The sound type 1 to 3 is used as the request code, so
	 * onRequestPermissionsResult knows which sound to set on a grant.
	 */
	private void applySoundWithPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		boolean writePermissionNeeded = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED;

		if (writePermissionNeeded)
		{
			// When the system says a rationale should be shown, an OK/Cancel dialog explains
			// first; OK asks for the permission, any other answer or a cancel drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio594865.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// Without a rationale the system permission prompt is shown directly, and the answer
			// arrives in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			return;
		}

		// Permission has already been granted
		switch (soundType)
		{
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
			// nothing and just clears the pending request below.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
	 * than maxAgeMilliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes PlaylistManagerReceiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.evrerel.app.Audio594865.PlaylistManager.action.LOAD", null, this,
				Audio594865_PlaylistManager.class);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Turns the item and any stream metadata into the dialog fields. Null metadata, or the very
	 * object TrackMetadata.empty() returns, gives just the item title and description. Otherwise
	 * the title gets the current song after a blank line, and the shoutcast block lists status,
	 * listeners, peak, limit and bitrate on separate lines.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String combinedInfo;
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String sep = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? item.title + sep + sep + metadata.getSongTitle() : item.title;

			String status = getString(metadata.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners);
			String maxPeakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String maxListenersLimit = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);

			combinedInfo = status + sep + listeners + sep + maxPeakListeners + sep + maxListenersLimit + sep + bitRate;
		}
		else
		{
			trackInfoTitle = item.title;
			combinedInfo = "";
		}
		trackInfoShoutcast = combinedInfo;
		// Artist, album and year are blanked on every call, so populateTrackInfo hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Drops the finished lookup task and its pending item.
	 */
	void clearTrackInfo()
	{
		infoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * Makes the track info dialog open at the top of its text.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called when an info lookup finishes. The work is posted to the handler, where the progress
	 * dialog 3 is removed, the fields filled, the scroll reset and the info dialog 2 shown, in
	 * that order.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorPage(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the icon and uses the
	 * active tint; other modes get the plain icon, inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imgBtn = findViewById(R.id.indicator_shuffle);
		int color;
		if (imgBtn != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					imgBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imgBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imgBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist and stores it under
	 * PLAYLIST_MODE. The service playlist is shuffled on its own only when there is no local
	 * playlist or sharesTracks reports false; the toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.sharesTracks(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (null != message && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
	 * plain icon active; any other mode gets the plain icon, inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imgView = findViewById(R.id.indicator_repeat);
		int color;
		if (imgView != null)
		{
			switch (mode)
			{
				case OFF:
					imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator and stores it
	 * under REPEAT_MODE, where getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (null != message && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing by back or an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only show the playing state for the playlist the service is using.
		if (isPlaying && !isPlayingCurrentPlaylist())
			isPlaying = false;

		ImageButton button;
		// Each button is looked up once and cached; only one of play and pause is visible at a
		// time.
		if (null == playButton)
			playButton = findViewById(R.id.play);
		button = playButton;

		if (null != button)
		{
			if (isPlaying)
				button.setVisibility(View.GONE);
			else
				button.setVisibility(View.VISIBLE);
		}

		if (null == pauseButton)
			pauseButton = findViewById(R.id.pause);
		button = pauseButton;

		if (null != button)
		{
			if (isPlaying)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise checks that a file
	 * exists at the path the cache service gives for the name.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for any non-null url other than lastBadHtml; a null url is never new.
	 */
	private boolean isNewErrorPage(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Explains the need, then opens the system screen for this package's write-settings grant with
	 * request code 50. onActivityResult checks the grant and resumes through
	 * applySoundWithPermission; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsThenSet(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evrerel.app"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service, carrying over the play position where it can. If the
	 * service holds a playlist other than the current local one, newPlaylist must match it or
	 * nothing changes at all. The player state is copied whenever the service had a playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at the playing item, the item is
					// looked up in newPlaylist by identity, then by url; e.g. service index 2 but
					// the playing item now at 5 gives 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.url);
						}
						else
							index = -1;
					}
					// An index of -1 or out of range leaves newPlaylist's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (null != message && message.length() > 0)
		{
			if (null == toast)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no explicit color: the active color then comes from getDarkerColor on the toolbar
	 * theme, and stays as it was if that theme attribute is missing. The inactive color blends the
	 * active color in the toolbar theme, or equals it without one. Play, pause, prev, next, title
	 * and times get the active tint; shuffle and repeat start inactive.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (res != 0)
			{
				color = ThemeUtils.getDarkerColor(ThemeUtils.getThemedContext(this, res));
				activeColor = color;
			}
		}
		else
			activeColor = color;

		inactiveColor = activeColor;

		int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (res != 0)
			inactiveColor = ThemeUtils.getBlendedColor(ThemeUtils.getThemedContext(this, res), activeColor);

		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (null != textView)
			textView.setTextColor(activeColor);

		textView = findViewById(R.id.time_current);
		if (null != textView)
			textView.setTextColor(activeColor);

		imageView = findViewById(R.id.prev);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (null != imageView)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (null != imageView)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (null != imageView)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (null != textView)
			textView.setTextColor(activeColor);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for ringtones a phone radio. Each failure shows a toast and stops. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.sourceMode.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private void setTotalTimeText(String timeText)
	{
		if (null == totalTimeView)
			totalTimeView = findViewById(R.id.time_total);
		if (null != totalTimeView)
			totalTimeView.setText(timeText);
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has an item there and the service
	 * is known, hands this playlist to the service and sends a play intent with the index. If the
	 * service is not yet bound, a bind starts and the UI update waits for onServiceConnected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// The current index moves even when nothing is played, e.g. when there is no service yet.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlayerUi take the title from the service.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (null == currentTimeView)
			currentTimeView = findViewById(R.id.time_current);
		if (null != currentTimeView)
			currentTimeView.setText(timeText);
	}

	/**
	 * Gives "audio_event" on every call.
	 */
	private static String getAnalyticsEventName()
	{
		String type = "Audio";
		return type.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resId);
	}

	/**
	 * The text is remembered even when the view is missing, so onSaveInstanceState can still keep
	 * it.
	 */
	private void setTrackTitle(String title)
	{
		currentTrackName = title;
		TextView textView;
		if (null == trackTitleView)
			trackTitleView = findViewById(R.id.track_title);
		textView = trackTitleView;
		if (null != textView)
			textView.setText(title);
	}

	/**
	 * Registers a playlist built without tracks, carrying the name, modes and class name as id,
	 * with the manager, then asks it to fill that from the resource track arrays and save the
	 * result. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, later ends the refresh spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evrerel.app.Audio594865.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio594865_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio594865/playlist_3";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio594865_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594865_track_files);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594865_track_titles);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594865_track_descriptions);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594865_track_types);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
	 * scroll and starts a cache sync. With a service present, a pending autoplay runs only if the
	 * service is stopped, or paused on another playlist; a playing service and one paused on this
	 * playlist are left alone.
	 */
	private void refreshTrackList()
	{
		if (null == recyclerView)
			return;

		if (null == recyclerView.getAdapter())
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio594865);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();
		syncCache();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				// The intent's track is consumed whether or not it played.
				autoPlayTrack = -1;
			}
			else
			{
				// Without an autoplay request nothing more happens; autoPlayFirst is cleared after
				// one attempt.
				if (!autoPlayFirst)
					return;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Checks the cache records against the files and the player in the background, once both the
	 * cache service and the playlist are there.
	 */
	private void syncCache()
	{
		if (null == audioCacheService || null == playlist)
			return;
		// Each call starts a new task; the field keeps only the latest one for cancellation in
		// onStop.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Preference file holding the shuffle and repeat modes, under the AudioActivity name rather
	 * than this class's name.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.evrerel.app.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. loadRepeatPref gives OFF when nothing is stored, so the playlist
	 * and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		return shuffleMode;
	}

	private void restoreListScroll()
	{
		// getPreferences is this activity's private store, separate from getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs)
		{
			int index = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the activity's own preferences; runs from onPause and before a refresh.
	 */
	private void saveListScroll()
	{
		if (null != layoutManager)
		{
			// When no row is fully visible, 0 is stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (RecyclerView.NO_POSITION == index)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (null != edit)
				{
					edit.putInt("listIndex", index);
					if (null != playlist)
					{
						edit.putString("playerState", playlist.playerState.name());
						int current = playlist.getCurrentIndex();
						edit.putInt("currentTrack", current);
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Also looks the seek bar up again when onStop has cleared it.
	 */
	private void resetSeekBar()
	{
		if (null == seekBar)
			seekBar = findViewById(R.id.seekbar);
		if (null != seekBar)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the service and playlist both exist and the service's playlist matches; most
	 * player bar updates and service broadcasts are skipped or greyed out otherwise.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isCurrentPlaylist = true;
		if (null == audioService || null == playlist)
			isCurrentPlaylist = false;
		else {
			if (!playlist.matches(audioService.getPlaylist()))
				isCurrentPlaylist = false;
		}
		return isCurrentPlaylist;
	}

	/**
	 * Before Android 6.0 the grant is implied; from then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}
		return canWrite;
	}

	private boolean isPhoneCapable()
	{
		boolean hasPhone;
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telManager)
		{
			int phoneType = telManager.getPhoneType();
			// A missing TelephonyManager is assumed to mean the device is phone-capable.
			hasPhone = (TelephonyManager.PHONE_TYPE_NONE != phoneType);
		}
		else
		{
			hasPhone = true;
		}
		return hasPhone;
	}

	private void startTimeBlink()
	{
		if (null != blinkTimer)
			blinkTimer.start();
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED, so read-only media
	 * counts as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows progress; before the menu exists the request
	 * is remembered and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * The flag is cleared even without a menu item, so a spinner requested earlier is not replayed
	 * later.
	 */
	private void hideRefreshProgress()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the player bar from the service. When the service plays this playlist, the bar is
	 * enabled and, once prepared, its max, position, times and possibly the title come from the
	 * service, with polling restarted while playing. Otherwise the bar is disabled, times read
	 * 0:00, the title shows no_track, blinking stops and the list redraws.
	 */
	private void updatePlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (null != audioService && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached or the
					// remembered title is missing or no_track, so a title set by a broadcast
					// stays.
					if (null == trackTitleView || null == currentTrackName || currentTrackName.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();

						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					String timeText;
					if (position != -1)
					{
						seekBar.setProgress(position);

						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					else
						timeText = "0:00";

					setTotalTimeText(timeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act here; progress set by code also reaches this
						// listener, with fromUser false. The time text follows the thumb even when
						// another playlist plays, though no seek happens then.
						if (fromUser)
						{
							if (null == audioService)
								return;
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String timeText = "0:00";
				setCurrentTimeText(timeText);
				setTotalTimeText(timeText);

				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is set on the manager before the service is started, so the save request has it
	 * to write to PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evrerel.app.Audio594865.PlaylistManager.action.SAVE", null, this,
				Audio594865_PlaylistManager.class);
		intent.putExtra("com.evrerel.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio594865_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Leaves the time visible, since the blink may have stopped while it was hidden.
	 */
	private void stopTimeBlink()
	{
		if (null != blinkTimer && null != currentTimeView)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group is its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * its item id the row position, which onContextItemSelected reads back. Info is offered only
	 * for an existing item, and ringtone also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (allowRingtone && isPhoneCapable())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (allowNotification)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (allowAlarm)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (allowShare)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio594865_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the write-settings screen. On a grant the stored sound request resumes, which
	 * may still ask for storage permission; on refusal it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					applySoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and plays its current index; pause and stop go
	 * to the service only. Prev and next drive the service when it plays this playlist, otherwise
	 * they just move the local current index and redraw the list. Shuffle toggles; repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view)
	{
		if (null == view)
			return;
		int id = view.getId();

		if (id == R.id.play)
		{
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Index 0 is sent when there is no playlist.
				intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
			else
				return;
			getAnalyticsEventName();

			getActivityTitleForAnalytics();

			return;
		}
		else if (id == R.id.pause)
		{
			if (null != audioService)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else
				return;
		}
		else if (id == R.id.stop)
		{
			if (null != audioService)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else
				return;
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist position set in onCreateItemContextMenu, and -1 marks an entry
		// that is not one of these.
		int position = menuItem.getItemId();
		if (-1 == position)
			return super.onContextItemSelected(menuItem);
		final int playlistItem = position;

		int groupId = menuItem.getGroupId();

		// Info: the item is stored for onPrepareDialog, which starts the lookup when the progress
		// dialog 3 is shown.
		if (6 == groupId)
		{
			if (null != playlist)
			{
				AudioItem item = playlist.getItem(playlistItem);
				if (null != item)
				{
					pendingInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent;

		switch (groupId)
		{
			// Sound entries first secure the write-settings grant, then storage permission, before
			// setAsSound runs; a disabled entry is still reported as handled.
			case 1:
			{
				if (allowRingtone)
				{
					if (canWriteSettings())
						applySoundWithPermission(1, playlistItem);
					else
						requestWriteSettingsThenSet(1, playlistItem);
				}
				return true;
			}

			case 2:
			{
				if (allowNotification)
				{
					if (canWriteSettings())
						applySoundWithPermission(2, playlistItem);
					else
						requestWriteSettingsThenSet(2, playlistItem);
				}
				return true;
			}

			case 3:
			{
				if (allowAlarm)
				{
					if (canWriteSettings())
						applySoundWithPermission(3, playlistItem);
					else
						requestWriteSettingsThenSet(3, playlistItem);
				}
				return true;
			}

			case 4:
			{
				if (allowShare)
				{
					Intent shareIntent = null;
					if (null != playlist)
					{
						AudioItem item = playlist.getItem(playlistItem);
						if (null != item)
						{
							// Falls back to naming the source when the item yields no text.
							String text = buildNowPlayingText(item);
							String playingText = text.length() == 0
									? getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId))
									: text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (null != shareIntent)
						startActivity(shareIntent);
				}
				return true;
			}

			// Only remote, non-live items qualify. A play intent for this row, carrying the
			// playlist id, the manager prefix, the title and a PendingIntent that reloads the
			// saved playlist, is wrapped in a PendingIntent and handed to the download so the
			// cache side can start playback with it.
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
			{
				if (null == playlist)
					return true;

				AudioItem item = playlist.getItem(playlistItem);
				if (null == item || !item.isRemote() || item.sourceMode.isLiveStream())
					return true;

				// A fresh request code from IdGenerator keeps each PendingIntent distinct, since
				// the system otherwise reuses an existing one for an equal intent and keeps its
				// old extras.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = this.playlist;

				String title = item.title;
				Intent playIntent = new Intent("com.evrerel.app.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.evrerel.app.extra.TRACK_INDEX", playlistItem);
				playIntent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
				if (null != currentPlaylist)
					playIntent.putExtra("com.evrerel.app.extra.PLAYLIST_ID", currentPlaylist.id);
				playIntent.putExtra("com.evrerel.app.extra.PLAYLIST_MANAGER_PREFIX",
						Audio594865_PlaylistManager.getActionPrefix());
				if (null != title && !title.isEmpty())
					playIntent.putExtra("com.evrerel.app.extra.TITLE", title);
				Intent plIntent = Audio594865_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				playIntent.putExtra("com.evrerel.app.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (null == pendingIntent)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service downloads directly; without one, an intent carries the
				// same request and autoplay intent to AudioCacheService.
				if (null != audioCacheService)
					audioCacheService.download(item.url, false, true, pendingIntent);
				else
				{
					intent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
					intent.putExtra("com.evrerel.app.extra.AUTOPLAY", true);
					intent.putExtra("com.evrerel.app.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Same remote, non-live test as above, but the download carries no autoplay.
			case PlaylistAdapter.GROUP_DOWNLOAD:
			{
				if (null == playlist)
					return true;

				AudioItem item = playlist.getItem(playlistItem);
				if (null == item)
					return true;
				if (item.isRemote() && !item.sourceMode.isLiveStream())
				{
					if (null == audioCacheService)
					{
						intent = new Intent("com.evrerel.app.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
						intent.putExtra("com.evrerel.app.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
						audioCacheService.downloadFile(item.url);
				}
				return true;
			}

			// Needs a bound cache service; without one the request is dropped.
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
			{
				if (null == playlist || null == audioCacheService)
					return true;

				AudioItem item = playlist.getItem(playlistItem);
				if (null == item)
					return true;

				audioCacheService.cancelDownload(item.url);
				return true;
			}

			case PlaylistAdapter.GROUP_PLAY:
			case PlaylistAdapter.GROUP_RESUME:
			{
				playTrackAt(playlistItem);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Acts only when the row is the current track of the playlist the service is playing;
			// other rows do nothing.
			case PlaylistAdapter.GROUP_PAUSE:
			{
				if (null == audioService || null == playlist)
					return true;

				if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(playlistItem))
					return true;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}

			case PlaylistAdapter.GROUP_STOP:
			{
				if (null == audioService || null == playlist)
					return true;

				if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(playlistItem))
					return true;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}

			// For the playing row, seeks to the start and zeroes its saved progress; for another
			// row only the saved progress is zeroed, which needs the cache service. The list
			// redraws when anything changed.
			case PlaylistAdapter.GROUP_RESTART:
			{
				if (null == audioService || null == playlist)
					return true;

				boolean needRefresh = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItem))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (null != audioCacheService)
						audioCacheService.setItemProgress(playlist.getFilename(playlistItem), 0);
					needRefresh = true;
				}
				else if (null != audioCacheService)
				{
					audioCacheService.setItemProgress(playlist.getFilename(playlistItem), 0);
					needRefresh = true;
				}
				if (needRefresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				return true;
			}

			// Bound cache service deletes directly; otherwise a DELETE intent carries the url.
			case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
			{
				if (null == playlist)
					return true;

				AudioItem item = playlist.getItem(playlistItem);
				if (null == item)
					return true;

				if (null == audioCacheService)
				{
					intent = new Intent("com.evrerel.app.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evrerel.app.extra.FROM_URI", item.url);
					startService(intent);
				}
				else
					audioCacheService.deleteCachedFile(item.url);
				return true;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the player bar and list, restores dialog and refresh state from the bundle, then
	 * builds or requests the playlist. If the manager is idle, an expandable playlist is loaded
	 * from file, and a fixed one is built from the resource arrays and shown at once. If the
	 * manager is already busy, its broadcast brings the playlist, with the spinner shown during
	 * expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio594865_activity_title);

		// The stub must be inflated before the play, pause and other control lookups below, which
		// search the inflated layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (null != stub)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its layout.
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate())
				stub.setVisibility(View.GONE);
		}

		if (null == playButton)
			playButton = findViewById(R.id.play);
		if (null != playButton)
			playButton.setOnClickListener(this);
		if (null == pauseButton)
			pauseButton = findViewById(R.id.pause);
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (null != button)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (null != button)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (null != button)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (null != button)
			button.setOnClickListener(this);

		// The layout must contain R.id.recycler, since setHasFixedSize dereferences it straight
		// away.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
			sourceId = ResourceUtils.getSourceId(this);

		boolean initialShowingTrackInfo = false;
		if (null != savedInstanceState)
		{
			initialShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = initialShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			// A saved pendingInfoItem means an info lookup was running; it counts as showing track
			// info, which makes the playlist load below demand a fresh copy.
			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingInfoItem != null)
				initialShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			currentTrackName = savedInstanceState.getString(TITLE_TEXT);
			if (currentTrackName != null)
				setTrackTitle(currentTrackName);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (null != intent)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only a fresh launch that did not come from a notification autoplays the first track.
		autoPlayFirst = ((null == savedInstanceState) && !fromNotification);

		if (!Audio594865_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594865_track_types,
					R.array.Audio594865_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				boolean startImmediately = showingTrackInfo || initialShowingTrackInfo;
				// A max age of 0 forces a fresh load when the track info dialog is showing or
				// pending. Otherwise a saved playlist up to a day old is accepted.
				loadPlaylist((startImmediately) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio594865/playlist_3";
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Audio594865_track_files,
						R.array.Audio594865_track_titles,
						R.array.Audio594865_track_descriptions,
						R.array.Audio594865_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			// On recreation the saved playlistExpandable stays; only a fresh start recomputes it.
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio594865_track_types,
						R.array.Audio594865_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio594865_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track info dialog, id 3 the indeterminate progress shown while info loads. OK
	 * and cancel on 2 both clear showingTrackInfo. Cancelling 3 stops the lookup and removes the
	 * dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (null != infoTask)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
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

	/**
	 * refreshMenuItem is captured only when refresh is offered, and a spinner requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		if (null != infoTask)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();
		boolean handled = false;
		switch (id)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The scroll position is saved before expanding so refreshTrackList can restore it.
			case R.id.refresh:
			{
				saveListScroll();
				expandPlaylist();
				getAnalyticsEventName();

				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// Prefers the service's now-playing text plus any web link url; without a prepared
			// service it uses the local current item, and with neither it names the source.
			case R.id.share:
			{
				String playlistDescription = "";
				if (audioService != null && audioService.isPrepared())
				{
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
					{
						playlistDescription = getString(R.string.listening_to, titleText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink())
					{
						if (playlistDescription.length() > 0)
							playlistDescription += " ";
						playlistDescription += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item = playlist.getCurrentItem();
					playlistDescription = buildNowPlayingText(item);
				}
				String playingText = playlistDescription.length() == 0
						? getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId))
						: playlistDescription;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
				handled = true;
				break;
			}

			// handled stays false for both shuffle items, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListScroll();
		retained = false;
	}

	/**
	 * Runs each time a dialog is shown. For 2 it fills the views; for 3 it starts the lookup for
	 * pendingInfoItem. Live streams go to MetadataLoader unless their url equals lastBadHtml,
	 * which shows the title with empty metadata. Assets are read through an asset file descriptor,
	 * other items by url through FileInfoLoader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
			populateTrackInfo();
		else if (id == 3)
		{
			final AudioItem item = this.pendingInfoItem;
			if (null != item)
			{
				if (item.sourceMode.isLiveStream())
				{
					if (isNewErrorPage(item.url))
					{
						this.pendingInfoItem = item;
						MetadataLoader.Listener streamListener = new Audio594865_StreamInfoListener(this, item);
						MetadataLoader streamTask = new MetadataLoader(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				this.pendingInfoItem = item;
				TrackInfoCallback fileListener = new Audio594865_TrackDataListener(this, item);
				if (item.isAsset())
				{
					AssetInfoLoader assetTask = new AssetInfoLoader(fileListener);
					infoTask = assetTask;
					try
					{
						String fileName = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// e.g. folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						this.pendingInfoItem = null;
						if (null != handler)
						{
							handler.post(new Audio594865_TitleOnlyTrackInfo(this, item));
						}
						return;
					}
				}
				FileInfoLoader fileTask = new FileInfoLoader(fileListener);
				infoTask = fileTask;
				fileTask.execute(new String[]{item.url});
				return;
			}
			// With no pending item the error runnable is posted.
			if (null != handler)
			{
				handler.post(new Audio594865_TrackInfoError(this));
			}
		}
	}

	/**
	 * Pushes the trackInfo fields to the track info dialog's views while it is showing.
	 */
	void populateTrackInfo()
	{
		if (showingTrackInfo && null != trackInfoView)
		{
			TextView titleView = trackInfoView.findViewById(R.id.title_text);
			if (null != titleView)
			{
				// An empty or missing title falls back to track_has_no_title.
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			// Each optional section shows its heading, divider and text together, or hides all
			// three.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (null != artistHeading)
					artistHeading.setVisibility(View.VISIBLE);
				if (null != artistLine)
					artistLine.setVisibility(View.VISIBLE);
				if (null != artistText)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != artistHeading)
					artistHeading.setVisibility(View.GONE);
				if (null != artistLine)
					artistLine.setVisibility(View.GONE);
				if (null != artistText)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (null != albumHeading)
					albumHeading.setVisibility(View.VISIBLE);
				if (null != albumLine)
					albumLine.setVisibility(View.VISIBLE);
				if (null != albumText)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != albumHeading)
					albumHeading.setVisibility(View.GONE);
				if (null != albumLine)
					albumLine.setVisibility(View.GONE);
				if (null != albumText)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (null != yearHeading)
					yearHeading.setVisibility(View.VISIBLE);
				if (null != yearLine)
					yearLine.setVisibility(View.VISIBLE);
				if (null != yearText)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != yearHeading)
					yearHeading.setVisibility(View.GONE);
				if (null != yearLine)
					yearLine.setVisibility(View.GONE);
				if (null != yearText)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (null != shoutcastHeading)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (null != shoutcastLine)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (null != shoutcastText)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != shoutcastHeading)
					shoutcastHeading.setVisibility(View.GONE);
				if (null != shoutcastLine)
					shoutcastLine.setVisibility(View.GONE);
				if (null != shoutcastText)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (null != descriptionHeading)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (null != descriptionLine)
					descriptionLine.setVisibility(View.VISIBLE);
				if (null != descriptionText)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out;
					// trackInfoScrollY brings back the offset saved before recreation.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			}
			else
			{
				if (null != descriptionHeading)
					descriptionHeading.setVisibility(View.GONE);
				if (null != descriptionLine)
					descriptionLine.setVisibility(View.GONE);
				if (null != descriptionText)
					descriptionText.setVisibility(View.GONE);
			}
			return;
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes; any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				MenuItem submenuItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean checked = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
				int checkableItem = (checked) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				submenuItem = sub.findItem(checkableItem);
				if (null != submenuItem)
					submenuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				MenuItem submenuItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkableItem = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkableItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkableItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				submenuItem = sub.findItem(checkableItem);
				if (null != submenuItem)
					submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from applySoundWithPermission; a grant applies that
	 * sound to pendingTrackIndex. Pending state is cleared afterwards for every code, including
	 * those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists it reads the manager's status: EXPANDED re-runs expansion, SAVED
	 * reloads the file accepting a day-old copy, and other statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio594865_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle in)
	{
		super.onRestoreInstanceState(in);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise the
	 * key is absent and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		if (null != pendingInfoItem)
			out.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		out.putString(LAST_BAD7_HTML, lastBadHtml);
		out.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView)
		{
			View view;
			view = trackInfoView.findViewById(R.id.scrollview);
			if (null != view)
			{
				trackInfoScrollY = view.getScrollY();
				out.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		out.putString(TRACK_INFO_TITLE, trackInfoTitle);
		out.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		out.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		out.putString(TRACK_INFO_YEAR, trackInfoYear);
		out.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		out.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		out.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		out.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		out.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		out.putString(TITLE_TEXT, currentTrackName);
	}

	/**
	 * Binds the audio service once per start, starts and binds the cache service, registers each
	 * of the three receivers if missing, and redraws the player bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		audioSourceMode = PodcastPreferences.getSourceMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.evrerel.app.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Starting the cache service as well as binding it keeps it running after onStop unbinds.
		startService(new Intent("com.evrerel.app.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evrerel.app.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evrerel.app.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evrerel.app.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evrerel.app.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evrerel.app.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evrerel.app.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evrerel.app.Audio594865.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services, unregisters the receivers, drops cached views and hides the
	 * spinner. The cache unbind runs unconditionally, matching the unconditional bind in onStart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio594865_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A -1 swatch leaves the controls background unchanged, while the action bar color still sets
	 * the tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int actionBarBackgroundColor)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (null != controls)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(actionBarBackgroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.evrerel.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.evrerel.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
	 * into the service, and refresh the list and mode indicators. LOADED also saves and redraws
	 * the player bar, while EXPANDED ends the spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when a service exists whose playlist
				// is null or matches the old local one; such a service then gets the new playlist
				// too.
				boolean serviceUsesPlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio594865_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();

					updateModeIndicators();

					savePlaylist();

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startTimeBlink();
					}
				}
			}
			else if ("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceUsesPlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio594865_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();

					updateModeIndicators();

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if (!"com.evrerel.app.Audio594865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evrerel.app.Audio594865.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Reached only for ERROR, since PLAYLIST_SAVED is excluded by the condition above;
				// only ERROR_EXPANDING ends the spinner.
				final String statusKey = intent.getStringExtra("com.evrerel.app.PlaylistManager.extra.STATUS");
				if (null != statusKey)
				{
					// valueOf throws if the status string is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
	 * updates buttons, title, blink and the list; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.evrerel.app.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evrerel.app.extra.STATE");
				intent.getIntExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing counts as playing for the buttons and restarts the time at 0:00.
					case Preparing:
						if (null != audioService)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and blanks a real title, but keeps no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (null != currentTrackName && !currentTrackName.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused shows play and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
			else if ("com.evrerel.app.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					int position = intent.getIntExtra("com.evrerel.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.evrerel.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.evrerel.app.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text becomes an
				// empty title when a real title is showing.
				if (null == nowPlayingText || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (null != currentTrackName && !currentTrackName.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.evrerel.app.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.evrerel.app.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the player in the background, returning
	 * whether anything changed so onPostExecute can redraw the list. Pinned items whose file is
	 * gone lose the pin; downloaded items are pinned when the file exists and reset to NONE
	 * otherwise. With a service, queued items download when online, and the current item gets
	 * PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by syncCache before execute; doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio594865 activity;

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist plays, playingThisPlaylist is false, so every PLAYING
					// or STREAMING record in this playlist is marked STOPPED below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// e.g. a pinned item whose file was deleted, or whose storage
									// is unavailable, loses its pin.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.sourceMode.isLiveStream())
										activity.audioCacheService.downloadFile(item.url);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// record.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// Without a service only the pin and downloaded checks run; a
									// pinned item with its file present, or an item not
									// DOWNLOADED, is left as it is.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean updated)
		{
			// Redraws only if the task was not cancelled and something changed.
			if (!isCancelled() && updated && null != activity.recyclerView)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
