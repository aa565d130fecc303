/*
 * Shows an audio playlist as a track list with player controls and drives a separately running
 * AudioService by sending it intents and binding to it. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, loaded, expanded and saved in the
 * background by Audio236814_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * undoes each of these, so the two must stay paired. currentPlaylist is the activity's own copy
 * and is handed to the service with setPlaylist before any play request. Shuffle and repeat
 * choices persist in shared preferences and are read back through getShuffleMode and
 * getRepeatMode. Ringtone, notification and alarm actions from the long-press menu pass through
 * write-settings and storage permission flows that park the request in pendingType and
 * pendingPosition until a result arrives.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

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
import android.support.v7.app.AlertDialog;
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
 * Implements View.OnClickListener for the transport and mode buttons wired in onCreate, and the
 * two TrackListAdapter callbacks, so each row forwards taps to onTrackClick and long presses to
 * onTrackContextMenu, where this activity builds the menu itself.
 */
public class Audio236814 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
				TrackListAdapter.TrackContextMenuListener {
    //-------------------------------------------------------------------------------------------------

    protected static final String KEY_PLAYER_TYPE = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE";
    /**
     * Storage permission request codes. setSoundWithPermission passes the action type itself as
     * the request code, so these three must keep the same values as ACTION_RINGTONE,
     * ACTION_NOTIFICATION_SOUND and ACTION_ALARM_SOUND, or onRequestPermissionsResult will map a
     * grant to the wrong RingtoneManager type.
     */
    static final int REQUEST_WRITE_PERMISSION_1 = 1;
    static final int REQUEST_WRITE_PERMISSION_2 = 2;
    static final int REQUEST_WRITE_PERMISSION_3 = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to resume or drop the parked sound request.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Action types stored in pendingType. setSoundWithPermission maps each one to a
     * RingtoneManager type, and their values also serve as permission request codes.
     */
    static final int ACTION_RINGTONE = 1;
    static final int ACTION_NOTIFICATION_SOUND = 2;
    static final int ACTION_ALARM_SOUND = 3;
    /**
     * One preferences file shared by setShuffleMode, setRepeatMode, getShuffleMode and
     * getRepeatMode. The list position and player state go instead to the activity's own
     * preferences through getPreferences.
     */
    private static final String PREFS_NAME = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Playlist file name that startPlaylistLoad, expandPlaylist and savePlaylist all pass to the
     * playlist manager, so load, expand and save work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio236814_playlist.json";
    /**
     * Cache file the cache service is switched to each time its connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio236814_cache.dat";
    /**
     * Context menu group ids. onContextItemSelected switches on the group and reads the item id as
     * a track index. onTrackContextMenu adds the ringtone, notification, alarm, share and track
     * info groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_MARK_NOT_PLAYED = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each one once, and
     * onPrepareDialog either fills the info dialog or starts the lookup behind the progress
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CONTACTING_SITE = 3;
    /**
     * One day in milliseconds. It is the maximum age passed to a playlist load when no track info
     * is shown or being fetched; a restored info dialog or lookup makes onCreate pass 0 instead.
     */
    private static final long DEFAULT_REMOTE_CACHE_AGE = 86400000L; // One day
    /**
     * Static, so it is shared across instances of this activity. isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static ParentReachabilityChecker reachabilityChecker = new ParentReachabilityChecker();
    /**
     * Static flag set to true when the class loads.
     */
    private static boolean sFirstRun = true;
    /**
     * Base swatch colour from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no-track string to decide whether a stop or a now-playing update blanks the title.
     */
    private String statusText;
    /**
     * The bound player, taken from the binder in onServiceConnected and cleared in onDestroy.
     * Nearly every control path checks it for null before building intents aimed at its class.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * -1 means not yet resolved. onCreate resolves it through ActivityColors, and both share paths
     * use its display name as the fallback text.
     */
    int activityColor = (int) -1;
    /**
     * Parked sound request while a permission flow is open. -1 in either field means nothing is
     * pending; dialog cancels, denials and every permission result reset both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;
    /**
     * Initial tint values until applyToolbarColor replaces them. Transport controls and active
     * indicators use selectedColor; idle indicators use unselectedColor.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives. bindRequested marks a bindService
     * call already made, so onStart does not bind twice and onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags control both whether the matching context menu items are added and whether a
     * selected item is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; its value before the flip decides the visibility set on that
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the activity's thread, so work posted from lookup callbacks
     * runs on the UI thread where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    //-------------------------------------------------------------------------------------------------
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means a live registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    //-------------------------------------------------------------------------------------------------
    // These values should be saved with the instance
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live scroll view,
     * and onPrepareDialog scrolls back to it once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. setTrackInfoText fills them and onPrepareDialog hides every
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. If it is still set when the state is saved, onCreate
     * treats the lookup as wanted again and the progress dialog restarts it.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the instance state. isNewHtml treats a live stream uri equal to it as already
     * seen.
     */
    volatile String lastHtml;
    //-------------------------------------------------------------------------------------------------
    private boolean playlistExpandable;
    //-------------------------------------------------------------------------------------------------
    private boolean pendingRefresh;
    //-------------------------------------------------------------------------------------------------
    private boolean retainingInstance;
    //-------------------------------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    /**
     * Shared with saveListPosition and refreshList, which store and restore the first fully
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;
    //-------------------------------------------------------------------------------------------------
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    //-------------------------------------------------------------------------------------------------
    boolean showingTrackInfo;
    //-------------------------------------------------------------------------------------------------
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheLoader;
    //-------------------------------------------------------------------------------------------------
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //-------------------------------------------------------------------------------------------------
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    //-------------------------------------------------------------------------------------------------
    private Runnable seekBarUpdater = new Runnable() {
        // Polls the service once a second while it plays. It stops rescheduling itself as soon as
        // isPlaying is false, so each new playback needs updateSeekBar to post it again.
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives -1 while the
                    // text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };
    //-------------------------------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service in serviceReference; reading it gives the running
            // AudioService instance that the activity then calls directly.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService)audioBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused on this playlist when the activity binds would
            // otherwise show a steady time. Start the blink so the paused state is visible.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Brings our playlist and the service's together. A non-empty service playlist that
            // isSameAs ours replaces our copy, so the list and the service share one object; an
            // empty or missing one receives ours. In both cases startIndex goes to 0 and auto-play
            // is turned off.
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (currentPlaylist.isSameAs(playlist) == true) {
                            currentPlaylist = playlist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A refresh that was waiting for the service starts the first track now that
                    // the service exists.
                    if (pendingRefresh == true) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are redrawn from the stored modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops here; bindRequested is reset in onStop.
            serviceBound = false;
        }
    };
    //-------------------------------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            cacheBound = true;

            // Every new connection points the cache service at this screen's cache file.
            cacheService.switchCacheFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    //-------------------------------------------------------------------------------------------------

    private String getNowPlayingText(AudioItem item) {
        // Builds the now-playing text for sharing: the title followed by whichever of artist,
        // album and year exist, comma separated inside brackets. For example, title T with artist
        // A and year Y gives T (A, Y), and title T with only album B gives T (B). Remote items
        // also get their uri appended after a space. With no title the uri stands alone, or empty
        // when it is missing too, and a null item also yields an empty title before formatting.
        String title = "";
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                // The brackets are only opened when at least one of the three parts is present, so
                // a bare title gets no empty brackets.
                if (haveArtist == true || haveAlbum == true || haveYear == true) {
                    title += " (";

                    if (haveArtist == true) {
                        title += artist;

                        if (haveAlbum == true) {
                            title += ", " + album;
                        }
                        if (haveYear == true) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum == true) {
                            title += album;
                            if (haveYear == true) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (haveYear == true) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // A remote item also carries its uri, so the shared text identifies the stream or
                // file.
                if (item.isRemote() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // No title: the uri is used alone, and a missing or empty uri leaves an empty
                // title.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
        }

        // The text is formatted into the listening_to string resource.
        return getString(R.string.listening_to, title);
    }

    //-------------------------------------------------------------------------------------------------

    private void setSoundWithPermission(int type, int position) {
        // Parks the request first so a later permission or settings result can replay it. Without
        // storage permission it either shows an explanation dialog, when Android asks for one, or
        // requests the permission directly. With permission held, it sets the sound at once and
        // clears the parked request.
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {
                // Both buttons reach the same listener. OK requests the permission with
                // pendingType as the request code, matching the REQUEST_WRITE_PERMISSION values;
                // Cancel or dismissing the dialog drops the parked request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // We do not have the write permission, we need to request it
                                        ActivityCompat.requestPermissions(Audio236814.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                // We do not have the write permission but no explanation is needed; request it
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // We already have the write permission
            switch (type) {
                // A type outside the three actions sets nothing, but the parked request is still
                // cleared below.
                case ACTION_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge as the
        // MAX_AGE_MILLISECS extra. onCreate passes one day or 0, and onRestart passes one day. The
        // outcome comes back as broadcasts handled by PlaylistManagerReceiver.
        Intent intent;

        intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.action.LOAD",
                null, this, Audio236814_PlaylistManager.class);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    //-------------------------------------------------------------------------------------------------

    private void setTrackInfoText(AudioItem item, TrackMetadata metadata) {
        // Fills the info dialog fields. With real metadata the title gains the song title after a
        // blank line, and the shoutcast block lists online state, current and unique listeners,
        // peak, maximum and bitrate, one per line. The shared empty metadata gives the item title
        // alone and no shoutcast block. Artist, album and year are blanked on every call, so
        // onPrepareDialog hides those sections.
        String s;
        String lineSeparator = "";
        String s2;
        String s3;
        String s4;
        String s5;
        String s6;

        lineSeparator = System.getProperty("line.separator");
        // The empty metadata instance is compared by reference; it is what the already-seen live
        // path in onPrepareDialog passes.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            s2 = metadata.getSongTitle();
            // A blank song title keeps the title field to the item title alone, with no trailing
            // blank lines.
            if (s2.length() > 0) {
                s = item.title + lineSeparator + lineSeparator + s2;
            }
            else {
                s = item.title;
            }

            s3 = metadata.online != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            s2 = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            s4 = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            s5 = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            s6 = getString(R.string.metadata_bitrate, metadata.bitrate);
            s2 = s3 + lineSeparator + s2 + lineSeparator + s4 + lineSeparator + s5 + lineSeparator + s6;
        }
        else {
            s = item.title;
            s2 = "";
        }

        trackInfoTitle = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = s2;
        trackInfoDescription = item.description;
    }

    //-------------------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Called when a lookup finishes, possibly off the main thread. The lookup fields are
        // cleared at once so a saved state no longer restarts it. The dialog swap is posted to the
        // main thread: the progress dialog is removed before the info dialog appears, and the
        // scroll offset is reset for the new content.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_CONTACTING_SITE);
                    setTrackInfoText(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void applyPlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its place. With no service
        // playlist it is set directly. If the service playlist equals currentPlaylist, the new one
        // just takes over the service's playback state. Otherwise a service playlist that isSameAs
        // the new one passes on its current position, and any other playlist makes this return
        // without touching the service.
        Playlist currentAudioServicePlaylist;
        AudioItem currentItem;
        int index;

        if (audioService != null) {
            if (newPlaylist != null) {
                currentAudioServicePlaylist = audioService.getPlaylist();
                if (currentAudioServicePlaylist != null) {
                    Playlist.ensureLoaded();
                    if (currentAudioServicePlaylist.isEqualTo((Object)currentPlaylist) == false) {
                        if (currentAudioServicePlaylist.isSameAs(newPlaylist) == true) {
                            index = currentAudioServicePlaylist.getCurrentIndex();
                            // The service's own index is trusted only when it still points at the
                            // item the service is playing. Otherwise the playing item is searched
                            // for in the new playlist, first as an item, then by uri; for example
                            // an item at 3 that moved to 5 gives 5. Only an index that
                            // isValidIndex accepts is applied.
                            if (index == -1 ||
                                    AudioItem.areSame(currentAudioServicePlaylist.getItem(index),
                                            audioService.getCurrentItem()) == false) {
                                currentItem = audioService.getCurrentItem();
                                index = -1;
                                if (currentItem != null) {
                                    index = newPlaylist.indexOf(currentItem);
                                    if (index == -1) {
                                        index = newPlaylist.indexOf(currentItem.uri);
                                    }
                                }
                            }
                            if (newPlaylist.isValidIndex(index) == true) {
                                newPlaylist.setCurrentIndex(index);
                            }
                        }
                        else {
                            return;
                        }
                    }
                    // The playback state is copied so the new playlist reports the same playing,
                    // paused or stopped state as the service.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                // startIndex is reset whenever the service receives a playlist here, the same as
                // in every other hand-over in this class.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        // SHUFFLE tints the button with selectedColor but keeps the drawable it already shows;
        // SEQUENTIAL and any other mode reset the shuffle drawable and tint it with
        // unselectedColor.
        ImageButton shuffle;

        shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText) {
        // Applies the order to our playlist and to the service's. The service list is reshuffled
        // only when its order differs from ours, so when both fields hold one shared object it is
        // shuffled only once and both show the same sequence. The mode is then stored, and the
        // toast is shown only when text is given; menu items pass null for no toast.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        String key;
        String value;
        Playlist playlist = null;


        if (currentPlaylist != null) {
            currentPlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (playlist.hasSameOrder(currentPlaylist) == false) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                key = PREF_PLAYLIST_MODE;
                // The enum name is stored and later parsed with valueOf, so renaming a constant
                // makes old stored values throw when read.
                value = shuffleMode.name();
                editor.putString(key, value);
                // commit writes synchronously, so the stored mode is in place before any later
                // getShuffleMode call reads it back.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat
        // drawable and differs from OFF only by its selected tint, so the tint is what tells those
        // two apart.
        ImageView repeat;

        repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttributes.resolveColor(this,
                            R.attr.colorPrimary));
                    repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Pushes the mode to the service and to our playlist, redraws the indicator, stores the
        // enum name under PREF_REPEAT_MODE and shows the toast only when text is given.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        String key;
        String value;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                key = PREF_REPEAT_MODE;
                value = repeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Back
        // presses and taps outside go to the cancel listener instead.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    //-------------------------------------------------------------------------------------------------

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing is true and the service holds this screen's playlist.
        // Every other case shows play, so playback started from another screen still leaves play
        // visible here.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist == false) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Returns true if the cache file for the given path exists on disk
    //-------------------------------------------------------------------------------------------------

    private boolean isCachedFileOnDisk(String path) {
        // Asks the cache service for the local path of a uri and checks that the file exists. No
        // cache service, or a null or empty path, counts as not on disk.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    //-------------------------------------------------------------------------------------------------

    private boolean isNewHtml(String html) {
        // A null uri is never new. Anything that differs from lastHtml is new, including every uri
        // while lastHtml is null.
        return html != null && !html.equals(lastHtml);
    }

    //-------------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int type, int position) {
        // Parks the request and, on OK, opens the system screen that grants write-settings to this
        // package. onActivityResult then resumes or drops the request.
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    //-------------------------------------------------------------------------------------------------

    private void showToast(String text) {
        // Null or empty text shows nothing. One Toast object is created once and its text is
        // replaced on each later call.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void applyToolbarColor(int swatchColor) {
        // A swatch of -1 means none: selectedColor comes from the primary colour of the toolbar
        // theme when that attribute resolves, otherwise it keeps its earlier value.
        // unselectedColor comes from the theme's secondary colour worked out against
        // selectedColor, or equals selectedColor without a theme. Transport buttons and time and
        // title texts get selectedColor, while shuffle and repeat start with unselectedColor until
        // their indicators are redrawn by mode.
        int toolbarThemeAttr;
        ImageView imageView;
        TextView textView;

        if (swatchColor == (int)-1) {
            toolbarThemeAttr = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                selectedColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, toolbarThemeAttr));
            }
        }
        else {
            selectedColor = swatchColor;
        }

        unselectedColor = selectedColor;
        toolbarThemeAttr = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            unselectedColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, toolbarThemeAttr),
                    selectedColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

//-------------------------------------------------------------------------------------------------

    private void setRingtone(int position, int type) {
        // Hands the copy and the system setting to SetRingtoneService, passing the item, the
        // playlist folder and the RingtoneManager type. It refuses with a toast when external
        // storage is not mounted, no playlist exists, the index is invalid, the item is a live
        // stream, or a ringtone is asked for on a device without phone service.
        AudioItem selectedItem = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    selectedItem = currentPlaylist.getItem(position);
                }

                if (selectedItem != null) {
                    // A live stream is refused for every type, and the toast names the type
                    // through getRingtoneTypeName.
                    if (selectedItem.type.isLive() == true) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //------------------------------------------------------------------
    // Sets the 'total song time' text view to show the given time
    //------------------------------------------------------------------

    private void setTotalTime(String time) {
        // The view is found once and kept for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //------------------------------------------------------------------
    // Uses the AudioService to play a song specified by index from the
    // current playlist.
    //------------------------------------------------------------------

    private void playTrack(int index) {
        // Marks index as current in our playlist, then acts only when the adapter has a track at
        // that index and the service exists. It hands the playlist over, turns auto-play off and
        // sends the play action with the index as an extra.
        TrackListAdapter adapter;
        AudioItem track = null;
        Intent intent;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping titleView makes updateSeekBar read the title from the service again for
                // the new track.
                titleView = null;
                // Without a bound connection the same play intent is used to bind. With one, the
                // seek bar is refreshed at once.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    //------------------------------------------------------------------
    // Set the 'elapsed song time' text view to show the given time
    //------------------------------------------------------------------

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Returns the event name for analytics
    //----------------------------------------------------------------------------------------------

    private static String getEventName() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    //-------------------------------------------------------------------------------------------------

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Any other type throws
        // IllegalArgumentException, so callers must pass one of the three constants.
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    //------------------------------------------------------------------
    // Sets the song title in the text view with the specified String.
    //------------------------------------------------------------------

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // checks see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    //------------------------------------------------------------------
    // Expands the playlist and saves the expanded version in a
    // playlist file
    //------------------------------------------------------------------

    private void expandPlaylist() {
        // Seeds the playlist manager with a playlist built from this screen's key, stored modes
        // and class name but no resources, then asks it to expand from the four resource arrays
        // and save the result. The refresh progress shows until PLAYLIST_EXPANDED or an expansion
        // error hides it.
        Intent intent;
        Playlist.PlaylistExpander expander;

        intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236814_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        // The same key is used when onCreate builds the playlist from resources, so both ways
        // produce a playlist with the same key.
        expander.key = "Audio236814/playlist_719462_613285_236814";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio236814_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236814_track_files);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236814_track_titles);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236814_track_descriptions);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236814_track_types);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    //------------------------------------------------------------------
    // Loads the current playlist into the track list adapter and
    // restores the saved list position.
    //------------------------------------------------------------------

    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, so the list
        // always shows currentPlaylist. It then scrolls to the row that saveListPosition stored, 0
        // by default.
        TrackListAdapter adapter;
        SharedPreferences prefs;
        int listIndex;
        boolean samePlaylist;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio236814));
            }
            else {
                adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist. && binds tighter than ||, so a stopped service plays even when it
            // holds this same playlist. The flag is cleared whether or not playback starts.
            if (pendingRefresh == true && currentPlaylist != null && audioService != null) {
                samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true || audioService.isPaused() == true && samePlaylist == false) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    //------------------------------------------------------------------
    // Returns the current repeat mode
    //------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win, with OFF when nothing is stored. The playlist and service fallbacks
        // only run when the preferences object itself is null. valueOf throws on an unknown stored
        // name instead of returning null.
        SharedPreferences prefs;
        String repeatModeName;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    //------------------------------------------------------------------
    // Returns the current shuffle mode
    //------------------------------------------------------------------

    private Playlist.PlaylistOrder getShuffleMode() {
        // Same order as getRepeatMode: the stored name, SEQUENTIAL when absent, and the playlist
        // or service only when there is no preferences object.
        SharedPreferences prefs;
        String shuffleModeName;
        Playlist.PlaylistOrder shuffleMode;

        shuffleMode = null;

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleModeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistOrder.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.order;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    //------------------------------------------------------------------
    // Save the list position, player state and current track in the
    // preferences
    //------------------------------------------------------------------

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, in the activity's
        // own preferences. With a playlist it also stores its playback state name and current
        // index. Nothing is saved before layoutManager exists.
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        String key;
        int index;
        int listIndex;
        String stringValue;

        if (layoutManager != null) {
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    index = layoutManager.findFirstCompletelyVisibleItemPosition();
                    listIndex = index != -1 ? index : 0;

                    key = "listIndex";
                    editor.putInt(key, listIndex);

                    if (currentPlaylist != null) {
                        stringValue = currentPlaylist.playbackState.name();
                        key = "playerState";
                        editor.putString(key, stringValue);

                        index = currentPlaylist.getCurrentIndex();
                        key = "currentTrack";
                        editor.putInt(key, index);
                    }

                    editor.commit();
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // The common guard: broadcasts, the seek bar, prev and next only act on the service when
        // it holds a playlist that isSameAs ours.
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    //-------------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings grant, so it counts as held.
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    //-------------------------------------------------------------------------------------------------

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE reports none,
        // which hides the ringtone item and blocks setting a ringtone.
        boolean phoneService;
        TelephonyManager manager;
        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        phoneService = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneService;
    }

    //-------------------------------------------------------------------------------------------------

    private void showRefreshAction() {
        // Expands the refresh action view as a busy indicator. Before the menu exists it records
        // the wish so onCreateOptionsMenu can show it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    //-------------------------------------------------------------------------------------------------

    private void hideRefreshAction() {
        // The stored wish is cleared even when there is no item yet, so a later menu build does
        // not show progress that already ended.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //-------------------------------------------------------------------------------------------------
    // Updates the seek bar for the current track.
    //-------------------------------------------------------------------------------------------------

    private void updateSeekBar() {
        // Finds the seek bar again on each call. It is enabled only while the service holds this
        // playlist: max becomes the track duration, position and times are filled in with -1 shown
        // as 0:00, and the one-second updater is posted while playing. Any other case just
        // disables the bar.
        int percentage;
        int duration;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist() == true) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    percentage = audioService.getPosition();
                    if (percentage != -1) {
                        seekBar.setProgress(percentage);
                        setCurrentTime(TimeFormatter.format(percentage));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. It seeks only for user drags, and only
                // while the service still plays this playlist; the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar aSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar aSeekBar) {
                    }
                });

                // The play and pause buttons are refreshed only here, in the bound branch.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    //------------------------------------------------------------------
    // Saves the current playlist to the playlist file
    //------------------------------------------------------------------

    private void savePlaylist() {
        // The playlist goes to the manager through its static holder before the save starts, so
        // the service saves the playlist that was just set.
        Intent intent;

        intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.action.SAVE",
                null, this, Audio236814_PlaylistManager.class);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio236814_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }

    //------------------------------------------------------------------
    // If the user clicks a track, start playing the track.
    //------------------------------------------------------------------

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //------------------------------------------------------------------
    // Creates the track context menu.  Called when a user long-clicks a track.
    //------------------------------------------------------------------

    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Item ids carry the track index, which onContextItemSelected reads back with getItemId. A
        // null item still gets the sound and share entries under a generic header, but no track
        // info entry.
        AudioItem selectedItem;

        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex) == true) {
            selectedItem = currentPlaylist.getItem(trackIndex);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, checked each time the menu opens.
            if (ringtoneEnabled == true) {
                // Test if we have a phone service running in the phone
                if (hasPhoneService() == true) {
                    contextMenu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled == true) {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true) {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true) {
                contextMenu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236814_activity_title);
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The string is passed to the checker unchanged.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant now holds, a parked request goes on
        // into the storage permission step; otherwise it is dropped. The superclass is called in
        // both cases.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings() == true) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        Playlist.RepeatMode repeatMode;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service and asks for its current index, or 0
                    // without a playlist. The service must already be bound; otherwise nothing
                    // happens.
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // When the service plays something else, prev and next only move our playlist's
                // cursor and redraw the list, without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist() == true) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (currentPlaylist != null) {
                            currentPlaylist.moveToPrevious();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist() == true) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (currentPlaylist != null) {
                            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                    // toast for the new state.
                    if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    repeatMode = getRepeatMode();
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
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is a track index, and -1 goes to the superclass. A known group returns true even
        // when its guard skips the action; an unknown group returns whatever the superclass says.
        int itemId = item.getItemId();
        boolean handled = false;
        Intent intent;

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled == true) {
                        // The write-settings grant comes first; only when it is held does the
                        // storage permission step run.
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(ACTION_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ACTION_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled == true) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(ACTION_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ACTION_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled == true) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(ACTION_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ACTION_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled == true) {
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(itemId);

                            if (selectedItem != null) {
                                // The track's now-playing text is shared as plain text through the
                                // system chooser flow.
                                String message = getNowPlayingText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActivityColors.getDisplayName(this, activityColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(itemId);

                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_CONTACTING_SITE);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_PLAY:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(itemId);

                        // Only cacheable, non-live items are downloaded. The bound cache service
                        // is used when present; otherwise an intent to AudioCacheService carries
                        // the uri with AUTOPLAY true.
                        if (selectedItem != null && selectedItem.isCacheable() == true && selectedItem.type.isLive() == false) {
                            if (cacheService != null) {
                                // Download and stream
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_CACHE:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(itemId);
                        // Same conditions as download and play, but with AUTOPLAY false, so the
                        // file is only cached.
                        if (selectedItem != null && selectedItem.isCacheable() == true && selectedItem.type.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Needs the bound cache service; there is no intent fallback for cancelling.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Both play groups go through playTrack, which sends the same play action.
                case MENU_GROUP_PLAY:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_STREAM_PLAY:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop only act when the service plays this playlist and the item is
                    // its current track.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) == true && currentPlaylist.isCurrentIndex(itemId) == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) == true && currentPlaylist.isCurrentIndex(itemId) == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_MARK_NOT_PLAYED:
                    // On the current track the service also seeks to the start. In both branches,
                    // with a cache service, the stored progress for the track's uri is reset to 0
                    // and the list redrawn.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) == true && currentPlaylist.isCurrentIndex(itemId) == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getTrackUri(itemId), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getTrackUri(itemId), 0);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(itemId);

                        if (selectedItem != null) {
                            // The cached file is deleted through the bound service, or through an
                            // intent to AudioCacheService with the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //------------------------------------------------------------------
    // Sets up the player controls, the track list and the playlist.
    //------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores the saved state, then either starts a playlist load, builds
        // the playlist from resources or leaves an ongoing load alone.
        ViewStub viewStub;
        boolean retrieveInfo;
        Playlist.PlaylistExpander expander;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236814_activity_title);

        // The music controls stub is inflated in place. setInflatedId(NO_ID) keeps the id from the
        // inflated layout, and if inflation yields nothing the stub is hidden.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The colour is resolved once and kept.
        if (activityColor == (int) -1) {
            activityColor = ActivityColors.resolve(this);
        }

        if (savedInstanceState != null) {
            // Restore the saved state
            retrieveInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                retrieveInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            retrieveInfo = false;
        }

        // A load already running is left alone, and only the refresh indicator state is rebuilt.
        // Otherwise an expandable playlist is loaded through the manager, and a plain one is built
        // from the resource arrays and shown at once.
        pendingRefresh = false;
        if (Audio236814_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236814_track_types, R.array.Audio236814_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;

                startPlaylistLoad(showingTrackInfo == false && retrieveInfo == false ? DEFAULT_REMOTE_CACHE_AGE : 0);
            }
            else {
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio236814/playlist_719462_613285_236814";
                expander = expander.fromResources(this,
                        R.array.Audio236814_track_files, R.array.Audio236814_track_titles,
                        R.array.Audio236814_track_descriptions, R.array.Audio236814_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                currentPlaylist = expander.build();

                refreshList();
            }
        }
        else {
            // needRefreshAction follows expandability only on a fresh start; after a restart the
            // saved value stands.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236814_track_types, R.array.Audio236814_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio236814_PlaylistManager.isExpanding(this) == true) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad holder may be null if the layout lacks it; AdLoader.load gets it as found.
        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adHolder);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady applies the real highlight later.
        applyToolbarColor(-1);
    }

    //------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill,
        // and both of its exits clear showingTrackInfo. Cancelling the progress dialog cancels a
        // running lookup and removes the dialog, so the next showDialog builds a new one.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                infoBuilder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;
            case DIALOG_CONTACTING_SITE:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_CONTACTING_SITE);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    //------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins the share action or removes it. The refresh item is kept only when
        // needRefreshAction holds, and a progress request made earlier is shown now that
        // refreshItem exists.
        boolean rc;
        MenuInflater inflater;
        MenuItem share;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction == true) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        rc = super.onCreateOptionsMenu(inflater, menu, false);
        return rc;
    }

    //------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the service reference; unbinding has already happened
        // in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    //------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so they are also passed to the superclass. Repeat
        // items count as handled only when a playlist exists.
        String subject;
        String message;
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                message = "";
                // Uses the service's title unless it is the no-track text, plus the uri for remote
                // items. Without a service track it falls back to our playlist's current item, and
                // as a last resort to the activity colour's display name.
                if (audioService != null && audioService.hasTrack() == true) {
                    subject = audioService.getTrackTitle();
                    if (subject != null && subject.length() > 0 &&
                            subject.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, subject);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote() == true) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityColors.getDisplayName(this, activityColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshList can return to
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // The stop request is sent only when the service exists, but the item always
                // counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled == true || super.onOptionsItemSelected(item) == true) {
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the screen leaves the front.
        saveListPosition();
        retainingInstance = false;
    }

    //------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. The info dialog gets its texts with empty sections hidden; the
        // progress dialog starts the lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text show together or hide together, decided
                // by whether its text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            // The progress dialog starts the metadata lookup for trackInfoItem. Live streams go
            // through HtmlFetchTask and asset tracks through AssetFileTask on the opened
            // descriptor. Other files go through LocalMetadataTask. Every path ends in
            // showTrackInfo, which closes this dialog.
            if (id == DIALOG_CONTACTING_SITE) {
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLive() == true) {
                        // A uri equal to lastHtml skips the fetch and shows the item with the
                        // empty metadata.
                        if (isNewHtml(item.uri) == true) {
                            trackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new Audio236814MetadataFetchCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio236814TrackInfoCallback(this, item);
                        if (item.isAsset() == true) {
                            AssetFileTask assetTask = new AssetFileTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and path "a.mp3" open "audio/a.mp3". An empty or
                                // null folder leaves the path as it is, as does a playlist still
                                // loading.
                                String subdir = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (subdir != null && "".equals(subdir) == false) {
                                    path = subdir + "/" + path;
                                }
                                // openFd throws IOException for an asset it cannot open, which
                                // lands in the catch below.
                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException exception) {
                                // On failure the lookup state is cleared and the progress dialog
                                // removed on the main thread; no info dialog follows.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_CONTACTING_SITE);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            LocalMetadataTask localTask = new LocalMetadataTask(listener);
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog removes itself and shows an
                    // error toast.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_CONTACTING_SITE);
                                showToast(getString(R.string.error_getting_track_information));
                            }
                        });
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rc;
        MenuItem modeMenu;
        SubMenu shuffleModeMenu;
        MenuItem modeItem;
        SubMenu repeatModeMenu;
        Playlist.RepeatMode repeatMode;
        int repeatModeItemId;

        // Each time the menu opens, the shuffle submenu item matching the stored mode is checked.
        modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            shuffleModeMenu = modeMenu.getSubMenu();
            if (shuffleModeMenu != null) {
                modeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            repeatModeMenu = modeMenu.getSubMenu();
            if (repeatModeMenu != null) {
                // Defaults to the off item, so a mode outside the switch still checks something.
                repeatModeItemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                modeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        rc = super.onPrepareOptionsMenu(menu);
        return rc;
    }

    //------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action type, so each code maps to one RingtoneManager type. A
        // denial sets nothing, and the parked request is cleared after every code, including codes
        // handed to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We should have permission to write the file
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We should have permission to write the file
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION_3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We should have permission to write the file
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, returning to the screen refreshes the ad and then re-expands a
        // playlist the manager reports as EXPANDED, or reloads one reported as SAVED with the
        // one-day maximum age. Other statuses change nothing.
        super.onRestart();

        PlaylistStatus playlistStatus;

        if (playlistExpandable == true) {
            AdLoader.refresh();

            playlistStatus = Audio236814_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    startPlaylistLoad(DEFAULT_REMOTE_CACHE_AGE);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    //------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match the ones read in onCreate. The scroll offset is taken from the live
        // view only while the info dialog shows, and trackInfoItem is written only during a
        // lookup, which is what onCreate looks for.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds once per start with the START action, and bindRequested prevents a second bind
        // before the connection arrives. The three receivers are registered here and unregistered
        // in onStop.
        super.onStart();

        Intent intent;

        // The default play mode is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;

            intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            // Broadcasts sent by the player, the ringtone service and the playlist manager all
            // reach this activity through these filters with the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar; if the service is not connected yet, the bar stays disabled
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, then undoes onStart: the
        // sync task, the binding and all three receivers. Dropping titleView and seekBar makes the
        // next updateSeekBar find them again, and refresh progress is hidden.
        super.onStop();

        if (playlistExpandable == true && Audio236814_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, covering a bind whose connection has not
        // arrived yet.
        if (serviceBound == true || bindRequested == true) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    //------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int base, int highlight) {
        // A base of -1 leaves the controls background alone. The highlight goes to
        // applyToolbarColor, where -1 falls back to the theme colours.
        LinearLayout musicControls;

        if (base != -1) {
            toolbarColor = base;
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(highlight);
    }

    //------------------------------------------------------------------

    @Override
	protected void onUserLeaveHint(){
	}

    //-------------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates; it must be set
         * before execute.
         */
        Audio236814 owner;

        /**
         * Walks every playlist item off the main thread and brings the cache service's records in
         * line with what it finds. Cached flags are cleared for missing files, queued items start
         * downloading, and play states follow the service. The result says whether anything
         * changed, and onPostExecute redraws the list only then. The loops stop early once the
         * task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            int i;
            int count;
            AudioItem currentItem;
            AudioItem audioItem;
            boolean isPlayingThisPlaylist;
            String path;
            CacheItem cacheItem;
            boolean isCurrent;
            CacheItem.CacheState status;
            boolean autoDownload;
            boolean autoDelete;

            changed = false;

            if (owner.currentPlaylist != null && owner.cacheService != null) {
                autoDelete = CachePreferences.isCacheEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    isPlayingThisPlaylist = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist plays, the empty item stands in for current, so no row
                    // counts as current.
                    currentItem = isPlayingThisPlaylist == true ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    count = owner.currentPlaylist.size();

                    for (i = 0; i < count && isCancelled() == false; ++i) {
                        audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.uri;
                            isCurrent = audioItem.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(path) == true) {
                                cacheItem = owner.cacheService.getItem(path);

                                // A cached flag stays only when auto-delete is on and the file is
                                // on disk. For example, cached with the file present but
                                // auto-delete off is cleared, as is cached with auto-delete on and
                                // the file missing.
                                if (cacheItem.cached == true &&
                                        (autoDelete == true && owner.isCachedFileOnDisk(path) == true) == false) {
                                    owner.cacheService.setItemCached(path, false);
                                    changed = true;
                                }

                                status = cacheItem.state;
                                // A queued item with auto-download on starts a background
                                // download. Otherwise a row left PLAYING or STREAMING that is no
                                // longer the service's current item drops to STOPPED.
                                if (autoDownload == true && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() == true && audioItem.type.isLive() == false) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else {
                                    if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                            (isPlayingThisPlaylist == false || isCurrent == false)) {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its state as it is.
                            if (isPlayingThisPlaylist == true) {
                                if (isCurrent == true) {
                                    if (owner.audioService.isPlaying() == true) {
                                        if (owner.audioService.isStreaming() == true) {
                                            owner.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else {
                                        if (owner.audioService.isPaused() == true) {
                                            owner.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // The audio service is not bound
                    count = owner.currentPlaylist.size();
                    // Without a bound player only the cached flags are checked; download queues
                    // and play states are left alone.
                    for (i = 0; i < count && isCancelled() == false; ++i) {
                        audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.uri;

                            if (owner.cacheService.hasItem(path) == true) {
                                cacheItem = owner.cacheService.getItem(path);

                                if (cacheItem.cached == true &&
                                        (autoDelete == true && owner.isCachedFileOnDisk(path) == true) == false) {
                                    owner.cacheService.setItemCached(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled run, or one that changed nothing, leaves the list untouched.
            if (isCancelled() == false && changed == true && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist with the stored modes. A
            // failed load falls back to expanding from the resources, SAVED needs nothing, and an
            // expansion error only hides the refresh progress.
            String action;
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistOrder shuffleMode;
            Playlist newPlaylist;
            String name;

            action = intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // samePlaylist is worked out before currentPlaylist is replaced: true when the
                // service had no playlist or held the old one. In that case the service is pointed
                // at the new object afterwards.
                samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist) == true) {
                        samePlaylist = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio236814_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.order = shuffleMode;
                    applyPlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (samePlaylist == true) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service already paused on the reloaded playlist gets the blinking time,
                    // the same as on connection.
                    if (audioService != null && isPlayingThisPlaylist() == true &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                    // No stored playlist could be loaded, so it is built from the resources
                    // instead.
                    expandPlaylist();
                }
                else {
                    if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                        samePlaylist = false;
                        if (audioService != null) {
                            if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist) == true) {
                                samePlaylist = true;
                            }
                        }

                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();
                        newPlaylist = Audio236814_PlaylistManager.getPlaylist();
                        if (newPlaylist != null) {
                            currentPlaylist = newPlaylist;
                            currentPlaylist.repeatMode = repeatMode;
                            currentPlaylist.order = shuffleMode;
                            applyPlaylist(currentPlaylist);

                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (samePlaylist == true) {
                                audioService.setPlaylist(currentPlaylist);
                                audioService.startIndex = 0;
                            }
                        }

                        // Progress is hidden after an expansion even when the manager returned no
                        // playlist.
                        hideRefreshAction();
                    }
                    else {
                        if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false) {
                            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236814.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                                name = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                                if (name != null) {
                                    // valueOf throws on an unknown status name. Only
                                    // ERROR_EXPANDING has a reaction.
                                    PlaylistStatus status = PlaylistStatus.valueOf(name);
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
    }

    //-------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //-------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateName;
            int playerTypeInt;
            int position;
            String trackName;
            String errorMessage;

            // Ignore all messages unless this activity's playlist is the one being played
            action = intent.getAction();
            if (isPlayingThisPlaylist() == true) {
                // First handle state changes
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action) == true) {
                    stateName = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    playerTypeInt = intent.getIntExtra(Audio236814.KEY_PLAYER_TYPE, 0);
                    // A missing or unknown state name makes valueOf throw. Stopped resets bar and
                    // time, shows play, ends the blink with the time visible, and blanks the title
                    // unless it already shows no-track.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused keeps the position and starts the blink.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Preparing shows pause ahead of playback, takes the title from the
                        // service and resets the bar and time to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, whatever the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action) == true) {
                        // The seek position arrives in the broadcast. It is applied only when the
                        // seek bar is currently held.
                        if (seekBar != null) {
                            position = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                    else {
                        if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                            trackName = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                            // An empty now-playing text becomes the no-track string. A non-empty
                            // one is blanked while the service is stopped, unless the title
                            // already shows no-track.
                            if (trackName == null || trackName.length() == 0) {
                                trackName = getString(R.string.no_track);
                            }
                            else {
                                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                        statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                    trackName = "";
                                }
                            }
                            setTrackTitle(trackName);
                        }
                        else {
                            // TRACK_CHANGED needs nothing here. ERROR shows its message in place
                            // of the title when it carries one.
                            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action) == false) {
                                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action) == true) {
                                    errorMessage = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
