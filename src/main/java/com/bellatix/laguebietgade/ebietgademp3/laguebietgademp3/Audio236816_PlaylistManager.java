/*
 * Runs playlist load, expand and save requests on the background worker thread of an
 * IntentService, picking the job from each intent's action string in onHandleIntent. The outcome
 * is stored in two places: a static current playlist that UI code reads and replaces, and a status
 * name kept both in a field and in private shared preferences, which the static helpers read back.
 * Each job ends with a broadcast: loaded, not loaded, expanded, saved or error. CANCEL intents are
 * handled in onStartCommand on the main thread, so they can reach worker objects while a job is
 * still running.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Audio236816_PlaylistManager
 * 
 * Loads and saves playlists; expands playlists. Most operations here are 
 * potentially time-consuming and should be done off the UI thread. Runs as an intent service
 * (from intents sent by objects running on the UI thread).
 * Sends status information back to objects running on the UI thread
 * via shared preferences and broadcasts.
 *
 */

public class Audio236816_PlaylistManager extends IntentService {
	
	// ******** class objects ********

	private static Playlist currentPlaylist = null;
    
    // ******** instance objects ********

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel this
	 * object while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistStorage storage = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Once set by a CANCEL intent, no code here sets it back to false.
	 */
	private volatile boolean cancelled = false;
	
	
	//***************** CONSTRUCTORS *****************//
	
	public Audio236816_PlaylistManager() {
		// This name is given to the worker thread that IntentService creates.
		super("Audio236816_PlaylistManager");
	}

	
	//***************** CLASS GETTERS AND SETTERS *****************//

	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by the service and by UI code; load and expand jobs replace it
		// after a success.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	//***************** CLASS HELPER METHODS *****************//
	
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the status from shared preferences rather than from the service's field, so it
		// works from UI code without a service instance.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading; for example, a stored EXPANDING makes both isLoading and
	 * isSaving return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when the preferences are missing or hold no STATUS key; mode 0 is
	 * MODE_PRIVATE, the same file setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager", 
			0);	
		if (sp != null && sp.contains("STATUS")) {
			status = 
				PlaylistStatus.valueOf(
					sp.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	//***************** PRIVATE METHODS *****************//
	
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		// Returns null unless the file loads and is new enough; the status it leaves tells callers
		// why.
		Playlist p = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// If storage was cancelled or failed without throwing, no status is set here, so
				// LOADING stays in place and null is returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age is measured from the moment before loading began, against the timestamp
					// read from storage.
					long age = now - storage.timestamp;
					// maxPlaylistAge <= 0 means never expire
					if (maxPlaylistAgeMillis <= 0 ||
						(age >= 0 && age <= maxPlaylistAgeMillis)) {
						// Example with the default one-day limit of 86400000 ms: a file saved an
						// hour ago has an age of 3600000, which is within the limit, so it is
						// turned into a playlist and marked FRESH. A timestamp in the future gives
						// a negative age and is marked STALE.
						p = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
		return p;
	}
	
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(p);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast message
					Intent saveBroadcastIntent = new Intent();
					saveBroadcastIntent.
						setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcastIntent.
						putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveBroadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written with commit, which writes synchronously, so readStatus on another thread sees
		// the new value as soon as this returns.
		SharedPreferences sp = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * filename and playlistId are each added only when non-null. The extras carry the current
	 * status, so call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.
			putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	
	//***************** OVERRIDDEN METHODS *****************//

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// clean up worker objects
		if (status != PlaylistStatus.SAVING && storage != null 
			&& (storage.isPending() || storage.isRunning())) {
			// Storage left from a save is not cancelled while status is SAVING; only a pending or
			// running load is stopped this way.
			storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() ||
			expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
        
	/*
	 * Calling stopService or stopSelf does not stop onHandleIntent.
	 * onDestroy cleans up the worker objects storage and expander.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// LOAD: reads FILENAME and an optional maximum age, then broadcasts PLAYLIST_LOADED,
			// PLAYLIST_NOT_LOADED or an error.
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxPlaylistAge =
						intent.getLongExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxPlaylistAge);
					// A CANCEL received during the load wins over any result, even when a playlist
					// was loaded.
					if (cancelled || 
						(storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// broadcast message
						if (p != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.
								setAction(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.
								addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers that read the current
							// playlist get the new one.
							Audio236816_PlaylistManager.setCurrentPlaylist(p);
							playlistLoadedIntent.
								putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// broadcast message
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.
							setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.
							addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.
							putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.
							putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			
			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND: builds a new playlist from the current playlist's id, name and fields
				// plus four string-array resources named by ids in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					Resources r = null;
					// Kept apart from p because p may be set to null below, and the error
					// broadcasts still need the id.
					String playlistId = p.id;
					int filesResId = 
						intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
						intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int aTypeResId = intent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = 
						intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = 
						intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An empty filename turns off the save that follows; a null filename leaves it
					// on, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
					} else if (p != null) {
						r = getResources();
						if (r != null) {
							expander = 
									new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] files = 
										r.getStringArray(filesResId);
								String[] titles = 
										r.getStringArray(titlesResId);
								String[] descriptions = 
										r.getStringArray(descResId);
								String[] aTypes = 
										r.getStringArray(aTypeResId);
								// These fields are copied from the current playlist so that the
								// expanded playlist keeps them.
								expander.downloadPath = p.downloadPath;
								expander.tracksUrl = p.tracksUrl;
								expander.artwork = p.artwork;
								expander.type = p.type;
								p = expander.
									expand(files, 
									titles, 
									descriptions, 
									aTypes).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}
					// Expander cancellation is checked before p, so a cancel that arrives
					// mid-expansion is reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast message
						if (p != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.
								setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.
								addCategory(Intent.CATEGORY_DEFAULT);
							Audio236816_PlaylistManager.setCurrentPlaylist(p);
							playlistExpandedIntent.
								putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(playlistExpandedIntent);
						}
					    // Saving happens after the EXPANDED broadcast, so receivers learn about
					    // the expansion before the save finishes.
					    if (saveAfterExpanding) {
					    	savePlaylist(p, filename);
					    }
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error goes out
					// with no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.SAVE".equals(action)) {
				// The status is set here and set to SAVING again inside savePlaylist when the
				// inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME"));

			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.CANCEL".equals(action)) {
				// this is processed in onStartCommand.

			}
		}
		
	}
	
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind the running job.
		if (i != null) {
			String action = i.getAction();
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf does not interrupt onHandleIntent; the flags set above are what make
				// the running job stop.
				stopSelf();
			}
		} 
		// The CANCEL intent is still queued here; when onHandleIntent reaches it, it does nothing.
		return super.onStartCommand(i, flags, startId);
	}

	
}
