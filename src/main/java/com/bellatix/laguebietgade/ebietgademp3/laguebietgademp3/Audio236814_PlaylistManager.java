package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread and reports each outcome by
 * broadcast. The status is also written to shared preferences so that other components can read it
 * through the static getters.
 */
public class Audio236814_PlaylistManager extends IntentService {

	private static final String TAG = "Audio236814_PlaylistManager";

	private static final String PREFS_NAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager";

	private static final String PREF_STATUS	= "STATUS";

	public static final String BROADCAST_PREFIX = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.";
	public static final String ACTION_PREFIX = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.action.";
	public static final String EXTRA_PREFIX = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.";
	
	/** To load a Playlist, create an intent with this to start the service */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";	
	/** To expand a Playlist, create an intent with this to start the service */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";	
	/** To save a Playlist, create an intent with this to start the service */
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";	
	/** To cancel a pending expand or save operation, create an intent with this to start the service */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";	

	/**
	 * This will be broadcast when a playlist has been successfully loaded:
	 * <ul><li>NOTE: The Playlist itself can be retrieved via Audio236814_PlaylistManager.getPlaylist() when this is received </li>
	 * 		   <li>EXTRA_FILENAME contains the filename the playlist was loaded from</li></ul>
	 * The following are broadcast when loading fails:<ul>
	 * 		BROADCAST_PLAYLIST_ERROR<br/>
	 * 		BROADCAST_PLAYLIST_NOT_LOADED<br/>
	 * 	 <li>EXTRA_FILENAME contains the filename of the playlist that failed to load</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";	
	/**
	 * This will be broadcast when a playlist has been successfully expanded:
	 * <ul><li>NOTE: The Playlist itself can be retrieved via Audio236814_PlaylistManager.getPlaylist() when this is received</li>
	 * 	   <li>EXTRA_PLAYLIST_ID contains the (new) ID of the playlist</li></ul>
	 * The following is broadcast when an error occurs:<ul>
	 * 		BROADCAST_PLAYLIST_ERROR<br/>
	 *   <li>EXTRA_PLAYLIST_ID contains the ID of the playlist being expanded, if there was one</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * This will be broadcast when a playlist has been successfully saved:
	 * <ul><li>EXTRA_FILENAME contains the filename the playlist was saved to</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * This will be broadcast when an error occurs or an operation was cancelled:
	 * <ul><li>EXTRA_STATUS contains the reason for the error</li>
	 *     <li>EXTRA_FILENAME contains the filename that was being loaded or saved at the time, if appropriate</li>
	 * 	   <li>EXTRA_PLAYLIST_ID contains the ID of the playlist being expanded, if appropriate</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_ERROR	= BROADCAST_PREFIX + "ERROR";
	/**
	 * This will be broadcast when no playlist could be loaded from the file
	 * (for example it was not found, was stale or could not be read):
	 * <ul><li>EXTRA_STATUS contains the reason the operation was not completed</li>
	 *     <li>EXTRA_FILENAME contains the filename that was being loaded</li></ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	 
	/** Contains the filename to be used with an action or result broadcast */
	public static final String EXTRA_FILENAME	= EXTRA_PREFIX + "FILENAME";
	/** Contains the ID of the playlist being expanded */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** Resource ID for resources containing arrays of file name paths for tracks in a playlist for expansion */
	public static final String EXTRA_FILES_RES_ID	= EXTRA_PREFIX + "FILES_RES_ID";
	/** Resource ID for resources containing arrays of human readable names for tracks in a playlist for expansion */
	public static final String EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "TITLES_RES_ID";
	/** Resource ID for resources containing arrays of longer descriptions of tracks in a playlist for expansion */
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** Resource ID for resources containing arrays of item types of tracks in a playlist for expansion */
	public static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** Contains the status in an intent passed to a BroadcastReceiver */
	public static final String EXTRA_STATUS	= EXTRA_PREFIX + "STATUS";
	/** If true and EXTRA_FILENAME is not empty, the expanded playlist is saved to that file */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** Playlists saved longer ago than this are treated as stale when loading */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Static, so the playlist outlives each service instance. Receivers read it through
	 * getPlaylist() after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel command and never cleared here, so every later request handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio236814_PlaylistManager() {
		super(TAG);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
	 * records which, except that a cancel or failure leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
				} else {
					long age = (now - loader.timestamp);
					// A max age of zero or less turns the check off. A negative age, meaning the
					// timestamp is later than now, also counts as stale. Example: with the one-day
					// default of 86,400,000 ms, a file saved 25 hours ago has age 90,000,000 and
					// is stale.
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
     * Reads the persisted value, so it works from any ContextWrapper. Returns UNKNOWN if no status
     * was ever stored. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, never
	 * a SAVED one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that a cancel arriving now targets this save.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(PREF_STATUS, status.name());
	    		editor.commit();
    		}
    	}
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
	}

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING  ||
    		   status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Any cancel takes precedence over a loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else {
						if (playlist != null) { 
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers calling getPlaylist() see
								// the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
							// loader failed.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the whole expansion works on one playlist.
				Playlist current = currentPlaylist;
				Playlist playlist = null;
				String id 	 = null;
				int filesResId		= 0;
				int titlesResId		= 0;
				int descsResId		= 0;
				int typesResId		= 0;
				String filename	= null;
				boolean save	= false;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					id = current.id;
					// A missing resource ID stays 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					if (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) save = true;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {							
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.version = current.version;
								playlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// A cancel during expansion wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) { 
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED or an error.
						if (save == true) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
