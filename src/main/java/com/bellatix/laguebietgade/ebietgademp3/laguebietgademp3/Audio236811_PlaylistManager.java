/*
 * Runs playlist jobs (load, expand, save) one at a time on the worker thread of an IntentService.
 * It reports each outcome through a broadcast and records a status name in private
 * SharedPreferences under "STATUS", so other components can read it through the static query
 * helpers. The static currentPlaylist passes the result of a load or expand on to later expand and
 * save requests. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * service and the active loader or expander so the running job stops early.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236811_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread; volatile keeps that
	 * write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the storage helper of the latest load or save, so onDestroy and onStartCommand can
	 * mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which an IntentService may destroy
	 * and recreate between intents.
	 */
	private static Playlist currentPlaylist;

	public Audio236811_PlaylistManager() {
		super("Audio236811_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences appSettings =
				context.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager", MODE_PRIVATE);
		if(appSettings != null && appSettings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					appSettings.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getSavedStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper re-reads the saved status, so it works from any component without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getSavedStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null unless the data loaded and is fresh enough, and leaves the outcome in the
	 * status. For example, with a limit of 86400000 and a timestamp 25 hours old, dataAge is
	 * 90000000, which exceeds the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age and is also STALE, and a limit of zero or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxDataAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if(loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure no status is set here, so the caller's LOADING stays in
				// place.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = (now - loader.timestamp);
					if(maxDataAgeMillis > 0 && (dataAge < 0 || dataAge > maxDataAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException notFoundEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all reach the
	 * ERROR_SAVING path at the end. Only a successful save returns early with SAVED and a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
	                          final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename); // possible IOException
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a status query made just after this call already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so the file is not cut off mid-write; an
		// expander is always cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED; // IO stop request
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel(); // cancel expand request
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				final long dataMaxAge = intent.getLongExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, dataMaxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if(cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding builds on the playlist left by an earlier load or expand; without one
				// it fails with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = oldPlaylist.id;
				int filesResId = intent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				// Needs a non-empty filename and the flag set. A null filename passes this check,
				// but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
				Playlist newPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if(oldPlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if(expander != null) {
							String[] pathsArray = res.getStringArray(filesResId),
									titlesArray = res.getStringArray(titlesResId),
									descsArray = res.getStringArray(descsResId),
									trackTypesArray = res.getStringArray(trackTypesResId);
							// Carries over the old playlist's metadata so the expanded playlist
							// keeps it.
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							expander.author = oldPlaylist.author;
							expander.version = oldPlaylist.version;
							newPlaylist = expander.expand(pathsArray, titlesArray, descsArray, trackTypesArray).build();
						}
					}
				}

				// Checked first, so a cancel during expand reports CANCELLED_EXPANDING even if
				// expand still built a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if(newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					// The optional save that follows moves the status on to SAVING and then SAVED
					// or ERROR_SAVING, after PLAYLIST_EXPANDED has been sent.
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					if(saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				}
			} else if("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				// Saves whatever the last load or expand left; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while the worker may still be busy, so
	 * CANCEL can reach a job that is already running instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander once more.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
