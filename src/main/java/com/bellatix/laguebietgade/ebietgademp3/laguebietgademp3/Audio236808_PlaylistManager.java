/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other classes read through getPlaylist.
 * Each step writes its status to private SharedPreferences, so the static status queries work
 * without a service instance. Each outcome is announced by a broadcast carrying the filename or
 * playlist id. A CANCEL intent is acted on in onStartCommand by flagging the storage and expander
 * objects the worker is using. An expand request can go on to save the result when the intent asks
 * for it.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236808_PlaylistManager extends IntentService {

	// The playlist created after loading or expanding, if any
	private static Playlist playlist;

	// The playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Storage and expander objects reused so they can be cancelled
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so a cancel or onDestroy only reaches the most recent storage
	 * object.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by all instances; null until a load or expand succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio236808_PlaylistManager.playlist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return ( (getStatus(context) == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; any ContextWrapper works because the
	 * preferences file name is fixed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public Audio236808_PlaylistManager() {
		super("Audio236808_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request; the intent is still passed to
		// super and later reaches onHandleIntent, where it is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel loading and or expanding
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again any storage or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so destroying the service while saving lets the
		// file be written out.
		if ( (status != PlaylistStatus.SAVING)
				&& (storage != null)){
			if ( (storage.isRunning()) || (storage.isPending()) ) {
				storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
		}
	
		if (expander != null) {
			if ( (expander.isRunning()) || (expander.isPending() )) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load the file in the current thread
				final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, which is 24 hours; zero or a negative value turns
				// off the age check in loadPlaylist.
				final long maxage = intent.getLongExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename ends the request with ERROR_LOADING; a null name is
				// left out of the error broadcast.
				if ( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxage);
					// Any of the three cancel signals drops the result, even when a fresh playlist
					// came back.
					if ( (cancelled) 
							|| ((storage != null) && (storage.isCancelled())) 
							|| ((expander != null) && (expander.isCancelled())) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING, plus LOADING
						// when storage reported a failure without throwing; the status extra tells
						// receivers which one it was.
						if (result == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else {
							if (result != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast so a
								// receiver calling getPlaylist sees the new one.
								playlist = result;
								broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			}
			else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist using the specified resource files
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Works on the current static playlist; without one the request ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist original = playlist;
				String originalPlaylistId = null;
				if (original != null) {
					originalPlaylistId = original.id;
					// Absent resource ids default to 0.
					int filesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// A cancel that arrived before expansion started ends the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else {
						if (original != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander keeps the original's id and name, and the metadata
								// fields copied below carry over into the built playlist.
								expander = new Playlist.PlaylistExpander(original.id, original.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] types = res.getStringArray(typesResId);
									expander.description = original.description;
									expander.author = original.author;
									expander.category = original.category;
									expander.artwork = original.artwork;
									result = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Cancellation takes precedence over any result, so an expanded playlist is
					// discarded if the expander was cancelled.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else {
						if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);

							if (result != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = result;
								broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", result.id);
								sendBroadcast(broadcast);

							}

							// Saving runs in the same request after the EXPANDED broadcast, moving
							// the status on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.SAVE".equals(action)) {
				// Attempt to save the current playlist to the specified file
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				// Saves whatever static playlist is current; a null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Reads the file through a new PlaylistStorage and converts it only when it is fresh. Example:
	 * now 10,000,000, timestamp 9,000,000 and maxage 86,400,000 give an age of 1,000,000, so the
	 * playlist is returned with status FRESH. A timestamp later than now gives a negative age and
	 * STALE, unless maxage is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed load returns null and leaves the status unchanged.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					if ( (maxage <= 0) || ( (age >= 0) && (age <= maxage) ) ) {
						// A playlist exists and is fresh; load it
						result = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// A valid playlist exists but it is older than the maximum age
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Assigning the shared field lets a CANCEL reach this storage, but onDestroy leaves it
			// alone while the status is SAVING.
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes with commit, which is synchronous, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name, which is how receivers tell loading,
	 * expanding, saving and cancellation failures apart; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
