/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a broadcast. Load intents read a file through PlaylistStorage and keep it only
 * if it is young enough. Expand intents build a new playlist from four string-array resources with
 * PlaylistExpander, and can save it afterwards. Save intents write the static current playlist.
 * Cancel intents act in onStartCommand, and every status change is mirrored to SharedPreferences
 * so the static helpers can query it from any ContextWrapper.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.PlaylistExpander;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.PlaylistStorage;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.PlaylistStorage.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236807_PlaylistManager extends IntentService {
	/**
	 * Set only by a cancel intent and not cleared afterwards, so later loads and expands handled
	 * by this same service instance report a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * These three fields are written on the worker thread but read in onStartCommand and onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Starts as UNKNOWN and is kept equal to the stored preference by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage storage;

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * load and expand replace it, while save and expand read it.
	 */
	private static Playlist currentPlaylist;

	public Audio236807_PlaylistManager() {
		super("Audio236807_PlaylistManager");
	}

	/*
	 * Preferences
	 */
	private static final String PREFERENCE_FILE_KEY = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.Audio236807.PlaylistManager";
	/**
	 * The preference holds the enum constant's name, and getStoredStatus turns it back with
	 * valueOf.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/*
	 * Service actions
	 */
	private static final String ACTION_CANCEL = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.Audio236807.PlaylistManager.action.CANCEL";
	/**
	 * Each action string selects a branch in onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_EXPAND = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.Audio236807.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.Audio236807.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.Audio236807.PlaylistManager.action.SAVE";

	/*
	 * Broadcasts and extras
	 */
	private static final String BROADCAST_ERROR = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.Audio236807.PlaylistManager.broadcast.ERROR";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
	 * status name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bellatix."
			+ "laguebietgade.ebietgademp3.laguebietgademp3.Audio236807.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.bellatix.laguebietgade."
			+ "ebietgademp3.laguebietgademp3.Audio236807.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bellatix.laguebietgade."
			+ "ebietgademp3.laguebietgademp3.Audio236807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.bellatix.laguebietgade."
			+ "ebietgademp3.laguebietgademp3.Audio236807.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix."
			+ "laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.bellatix.laguebietgade."
			+ "ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.bellatix."
			+ "laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Absent, the load branch uses 24 hours; a value of zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.laguebietgade."
			+ "ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.bellatix."
			+ "laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix."
			+ "laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.bellatix.laguebietgade.ebietgademp3."
			+ "laguebietgademp3.PlaylistManager.extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID = "com.bellatix."
			+ "laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.laguebietgade."
			+ "ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Returns UNKNOWN when the file has no status key; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			storedStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return storedStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers check whether the shared playlist is about to be replaced before they act on
	 * it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status extra comes from the current field, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent newBroadcast = new Intent();
		newBroadcast.setAction(BROADCAST_ERROR);
		newBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		newBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(newBroadcast);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// A new storage object is made for each load and kept in the field so that cancel and
		// onDestroy can reach it.
		storage = new PlaylistStorage();

		if (storage != null) {
			try {
				// The age is measured from the start of the read. With timestamp 1000, loadStart
				// 5000 and maxAge 3000, readAge is 4000, so the result is STALE and null is
				// returned.
				final long loadStart = System.currentTimeMillis();
				storage.load(this, filename);

				// If the read was cancelled or failed, the status stays LOADING here and null is
				// returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long readAge = loadStart - storage.timestamp;
					// A negative readAge, meaning a timestamp after loadStart, also counts as
					// stale unless maxAge is zero or less.
					if (maxAge <= 0 || (readAge >= 0 && readAge <= maxAge)) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException is an IOException, so it must be caught first to get its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so that a write is not cut off; loads are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist expandedPlaylist = null;
		String filename;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 3600 * 1000 is 86,400,000 ms, which fits in an int before widening to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander check can also see an expander left over from an earlier expand
					// intent on this instance.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						Intent newBroadcast = null;
						if (playlist != null) {
							newBroadcast = new Intent();
							newBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							newBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when the load succeeded.
							currentPlaylist = playlist;
							newBroadcast.putExtra(EXTRA_FILENAME, filename);
						} else {
							newBroadcast = new Intent();
							newBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							newBroadcast.putExtra(EXTRA_STATUS, status.name());
							newBroadcast.putExtra(EXTRA_FILENAME, filename);
						}

						if (newBroadcast != null) {
							sendBroadcast(newBroadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				expandedPlaylist = null;
				String playlistId = null;
				// A local copy, so the rest of the branch works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids are expected in the intent; each defaults to 0 when
					// absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still reads the flag, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) ? intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandedPlaylist = null;
							// Kept in the field so that a cancel intent or onDestroy can stop a
							// long expansion.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist because the expander
								// is built only from id and name.
								expander.author = playlist.author;
								expander.annotation = playlist.annotation;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built after cancel
					// is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent newBroadcast = new Intent();
							newBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the save, so the shared playlist and the saved file
							// hold the same expanded playlist.
							currentPlaylist = expandedPlaylist;
							newBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(newBroadcast);
						}
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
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
				// Saves whatever is current; with no current playlist or no filename, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect without
		// waiting behind queued intents.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service stops, and the call to super still queues the cancel intent, which
				// onHandleIntent then ignores.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. Invalid input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field while the status is SAVING, so onDestroy does not mark this
			// storage cancelled.
			storage = new PlaylistStorage(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent newBroadcast = new Intent();
				newBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				newBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				newBroadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(newBroadcast);
				// Returns early so that a successful save skips the error path below.
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so
	 * getStoredStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_KEY,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCE_STATUS, playlistStatus.name());
				preferencesEditor.commit();
			}
		}
	}
}
