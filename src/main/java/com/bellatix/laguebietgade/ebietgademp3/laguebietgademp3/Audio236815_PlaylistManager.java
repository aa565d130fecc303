/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent and reporting each outcome as a broadcast.
 * Each step records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so the static helpers getStatus, isLoading, isExpanding and isSaving can read
 * progress from any context. A loaded or expanded playlist becomes the static currentPlaylist,
 * which later EXPAND and SAVE requests work on, so a LOAD or a setCurrentPlaylist call has to come
 * first. CANCEL is handled in onStartCommand on the main thread, where it sets a flag and cancels
 * any active loader or expander.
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
 * <p>Loads, expands and saves playlists on the service's worker thread and
 * reports the results through broadcasts. It keeps one "current" playlist in
 * memory at any given time.
 * <p>The last known status is also stored in the shared preferences so that
 * it can be queried through the static helpers.
 */
public class Audio236815_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy and broadcastError; volatile makes the
	 * latest value visible across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onDestroy and onStartCommand on the main
	 * thread can cancel it while the worker uses it.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after loading and before
	 * expanding; no shown code sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; inside the service it is only replaced after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	public Audio236815_PlaylistManager() {
		super("Audio236815_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and is not stale,
	 * otherwise null. A maxAge of zero or less skips the age test. Example: with maxAge 86400000
	 * and a timestamp 3600000 ms before now, the difference is 3600000, so the result is FRESH; a
	 * timestamp later than now gives a negative difference and counts as STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
	
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load leaves the status as the caller set it, LOADING, and
				// onHandleIntent decides what to report.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// do nothing
				} else if (maxAge > 0
						&& (( now - playlistLoader.timestamp < 0)
								|| ( now - playlistLoader.timestamp > maxAge))) {
	
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
	
				} else {
					newPlaylist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
	
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	

	/**
	 * <p>Returns the last status stored in the shared preferences of the
	 * specified context.
	 * @param c The context whose shared preferences are read.
	 * @return The current status. Or {@link PlaylistStatus#UNKNOWN UNKNOWN}
	 * if the current status can't be found.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences sP = c.getSharedPreferences(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager", MODE_PRIVATE);

		if (sP != null && sP.contains("STATUS")) {
			// valueOf needs the stored string to be an exact constant name; setStatus stores
			// status.name(), which matches.
			s = PlaylistStatus.valueOf(sP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	

	/**
	 * Reports ERROR_SAVING with an ERROR broadcast when the playlist is null, the filename is null
	 * or empty, or the save throws IOException; otherwise sets SAVED and sends PLAYLIST_SAVED
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean errorOccurred = false;
		if (!(playlistToSave == null || filename == null || "".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStorage(playlistToSave);
			if (playlistLoader != null) {

				try {
					playlistLoader.save(this, filename);
					// The status is stored before the broadcast, so a receiver that calls
					// getStatus sees SAVED.
					setStatus(PlaylistStatus.SAVED);

					Intent newIntent = new Intent();
					newIntent
							.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent
							.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(newIntent);

				} catch (IOException e) {
					e.printStackTrace();
					errorOccurred = true;
				}
			}

		} else {
			errorOccurred = true;
		}

		if (errorOccurred) {
			// The status must be set first, because broadcastError copies the current status field
			// into its STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sP = getSharedPreferences(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager", MODE_PRIVATE);

		if (sP != null) {
			SharedPreferences.Editor edit = sP.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously on the calling thread, so the value is stored before
				// the caller's next step, such as a broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast always carries the current status and adds the filename and playlist id
	 * only when they are non-null; receivers tell load, expand and save failures apart by that
	 * status.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent
				.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			errorIntent
					.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
							fileName);
		}

		if (playlistId != null) {
			errorIntent
					.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(errorIntent);
	}
	

	/**
	 * 
	 * @param context The context whose stored status is read.
	 * @return {@code true} if its {@link PlaylistStatus} is
	 * {@link PlaylistStatus#EXPANDING EXPANDING},
	 * {@code false} otherwise.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * 
	 * @param context The context whose stored status is read.
	 * @return {@code true} if its {@link PlaylistStatus} is
	 * {@link PlaylistStatus#LOADING LOADING} or
	 * {@link PlaylistStatus#EXPANDING EXPANDING},
	 * {@code false} otherwise.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * 
	 * @param context The context whose stored status is read.
	 * @return {@code true} if its {@link PlaylistStatus} is
	 * {@link PlaylistStatus#SAVING SAVING} or
	 * {@link PlaylistStatus#EXPANDING EXPANDING},
	 * {@code false} otherwise.
	 */
	static boolean isSaving (ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus s = getStatus(context);
		if (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
	

	@Override	
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress keeps
		// running; otherwise a running or pending load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null) {
			if (playlistLoader.isRunning()
					|| playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent incomingIntent) {
		if (incomingIntent != null) {
			String action = incomingIntent.getAction();
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = incomingIntent
						.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");

				// The default of 86400000 ms, that is 24 hours, applies when the extra is absent;
				// a value of zero or less turns off the staleness test in loadPlaylist.
				long maxAge = incomingIntent
						.getLongExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);

				if (fileName == null || "".equals(fileName)) {
					// illegal argument
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// The user may have cancelled the load meanwhile
				Playlist newPlaylist = loadPlaylist(fileName, maxAge);
				// The flag, a cancelled loader or a cancelled expander each turn the result into
				// CANCELLED_LOADING, even when a playlist was loaded.
				if (cancelled 
						|| ((playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (newPlaylist != null) {
					Intent newIntent = null;

					if (newPlaylist != null) {
						newIntent = new Intent();
						newIntent
								.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the new one.
						currentPlaylist = newPlaylist;
						newIntent
								.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
										fileName);
						sendBroadcast(newIntent);
					}

				} else {
					// The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING after a failed load.
					Intent newIntent = new Intent();
					newIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
					newIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
							fileName);
					sendBroadcast(newIntent);
				}
				

			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the in-memory playlist, so it needs an earlier LOAD or
				// setCurrentPlaylist.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is taken from the old playlist, so error broadcasts name the playlist
				// that was being expanded.
				String playlistId = oldPlaylist.id;

				// All four resource id extras must name existing string-array resources, since
				// getStringArray is called on each of them; the default 0 names none.
				int filesResId = incomingIntent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = incomingIntent
						.getIntExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsResId = incomingIntent.getIntExtra(
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);

				int trackTypesResId = incomingIntent
						.getIntExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				String fileName = incomingIntent
						.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename still passes this test, and savePlaylist then reports
				// ERROR_SAVING; only an empty string turns saving off.
				if (!"".equals(fileName) && incomingIntent
						.getBooleanExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false)) {
					saveAfterExpanding = true;
				}

				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;

				} else if (oldPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// Stored in the field so that onStartCommand or onDestroy can cancel it
						// while the expansion runs.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.name);
						if (playlistExpander != null) {
							String[] fileNames = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Fields not given to the constructor are copied over, so the expanded
							// playlist keeps the old description, author, category and artwork.
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.author = oldPlaylist.author;
							playlistExpander.category = oldPlaylist.category;
							playlistExpander.artwork = oldPlaylist.artwork;
							newPlaylist = playlistExpander.expand(fileNames, titles,
									descriptions, trackTypes).build();
						}
	

					}
					
				}

				// A cancellation during the expansion takes precedence over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent newIntent = null;

					if (newPlaylist != null) {
						newIntent = new Intent();
						newIntent
								.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						newIntent
								.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
						sendBroadcast(newIntent);

					}
					// The save runs in the same worker call, after the EXPANDED broadcast, and
					// sends its own status and broadcasts.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}

				} else { // error occurred while expanding the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				

			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, incomingIntent
						.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME"));
	
			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.CANCEL".equals(action)) {
	
			}
		}
	}


	@Override
	public int onStartCommand(Intent incomingIntent, int flags, int startId) {
		if (incomingIntent != null) {
			String action = incomingIntent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time
			// on one worker, so a CANCEL queued there would run only after the job it is meant to
			// stop.
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(incomingIntent, flags, startId);
	}
}
