/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each intent's action, and reports each outcome as a broadcast. Every step writes its
 * PlaylistStatus both to a field and to shared preferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE act on whatever that field last held.
 * CANCEL is caught in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks after loading or expanding.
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

public class Audio236804_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process; set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The expander of the latest EXPAND request, kept so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile PlaylistExpander expander;

    /**
     * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;

    /**
     * Written by a CANCEL in onStartCommand on the main thread and read by the worker; nothing
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the named file through a new PlaylistStorage held in the storage field, so a CANCEL
     * can mark it while the read runs. Returns a Playlist only when the stored timestamp is recent
     * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
     * status unchanged when the storage was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long lastModified = storage.timestamp;
                    final long age = now - lastModified;
                    // With maxAgeMillis 86400000 and a file stamped 3600000 ms before now, age is
                    // 3600000 and the playlist is built; a stamp in the future gives a negative
                    // age and STALE, and a maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager",
                                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A null
     * playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because this replaces the storage field, a CANCEL in onStartCommand marks this
            // save's storage, while onDestroy leaves it alone because the status is SAVING.
            storage = new PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent saved = new Intent();
                saved.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(saved);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // setStatus must run before broadcastError, which puts the current status name into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so once this returns, readStatus in
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status in shared preferences so it can be read back via readStatus().
        final String PREFERENCES = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager";
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, adding the filename and playlist id
     * extras only when they are non-null; callers pass null for whichever does not apply.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent ps = new Intent();
        ps.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.broadcast.ERROR");
        ps.addCategory(Intent.CATEGORY_DEFAULT);
        ps.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            ps.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            ps.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(ps);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can use them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private volatile PlaylistStorage storage;

    /**
     * IntentService needs a name for its worker thread; status starts as UNKNOWN in memory, while
     * the value stored by an earlier run stays until the first setStatus.
     */
    public Audio236804_PlaylistManager() {
        super("Audio236804_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending storage is marked CANCELLED unless the status is SAVING, in which
        // case it belongs to a save and is left to finish; a running or pending expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn, so LOAD, EXPAND and SAVE never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so that isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");

                final long maxAge = intent.getLongExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        86400000); // default to max 24 hours old

                // A missing or empty filename skips loading and reports ERROR_LOADING with an
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // during the read takes precedence even when a playlist was built.
                    if (cancelled || (storage != null && storage.isCancelled())
                                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent pnl = new Intent();
                        pnl.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        pnl.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the storage failed without
                        // throwing.
                        pnl.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS",
                                status.name());
                        pnl.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(pnl);
                    } else {
                        if (playlist != null) {
                            final Intent pl = new Intent();
                            pl.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            pl.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            pl.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(pl);
                        }
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist from four string-array resources named in the
                // intent, makes the result current, and saves it when SAVE_AFTER_EXPANDING is set.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist cp = getCurrentPlaylist();
                if (cp != null) {
                    final String id = cp.id;
                    Playlist playlist = null;

                    // Each of these ids must name a string-array resource; the default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test: with the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Because cancelled is never cleared, every EXPAND that this instance handles
                    // after a CANCEL ends here without reading any resources.
                    if( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else if( cp != null ) {
                        final Resources res = getResources();
                        if( res != null ) {
                            expander = new PlaylistExpander(cp.id, cp.name);
                            if( expander != null ) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's id and name and
                                // copies its dates and author, so the built playlist keeps them.
                                expander.modified = cp.modified;
                                expander.created = cp.created;
                                expander.name = cp.name;
                                expander.author = cp.author;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion outranks a built playlist; id is the one read
                    // before expanding began.
                    if( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if( playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if( playlist != null ) {
                            final Intent ple = new Intent();
                            ple.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            ple.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, the new playlist becomes current before receivers are
                            // told.
                            setCurrentPlaylist(playlist);
                            ple.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(ple);
                        }
                        if( save ) {
                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and finally to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; until a LOAD, EXPAND or
                // setCurrentPlaylist stores one, that is null, and savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
     * effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236804.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if( storage != null ) {
                    storage.state = LoaderState.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }
                // stopSelf ends the service, and its onDestroy cancels the storage and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
