/*
 * Shows one audio playlist in a RecyclerView and plays it through a bound AudioService, sending
 * the service play, pause, stop, next and previous intents and reflecting its broadcasts in the
 * seek bar, buttons and title. The playlist is built from resource arrays in onCreate or, when it
 * can be expanded, loaded or expanded by the Audio236816_PlaylistManager service, whose broadcasts
 * PlaylistManagerReceiver turns into a playlist that is synced with the audio service. onStart
 * binds the service and registers three receivers; onStop unbinds, unregisters and saves. Shuffle
 * and repeat modes are kept in shared preferences and applied to both playlist copies.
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
import android.support.v4.content.ContextCompat;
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
 * Takes the transport and mode button clicks through onClick, and the track adapter's row clicks
 * and context-menu requests through onTrackClick and onTrackContextMenu. Every context-menu entry
 * it adds uses a CONTEXT_MENU_* value as its group id and the row position as its item id, and
 * onContextItemSelected reads them back in that way.
 */
public class Audio236816 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    /*
     * Definitions
     */

    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These CONTEXT_MENU_* values are menu group ids: onContextItemSelected switches on
     * getGroupId() while the item id carries the row position, so each value must stay distinct
     * for its case to be reached.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYLIST = 16;
    private static final int CONTEXT_MENU_STOP_PLAYLIST = 17;
    private static final int CONTEXT_MENU_RESET_PLAYLIST = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;

    /**
     * Sent as EXTRA_PLAYER_TYPE with the start intent in onStart and with the play intent in
     * onClick.
     */
    private static final int PLAYER_TYPE = 0;

    /**
     * Managed-dialog ids: showDialog(DIALOG_TRACK_INFO_PROGRESS) starts the metadata fetch from
     * onPrepareDialog, and showTrackInfo later removes that dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * REQUEST_PERMISSION_RINGTONE_SETTINGS is the startActivityForResult code for the system
     * write-settings screen; the other three serve both as runtime-permission request codes and as
     * the sound kind held in permissionRequestCode, which requestPermissionThenSetSound and
     * onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int REQUEST_PERMISSION_RINGTONE_SETTINGS = 50;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Bundle key for statusText, the last text put in the track-title view; onCreate passes it
     * back through setTrackTitle.
     */
    private static final String KEY_STATUS = "StatusText";

    /**
     * 86,400,000 ms is 24 hours; it is the maximum age of a saved playlist passed to loadPlaylist,
     * except that onCreate passes 0 while a track-info dialog is showing or pending.
     */
    private static final long PLAYLIST_MAX_CACHE_AGE_MS = 86400000L;
    /**
     * Set as the key of every PlaylistExpander built here, so the playlists from onCreate and
     * expandPlaylist carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio236816/playlist_719462_613285_236816";
    /**
     * PLAYLIST is the file name sent with every load, expand and save request to the playlist
     * manager; CACHE is the file the cache service is switched to each time it connects.
     */
    private static final String PLAYLIST = "Audio236816_playlist.json";
    private static final String CACHE = "Audio236816_cache.dat";

    /**
     * Keys in the activity's own getPreferences store: savePlaylistState writes all three, and
     * refreshList reads LIST_INDEX back to scroll the list to the row that was first fully
     * visible.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Shared-preferences file holding the shuffle and repeat modes as enum names; setShuffleMode
     * and setRepeatMode write them and getShuffleMode and getRepeatMode parse them with valueOf.
     */
    private static final String AUDIO_PREFS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes each one and onCreate reads
     * them back, so the track-info dialog text, its scroll offset and the refresh-progress flags
     * survive recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extras shared with the audio and cache services: EXTRA_TRACK_INDEX picks the track to
     * play, and EXTRA_FROM_URI with EXTRA_AUTOPLAY go with the cache download and delete intents
     * sent when no cache service is bound.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY";

    /**
     * ACTION_AUDIO_START is the intent onStart binds with; the two cache actions are sent as
     * service intents only when cacheService is null.
     */
    private static final String ACTION_AUDIO_START = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE";

    /**
     * Actions AudioServiceReceiver is registered for in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR";

    /**
     * Actions SetRingtoneReceiver is registered for, plus the extras setAsSound puts on the
     * SetRingtoneService intent.
     */
    private static final String RINGTONE_SET = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions and extras for requests to Audio236816_PlaylistManager and the broadcasts
     * PlaylistManagerReceiver listens for; a PLAYLIST_ERROR broadcast carries a PlaylistStatus
     * name in PLAYLIST_EXTRA_STATUS.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236816.PlaylistManager.broadcast.ERROR";

    /**
     * -1 in both means no sound request is pending; otherwise they hold the REQUEST_PERMISSION_*
     * kind and the list position while a confirm dialog, a runtime-permission prompt or the
     * write-settings screen is open, and the handlers put both back to -1 once the request is
     * answered.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;
    /**
     * Switches for the context-menu entries; each one also guards its case in
     * onContextItemSelected. shareAsAction keeps the share item on the toolbar as an icon instead
     * of removing it.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareAsAction = true;

    /*
     * Private member variables
     */

    private AudioService audioService;
    /**
     * When true, the next refreshList or service connection that has a playlist starts track 0 and
     * clears the flag; onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * The activity's playlist; on service connect it is replaced by the service's own instance
     * when isSameAs matches, and PlaylistManagerReceiver replaces it with each loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The refresh item whose action view is expanded to show progress; null before the menu is
     * created or when onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu shows the
     * progress once it finds refreshMenuItem; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists in onCreate and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager; it
     * gates loading in onCreate, saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Reused by showToast so successive messages replace the text of one toast.
     */
    private Toast toast = null;

    /**
     * serviceBindRequested is set before bindService so onStart does not bind again before
     * onServiceConnected sets serviceBound; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by cacheServiceConnection; the rest of the class tests cacheService for null instead.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private boolean retainedOnConfigChange;
    private static boolean initialLoadDone = true;
    /**
     * cacheTask is cancelled and dropped in onStop; trackCache is dropped when the cache service
     * disconnects.
     */
    private CacheLoadTask trackCache;
    private CacheSyncTask cacheTask;
    /**
     * Views looked up lazily; seekBar and trackTitleView are nulled in onStop, and trackTitleView
     * also in playTrack, so the next updateSeekBar fetches the title from the service again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Tints for active and inactive controls; applyToolbarColors replaces both from the toolbar
     * theme or the given colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate resolves it through ActivityColors, and both share paths
     * use it for the fallback display name.
     */
    int themeColor = -1;
    /**
     * Track-info dialog state kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry it across recreation; trackInfoScrollY is the description
     * scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching; set by the context-menu choice and cleared
     * by showTrackInfo, a cancel, an asset that fails to open or onDestroy.
     */
    AudioItem pendingTrackItem;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewTrackInfoHtml and saved under LAST_BAD7_HTML; volatile, so a read on any
     * thread sees the latest write.
     */
    volatile String lastTrackInfoHtml;

    /**
     * One checker shared by every instance of this activity, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * Flipped on each blink tick; it starts false, so the first tick hides the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService: it takes the service out of the ServiceBinder's reference,
     * refreshes the seek bar, restarts blinking if the service is paused on this list, then
     * reconciles the two playlists and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service paused on this playlist gets the blinking time display straight away,
            // matching what the Paused broadcast does later.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service with a null or empty playlist gets this activity's playlist; a service
            // already holding the same list keeps its instance, which this activity and its
            // adapter then adopt; a service holding a different list is left alone, so its
            // playback goes on.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    /* The service doesn't have a playlist. */
                    audioService.setPlaylist(playlist);
                    // Each hand-over resets startIndex to 0 and turns autoplay off, the same pair
                    // of calls playTrack makes.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    /* The service already has a playlist. */
                    boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
                    if (playlistsMatch) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the service starts the first track now and clears
                // the flag.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect points the service at this activity's cache
     * file CACHE.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile(CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackCache = null;
        }
    };

    /**
     * Tick action for BlinkController: it shows the current-time text when blinkVisible is set and
     * hides it otherwise, then flips the flag, so from false the text goes hidden, shown, hidden
     * and so on. Code that stops the blinking sets the view VISIBLE itself, because a tick may
     * have left it hidden.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = ! blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service position: it updates the seek bar and time text and re-posts itself after
     * 1000 ms only while the service is playing, so a pause or stop ends the loop until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the time text then reads
                    // 0:00.
                    boolean inRange = (position != -1);
                    if (inRange) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Private methods
     */

    private String describeItem(AudioItem item) {
        // Builds the share text for an item: its title, then the non-empty ones of artist, album
        // and year in parentheses joined by commas, then the URI for a remote item. With title T,
        // artist A, no album and year Y the description is T (A, Y), which is then placed in the
        // listening_to string. A null item gives an empty description.
        String description = "";
        boolean playlistHasReasonableTitle;
        if (item != null) {
            String title = item.title;
            playlistHasReasonableTitle = (title != null && title.length() > 0);
            if (playlistHasReasonableTitle) {
                /* The title of the playlist item seems reasonable to use as a title. */
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);
                if (artistAvailable || albumAvailable || yearAvailable) {
                    // Parentheses are added only when at least one of the three parts is present,
                    // and the first present part opens the list without a leading comma.
                    description += " (";
                    if (artistAvailable) {
                        description += artist;
                        if (albumAvailable) {
                            description += ", " + album;
                        }
                        if (yearAvailable) {
                            description += ", " + year;
                        }
                    } else if (albumAvailable) {
                        description += album;
                        if (yearAvailable) {
                            description += ", " + year;
                        }
                    } else if (yearAvailable) {
                        description += year;
                    }
                    description += ")";
                }
                // Remote items append their URI after a space even when a title was used.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                /* The track title from the playlist was blank. */
                String url = item.uri;
                playlistHasReasonableTitle = (url != null && url.length() > 0);
                if (playlistHasReasonableTitle) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void requestPermissionThenSetSound(int specificType, int position) {
        // Stores the sound kind and position first, because the dialog callbacks and
        // onRequestPermissionsResult run later and read them from the fields. Without storage
        // permission it explains through a confirm dialog or asks at once; with permission it sets
        // the sound directly and clears the pending values.
        permissionRequestCode = specificType;
        permissionRequestExtra = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, OK asks for the permission, while Cancel, any
            // other button or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound kind, so
                                        // onRequestPermissionsResult lands in the matching case.
                                        ActivityCompat.requestPermissions(Audio236816.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        specificType);
            }
        } else {
            // Maps the request kind to its RingtoneManager type; any other code sets nothing.
            switch(specificType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }

    private boolean hasNewTrackInfoHtml(String newHtml) {
        // True only for a non-null value that differs from lastTrackInfoHtml; null gives false, so
        // onPrepareDialog starts no fetch for a null URI.
        return newHtml != null && !newHtml.equals(lastTrackInfoHtml);
    }

    private boolean isCachedFileOnDisk(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise asks the
        // cache service for the file path and checks that the file exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private static String eventName() {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String ringtoneTypeName(int type) {
        // Display name for a RingtoneManager type, used in setAsSound's toasts; any type other
        // than ringtone, notification or alarm throws IllegalArgumentException, and setAsSound is
        // only called with those three.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                String message = "Invalid type: " + type;
                throw new IllegalArgumentException(message);
        }
        return name;
    }

    private void requestPermissionThenSetWriteSettings(int specificType, int position) {
        // Used when the app may not change system settings: stores the pending kind and position,
        // and on OK opens the system write-settings screen for this app with
        // REQUEST_PERMISSION_RINGTONE_SETTINGS so onActivityResult can resume the request; Cancel
        // or dismissal clears it.
        permissionRequestCode = specificType;
        permissionRequestExtra = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                                startActivityForResult(intent, REQUEST_PERMISSION_RINGTONE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                    }
                }
        );
    }

    private void loadPlaylist(long maxCacheAgeMS) {
        // Asks the playlist manager service to load the saved playlist file, passing the oldest
        // age in milliseconds it should accept; PlaylistManagerReceiver handles the reply, and a
        // PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
        Intent intent = new Intent(
                PLAYLIST_ACTION_LOAD, null, this,
                Audio236816_PlaylistManager.class);
        intent.putExtra(
                PLAYLIST_EXTRA_FILENAME, PLAYLIST);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE,
                maxCacheAgeMS);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem playlistItem, TrackMetadata metadata) {
        // When metadata is present and is not the object TrackMetadata.empty() returns, a
        // non-empty song title is appended to the item title after two line separators, so title T
        // and song S give T, a blank line, then S; the stream section lists online status, current
        // and unique listeners, peak, maximum and bitrate on separate lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String blankLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = playlistItem.title + blankLine + blankLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = playlistItem.title;
            }
            trackInfoShoutcast =
                    (
                            (metadata.online == 0) ?
                                    getString(R.string.metadata_status_offline) :
                                    getString(R.string.metadata_status_online)
                    )
                            + blankLine
                            + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners
                    )
                            + blankLine
                            + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners
                    )
                            + blankLine
                            + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners
                    )
                            + blankLine
                            + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate
                    );
        } else {
            // Without metadata only the item title is shown and the stream section is emptied,
            // which hides it.
            trackInfoTitle = playlistItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playlistItem.description;
    }

    void showTrackInfo(
            final AudioItem playlistItem,
            final TrackMetadata metadata
    ) {
        // Clears the task and pending item at once, then posts the dialog work to the handler so
        // the dialog calls run on its thread whichever thread calls this; the posted step removes
        // the progress dialog, fills the fields, resets the description scroll to the top and
        // shows the info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(playlistItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackInfoHtml(playlistItem.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder newMode) {
        // SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any
        // other order reset the shuffle drawable and use inactiveColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder newMode, String feedback) {
        // Sets the order on this activity's playlist and shuffles it for SHUFFLE, then applies the
        // same order to the service's playlist, redraws the indicator, stores the mode name and
        // shows the optional feedback toast.
        if (playlist != null) {
            playlist.order = newMode;
            if (newMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.order = newMode;
            if (newMode == Playlist.PlaylistOrder.SHUFFLE) {
                // The service's playlist is shuffled only when this activity has no playlist or
                // hasSameOrder reports that the two orders differ.
                boolean shuffleCurrent =
                        (playlist == null) || !currentPlaylist.hasSameOrder(playlist);
                if (shuffleCurrent) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // commit() writes before returning, so a following getShuffleMode reads the new value.
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
        if (preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        // OFF shows the plain repeat drawable in inactiveColor, ONE_TRACK the repeat-one drawable
        // in activeColor, ALL_TRACKS the plain drawable in activeColor, and any other value falls
        // back to the OFF look.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String feedback) {
        // Sends the mode to the service and sets it on this activity's playlist, then redraws the
        // indicator, stores the mode name and shows the optional feedback toast.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
        if (preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener responseListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // the cancel listener covers dismissal by back-press or outside touch, where neither
        // button is clicked.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, responseListener).setNegativeButton(android.R.string.cancel, responseListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Treats the player as not playing unless the service is on this activity's list, then
        // shows exactly one of the play and pause buttons, looking each up on first use.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Carries the service's current track over to a newly loaded playlist and hands the playlist to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist is not equal to this activity's playlist field, a
                // service list that isSameAs rejects against the new playlist ends the method
                // before any hand-over; otherwise the service's current track is carried over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI, and -1 means not found. A playing track at index 3
                    // that sits at index 5 of the reloaded list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a playlist and the
                // method did not return early.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the lists match; the new playlist
            // becomes the service's playlist with its start index reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Ignores null or empty messages and reuses one short Toast, replacing its text on each
        // call.
        if (message!= null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio236816.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looks the view up on first use and does nothing if the layout has no total-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyToolbarColors(int color) {
        // -1 means take the active colour from the toolbar theme's primary colour, and if the
        // theme attribute is missing the previous activeColor stays; any other value is used as
        // given.
        if (color == -1) {
            int style = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, style));
            }
        } else {
            this.activeColor = color;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour when a toolbar theme is set.
        this.inactiveColor = this.activeColor;
        int style = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, style), this.activeColor);
        }
        // Transport buttons, the title and both time texts take the active colour; the shuffle and
        // repeat indicators take the inactive one until their update methods retint them by mode.
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView) this.findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(this.activeColor);
        }
    }

    private void setAsSound(int position, int type) {
        // Checks in order that external storage is mounted, a playlist exists and the position
        // holds an item. Live streams are refused; a ringtone is only set on a device with a phone
        // radio, while notification and alarm sounds are allowed anywhere. The work goes to
        // SetRingtoneService with the item, the playlist folder and the type, and each failed
        // check shows its own long toast.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (
                            isCellPhone() ||
                                    type != RingtoneManager.TYPE_RINGTONE
                            ) {
                        Intent intent = new Intent(Audio236816.this, SetRingtoneService.class);
                        intent.putExtra(
                                RINGTONE_EXTRA_AUDIO_ITEM,
                                item
                        );
                        intent.putExtra(
                                RINGTONE_EXTRA_AUDIO_FOLDER,
                                playlist.folder
                        );
                        intent.putExtra(
                                RINGTONE_EXTRA_RINGTONE_TYPE,
                                type
                        );
                        startService(intent);
                    } else {
                        Toast.makeText(
                                Audio236816.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            Audio236816.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio236816.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio236816.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // Marks the index as current on this activity's playlist, then proceeds only when the
        // adapter has an item there and the service is set: it hands the playlist over, sends the
        // play intent with the index, drops trackTitleView so updateSeekBar fetches the new title,
        // and binds if not yet connected or refreshes the seek bar otherwise.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio236816.this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The bind uses the play intent, and its onServiceConnected refreshes the seek
                    // bar.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service is set and Playlist.isSameAs says it holds this activity's list;
        // most UI updates here depend on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the service is playing. The activity field must be set before
     * execute. The result is a Boolean saying whether any record changed, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio236816 activity;

        @Override
        protected final void onPostExecute(Object results) {
            Boolean cacheChanged = (Boolean) results;
            if (!isCancelled()) {
                if (cacheChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Nothing is checked without both a playlist and a cache service; CachePreferences
            // decides whether cached files are kept and whether queued items download
            // automatically.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean preserve = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no track here matches it.
                    if (playlistsMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The loop stops early once cancelled; onStop cancels the task.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrentItem = item.isSameAs(currentItem);
                                /* Check if the item was cached, and no longer exists on
                                   the SD card. */
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached is cleared unless caching is enabled and
                                // the file still exists on disk.
                                if (cacheItem.cached && !(preserve && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setItemCached(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live item starts
                                // downloading; otherwise a PLAYING or STREAMING record is reset to
                                // STOPPED unless it is the current track of the service's list.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(
                                                item.uri, false, false
                                        );
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !thisIsCurrentItem)) {
                                        /* Reset item state to STOPPED if it is currently PLAYING or
                                           STREAMING but it should not be. */
                                    activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED
                                    );
                                    cacheChanged = true;
                                }
                            }
                                /* Update the playing and paused states of the current item. */
                            if (playlistsMatch && thisIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING
                                        );
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING
                                        );
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED
                                    );
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags are checked.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                                /* Check if the item was cached and no longer exists on
                                   the SD card. */
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(preserve && activity.isCachedFileOnDisk(uri))) {
                                activity.cacheService.setItemCached(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }
    }

    /**
     * Builds the screen in order: inflates the music controls, wires the buttons and the list,
     * restores saved state, then gets a playlist by one of three paths. Saved state must be read
     * first, because showingTrackInfo and pendingTrackItem decide the maximum cache age passed to
     * loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236816_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if
            // inflation returns nothing the stub is hidden.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the list: several methods here call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ActivityColors.resolve(this);
        }
        if (savedInstanceState != null) {
            // Restores the dialog fields and flags, and pushes the saved status text back into the
            // title view.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }
        refreshPending = false;
        // While the playlist manager is still loading, no new load starts; on a fresh start
        // expandability is worked out from the resource arrays, after recreation the saved flags
        // stay, and the refresh progress is shown if the manager is expanding.
        if (Audio236816_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio236816_track_types,
                        R.array.Audio236816_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio236816_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable playlists are loaded through the manager, accepting a saved copy up to 24
            // hours old unless a track-info dialog is showing or pending, when 0 is passed.
            // Otherwise the playlist is built at once from the four resource arrays with the
            // stored shuffle and repeat modes, and the list is filled.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio236816_track_types,
                    R.array.Audio236816_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxCacheAge =
                        ( ! showingTrackInfo &&
                                pendingTrackItem == null
                        ) ?
                                PLAYLIST_MAX_CACHE_AGE_MS :
                                0;
                loadPlaylist(maxCacheAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio236816.this);
                builder.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        Audio236816.this,
                        R.array.Audio236816_track_files,
                        R.array.Audio236816_track_titles,
                        R.array.Audio236816_track_descriptions,
                        R.array.Audio236816_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady passes a
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset; OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels the running task, clears the pending item and removes
     * the dialog, so the next showDialog creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the fields and
     * hides a section, with its heading and divider, when its text is null or empty. For the
     * progress dialog it starts the metadata fetch for pendingTrackItem, storing the task in
     * trackInfoTask so a cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the dialog has laid out the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams fetch the stream's HTML only when the URI differs from
                // lastTrackInfoHtml; otherwise the info dialog opens at once with empty metadata.
                boolean isLiveStream = item.type.isLive();
                if (isLiveStream) {
                    boolean timeForNewRequest = hasNewTrackInfoHtml(item.uri);
                    if (timeForNewRequest) {
                        pendingTrackItem = item;
                        TrackMetadataFetcher.FetchListener callback = new MetadataFetchCallback(this, item);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks read tags from the file: assets through an AssetFileDescriptor,
                    // everything else by URI.
                    pendingTrackItem = item;
                    TrackInfoListener callback = new Audio236816TrackInfoCallback(this, item);
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetFileTask assetFileTask = new AssetFileTask(callback);
                        trackInfoTask = assetFileTask;
                        try {
                            // Asset paths are prefixed by the playlist folder when there is one:
                            // folder audio and URI a.mp3 give audio/a.mp3.
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetFileTask.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio236816ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalMetadataTask metadataTask = new LocalMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText, which is saved across recreation and compared with the
        // no_track string by the receivers, then shows it if the title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the four resource arrays and save
        // the result to PLAYLIST. Before sending, it gives the manager a playlist built with this
        // screen's key, stored modes and class name through setCurrentPlaylist; the refresh
        // progress then shows until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Context context = getApplicationContext();
        Intent intent = new Intent(
                PLAYLIST_ACTION_EXPAND, null, context,
                Audio236816_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio236816.this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio236816_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                PLAYLIST_EXTRA_FILES_RES_ID,
                R.array.Audio236816_track_files);
        intent.putExtra(
                PLAYLIST_EXTRA_TITLES_RES_ID,
                R.array.Audio236816_track_titles);
        intent.putExtra(
                PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio236816_track_descriptions);
        intent.putExtra(
                PLAYLIST_EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio236816_track_types);
        intent.putExtra(
                PLAYLIST_EXTRA_FILENAME, PLAYLIST);
        intent.putExtra(
                PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        // Creates the adapter on first use, with this activity as context and both listeners, and
        // afterwards only swaps its playlist; the list is then scrolled to the position
        // savePlaylistState stored, 0 if none.
        if (recyclerView!= null) {
            RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
            TrackListAdapter adapter;
            if (existingAdapter == null) {
                adapter =
                        new TrackListAdapter(
                                Audio236816.this,
                                Audio236816.this,
                                Audio236816.this,
                                playlist,
                                R.layout.audio_list_row_audio236816
                        );
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (TrackListAdapter) existingAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list; in both cases the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                boolean loadNewPlaylist =
                        audioService.isStopped() ||
                                (audioService.isPaused() && ! playlistsMatch);
                if (loadNewPlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from a resource array and returned to the base
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236816_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void requestPermissionThenSetRingtone(int position) {
        // These three wrappers fix the sound kind passed to requestPermissionThenSetSound.
        requestPermissionThenSetSound(REQUEST_PERMISSION_RINGTONE, position);
    }

    private void requestPermissionThenSetNotificationSound(int position) {
        requestPermissionThenSetSound(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
    }

    private void requestPermissionThenSetAlarmSound(int position) {
        requestPermissionThenSetSound(REQUEST_PERMISSION_ALARM_SOUND, position);
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, 0 when none is, and for a loaded playlist its
        // playback state name and current index, in the activity's private preferences; onPause
        // and the refresh action call it.
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            int listIndex = first;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString(PLAYER_STATE, state.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the write-settings screen is handled: if writing is now allowed and a request is
     * pending, it re-enters requestPermissionThenSetSound, which then checks storage permission;
     * otherwise the pending values are cleared. Every result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_PERMISSION_RINGTONE_SETTINGS:
                boolean canChange = canWriteSettings();
                if (canChange) {
                    if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
                        requestPermissionThenSetSound(permissionRequestCode, permissionRequestExtra);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestExtra = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API 23 the answer is always true; from API 23 on Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this activity's playlist to the service and plays its current index, 0 without a
     * playlist; pause and stop only send their action to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio236816.this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                    startService(intent);
                    String event = eventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio236816.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio236816.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this list; otherwise they
                // move this playlist's current track and redraw the rows without starting
                // playback, or warn when there is no playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio236816.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio236816.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio236816.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio236816.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels any metadata task and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The request code is the sound kind and permissionRequestExtra the position; the sound is set
     * only when the first result is a grant, and both pending values are cleared whatever the
     * outcome. Unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * For expandable playlists only: calls AdLoader.refresh and reads the manager's stored status;
     * EXPANDED asks for a new expansion and SAVED reloads the saved file with the 24-hour limit,
     * while other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio236816_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_CACHE_AGE_MS);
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
     * -1 means no swatch, which leaves the controls' background alone; the controls are then
     * recoloured from the fallback colour, where -1 again means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int fallbackColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fallbackColor);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS, statusText);
    }

    /**
     * Keeps the share item as an always-visible icon or removes it, keeps the refresh item only
     * when needRefreshAction is set, and shows the refresh progress now if it was asked for before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean isCellPhone() {
        // Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; without a
        // TelephonyManager it answers true.
        boolean isCellPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    isCellPhone = false;
                    break;
                default:
                    break;
            }
        }
        return isCellPhone;
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view to show progress; without the item it sets
        // startProgressWhenReady so onCreateOptionsMenu does it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the progress and drops any deferred request, so a recreated menu does not show
        // it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Enables the seek bar only while the service holds this activity's list. With a track
        // loaded it sets the maximum to the duration, fetches the title when trackTitleView was
        // dropped, shows position and total time with -1 shown as 0:00, and starts the progress
        // updater while playing. A new change listener is installed on each call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean canSeek =
                    audioService != null &&
                            isPlayingCurrentPlaylist();
            if (canSeek) {
                /* The stream may be ready to seek. */
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user touches seek, and only while the service is still on this
                        // list; the time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playlistsMatch = isPlayingCurrentPlaylist();
                                if (playlistsMatch) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Disabled when the service plays another list or is not connected; the buttons
                // keep their state.
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Gives this activity's playlist to the manager through its static setter, then asks it to
        // save to PLAYLIST; PlaylistManagerReceiver does nothing on PLAYLIST_SAVED.
        Intent intent = new Intent(
                PLAYLIST_ACTION_SAVE, null, this,
                Audio236816_PlaylistManager.class);
        intent.putExtra(
                PLAYLIST_EXTRA_FILENAME, PLAYLIST);
        Audio236816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // Reads the stored mode name, SEQUENTIAL when none is stored. valueOf either returns a
        // value or throws on an unknown name, so the fallbacks to the playlist, the service and
        // then SEQUENTIAL run only when getSharedPreferences returns null.
        Playlist.PlaylistOrder shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode =
                    Playlist.PlaylistOrder.valueOf(
                            preferences.getString(
                                    PREF_PLAYLIST_MODE,
                                    Playlist.PlaylistOrder.SEQUENTIAL.name()
                            )
                    );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            preferences.getString(
                                    PREF_REPEAT_MODE,
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                MenuItem selectedItem =
                        shuffleSubmenu.findItem(
                                (mode == Playlist.PlaylistOrder.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on
                        );
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem =
                        repeatSubmenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so the base class is consulted as well; repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String text;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(),
                            null, Audio236816.this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio236816.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's track when it has one, skipping a title equal to
            // no_track and appending the URI for a remote item; otherwise it describes this
            // playlist's current item, and an empty result falls back to the theme's display name.
            case R.id.share:
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = describeItem(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityColors.getDisplayName(Audio236816.this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                String event = eventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds AudioService once with the start action, registers the service, ringtone and playlist
     * receivers only if each is not already registered, and refreshes the seek bar; onStop
     * reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent(ACTION_AUDIO_START,
                        null, Audio236816.this, AudioService.class);
                intent.putExtra(
                        EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedOnConfigChange = false;
    }

    /**
     * The item id is the row position and the group id the action, as set up in
     * onTrackContextMenu. Sound actions first make sure the app may write system settings, then
     * check storage permission; track info stores the item and opens the progress dialog, whose
     * preparation starts the fetch. Known groups return true and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        // An item id of NO_POSITION goes straight to the base class.
        if (position != RecyclerView.NO_POSITION) {
            AudioItem audioItem;
            String text;
            Intent intent;
            Context context;
            boolean active;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (contextRingtoneEnabled) {
                        boolean canSetSettings = canWriteSettings();
                        if (canSetSettings) {
                            requestPermissionThenSetRingtone(position);
                        } else {
                            requestPermissionThenSetWriteSettings(
                                    REQUEST_PERMISSION_RINGTONE, position
                            );
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (contextNotificationEnabled) {
                        boolean canSetSettings = canWriteSettings();
                        if (canSetSettings) {
                            requestPermissionThenSetNotificationSound(position);
                        } else {
                            requestPermissionThenSetWriteSettings(
                                    REQUEST_PERMISSION_NOTIFICATION_SOUND, position
                            );
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (contextAlarmEnabled) {
                        boolean canSetSettings = canWriteSettings();
                        if (canSetSettings) {
                            requestPermissionThenSetAlarmSound(position);
                        } else {
                            requestPermissionThenSetWriteSettings(
                                    REQUEST_PERMISSION_ALARM_SOUND, position
                            );
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (contextShareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityColors.getDisplayName(Audio236816.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        Audio236816.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio236816.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Cache and download use the bound cache service when there is one and a service
                // intent otherwise; they differ only in the autoplay flag, true for cache and
                // false for download. Live and non-cacheable items are skipped.
                case CONTEXT_MENU_CACHE_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri, false, true
                                );
                            } else {
                                context = getApplicationContext();
                                intent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null, context,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(
                                        EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            String event = eventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri, false, false
                                );
                            } else {
                                context = getApplicationContext();
                                intent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null, context,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(
                                        EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(position);
                    text = eventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_RESUME_TRACK:
                    playTrack(position);
                    text = eventName();
                    activityTitle = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this list and the row is its
                // current track.
                case CONTEXT_MENU_PAUSE_PLAYLIST:
                    active =
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (active) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intentPause = new Intent(audioService.getPauseAction(),
                                null, Audio236816.this, audioService.getClass());
                        startService(intentPause);
                    }
                    break;
                case CONTEXT_MENU_STOP_PLAYLIST:
                    active =
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (active) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intentStop = new Intent(audioService.getStopAction(),
                                null, Audio236816.this, audioService.getClass());
                        startService(intentStop);
                    }
                    break;
                // Reset seeks the service to 0 when the row is the current track of the service's
                // list, and sets the row's cached progress to 0 when a cache service is bound; the
                // rows are redrawn when either happened.
                case CONTEXT_MENU_RESET_PLAYLIST:
                    if (audioService != null &&
                            playlist != null
                            ) {
                        boolean changed;
                        active =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (active) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached file through the bound cache service, or through a
                // delete intent when none is bound.
                case CONTEXT_MENU_DELETE_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                context = getApplicationContext();
                                intent = new Intent(
                                        ACTION_CACHE_DELETE,
                                        null, context,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds when bound or a bind is pending, unregisters the receivers, and drops the cached
     * views and the refresh progress; onStart sets each up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Audio236816_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String event = eventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row's menu only for a valid index. The header is the item title and track info is
     * offered only when the item exists; the ringtone entry appears only on devices with a phone
     * radio, and each entry uses the row position as its item id.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (contextRingtoneEnabled) {
                    if (isCellPhone()) {
                        menu.add(
                                CONTEXT_MENU_RINGTONE,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone
                        );
                    }
                }
                if (contextNotificationEnabled) {
                    menu.add(
                            CONTEXT_MENU_NOTIFICATION_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound
                    );
                }
                if (contextAlarmEnabled) {
                    menu.add(
                            CONTEXT_MENU_ALARM_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound
                    );
                }
                if (contextShareEnabled) {
                    menu.add(
                            CONTEXT_MENU_SHARE,
                            position,
                            0,
                            R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service is on this activity's
     * list; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistsMatch = isPlayingCurrentPlaylist();
            if (playlistsMatch) {
                boolean stateChanged = BROADCAST_STATE_CHANGED.equals(action);
                if (stateChanged) {
                    String state = intent.getStringExtra(EXTRA_STATE);
                    int receivedPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // Preparing shows the new title and the pause button and resets the time;
                    // Paused shows play and starts the blinking time; Stopped resets bar and time,
                    // stops blinking and blanks the title unless it reads no_track; Playing
                    // refreshes the seek bar, which restarts the updater. The rows are redrawn
                    // after any state change.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getTrackTitle();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    boolean positionChanged = BROADCAST_POSITION_CHANGED.equals(action);
                    if (positionChanged) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        boolean textChanged = BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action);
                        if (textChanged) {
                            // Empty now-playing text becomes no_track; non-empty text is blanked
                            // while the service is stopped and the title is not already no_track,
                            // matching the Stopped case.
                            String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                            if (text == null ||
                                    text.length() == 0) {
                                text = getString(R.string.no_track);
                            } else {
                                if (audioService != null
                                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                        && statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            // TRACK_CHANGED needs no work here; an error replaces the title only
                            // when it carries a message.
                            boolean trackChanged = BROADCAST_TRACK_CHANGED.equals(action);
                            if (!trackChanged) {
                                boolean error = BROADCAST_ERROR.equals(action);
                                if (error) {
                                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                                    if (message != null) {
                                        setTrackTitle(message);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs the playlists the manager delivers. For LOADED and EXPANDED it first checks whether
     * the service's list is null or the same as the old playlist, then applies the stored modes to
     * the new playlist, syncs it with the service, refreshes the list and indicators, and hands
     * the playlist to the service when that check passed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = PLAYLIST_LOADED.equals(action);
            if (loaded) {
                // This match is computed against the playlist about to be replaced, so it must run
                // before the assignment below.
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio236816_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back through the manager, and the seek bar and
                    // the blinking time are brought in line with the service.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ( audioService != null ) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                                ) {
                            if (blinkTimer != null ) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved copy could be used, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else {
                boolean expanded =
                        PLAYLIST_EXPANDED.
                                equals(action);
                if (expanded) {
                    boolean playlistsMatch = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                    Playlist newPlaylist =
                            Audio236816_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.order = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (playlistsMatch) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    // Expansion ends the refresh progress whether or not a playlist arrived;
                    // PLAYLIST_SAVED needs nothing, and an error hides the progress only for the
                    // ERROR_EXPANDING status.
                    hideRefreshAction();
                } else {
                    boolean saved =
                            PLAYLIST_SAVED.
                                    equals(action);
                    if (!saved) {
                        boolean error =
                                PLAYLIST_ERROR.
                                        equals(action);
                        if (error) {
                            String statusName =
                                    intent.getStringExtra(
                                            PLAYLIST_EXTRA_STATUS
                                    );
                            if (statusName != null) {
                                PlaylistStatus status =
                                        PlaylistStatus.valueOf(statusName);
                                switch (status) {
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
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneWasSet = RINGTONE_SET.equals(action);
            if (!ringtoneWasSet) {
                boolean error = RINGTONE_ERROR.equals(action);
            }
        }
    }
}
