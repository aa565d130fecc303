/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on an
 * IntentService worker thread, one queued intent at a time. Each job reports its outcome by
 * sending a broadcast with the DEFAULT category. Each job also writes a PlaylistStatus to private
 * SharedPreferences, so other components can poll it through the static helpers without binding to
 * the service. The static currentPlaylist links the jobs: LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it. A load or setCurrentPlaylist therefore has to come before those two. CANCEL is
 * caught in onStartCommand on the main thread, so it can stop work already running on the worker
 * thread.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236812_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each short-lived service instance and is reachable from the static
     * accessors. Jobs on the worker thread read and write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * onHandleIntent uses it on the worker thread. A new storage object replaces it for each load
     * or save.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a CANCEL, it stays true for the rest of this instance's life. Any later LOAD or
     * EXPAND in the same queue then reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the persisted status. broadcastError and the not-loaded broadcast read
     * it to fill their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio236812_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio236812_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio236812_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and its
     * stored timestamp is fresh enough. In every other case it returns null, having recorded why
     * as STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed without
     * throwing, the status stays as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistStorage();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default of 86400000, a file stamped 90000000 ms before now gives age
                    // 90000000 > 86400000, so the result is STALE. A timestamp later than now
                    // gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it reflects the most recent job of any
     * instance. It returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        // Only setStatus writes this key, and it always writes a name().
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio236812_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast. An IOException from save ends the same way, after the stack trace
     * is printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean valid = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                valid = true;
            }
        }
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            // The storage object is built from the playlist, and it replaces the field so that
            // onDestroy and CANCEL act on this save.
            this.playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
                // The return keeps the success path from falling through to the error status and
                // broadcast below.
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then persists the name with a synchronous commit. Because the
     * write is synchronous, a getStatus call from another component sees the value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Either argument may be null, and the matching extra is then left out. The status sent is
     * whatever setStatus stored last, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three helpers judge only the last persisted status. A crashed or killed job can leave
     * LOADING, SAVING or EXPANDING behind until the next job writes a new one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only when the status is not SAVING, a loader exists, and
        // that loader is running or pending. As a result, a save in progress is never interrupted
        // by the service being destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isRunning() || this.playlistLoader.isPending()))) {
            this.playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were queued. Each
     * job starts by persisting its in-progress status, so pollers can see it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist loaded;
            String filename;
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
                // maximum age defaults to one day
                long maxAge = intent.getLongExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename never reaches the loader. It is reported as
                // ERROR_LOADING through the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result is used, so a playlist that did
                    // load is still dropped if CANCEL arrived during the load.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the shared current one before the
                            // broadcast goes out, so receivers that call getCurrentPlaylist see
                            // it.
                            Audio236812_PlaylistManager.currentPlaylist = loaded;
                            loadedBroadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedBroadcast);
                        }
                    } else {
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        // Carries the reason recorded by loadPlaylist (STALE, NOT_FOUND,
                        // ERROR_LOADING) or LOADING when the loader failed quietly.
                        notLoadedBroadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedBroadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                Playlist playlistTemplate;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int typesResId;
                boolean saveAfterExpanding;
                Playlist playlist;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;
                // EXPAND uses the current playlist only as a template for id, name, description,
                // author, category and artwork. The tracks come from the resource arrays.
                playlistTemplate = Audio236812_PlaylistManager.currentPlaylist;
                if (playlistTemplate != null) {
                    playlistId = playlistTemplate.id;
                    // All four resource ids default to 0 when the extra is missing. The
                    // getStringArray calls below then receive 0 as a resource id.
                    filesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the boolean extra is true and the filename is
                    // not empty. A missing (null) filename still passes this test, and
                    // savePlaylist then ends with ERROR_SAVING.
                    saveAfterExpanding = ("".equals(filename) || !intent.getBooleanExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    } else if (playlistTemplate != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // CANCEL arriving during expand can reach it.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.name);
                            if (this.playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(typesResId);
                                this.playlistExpander.description = playlistTemplate.description;
                                this.playlistExpander.author = playlistTemplate.author;
                                this.playlistExpander.category = playlistTemplate.category;
                                this.playlistExpander.artwork = playlistTemplate.artwork;
                                // The four arrays are passed in parallel, in the order files,
                                // titles, descriptions, types.
                                playlist = this.playlistExpander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancelled expander takes priority over any playlist it returned. In that
                    // case the current playlist is left unchanged.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the shared playlist is replaced before the broadcast,
                            // so receivers find the expanded one.
                            Audio236812_PlaylistManager.currentPlaylist = playlist;
                            expandedBroadcast.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedBroadcast);
                        }
                        // The save runs only after the EXPANDED status and broadcast. If it fails,
                        // the persisted status ends as ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand from, so the error is
                    // broadcast without a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled. If none
                // is set, the result is ERROR_SAVING.
                savePlaylist(Audio236812_PlaylistManager.currentPlaylist, intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME"));
            } else {
                "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. That lets CANCEL flag and stop the
     * loader or expander while a queued job is still running, not only after it finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf ends the service after the cancel flags are set. onDestroy then also
            // cancels any loader or expander still running or pending.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to IntentService for queueing. When
        // CANCEL reaches onHandleIntent it changes nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
