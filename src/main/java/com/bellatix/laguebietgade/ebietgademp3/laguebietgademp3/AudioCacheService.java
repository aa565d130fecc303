/*
 * Runs an Android service that keeps a per-URI audio cache map and drives three helper services
 * through intents: FileDownloader fetches files, while AudioCacheSaver and AudioCacheLoader write
 * the map to a named file and read it back. Requests arrive either as start intents in
 * onStartCommand or as direct calls through the binder. Each helper reports back by broadcast, and
 * the three inner receivers registered in onCreate turn those reports into cache state changes and
 * AudioCache broadcasts. Every map instance gets a listener that turns status changes into a
 * STATUS_CHANGE broadcast and then passes them to the bound listener. Switching files is
 * sequenced: the current map is saved, the new name waits in pendingFileName, and the saver
 * receiver starts the load once that save ends.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most CacheLoadTask methods are forwarded to the cache field and return empty, false or NONE
 * defaults once cache is null after onDestroy; setListener is the exception and only stores the
 * outside listener.
 */
public class AudioCacheService extends Service implements
		CacheLoadTask {

    /**
     * Each receiver is created and registered at most once in onCreate, and is unregistered and
     * nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Name of the save currently in flight, or "" when none; saver broadcasts for any other name
	 * are ignored, and saveCache skips a second request for this same name.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Name of the load currently in flight, or "" when none; loader broadcasts are accepted only
	 * for this name.
	 */
	private String loadingFileName;
    /**
     * File whose contents back the current map; it is set only by a matching LOADED broadcast, and
     * while it is empty switchCacheFile loads without saving first and onDestroy saves nothing.
     */
    private String loadedFileName = "";
	/**
	 * File to load once the running save of loadedFileName reports SAVED, CANCELLED or ERROR; ""
	 * means nothing is waiting.
	 */
	private String pendingFileName = "";
    
    /**
     * Outside listener set through setListener; it is told about each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private CacheListener listener;
	/**
	 * The live map; a successful load replaces it with a new instance, and it becomes null in
	 * onDestroy.
	 */
	private CacheLoadTask cache;
	private final Handler mainHandler = new Handler();

    /**
     * A map exists from construction, so the delegating methods work before onCreate; onCreate
     * replaces it only when it is null or is the shared EMPTY instance.
     */
    public AudioCacheService() {
		cache = new AudioCacheMap();
    }

    /**
     * Hands clients a ServiceBinder built around this service, so they can call download,
     * switchCacheFile and the cache methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The map reports status changes here, and they are forwarded as a broadcast and then to
		// the outside listener; the same forwarder is installed again on each loaded map, because
		// that map arrives without one.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String sUri, CacheItem.CacheState state) {
				sendStatusBroadcast(sUri, state);
				if (listener != null) {
					listener.onStatusChanged(sUri, state);
				}
			}
		});
        if (downloaderReceiver == null) {
            // The filter covers all four FileDownloader outcomes that FileDownloaderReceiver
            // dispatches on.
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.DOWNLOADED");

            // Register the receiver for all the broadcasts the service can send
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.ERROR");

            // A broadcast matches only if every category it carries is in the filter, so this
            // admits intents tagged with the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheSaver.broadcast.SAVED");

            // Register the receiver for all the broadcasts the service can send
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Save state is reset together with registration, so no save counts as in flight
				// at start.
				saving = false;
				savingFileName = "";
			}
        }
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheLoader.broadcast.LOADED");

			// Register the receiver for all the broadcasts the service can send
			intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheLoader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				// Load state starts empty as well, so the first loadCache for any name is not
				// skipped as a duplicate.
				loading = false;
				loadingFileName = "";
			}
        }
	}

	/**
	 * RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
	 * registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Receivers go first, so no late helper broadcast reaches a map that is being torn down.
	 */
	@Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here also means the final saveCache below is not skipped as
			// a repeat of a save still in flight.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// This must run before cache is nulled, because saveCache does nothing without a map and
		// it copies the map into the saver intent; the SAVED reply is not handled, since the saver
		// receiver is already gone.
		saveCache(loadedFileName);
		if (cache != null) {
			// The map's forwarder is detached so it no longer calls back into a destroyed service.
			cache.setListener((CacheListener) null);
		}
		cache = null;
    }
    
    /**
     * Bare ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE; it is used for save and
     * load failures and for downloader errors that carry no text.
     */
    final void sendErrorBroadcast() {
		// Broadcasts an Intent to indicate an error with the file
		Intent localIntent = new Intent();

		localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.ERROR");

		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILE", "");
		this.sendBroadcast(localIntent);
    }

	/**
	 * The state travels as its enum name, so receivers can rebuild it with CacheState.valueOf.
	 */
	final void sendStatusBroadcast(String sUri, CacheItem.CacheState state) {
        // Broadcasts an Intent to indicate the status change
        Intent localIntent = new Intent();
        
        localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.STATUS_CHANGE");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATUS", state.name());
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILE", sUri);
        this.sendBroadcast(localIntent);
	}
	
	/**
	 * Sent when a matching save or load is cancelled, and it carries the cache file name rather
	 * than a URI.
	 */
	final void sendCancelledBroadcast(String sFilename) {
        // Broadcasts an Intent to indicate the cancellation
        Intent localIntent = new Intent();
        
        localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.CANCELLED");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME", sFilename);
        this.sendBroadcast(localIntent);
	}

	@Override
	public final CacheItem getItem(String sUri) {
		return cache != null ? cache.getItem(sUri) : CacheItem.empty();
	}

	@Override
	public final String getItemTitle(String sUri) {
		return cache != null ? cache.getItemTitle(sUri) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final boolean hasItem(String sUri) {
		return cache != null ? cache.hasItem(sUri) : false;
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String sUri, int progress) {
		if (cache != null)
			cache.setItemProgress(sUri, progress);
	}

	@Override
	public final void setItemStatus(String sUri, int progress, CacheItem.CacheState state) {
		if (cache != null)
			cache.setItemStatus(sUri, progress, state);
	}

	@Override
	public final void setItemStatus(String sUri, CacheItem.CacheState state) {
		if (cache != null)
			cache.setItemStatus(sUri, state);
	}

	@Override
	public final CacheItem.CacheState getItemStatus(String sUri) {
		return cache != null ? cache.getItemStatus(sUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final void setItemPath(String sUri, String sExternalFilePath) {
		if (cache != null)
			cache.setItemPath(sUri, sExternalFilePath);
	}

	@Override
	public final String getFilePath(String sUri) {
		return cache != null ? cache.getFilePath(sUri) : "";
	}

	@Override
	public final void setItemCached(String sUri, boolean cached) {
		if (cache != null)
			cache.setItemCached(sUri, cached);
	}

	@Override
	public final boolean isItemCached(String sUri) {
		return cache != null ? cache.isItemCached(sUri) : false;
	}

	@Override
	public final String createFilePath(String sUri) {
		return cache != null ? cache.createFilePath(sUri) : "";
	}

	/**
	 * Does nothing for a null or empty name or a missing map. Example: while "a.dat" is being
	 * saved, a second saveCache("a.dat") returns at once, but saveCache("b.dat") starts another
	 * save and takes over savingFileName, so a later SAVED for "a.dat" is ignored.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(savingFileName)) {
					// Save cache file
					Intent msgIntent = new Intent(this, AudioCacheSaver.class);
					// The map goes to the saver as a parcelable extra, so the cast relies on cache
					// holding an AudioCacheMap, which every assignment here provides.
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME", filename);
					saving = true;
					savingFileName = filename;
					startService(msgIntent);
				}
			}
		}
	}

	/**
	 * Same guards as saveCache, keyed on loadingFileName. Clearing a matching pendingFileName
	 * stops the saver receiver from starting this load a second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(loadingFileName)) {
					// Load cache file
					Intent msgIntent = new Intent(this, AudioCacheLoader.class);
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME", filename);
					loading = true;
					loadingFileName = filename;
					startService(msgIntent);
					// Clear pending file name
					if (filename.equals(pendingFileName))
						pendingFileName = "";
				}
			}
		}
	}

	/**
	 * newFileName must be non-null. Example: with "a.dat" loaded, switching to "b.dat" stores
	 * "b.dat" as pending and saves "a.dat", and the saver receiver loads "b.dat" when that save
	 * ends; switching back to "a.dat" before then clears the pending name. With nothing loaded,
	 * the new file loads at once.
	 */
	public final void switchCacheFile(String newFileName) {
		if (newFileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                // Load new cache
                loadCache(newFileName);
            }
            else {
                if (!newFileName.equals(loadedFileName)) {
                    // Save current cache before switching
                    pendingFileName = newFileName;
                    // If a save of this same file is already running, saveCache skips, and that
                    // save's completion still picks up the pending name.
                    saveCache(loadedFileName);
                }
                else
                    // Clear pending file name
                    pendingFileName = "";
            }
        }
	}

	/**
	 * Returns true at once when a cached copy exists on disk. Otherwise it returns the download
	 * permission from CachePreferences, and on true the item is queued and FileDownloader is
	 * started. It returns false for a null or empty URI or a missing map.
	 */
	public final boolean download(String fromUri, final boolean mustOverwrite, final boolean mustPlay) {
		boolean result = false;
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				String fileName = null;
				// mustOverwrite bypasses the cached copy and always leads to a new download when
				// downloading is allowed.
				if (!mustOverwrite && cache.isItemCached(fromUri)) {
					fileName = cache.getFilePath(fromUri);
					// The cached flag alone is not enough: if the file has gone from disk, the
					// code falls through and downloads it again.
					if (new File(fileName).exists()) {
						// The item is marked READY, and the ALREADY_IN_CACHE broadcast carries the
						// existing path and the autoplay wish, so the player can start without a
						// download.
						cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
						// The file is already cached, broadcast a message
						// stating the file is in the cache.
						Intent localIntent = new Intent();

						localIntent
								.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.ALREADY_IN_CACHE");

						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH", fileName);
						localIntent.putExtra(
								"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", (mustPlay));
						sendBroadcast(localIntent);

						return true;
					}
				}

				result = CachePreferences.canDownload();

				if (result) {
					// Update item status
                    cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
					// Check if the directory already exists and creates it if not
					File dir = new File(cache.getCacheDirectory());
					// mkdirs also creates missing parents and changes nothing when the directory
					// already exists.
					dir.mkdirs();
                    // Creates the file path where the audio file will be saved
                    fileName = cache.createFilePath(fromUri);
                    cache.setItemPath(fromUri, fileName);
					// Prepare the message for the download service
					Intent msgIntent = new Intent(this, FileDownloader.class);
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", fromUri);
					// The target path is read back from the map after setItemPath, so the
					// downloader writes wherever the map recorded it.
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH", cache.getFilePath(fromUri));
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ACCEPT_HEADER", "audio/*");
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", mustPlay);
					// The downloader is always told not to overwrite; mustOverwrite only decides,
					// above, whether the cached copy is skipped.
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.OVERWRITE", false);
					// Starts the download
					ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					msgIntent.putStringArrayListExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
					startService(msgIntent);
				}
			}
		}
		return result;
	}

	/**
	 * A CANCEL intent is sent only while the item is DOWNLOADING, so a QUEUED item is left alone.
	 * The outcome comes back as the downloader's CANCELLED broadcast, which sets the item's
	 * status.
	 */
	public final void cancelDownload(String sUri) {
		if (cache != null) {
			if (sUri != null && sUri.length() > 0) {
				CacheItem.CacheState itemStatus = cache.getItemStatus(sUri);
				if (itemStatus != CacheItem.CacheState.QUEUED && itemStatus == CacheItem.CacheState.DOWNLOADING) {
					// Stop the download
					Intent msgIntent = new Intent(
							"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.action.CANCEL", null, this.getApplicationContext(),
							FileDownloader.class);
					msgIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", sUri);
					startService(msgIntent);
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as downloading is allowed and the item is flagged cached, before the
	 * deletion finishes. The real outcome arrives later as a DELETED or ERROR broadcast. When the
	 * file is already missing, the flags are cleared at once and nothing is broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean result = false;
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CachePreferences.canDownload() && cache.isItemCached(fromUri)) {
					result = true;
					final String path = cache.getFilePath(fromUri);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// File exists, delete it
							new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
								@Override
								public void onResult(boolean wasSuccessful) {
									if (wasSuccessful) {
										// Update cache info
										AudioCacheService.this.setItemCached(fromUri, false);
										// After deletion the item reads as not cached but READY,
										// the same state the cached path of download sets.
										AudioCacheService.this.setItemStatus(fromUri, CacheItem.CacheState.READY);
										// Send broadcast
										sendDeletedBroadcast(fromUri, path);
									}
									else {
										// Send broadcast
										final String sMsg = getString(R.string.unable_to_delete_file, path);
										// The error text is built from a string resource with the
										// path filled in, and it goes out under the URI.
										sendErrorBroadcast(fromUri, sMsg);
									}
								}
							}).execute(path);
						}
						else {
							// Update cache info
							cache.setItemCached(fromUri, false);
							cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Announces a finished deletion with both the source URI and the removed path.
	 */
	final void sendDeletedBroadcast(String sFromUri, String sFilePath) {
        Intent localIntent = new Intent();        
        localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", sFromUri);
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH", sFilePath);
        sendBroadcast(localIntent);
	}

	/**
	 * Error broadcast with explicit text, keyed by the URI or file name passed in.
	 */
	final void sendErrorBroadcast(String sFileName, String sMessage) {
        // Broadcasts an Intent to indicate an error with the file
        Intent localIntent = new Intent();
        
        localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.ERROR");
        
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE", sMessage);
        localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILE", sFileName);
        this.sendBroadcast(localIntent);
	}

	/**
	 * The intent and its action must be non-null, because getAction().equals is called directly.
	 * START and SET_ITEM only keep the service started and change nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.START")) {
		}
		else if (action.equals("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.SAVE_CACHE")) {
			// Get filename
			String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
			// Set default filename if necessary
			if (filename == null || filename.length() == 0) {
				// A missing or empty FILENAME falls back to this fixed name, and LOAD_CACHE uses
				// the same one, so a save and a load without a name refer to one file.
				filename = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3_cache.dat";
			}
			// Save cache
			saveCache(filename);
		}
		else if (action.equals("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.LOAD_CACHE")) {
			// Get filename
			String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
			// Set default filename if necessary
			if (filename == null || filename.length() == 0) {
				filename = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3_cache.dat";
			}
			// Load cache
			loadCache(filename);
		}
		else if (action.equals("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD")) {
			// Get URI from the Intent.
			String fromUri = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI");
			// Get OVERWRITE boolean from the Intent.
            boolean mustOverwrite = intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.OVERWRITE", false);
			// Get AUTOPLAY boolean from the Intent.
            boolean mustPlay = intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
			// The boolean result is dropped here, so senders of this action learn the outcome only
			// from the broadcasts.
			download(fromUri, mustOverwrite, mustPlay);
		}
		else if (action.equals("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE")) {
			// Get URI from the Intent.
			String fromUri = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI");
			// A null or empty URI makes deleteCachedFile return without doing anything.
			deleteCachedFile(fromUri);
		}

        // Tells the system to not try to recreate the service after it has been killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into item states and AudioCache broadcasts, and ignores URIs
     * the current map does not hold, for example after a load has replaced it. It uses cache
     * without a null check, which holds because onDestroy unregisters it before nulling cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // DOWNLOADING is tested on its own and the chain below starts at DOWNLOADED; since the
            // actions differ, at most one branch runs for each intent.
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get filename
                String fromUri = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
						String sToPathFile = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Broadcasts an Intent to indicate the download is starting
						Intent localIntent = new Intent();

						localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.DOWNLOADING");

						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH", sToPathFile);
						sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Get filename
                String fromUri = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						String sToPathFile = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reacting to
                        // DOWNLOADED already finds isItemCached true.
                        cache.setItemCached(fromUri, true);
						cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// AUTOPLAY is the flag given to download, carried through the downloader
						// and back, so the player knows whether to start.
						boolean mustPlay = intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
						// Broadcasts an Intent to indicate the file has been downloaded
						Intent localIntent = new Intent();

						localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.DOWNLOADED");

						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TO_PATH", sToPathFile);
						localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", mustPlay);
						sendBroadcast(localIntent);
					}
                }
            }
			else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Get filename
				String fromUri = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						// Only the status changes here; unlike the other outcomes, no AudioCache
						// action broadcast is sent.
						cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}
				}
			}
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get filename
                String fromUri = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
						// Get error message
						String sErrorMsg = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
						// With a message, the error goes out under the URI; otherwise the bare
						// ERROR broadcast is sent, with an empty FILE extra.
						if (sErrorMsg != null && sErrorMsg.length() > 0) {
							sendErrorBroadcast(fromUri, sErrorMsg);
						}
						else
                            sendErrorBroadcast();
                    }
                }
            }
        }
    }

	/**
	 * SAVED, CANCELLED and ERROR are handled alike apart from the broadcast each sends: a matching
	 * name ends the save, and any pending file is then loaded. A failed or cancelled save
	 * therefore still goes on to the switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
                // Check if it matches the saving filename
                if (filename != null && filename.equals(savingFileName)) {
                    // Broadcasts an Intent to indicate the cache has been saved
                    Intent localIntent = new Intent();

                    localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.SAVED");

                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME", filename);
                    sendBroadcast(localIntent);
                    // Clear saving filename
                    saving = false;
                    savingFileName = "";
					// If there's a pending file loading, then start loading the audio cache
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadCache already clears a matching pending name; clearing it here as
						// well leaves it empty even when loadCache skipped the call because the
						// same load was already running.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
                }
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
                // Check if it matches the saving filename
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelledBroadcast(filename);
                    // Clear saving filename
                    saving = false;
                    savingFileName = "";
					// If there's a pending file loading, then start loading the audio cache
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
                }
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get filename
                String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
                // Check if it matches the saving filename
                if (filename != null && filename.equals(savingFileName)) {
                    sendErrorBroadcast();
                    // Clear saving filename
                    saving = false;
                    savingFileName = "";
					// If there's a pending file loading, then start loading the audio cache
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
                }
            }
        }
    }

	/**
	 * Accepts only results for loadingFileName. A successful load swaps in the new map, while a
	 * cancelled or failed one leaves the previous map and loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
				// Check if it matches the loading filename
				if (filename != null && filename.equals(loadingFileName)) {
					// This is the only place loadedFileName changes, so later saves and switches
					// refer to the file that really backs the map.
					loadedFileName = filename;
					// The whole map is replaced by the one the loader sent back, and the items of
					// the previous map are discarded.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName))
						pendingFileName = "";
					// The new map needs the same forwarder as the one set in onCreate, or its
					// status changes would reach neither the broadcasts nor the outside listener.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String sUri, CacheItem.CacheState state) {
							sendStatusBroadcast(sUri, state);
							if (listener != null) {
								listener.onStatusChanged(sUri, state);
							}
						}
					});
					// Broadcasts an Intent to indicate the cache has been loaded
					Intent localIntent = new Intent();

					localIntent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.broadcast.LOADED");

					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME", filename);
					sendBroadcast(localIntent);
					// Clear loadingFile flag
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
				// Check if it matches the loading filename
				if (filename != null && filename.equals(loadingFileName)) {
					// The cancellation is reported with the cache file name, and no load is
					// retried.
					sendCancelledBroadcast(filename);
                    // Clear loadingFile flag
                    loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FILENAME");
				// Check if it matches the loading filename
				if (filename != null && filename.equals(loadingFileName)) {
					// Load failures send only the bare error broadcast, so receivers cannot tell
					// from it which file failed.
					sendErrorBroadcast();
                    // Clear loadingFile flag
                    loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
