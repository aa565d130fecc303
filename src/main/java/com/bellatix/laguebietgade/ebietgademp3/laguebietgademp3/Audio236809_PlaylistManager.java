/*
 * Runs playlist work in the background one request at a time: it loads, expands and saves a
 * playlist in response to action intents and answers with broadcasts. onHandleIntent dispatches
 * each request on the worker thread. Load and save go through a Playlist.PlaylistStorage, and
 * expand builds a new playlist from four string-array resources through a
 * Playlist.PlaylistExpander. The playlist being worked on lives in a static field shared with
 * other classes, so an expand or save acts on whatever the last load, expand or setter call left
 * there. Every status change is written to shared preferences as well as to a field, so components
 * outside the service can poll it through the static helpers, while a cancel request is caught in
 * onStartCommand ahead of the queue.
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

public class Audio236809_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance, used in broadcasts; the copy persisted in preferences is
     * what the static helpers read, and it outlives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives the service stopping between requests; it is written on the worker
     * thread and read by callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistStorage store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset within this instance, so load or expand requests it
     * handles afterwards report cancellation.
     */
    private volatile boolean cancelled;

    public Audio236809_PlaylistManager() {
        super("Audio236809_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is not
     * an enum constant name, which holds while only setStatus writes the key.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // A store still running while status is SAVING is left alone; otherwise its state is set
        // to CANCELLED directly.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; a value of 0 or
                // less turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still discarded if a cancel arrived meanwhile.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = pl;
                            b.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(b);
                        }
                    } else {
                        // Reached with no playlist and no cancel; the status set in loadPlaylist
                        // says why, for example STALE, NOT_FOUND or ERROR_LOADING, and stays
                        // LOADING if the store reported failure.
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        b.putExtra(EXTRA_STATUS, status.name());
                        b.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(b);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                String plId = null;
                // Nothing to expand; plId is still null, so the error carries neither filename nor
                // id.
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                } else {
                    plId = pl.id;
                    // All four array IDs must be supplied: the default 0 is not a valid resource
                    // ID, and getStringArray throws Resources.NotFoundException for it, which is
                    // not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true when the flag is set, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist pl2 = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.artwork = pl.artwork;
                                expander.link = pl.link;
                                pl2 = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before pl2, so a cancel during expand() drops the built playlist and
                    // the shared current playlist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (pl2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl2 != null) {
                            Intent b = new Intent();
                            b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl2;
                            b.putExtra(EXTRA_PLAYLIST_ID, pl2.id);
                            sendBroadcast(b);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_SAVED or an error separately, with status moving from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(pl2, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist is when this request is handled; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Held in the field so a cancel or onDestroy on the main thread can mark it cancelled
        // while load() runs.
        store = new Playlist.PlaylistStorage();
        if (store != null) {
            try {
                // Time is taken before loading, so the load's own duration does not count towards
                // the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed load sets no status here, leaving LOADING in place.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // With the one-day default, a store written 2 days ago gives 172,800,000 >
                    // 86,400,000, so the status becomes STALE and null is returned; a timestamp
                    // later than now gives a negative age and is also STALE.
                    final long storeAge = (now - store.timestamp);
                    if (maxAgeMillis > 0 && (storeAge < 0 || storeAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fox) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playList, String filename) {
        // Fails before any store is created, with ERROR_SAVING and an error broadcast.
        if (playList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy skips cancelling this store while status is SAVING, but a cancel request
            // in onStartCommand still marks it.
            store = new Playlist.PlaylistStorage(playList);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // Set before the broadcast so a receiver reading getStatus sees the final
                    // state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_SAVED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(b);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is in place before the caller sends its
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is how receivers tell cancel, load, expand and save failures apart; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(b);
    }

    /**
     * The same literal names the preferences file holding STATUS; actions and broadcast actions
     * are built from it, while extras use a separate prefix.
     */
    private static final String PACKAGE_NAME =
            "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager";

    static final String CATEGORY_BROADCAST = PACKAGE_NAME + ".broadcast.";
    static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    static final String EXTRA_FILENAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED = CATEGORY_BROADCAST + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = CATEGORY_BROADCAST + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = CATEGORY_BROADCAST + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = CATEGORY_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = CATEGORY_BROADCAST + "ERROR";
}
