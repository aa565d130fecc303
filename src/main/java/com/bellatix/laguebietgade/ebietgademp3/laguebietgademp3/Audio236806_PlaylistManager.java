/*
 * Runs playlist work as an IntentService: each LOAD, EXPAND or SAVE intent is handled one at a
 * time on the service's worker thread, and the result goes out as a broadcast with
 * CATEGORY_DEFAULT. Every status change is also committed to SharedPreferences, so the static
 * isExpanding-style queries can report progress from any ContextWrapper without binding to the
 * service. The static currentPlaylist is the shared state between actions: LOAD and EXPAND write
 * it, while EXPAND and SAVE read it, so a playlist must be loaded or set before either of those
 * two runs. CANCEL is acted on in onStartCommand on the main thread, which flips volatile flags
 * that the worker checks after loading or expanding.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236806_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds a single "STATUS" key, holding a PlaylistStatus name, which
     * setStatus writes and readStoredStatus reads.
     */
    public static final String PREFS_NAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager";

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is the exception, and it takes effect in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
    /**
     * Long extra giving the load age limit; if it is absent, onHandleIntent uses 86400000 ms (24
     * hours), and a value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of string arrays, read with getIntExtra and a default of 0, that are fed in
     * this order to PlaylistExpander.expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Consulted only when the intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED
     * and ERROR carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name() as it stood when the broadcast was sent.
     */
    public static final String EXTRA_STATUS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS";

    /**
     * Static so that it outlives any one service instance; other components reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and change these fields on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by ACTION_CANCEL and never cleared, so once it is set, later LOAD and EXPAND intents on
     * the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio236806_PlaylistManager() {
        super("Audio236806_PlaylistManager");
    }
    
    /**
     * Reads the persisted status, so the answer is the last value written by setStatus, whether or
     * not the service is still alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (readStoredStatus(context) == PlaylistStatus.EXPANDING) 
            return true;
        return false;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStoredStatus(context);
        if (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStoredStatus(context);
        if (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /**
     * Attaching the current status name lets receivers tell which stage ended the work, for
     * example CANCELLED_LOADING versus ERROR_SAVING; filename and playlistId are left out when
     * they are null.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast error as intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough;
     * in every other case it returns null. If the load was cancelled or failed, the status stays
     * LOADING. The storage is kept in the store field so that onStartCommand can cancel it while
     * it runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        store = new Playlist.PlaylistStorage();
        if (store != null) {
            long start, age;
            try {
                // Age is measured from the moment the load starts, not from when it ends.
                start = System.currentTimeMillis();
                store.load(this, filename);
                 if (!store.isCancelled() && !store.hasFailed()) {
                     age = start - store.timestamp;
                     // A negative age, meaning a timestamp in the future, also counts as stale.
                     // Example: with max 86400000 and a timestamp 90000000 ms before start, age
                     // 90000000 exceeds the limit, so the status becomes STALE and null is
                     // returned.
                     if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                         setStatus(PlaylistStatus.STALE);
                     }
                     else {
                         pl = store.toPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                     }
                 }
            }
            catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast.
     * Otherwise the status moves SAVING, then SAVED, and BROADCAST_PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces store with the saving instance; onDestroy skips cancelling it while the
            // status is SAVING.
            store = new Playlist.PlaylistStorage(pl);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast save succeeded as intent
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * Updates the in-memory status and then persists it; commit() writes synchronously on the
     * worker thread, so a readStoredStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // write current status to shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();                                
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no STATUS key has been stored yet.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    } 
    
    /**
     * A load in progress is stopped by setting its state directly, while an expansion is cancelled
     * even during a save.
     */
    @Override
    public void onDestroy() {
        // stop pending file and expand work, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending()))
                store.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so queries see the load as
                // under way at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                
                // Any of three flags counts as a cancel: the service flag, the storage state, or a
                // leftover expander from an earlier EXPAND.
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers the STALE, NOT_FOUND, ERROR_LOADING and failed-load cases,
                // and the status left by loadPlaylist is passed on in EXTRA_STATUS.
                if (pl != null) {

                    if (pl != null) {
                        // set playlist and broadcast loaded as intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        this.currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                else {
                    // broadcast not loaded as intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
           }
            else if (ACTION_EXPAND.equals(action)) {

                // Builds a new playlist from four string-array resources, keeping the current
                // playlist's id, name, author, description, annotation and location. If there is
                // no current playlist, the result is ERROR_EXPANDING with no ids attached.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = null;
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test; the save step then ends as ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the expansion completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expand runs, so onStartCommand can
                            // cancel it partway through.
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                builder.author = oldPlaylist.author;
                                builder.description = oldPlaylist.description;
                                builder.annotation = oldPlaylist.annotation;
                                builder.location = oldPlaylist.location;
                                pl = builder.expand(files, titles, descriptions, types).build(); 
                            }
                        }
                    }
    
                    // A cancelled expander wins even if build() still returned a playlist.
                    if ((builder != null && builder.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
    
                    // write status to shared preferences
                    if (pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        // EXPANDED is set and broadcast before the optional save, so receivers get
                        // the new playlist even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            // set playlist and broadcast expanded as intent
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = pl;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(intentBroadcast);
                        }
                        if (save) {
                            savePlaylist(pl, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before onHandleIntent queues it, so a cancel
     * can reach work that is already running. The intent is still passed to super, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
