/*
 * Shows a playlist of audio tracks built from resource arrays, plays it through a bound
 * AudioService, and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * view track info, and manage cached downloads. onCreate either builds the playlist directly from
 * four parallel resource arrays or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver installs the result as currentPlaylist, merges it into the audio service
 * with applyPlaylist and refreshes the list. onStart binds the player and registers three
 * broadcast receivers, and onStop undoes both, so player state reaches the screen only between
 * those calls. Shuffle and repeat modes live in shared preferences and are read back by
 * getShuffleMode and getRepeatMode rather than cached. Track info uses two managed dialogs: a
 * progress dialog whose preparation starts a background fetch, then an info dialog filled from the
 * trackInfo fields, which survive recreation through instance state.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-bar click listener and the adapter's track-click and context-menu
 * callbacks, so refreshList can pass this activity to TrackListAdapter as every listener it needs.
 */
public class Audio236809 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    /**
     * Preferences file for the shuffle and repeat modes. It is separate from getPreferences(),
     * which savePosition and refreshList use for the list scroll row, playback state and current
     * track.
     */
    private static final String PREFS_FILENAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Handed to the cache service in cacheConnection.onServiceConnected, which selects the cache
     * file that service works with for this activity.
     */
    private static final String CACHE_FILENAME = "Audio236809_cache.dat";
    /**
     * File the playlist manager service loads from and saves to; the same name goes with the LOAD,
     * EXPAND and SAVE intents so all three refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio236809_playlist.json";
    /**
     * Key given to the playlist expander both when the playlist is built from resources in
     * onCreate and when it is expanded by the manager, so both paths produce playlists under the
     * same key.
     */
    private static final String PLAYLIST_FOLDER = "Audio236809/playlist_719462_613285_236809";

    /**
     * Instance-state keys for the track-info feature: the item whose fetch was running, the last
     * skipped URI, whether the info dialog was open, its text sections and its scroll offset.
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Instance-state keys for refresh progress that was requested before the menu existed, whether
     * the refresh menu item is kept, whether the playlist is expandable, and the title text under
     * the controls.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_STATUS_KEY = "StatusText";

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog. DIALOG_METADATA is the
     * progress dialog shown while metadata is fetched; DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;

    /**
     * Permission request codes, also stored in pendingRequestCode. setSoundWithPermission and
     * onRequestPermissionsResult map them to RingtoneManager types: 1 to ringtone, 2 to
     * notification, 3 to alarm.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume a pending sound request.
     */
    private static final int CHANGE_SYSTEM_SETTINGS_REQUEST = 50;

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Menu entries are added with the group id as the action and the track index as the item id,
     * so onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int MENU_METADATA = 6;
    private static final int MENU_DOWNLOAD_BACKGROUND = 11;
    private static final int MENU_DOWNLOAD_PAUSED = 12;
    private static final int MENU_DOWNLOAD_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_OVERFLOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DOWNLOAD_DELETE = 19;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * a null field means the receiver is not registered, which keeps onStart from registering
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop when present.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog, set in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, saved on rotation and applied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new results.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog. showTrackInfo sets them, instance state carries them
     * across recreation, and onPrepareDialog hides the heading, divider and text of any section
     * that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is set before DIALOG_METADATA is shown, read by
     * onPrepareDialog to start the fetch, saved with instance state, and cleared when the result
     * arrives, the fetch fails or is cancelled, or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; null when no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI by isNewHtml; a match skips the stream fetch and shows the
     * item's own info straight away. Saved and restored with instance state; volatile makes writes
     * from one thread visible to reads from another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand, rather than one
     * built in place; it decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is sent as the maximum age
     * when loading a saved playlist.
     */
    private static final long TRACK_INFO_AGE_CUTOFF_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Intent extra naming the player type for the audio service; where this activity sets it, the
     * value is STREAM_PLAYER (0).
     */
    private static final String PLAYER_TYPE_KEY = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE";
    private static final int STREAM_PLAYER = 0;

    /**
     * Player connection. On connect it takes the service from the binder, updates the seek bar,
     * resumes blinking if this playlist is paused, and reconciles the service's playlist with
     * currentPlaylist before repainting the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; its get() result is cast
            // and stored without a null check.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is paused on this activity's playlist shows the blinking time display
            // as soon as the screen reconnects.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // When the service has no playlist or an empty one, ours is installed without autoplay
            // so nothing starts playing on connect.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh waiting for the connection plays the first track, then the flag is
                // cleared so this happens once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are repainted from the stored modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it stores the cache service and switches it to this activity's
     * cache file; on disconnect it clears the bound flag and the cache load task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * True while playerConnection is connected. audioService can be null before that, so most code
     * that uses it checks for null first.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Sets a track as ringtone, notification or alarm sound once external-storage write permission
     * is held. The request code and item index are stored first because the answer to a permission
     * prompt arrives later, in onRequestPermissionsResult, which reads them back. Without the
     * permission it shows a rationale first when the system suggests one, or asks directly.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is suggested, the user confirms before the prompt appears.
            // Declining or cancelling resets the pending values to -1, so a later callback has
            // nothing to act on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which still equals
                                        // the requestCode this method was given.
                                        ActivityCompat.requestPermissions(Audio236809.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Asks directly; onRequestPermissionsResult receives the answer under this request
                // code and finishes the job with pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held, so the request code is mapped to a RingtoneManager type and
            // the sound is set now. Example: NOTIFICATION_SOUND_PERMISSIONS_REQUEST (2) becomes
            // TYPE_NOTIFICATION. An unknown code sets nothing.
            switch (requestCode) {
                case ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            // The request is finished, so the pending values return to -1, the 'nothing pending'
            // marker that onActivityResult tests before resuming.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityColors, and the share fallback
     * text uses its display name.
     */
    private int accentColor = -1;
    /**
     * Last text passed to setTrackTitle. It is saved with instance state, and the Stopped and
     * now-playing handlers compare it with the no-track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private ImageButton pauseButton;
    /**
     * Control-bar colors set by applyToolbarColor: activeColor tints play, pause, prev, next and
     * the time texts, and inactiveColor tints the shuffle and repeat indicators when those modes
     * are off.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    /**
     * Created in the constructor, so work posted to it runs on the thread that created the
     * activity, the main thread. showTrackInfo and onPrepareDialog use it to touch dialogs.
     */
    private Handler mainHandler;

    /**
     * Starts the playlist manager service with a LOAD action for the saved playlist file, passing
     * the file name and maxAgeMillis as the maximum age. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.action.LOAD",
                null, this, Audio236809_PlaylistManager.class);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts the playlist manager service with an EXPAND action that turns the resource arrays
     * into a full playlist and saves it afterwards. A template playlist with the key, the stored
     * shuffle and repeat modes and this class name is handed over first; the result comes back as
     * a PLAYLIST_EXPANDED broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236809_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The template goes through a static setter rather than the intent, so it is set before
        // startService is called.
        Audio236809_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids of the four parallel arrays (files, titles, descriptions, track types) are
        // sent, not their contents.
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236809_track_files);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236809_track_titles);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236809_track_descriptions);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236809_track_types);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts refresh progress in the menu; if the menu item does not exist yet,
        // showRefreshAction only records the request for onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Turns a metadata result, possibly TrackMetadata.empty(), into the info dialog's text. Fetch
     * state is cleared at once, and the dialog work is posted to the main thread through
     * mainHandler: the progress dialog is removed and DIALOG_TRACK_INFO shown. Without a handler
     * nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // Clearing these first means onSaveInstanceState no longer records a fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // removeDialog rather than dismiss, so the next fetch gets a freshly created
                    // progress dialog with a new cancel listener.
                    removeDialog(DIALOG_METADATA);

                    // Compared by identity with TrackMetadata.empty(); a real result adds the song
                    // title and a stream-status block.
                    if (result != null && result != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: item title 'Radio' and song title 'Song A' give 'Radio', two
                        // line separators, then 'Song A'. An empty song title leaves just the item
                        // title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream-status block, one line each: online or offline (online is any
                        // nonzero value), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (result.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections; title, stream status and description are the sections that can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top; a restored dialog instead
                    // scrolls to the offset saved in onSaveInstanceState.
                    trackInfoScrollY = 0;

                    // The flag lets onPrepareDialog fill the view and onSaveInstanceState keep its
                    // scroll offset.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the 'listening to' share text for an item. With a title it appends a parenthesised
     * list of whichever of artist, album and year are present, then the URI for remote items.
     * Without a title it uses the URI alone, and a null item gives an empty name. Example: title
     * 'Song', album 'LP', year '1999', no artist gives 'Song (LP, 1999)'.
     */
    private String describeItem(AudioItem item) {
        String name = "";

        if (item != null) {
            name = item.title;

            // With no title, just the URI is used, and neither details nor the remote suffix are
            // added.
            if (name == null || name.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Fields are comma-separated in the order artist, album, year, and absent ones are
                // skipped; with none present no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;

                        if (hasAlbum) {
                            name += ", " + album;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // Remote items carry their URI so the shared text points at the stream; a space
                // separates it from any name.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * The playlist shown in the list and pushed to the audio service. It is null until onCreate
     * builds it or a manager broadcast delivers it, which is why many methods check it first.
     */
    private Playlist currentPlaylist;
    /**
     * When true, the first track plays once both the playlist and the service are ready (see
     * refreshList and the player connection); onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set true when a non-configuration instance is handed out and false in onPause.
     */
    private boolean retaining;
    private CacheLoadTask cacheLoadTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
     * instance state.
     */
    private boolean needRefresh;
    /**
     * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * then shows it, and showing or hiding it clears the flag.
     */
    private boolean progressOnReady;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * -1 means no sound request is waiting. Otherwise these hold the request code and track index
     * to finish after a permission prompt or the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * A single reused toast, so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();
    private static boolean firstRun = true;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Sets defaults before onCreate: both control colors start at the same value until
     * applyToolbarColor replaces them, nothing is bound, the ringtone, notification, alarm and
     * share actions are enabled, and the main-thread handler is created.
     */
    public Audio236809() {
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        canSetRingtone = true;
        canSetNotification = true;
        canSetAlarm = true;
        canShare = true;
        showShareAction = true;
        blinkVisible = false;
        mainHandler = new Handler();
    }

    /**
     * The same click listener receives both OK and Cancel, so it tells them apart by the which
     * argument; a back press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause while this activity's playlist is the one playing and play otherwise, so
     * playback of some other playlist still shows play here. The buttons are looked up once and
     * cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null value counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant the write-settings permission needed on API 23 and later. The request
     * is stored first; OK opens the system screen for this package, and onActivityResult resumes
     * with setSoundWithPermission when the grant now holds. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the system open the write-settings screen
                                // for this app rather than a list of apps.
                                intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                                startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping the playing
     * position. If the service's old playlist differs from currentPlaylist but is the same list,
     * the current track index is carried across; if it is an unrelated list, nothing is changed.
     * Example: the service plays item X at old index 3; if old index 3 no longer holds X, X is
     * searched in the new list by item, then by URI.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                // An old playlist equal to currentPlaylist needs no index mapping, so that branch
                // is skipped.
                if (!oldPlaylist.isEqualTo((Object) currentPlaylist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // The service holds an unrelated playlist; returning here leaves it
                        // untouched rather than replacing it.
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only while it still points at the item the service
                    // is playing; -1 or a mismatch triggers a search in the new list.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A track not found leaves index at -1, which fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state lets the list show playing or paused
                // correctly for the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Installed whenever both service and playlist exist, including when the service had
            // no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and later shows
     * replace that text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the music controls. A swatchColor of -1 means no color was supplied, so the active
     * color comes from the toolbar theme's primary color (or keeps its previous value when there
     * is no toolbar theme); any other value is used as the active color. The inactive color is the
     * theme's secondary color derived from the active one, or equals the active color without a
     * toolbar theme.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeAttributes.getThemeStyle(this, toolbarTheme);
                activeColor = ThemeAttributes.getPrimaryColor(toolbarContext);
            }
        } else {
            activeColor = swatchColor;
        }

        // Shuffle and repeat indicators use a tinted variant of the active color while inactive
        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeAttributes.getThemeStyle(this, toolbarTheme);
            inactiveColor = ThemeAttributes.getSecondaryColor(toolbarContext, activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checking, in order: external storage mounted, a
     * playlist, a valid index, not a live stream, and telephony for the ringtone type. A failed
     * check shows a long toast instead. The service receives the item, the playlist folder and the
     * type, and reports back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Only the fully mounted state passes; a read-only mount is refused as well.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot be set as a sound and get their own message naming the
                    // sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String typeLabel(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * The total-time view is looked up once and cached; a missing view is ignored.
     */
    private void setTotalTime(String display) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(display);
        }
    }

    /**
     * Starts playback of a track: sets the playlist's current index, installs the playlist in the
     * service without autoplay, and sends the play action with the track index. It needs the
     * adapter to have an item at that index and a service reference; otherwise only the index
     * moves. If not bound yet it also binds, and onServiceConnected updates the seek bar.
     */
    private void playTrack(int itemIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }

        // recyclerView is used without a null check, so this must run after onCreate has set it.
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = trackListAdapter != null ? trackListAdapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", itemIndex);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String display) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(display);
        }
    }

    /**
     * Returns the string 'audio_event'.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it survives in instance
     * state and later title checks can compare against it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Negative indexes are ignored; others start playback of the clicked track.
     */
    @Override
    public void onTrackClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. Nothing is added unless currentPlaylist exists and the index
     * is valid. A non-null item gets its title as header and a track-info entry; a null item gets
     * a generic header. Ringtone needs both its switch and telephony; notification, alarm and
     * share need only their switches.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int idx) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(idx)) {

            AudioItem item = currentPlaylist.getItem(idx);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_METADATA, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_RINGTONE, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(MENU_NOTIFICATION_SOUND, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MENU_ALARM_SOUND, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_SHARE, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236809_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared static checker for the 'material' style.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the grant now holds and a request is pending, it
     * continues with the storage-permission step; if not, the pending request is dropped. Every
     * result then reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHANGE_SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar clicks by view id. Play installs currentPlaylist in the service and plays
     * its current index (0 without a playlist). Prev and next go to the service while it plays
     * this playlist, and otherwise just move the selection and redraw the list. Shuffle toggles
     * between sequential and shuffle; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Without a service reference, play, pause and stop do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(PLAYER_TYPE_KEY, STREAM_PLAYER);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                // Any order other than SEQUENTIAL counts as shuffle and switches back to
                // sequential.
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Example: ONE_TRACK becomes ALL_TRACKS and shows the 'repeating all songs' toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks: the group id chooses the action and the item id gives the
     * track index. An item id of -1 or an unknown group goes to the superclass, and the return
     * value reports whether it was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean wasHandled = true;
        int groupId = menuItem.getGroupId();

        int idx = menuItem.getItemId();
        if (idx != -1) {
            switch (groupId) {
                // Sound actions first need write-settings on API 23 and later; when that grant is
                // missing, requestWriteSettings asks and resumes later, otherwise
                // setSoundWithPermission checks storage permission.
                case MENU_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, idx);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, idx);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, idx);
                        } else {
                            requestWriteSettings(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, idx);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND_PERMISSION_REQUEST, idx);
                        } else {
                            requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST, idx);
                        }
                    }
                    break;
                case MENU_SHARE: {
                    if (canShare) {
                        Intent shareIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem item = currentPlaylist.getItem(idx);

                            if (item != null) {
                                String text = describeItem(item);

                                // An empty description falls back to 'listening to' with the
                                // display name of the activity's accent color.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityColors.getDisplayName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // actual fetch for trackInfoItem.
                case MENU_METADATA:
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            item.type.isLive();
                            trackInfoItem = item;
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;

                // Starts a download with autoplay: through the bound cache service if available,
                // else with a DOWNLOAD intent whose AUTOPLAY extra is true. Live and non-cacheable
                // items are skipped.
                case MENU_DOWNLOAD_BACKGROUND:
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the background download but with autoplay off, both in the direct call
                // and in the intent's AUTOPLAY extra.
                case MENU_DOWNLOAD_PAUSED:
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case MENU_DOWNLOAD_CANCEL:
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // when it is not bound.
                case MENU_DOWNLOAD_DELETE:
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_PLAY:
                    playTrack(idx);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PLAY_OVERFLOW:
                    playTrack(idx);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this list and the chosen track is
                // the current one; other tracks are ignored.
                case MENU_PAUSE:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(idx)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(idx)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resetting the current track also seeks the player to 0 and, with the cache
                // service, clears its saved progress; for another track only the saved progress is
                // cleared, which needs the cache service. The list is redrawn when something
                // changed.
                case MENU_RESET_POSITION:
                    if (audioService != null && currentPlaylist != null) {
                        boolean needsUpdate = false;

                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getTrackUri(idx), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getTrackUri(idx), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    wasHandled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            wasHandled = super.onContextItemSelected(menuItem);
        }

        return wasHandled;
    }

    /**
     * Inflates the controls, wires the listeners, restores track-info and refresh state, then
     * obtains a playlist. With no load running, an expandable playlist is requested from the
     * manager and arrives by broadcast, while a plain one is built at once from the resource
     * arrays. With a load already running, it only recomputes expandability on a fresh start and
     * resumes refresh progress if the manager is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236809_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout; an inflated id of
        // NO_ID lets the inflated view keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, since it starts at -1 and is kept across later calls.
        if (accentColor == -1) {
            accentColor = ActivityColors.resolve(this);
        }

        boolean isShoutcast = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch in progress or an open info dialog at save time sets the local flag, which
            // makes the load below use a maximum age of 0 instead of one day.
            if (trackInfoItem != null) {
                isShoutcast = true;
            } else if (showingTrackInfo) {
                isShoutcast = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TRACK_STATUS_KEY);
            // Restores the title through setTrackTitle so the view shows it, not just the field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // A load already running, as when the activity is recreated, is not started again.
        if (!Audio236809_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236809_track_types,
                    R.array.Audio236809_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // Maximum age is 0 when track info was involved, otherwise one day (86,400,000
                // ms).
                maxAge = 0;
                if (!showingTrackInfo && !isShoutcast) {
                    maxAge = TRACK_INFO_AGE_CUTOFF_MILLISECS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Audio236809_track_files,
                        R.array.Audio236809_track_titles,
                        R.array.Audio236809_track_descriptions,
                        R.array.Audio236809_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else  {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236809_track_types,
                        R.array.Audio236809_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio236809_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog, and both OK and cancel clear showingTrackInfo. The metadata dialog is
     * an indeterminate progress dialog whose cancel stops the running task and removes the dialog
     * so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running; a cancel after the result
                        // arrived leaves the state showTrackInfo set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefresh and remembered so progress can be shown; a progress request
     * recorded before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through a base-class overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch and drops the item and service references after the
     * superclass has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Shuffle choices leave handled false, so the superclass also sees
     * them; repeat choices count as handled only when a playlist exists. Share builds text from
     * the service's track, else the playlist's current item, else a generic line. Refresh saves
     * the scroll position and starts expansion again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                handled = false;
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                handled = false;
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                handled = false;
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String trackTitle = "";

                // From the service: 'listening to' plus the track title unless it is the no-track
                // placeholder, then the URI for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += selectedItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackTitle = describeItem(currentPlaylist.getCurrentItem());
                }

                // With neither a track nor a selection, the text names the activity's accent color
                // display name.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityColors.getDisplayName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                savePosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills each section from the
     * trackInfo fields and hides the heading, divider and text of empty ones. For metadata it
     * starts the fetch for trackInfoItem: live items use HtmlFetchTask unless their URI matches
     * lastBadHtml, assets use AssetFileTask, and other items LocalMetadataTask, each reporting to
     * a callback built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set; otherwise the view keeps its earlier
            // text.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved in onSaveInstanceState.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView target = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are fetched by URI for their stream status.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        TrackMetadataFetcher.FetchListener listener = new Audio236809MetadataFetchCallback(this, item);

                        trackInfoItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    TrackInfoListener listener = new Audio236809TrackInfoCallback(this, item);

                    trackInfoItem = item;
                    boolean exceptionCaught = false;

                    // Asset items open a file descriptor here, on the calling thread, before the
                    // task runs; an IOException is reported below.
                    if (item.isAsset()) {
                        AssetFileTask assetTask = new AssetFileTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;

                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and url "a.mp3" open "music/a.mp3". An empty or null folder
                            // opens the URL as is, as does a playlist still loading.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            exceptionCaught = true;
                            e.printStackTrace();
                        }
                    } else {
                        // Other items hand their URI to a background task that reads the metadata.
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }

                    // The asset could not be opened: fetch state is cleared, then the dialog
                    // removal and an error toast are posted so they run after this prepare call
                    // returns.
                    if (exceptionCaught) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_METADATA);
                                    Toast.makeText(Audio236809.this,
                                        R.string.could_not_get_track_info,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed through the same posted
                // error path.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_METADATA);
                            Toast.makeText(Audio236809.this,
                                R.string.could_not_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; a repeat mode
     * outside the three cases checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder order = getShuffleMode();
                menuItem = subMenu.findItem(order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resourceId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request: when granted, sets the sound for pendingItemIndex
     * with the type matching the request code. Empty or denied results set nothing. Unknown codes
     * go to the superclass, and the pending values are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset the pending request info
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the stopped state: for an expandable playlist, refreshes ads and, by the manager's
     * status, expands again (EXPANDED) or reloads with a one-day limit (SAVED); other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio236809_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == status) {

                startPlaylistExpand();
            } else if (PlaylistStatus.SAVED == status) {
                startPlaylistLoad(TRACK_INFO_AGE_CUTOFF_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change before the superclass
     * supplies the instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the item being fetched, the last skipped URI, dialog
     * visibility and texts, refresh flags, expandability and the title text. The scroll offset is
     * read from the dialog's scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, progressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(TRACK_STATUS_KEY, statusText);
    }

    /**
     * Stores the first fully visible row (0 when none is, RecyclerView.NO_POSITION) and, with a
     * playlist, its playback state name and current index in the activity's own preferences.
     * refreshList scrolls back to that row; commit() writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);

                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item records with the list. It
     * clears the cached flag when caching is off or the file is gone, starts queued downloads when
     * auto-download is on, marks stale playing or streaming entries as stopped, and records the
     * play state of the service's current item. It returns whether any record changed so
     * onPostExecute can redraw. It reaches the activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio236809 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Caching and auto-download preferences are read once per pass.
                boolean enforceKeepCached = CachePreferences.isCacheEnabled();
                boolean enforceDownloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in so no row matches
                    // the current one.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemIndex;
                    int itemCount;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (itemCount = activity.currentPlaylist.size(), itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.cached) {
                                    // A cached flag survives only when caching is enabled and the
                                    // file exists at the service's path; otherwise it is cleared.
                                    boolean shouldBeUncached = true;
                                    if (enforceKeepCached) {
                                        if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
                                            File cachedFile = new File(activity.audioCacheService.getFilePath(fileName));
                                            if (cachedFile.exists()) {
                                                shouldBeUncached = false;
                                            }
                                        }
                                    }
                                    if (shouldBeUncached) {
                                        activity.audioCacheService.setItemCached(fileName, false);
                                        needsRefresh = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // With auto-download on, a queued item that is cacheable and not
                                // live starts downloading without autoplay.
                                if (enforceDownloadQueued && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !matchesCurrentItem) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isPlaylistPlaying) {
                                if (matchesCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                            needsRefresh = true;
                                        } else {
                                            activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                            needsRefresh = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the cached flags are checked.
                    for (int itemCount = activity.currentPlaylist.size(), itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.cached) {
                                    boolean shouldBeUncached = true;

                                    if (enforceKeepCached) {
                                        if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
                                            File cachedFile = new File(activity.audioCacheService.getFilePath(fileName));
                                            if (cachedFile.exists()) {
                                                shouldBeUncached = false;
                                            }
                                        }
                                    }

                                    if (shouldBeUncached) {
                                        activity.audioCacheService.setItemCached(fileName, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed and unboxed again in onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean needsRefresh = (Boolean) obj;
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (needsRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean blinkVisible;
    /**
     * Per-action switches tested both when building the context menu and when handling a pick; the
     * constructor enables them.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * Set when a bind was requested, so onStart does not bind twice and onStop unbinds before the
     * connection arrives too.
     */
    private boolean bindRequested;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blinks the current-time text while paused: each run shows the view if blinkVisible is set
     * and hides it otherwise, then flips the flag. stopBlink leaves it visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service once a second. It reposts itself only while
     * the service is playing, so a pause ends the loop, and a null seekBar, as after onStop, ends
     * it too. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops the blink and makes the time view visible; it does nothing until the time view has
     * been found.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles player broadcasts, but only while the service is playing this activity's playlist,
     * so playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    intent.getIntExtra(PLAYER_TYPE_KEY, 0);

                    // valueOf throws on an unknown or null state string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: show the service's title and the pause button, stop blinking
                        // and reset progress to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlink();
                            break;
                        }

                        // Paused: show play and start blinking the time.
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        }

                        // Stopped: reset progress and buttons; the title is blanked unless it
                        // already shows the no-track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlink();

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        }
                    }

                    // Every state change redraws the list so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The local variable shadows the field, which is read through
                    // Audio236809.this. Empty text becomes the no-track string; while stopped, new
                    // text is blanked unless the current title is already the no-track
                    // placeholder.
                    String statusText = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio236809.this.statusText != null) {
                        if (!Audio236809.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    setTrackTitle(statusText);
                } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both take the manager's playlist,
     * apply the stored modes, merge it into the service with applyPlaylist and refresh the list
     * and indicators; LOADED also saves it, updates the seek bar and restarts blinking, while
     * EXPANDED hides refresh progress. NOT_LOADED falls back to expansion, and ERROR hides
     * progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistApplied = false;
                AudioService audioService = Audio236809.this.audioService;

                // Decided before currentPlaylist changes: the service has no playlist or the same
                // list, so the new instance may replace it directly below.
                if (audioService != null) {
                    Playlist selectedPlaylist = audioService.getPlaylist();
                    if (selectedPlaylist == null || selectedPlaylist.isSameAs(currentPlaylist)) {
                        playlistApplied = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist playlist = Audio236809_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.order = shuffleMode;
                    applyPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistState();
                    if (playlistApplied) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    audioService = Audio236809.this.audioService;
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion instead.
                startPlaylistExpand();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistApplied = false;
                AudioService audioService = Audio236809.this.audioService;

                if (audioService != null) {
                    Playlist selectedPlaylist = audioService.getPlaylist();
                    if (selectedPlaylist == null || selectedPlaylist.isSameAs(currentPlaylist)) {
                        playlistApplied = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist playlist = Audio236809_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.order = shuffleMode;
                    applyPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistApplied) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Refresh progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the order on both our playlist and the service's, shuffling each when turning shuffle
     * on. The service's copy is reshuffled only if its order differs from ours or we have none,
     * keeping both in matching order. The mode is then stored by name and the optional text is
     * toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String text) {
        if (currentPlaylist != null) {
            currentPlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                boolean needsShuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(Audio236809.PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf.
                editor.putString(Audio236809.PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE gets the active color; SEQUENTIAL and any other order get the plain shuffle icon in
     * the inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored order, defaulting to SEQUENTIAL when nothing was stored; valueOf throws if
     * a stored name is not a constant. The playlist, service and SEQUENTIAL fallbacks apply only
     * when preferences cannot be obtained.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(Audio236809.PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.PlaylistOrder.valueOf(sharedPreferences.getString(Audio236809.PLAYLIST_MODE_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.order;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Pushes the mode to the service and the playlist, repaints the indicator, stores the mode by
     * name and toasts the optional text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(Audio236809.PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio236809.REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color; OFF and other values show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; the playlist, service and OFF fallbacks
     * apply only when preferences cannot be obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(Audio236809.PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String preferred = sharedPreferences.getString(Audio236809.REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(preferred);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Expands the refresh item's action view to show progress; without the menu item yet, it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and clears any recorded request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressOnReady = false;
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks up the seek bar on each call. While the service plays this playlist, it enables the
     * bar, sets its maximum to the duration and the time labels (0:00 for -1), starts
     * progressUpdater if playing, installs a seek listener and sets play or pause. Otherwise it
     * disables the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set here only when the cached view was cleared, as after
                    // playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; setProgress calls from the updater
                        // arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands currentPlaylist to the manager through its static setter, then starts the SAVE action;
     * the intent carries only the file name, so the playlist is set before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.action.SAVE",
                null, this, Audio236809_PlaylistManager.class);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio236809_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as listener, or swaps in the current
     * playlist, then scrolls to the row savePosition stored. A pending refresh plays the first
     * track when the player is stopped, or paused on another playlist, and is then cleared.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio236809));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (trackListAdapter != null) trackListAdapter.setPlaylist(currentPlaylist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                boolean isSamePlaylist = currentPlaylist.isSameAs(playlist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The field is copied into a local so the null check and the call use the same reference.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService audioService = this.audioService;
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the default play mode, binds the player once with the START action and stream player
     * type, registers the three receivers if they are not registered, then updates the seek bar.
     * onStop reverses these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Class serviceClass = AudioService.class;
            Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START",
                    null, Audio236809.this, serviceClass);
            intent.putExtra(PLAYER_TYPE_KEY, STREAM_PLAYER);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236809.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds, unregisters the receivers, drops cached views so they are looked up
     * again, and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio236809_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null seekBar also ends progressUpdater at its next run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch other than -1 colors the control bar's background; the title text color then
     * becomes the active color, and -1 there falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int titleTextColor) {
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout; onCreate expects it to hold the recycler, the
     * music_controls stub and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
