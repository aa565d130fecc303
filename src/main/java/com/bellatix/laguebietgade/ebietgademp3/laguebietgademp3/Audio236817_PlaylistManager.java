/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast. Load reads a stored playlist and keeps it only if it is
 * young enough. Expand builds a new playlist from the current one plus four string-array
 * resources, and can then save it. Save writes the current playlist. The static currentPlaylist
 * carries each result between calls, so expand and save act on whatever the last successful load
 * or expand left there, while every step records a PlaylistStatus both in a field and in private
 * shared preferences that the static helpers read back.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236817_PlaylistManager extends IntentService {

	// status
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Key under which setStatus writes the status name and readStatus reads it, in the same
	 * private preferences file.
	 */
	protected final static String status_key = "STATUS";

	// playlist
	//
	private static Playlist currentPlaylist = null;

	// playlist expander
	//
	private volatile Playlist.PlaylistExpander expander;

	// playlist storage
	//
	private volatile Playlist.PlaylistStorage storage;

	// cancelled
	//
	private volatile boolean cancelled;

	// actions
	//
	public final static String action_load = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.LOAD";
	public final static String action_expand = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.EXPAND";
	public final static String action_save = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand; the intent is still queued, but onHandleIntent ignores it.
	 */
	protected final static String action_cancel = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.CANCEL";

	public final static String action_extra_filename = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less accepts a stored playlist of any age (see loadPlaylist).
	 */
	public final static String action_load_extra_max_age_millisecs = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only for expand, and ignored when the filename extra is the empty string.
	 */
	protected final static String action_extra_save_after_expanding = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This and the next three extras must each name a string-array resource; their default is 0.
	 */
	public final static String action_extra_files_res_id = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
	public final static String action_extra_titles_res_id = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";
	protected final static String action_extra_descriptions_res_id = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected final static String action_extra_track_types_res_id = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// broadcasts
	//
	public final static String broadcast_playlist_loaded = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected final static String broadcast_playlist_not_loaded = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected final static String broadcast_error = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.ERROR";
	protected final static String broadcast_playlist_expanded = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String broadcast_playlist_saved = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// broadcast extras
	//
	protected final static String broadcast_extra_status = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS";
	public final static String broadcast_extra_playlist_id = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID";

	public Audio236817_PlaylistManager() {
		super("Audio236817_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager", MODE_PRIVATE);
		// With no stored key, the result stays UNKNOWN.
		if (sp != null && sp.contains(status_key)) {
			s = PlaylistStatus.valueOf(sp.getString(status_key, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load through storage is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// interrupt load
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
			}
		}

		// interrupt expanding
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the worker while it is still busy inside onHandleIntent.
			if (action_cancel.equals(action)) {
				cancelled = true;
				if (storage != null) {
					// interrupt load
					storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// interrupt expanding
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels a running load or expansion once
				// more.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// loading
				final String filename = intent.getStringExtra(action_extra_filename);
				// default maximum age: one day
				final long ms = intent.getLongExtra(action_load_extra_max_age_millisecs, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, ms);
					if (!cancelled) {
						// && binds tighter than ||, so either cancelled object is enough; expander
						// may be one left over from an earlier expand in this instance.
						if (storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(broadcast_playlist_loaded);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								intent2.putExtra(action_extra_filename, filename);

								sendBroadcast(intent2);
							}
						} else {
							// A null playlist leaves status as STALE, NOT_FOUND, ERROR_LOADING or
							// LOADING, and the receiver tells these apart through the status
							// extra.
							Intent intent2 = new Intent();
							intent2.setAction(broadcast_playlist_not_loaded);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							intent2.putExtra(broadcast_extra_status, status.name());
							intent2.putExtra(action_extra_filename, filename);

							sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a later setCurrentPlaylist cannot swap the playlist during
				// expansion.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					final String expandingPlaylistID = expandingPlaylist.id;

					final int FILES_RES_ID = intent.getIntExtra(action_extra_files_res_id, 0);
					final int TITLES_RES_ID = intent.getIntExtra(action_extra_titles_res_id, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(action_extra_descriptions_res_id, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(action_extra_track_types_res_id, 0);

					final String filename = intent.getStringExtra(action_extra_filename);
					boolean save = false;
					// A null filename passes this test, so save may be true and savePlaylist then
					// ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(action_extra_save_after_expanding, false);
					}

					Playlist playlist = null;
					// A cancel that arrived before this intent was handled stops the work before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(FILES_RES_ID);
								String[] titles = resources.getStringArray(TITLES_RES_ID);
								String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
								String[] track_types = resources.getStringArray(TRACK_TYPES_RES_ID);

								// The build goes through this local reference, so it uses this
								// expander even if the field is reassigned.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = expandingPlaylist.description;
								currentExpander.category = expandingPlaylist.category;

								currentExpander.author = expandingPlaylist.author;
								currentExpander.artwork = expandingPlaylist.artwork;
								playlist = currentExpander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(broadcast_playlist_expanded);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							intent2.putExtra(broadcast_extra_playlist_id, playlist.id);

							sendBroadcast(intent2);
						}
						// Runs after the expanded broadcast; savePlaylist sends its own saved or
						// error broadcast.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (action_save.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(action_extra_filename));
			} else if (action_cancel.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh, with status FRESH; otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if storage was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;

		// storage
		//
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// Taken before load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long t = now - storage.timestamp;
					// Example: with a 24 h limit, a timestamp 10 h old gives t = 36000000 and is
					// fresh, while a future timestamp makes t negative and is treated as stale.
					if (max_age_millisecs <= 0 || (t >= 0 && t <= max_age_millisecs)) {
						// fresh
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Only the successful save returns early; every other path falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);

					// Replaces the storage field, so a cancel intent now targets this save, while
					// onDestroy skips it because status is SAVING.
					storage = new Playlist.PlaylistStorage(playlist);
					if (storage != null) {
						try {
							storage.save(this, filename);
							setStatus(PlaylistStatus.SAVED);

							Intent intent = new Intent();
							intent.setAction(broadcast_playlist_saved);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(action_extra_filename, filename);
							sendBroadcast(intent);
							return;
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(status_key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent intent2 = new Intent();
		intent2.setAction(broadcast_error);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; the filename and playlist id are added only when
		// they are non-null.
		intent2.putExtra(broadcast_extra_status, status.name());
		if (filename != null) {
			intent2.putExtra(action_extra_filename, filename);
		}
		if (playlist_id != null) {
			intent2.putExtra(broadcast_extra_playlist_id, playlist_id);
		}
		sendBroadcast(intent2);
	}

}
