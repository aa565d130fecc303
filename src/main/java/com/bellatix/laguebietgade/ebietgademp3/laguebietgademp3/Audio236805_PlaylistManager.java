package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @class Audio236805_PlaylistManager
 * @brief Manages the loading of Playlist data from files into memory, expanding it from this application's resources,
 * and then writing that data out to files on the device storage.
 * 
 * @details This class loads Playlist files from the device and de-serialises that data into Playlist objects, and also
 * allows Playlist objects to be written out to device storage. Loading, expanding and saving Playlists is an asynchronous
 * operation; results are reported through broadcasts.
 */
public class Audio236805_PlaylistManager extends IntentService {

	
	/**
	 * @fn Audio236805_PlaylistManager()
	 * @brief Default constructor, creates an intent-driven Service with default worker name to handle Playlist management requests.
	 */
	public Audio236805_PlaylistManager () {
		// The name goes to the single worker thread. Requests run one at a time in arrival order,
		// except CANCEL, which acts in onStartCommand.
		super("Audio236805_PlaylistManager");
	}
	
	
	public static final String ACTION_LOAD = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.ERROR";
	
	private static final String PREF_NAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; these fields carry cancellation between the two.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status. setStatus also persists it, so the static getStatus can
	 * read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * Static, so it outlives each service instance within the process. LOAD and EXPAND replace it
	 * only on success, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @fn getCurrentPlaylist()
	 * @return Latest Playlist object that was loaded or expanded, can be {@code null}
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist; 
	}
	

	/**
	 * @fn loadPlaylist(String filepath, long maxAgeInMilliseconds)
	 * @brief Loads a given Playlist from storage and de-serialises it into memory.
	 * 
	 * @param filepath Full pathname of the Playlist file to load.
	 * @param maxAgeInMilliseconds Maximum accepted age of the file; zero or less accepts any age.
	 * @return A reference to the Playlist object loaded, will be {@code null} if an error occurs or nothing was loaded.
	 */
	private Playlist loadPlaylist (String filepath, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			
			try {
				
				// Taken before open, so the age is measured from when reading began.
				long readStart = System.currentTimeMillis();
				loader.load(this, filepath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Load succesful
					long fileAge = readStart - loader.timestamp;
					// A max age of zero or less accepts any file. Otherwise a modification time in
					// the future (negative age) counts as stale. Example: with a max of 86400000,
					// a file changed 7200000 ms ago loads as FRESH, while one changed 90000000 ms
					// ago is STALE and returns null.
					if (maxAgeInMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliseconds)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// If Playlist file data is stale, better to regenerate it
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException fnf) {
				// Must stay before the IOException catch, because FileNotFoundException is its
				// subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when the file is stale, missing or failing, or when the storage is finished or in
		// error after open.
		return playlist;
	}
	
	
	/**
	 * @fn getStatus(ContextWrapper context)
	 * @brief Gets the current operational status of the Audio236805_PlaylistManager.
	 * 
	 * @param context Context from which this method is called.
	 * @return A value from the {@code PlaylistStatus} enumeration indicating the current Audio236805_PlaylistManager operational status.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after one is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * @fn setCurrentPlaylist(Playlist currentPlaylist)
	 * @brief Sets the current Playlist object.
	 * 
	 * @param currentPlaylist Reference to a Playlist object to set.
	 */
	static void setCurrentPlaylist (Playlist currentPlaylist) {
		Audio236805_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	private void savePlaylist (Playlist playlist, String filepath) {
		// A null or empty path, or no playlist, ends as ERROR_SAVING with an error broadcast.
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				// SAVED and the saved broadcast happen only if write returns without throwing.
				loader.save(this, filepath);
				// No exception, write was successful
				setStatus(PlaylistStatus.SAVED);
				
				Intent saveBroadcast = new Intent();
				saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				saveBroadcast.putExtra(EXTRA_FILENAME, filepath);
				sendBroadcast(saveBroadcast);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filepath, null);
			}
			
		} else {
			// Nothing to save or invalid filepath specified
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}
	
	
	private void setStatus (PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read
		// status.name().
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so callers of the static getStatus see the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	

	private void broadcastError (String filenameInPlay, String playlistId) {
		Intent playlistNotLoadedBroadcast = new Intent();
		playlistNotLoadedBroadcast.setAction(BROADCAST_ERROR);
		playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, so receivers learn the reason.
		playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filenameInPlay != null) {
			playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filenameInPlay);
		}
		if (playlistId != null) {
			playlistNotLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistNotLoadedBroadcast);
	}

	
	/**
	 * @fn isExpanding(ContextWrapper context)
	 * @brief Checks if the Audio236805_PlaylistManager is in the "Expanding" status.
	 * 
	 * @param context Context from which this method is called.
	 * @return {@code true} is the Audio236805_PlaylistManager is in the "Expanding" status, {@code false} if not.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * @fn isLoading(ContextWrapper context)
	 * @brief Checks if the Audio236805_PlaylistManager is in the "Loading" or "Expanding" status.
	 * 
	 * @param context Context from which this method is called.
	 * @return {@code true} if the Audio236805_PlaylistManager is in the "Loading" or "Expanding" status, {@code false} if not.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * @fn isSaving(ContextWrapper context)
	 * @brief Checks if the Audio236805_PlaylistManager is in the "Saving" or "Expanding" status.
	 * 
	 * @param context Context from which this method is called.
	 * @return {@code true} if the Audio236805_PlaylistManager is in the "Saving" or "Expanding" status, {@code false} if not.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy () {
		// Always cancel all active objects before destroying this service
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Not applied while SAVING, so a write under way is not marked CANCELLED. A running or
			// paused expander is cancelled regardless.
			loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before anything else, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the necessary information to execute the load action
				final String filenameInPlay = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				if (filenameInPlay != null && !"".equals(filenameInPlay)) {
					playlist = loadPlaylist(filenameInPlay, maxAge);
					
					// Any cancel sign (the flag, a finished storage or a cancelled expander)
					// reports CANCELLED_LOADING even if a playlist was read, and currentPlaylist
					// stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameInPlay, null);
					} else {
						if (playlist != null) {
							// Got a valid Playlist
							if (playlist != null) {
								Intent playlistLoadedBroadcast = new Intent();
								playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filenameInPlay);
								sendBroadcast(playlistLoadedBroadcast);
							}
						} else {
							// Couldn't load Playlist from specified file
							Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							// It is still LOADING if the storage reported an error without
							// throwing.
							playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filenameInPlay);
							sendBroadcast(playlistNotLoadedBroadcast);
						}
					}
				} else {
					// Invalid filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameInPlay, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so one object is used for the whole expansion even if
				// setCurrentPlaylist runs meanwhile.
				Playlist sourcePlaylist = currentPlaylist;

				String playlistId = null;
				String newSaveFilename = null;
				String[] sourceItems = null;
				String[] sourceTitles = null;
				String[] sourceDescriptions = null;
				String[] sourceTypes = null;
				boolean saveOnCompletion = false;
				
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					
					// All four ids are required: a missing extra gives 0, and getStringArray(0)
					// throws Resources.NotFoundException.
					int sourceItemsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					newSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so the save flag is still read.
					// savePlaylist then rejects the null path with ERROR_SAVING.
					if (!"".equals(newSaveFilename)) {
						saveOnCompletion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					
					Playlist expandedPlaylist = null;
					
					// A CANCEL received before this point skips the resource work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									sourceItems = res.getStringArray(sourceItemsId);
									sourceTitles = res.getStringArray(titlesId);
									sourceDescriptions = res.getStringArray(descriptionsId);
									sourceTypes = res.getStringArray(typesId);
									
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.version = sourcePlaylist.version;
									
									// build runs on this worker thread. A CANCEL arriving
									// meanwhile calls expander.cancel(), which is checked below.
									expandedPlaylist = expander.expand(sourceItems, sourceTitles, sourceDescriptions, sourceTypes).build();
								}
							}
						}
						
					}
					
					// If the expansion process was cancelled, can't claim that the data is expanded
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						
						if (expandedPlaylist != null) {
							// Expansion successfully completed
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null) {
								Intent playlistGeneratedBroadcast = new Intent();
								playlistGeneratedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistGeneratedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers see the expanded playlist.
								currentPlaylist = expandedPlaylist;
								playlistGeneratedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(playlistGeneratedBroadcast);
							}
							
							// Status then moves on to SAVING and then SAVED or ERROR_SAVING, so
							// EXPANDED is only briefly visible to getStatus.
							if (saveOnCompletion) {
								savePlaylist(expandedPlaylist, newSaveFilename);
							}
						} else {
							// Expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
				} else {
					// No Playlist loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filenameInPlay = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist this ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filenameInPlay);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			// If a CANCEL action is received, make sure the service stops as soon as possible
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancellation reaches a worker that is still busy with an earlier request.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even with intents still queued.
				// Once IntentService's onDestroy quits its looper, queued requests are dropped.
				stopSelf();
			}
		}
		
		// Still called, so IntentService queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
