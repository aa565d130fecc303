/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent picks a branch by action: LOAD reads a stored playlist
 * through Playlist.PlaylistStorage and rejects it when it is older than a maximum age, EXPAND
 * builds a fuller playlist from four string-array resources with Playlist.PlaylistExpander, and
 * SAVE writes the current playlist. The result sits in a static field shared through getPlaylist
 * and setPlaylist. Each status change is committed to SharedPreferences, so other components can
 * poll progress through readStatus, while CANCEL is intercepted in onStartCommand.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236818_PlaylistManager extends IntentService {
	/**
	 * These actions select a branch in onHandleIntent; CANCEL is instead acted on in
	 * onStartCommand, and its queued copy does nothing.
	 */
	public static final String ACTION_LOAD = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.CANCEL";

	/**
	 * The LOADED and SAVED broadcasts carry EXTRA_FILENAME, while EXPANDED carries
	 * EXTRA_PLAYLIST_ID. NOT_LOADED and ERROR also carry EXTRA_STATUS, the enum name of the status
	 * at the moment they are sent.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored under PREFS_KEY_STATUS as the enum name, so readStatus can rebuild it
	 * with valueOf.
	 */
	private static final String PREFS_NAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * It is replaced after a successful load or expand, before the broadcast that announces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset in this instance, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelRequested;

	public Audio236818_PlaylistManager() {
		super("Audio236818_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException. A
	 * cancelled or failed load leaves the status at LOADING. The time is taken before loading, so
	 * load time does not count toward the age. A maxAgeMilliSecs of 0 or less disables the check.
	 * With the one-day default of 86400000 and a timestamp 25 hours old, age is 90000000, which
	 * exceeds the limit, so the status becomes STALE. A timestamp in the future gives a negative
	 * age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStorage();
		if (playlistStore == null) {
			return null;
		}

		try {
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				return null;
			}
			long age = now - playlistStore.timestamp;
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistStore.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast. The early return after a successful save skips that
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStorage(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status rather than an instance field, so they need only a
	 * context, not a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running or pending load is marked CANCELLED by
		// setting its state directly, and the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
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
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing filename fails at once with ERROR_LOADING and never reaches
				// the storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist loaded despite a
					// cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getPlaylist see it;
							// the status stays FRESH, as set in loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// When the load returns null without a cancel, EXTRA_STATUS tells
						// receivers whether the playlist was NOT_FOUND, STALE, ERROR_LOADING, or
						// still LOADING after a failed store.
						Intent notFoundIntent = new Intent();
						notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra(EXTRA_STATUS, status.name());
						notFoundIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notFoundIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; with none, it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id defaults to 0. An id that names no string-array makes getStringArray
					// throw Resources.NotFoundException, which nothing here catches.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist receives null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source id and name, and the lines below copy
							// type, class name, author and license, so the expanded playlist keeps
							// that metadata.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesResourceId);
								String[] titlesArray = resources.getStringArray(titlesResourceId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
								String[] typesArray = resources.getStringArray(typesResourceId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.type = playlist.type;
								expander.className = playlist.className;
								expander.author = playlist.author;
								expander.licenseDescription = playlist.licenseDescription;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel that arrives while expand runs wins over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast; any save happens afterwards, so SAVED
							// or an error follows EXPANDED.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(loadedIntent);
						}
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
				// Saves whatever playlist is current; savePlaylist sets SAVING again before
				// writing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while a job is running on the
		// worker thread. The intent is still passed to super and queued, where onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels the store and expander again if they are
			// still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
