/*
 * Shows a list of audio tracks and drives a bound playback service from transport buttons, the
 * options menu and a per-track context menu. onCreate builds the playlist from resource arrays, or
 * asks a playlist manager service to load or expand it; PlaylistManagerReceiver then installs the
 * answer and mirrors it into the playback service. onStart binds that service and registers
 * receivers whose broadcasts update the title, seek bar, buttons and paused blink, and onStop
 * undoes both. Shuffle and repeat live in shared preferences. Track-info dialogs keep their state
 * in fields and the saved bundle, and setting a track as a sound passes through two permission
 * steps.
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
 * Implements the click listener for the transport controls and the adapter's two callback
 * interfaces. TrackListAdapter reports row taps to onTrackClick and context-menu requests to
 * onTrackContextMenu.
 */
public class Audio236811 extends AndromoActivity
        implements
            View.OnClickListener,
            TrackListAdapter.TrackClickListener,
            TrackListAdapter.TrackContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares it. isParentReachable asks it whether the parent screen can
     * be reached, passing this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * These flags each gate one entry: the four context-menu items added in onTrackContextMenu and
     * handled in onContextItemSelected, and the toolbar share action kept or removed in
     * onCreateOptionsMenu. They all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set to true as soon as bindService is called and cleared in onStop. Together with
     * serviceBound it stops onStart from binding twice. onStop unbinds when either flag is set, so
     * a bind that has not yet connected is released too.
     */
    private boolean serviceStarting = false;
    /**
     * Whether the playlist has to be built by the playlist manager service instead of straight
     * from resources. onCreate decides it with Playlist.isExpandable or restores it from the
     * bundle, and onRestart and onStop check it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are ready,
     * either in playerConnection or in refreshPlaylistView, which then clear it. onCreate resets
     * it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in the
     * next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Built with no looper argument, so it posts to the thread that constructs the activity. The
     * dialog updates in onPrepareDialog and showTrackInfo run through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * still showing instead of queueing a second one.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Non-null exactly while registered. onStart creates and registers each one that is null, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Colour filter for the play, pause, previous and next buttons and for the title and time
     * texts; it is also the tint for shuffle and repeat when they are on. applyThemeColors
     * replaces this starting value from the toolbar theme or from the analysed toolbar colour.
     */
    private int foregroundColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from ActivityColors, and the share actions use
     * it to name the screen when no track description is available.
     */
    int sourceLabelId = -1;
    /**
     * Phase of the paused-time blink. On the next blinker tick the current time is shown when this
     * is true and hidden when it is false, and then the value flips.
     */
    private boolean blinkVisible = false;
    /**
     * Last text written to the title view by setTrackTitle. It is saved under "StatusText" so a
     * recreated activity shows the same title. It is also compared with the no_track string to
     * decide whether a stop clears the title.
     */
    private String statusText;
    private CacheLoadTask cacheLoader;
    private CacheUpdateTask cacheTask;
    /**
     * The toolbar refresh item, or null while the menu is not built or has no refresh entry. The
     * refresh spinner is drawn through it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * starts the spinner once the item is found. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu. It is set to true when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in either means nothing is pending. They are held in fields while the system
     * settings screen is open and read back in onActivityResult.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Display rotation recorded in onCreate when a default display is available.
     */
    private int lastRotation = -1;

    // Track info dialog variables
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Dialog id for the progress dialog shown while a track's metadata is fetched.
     * TRACK_INFO_DIALOG_ID is the result dialog that follows it.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     * It is saved so that the dialog state and its scroll position carry across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState reads it from the scroll view,
     * and onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog shows a section only when its string is non-empty, and they round-trip
     * through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog, and onPrepareDialog
     * and onSaveInstanceState search it for its fields.
     */
    View trackInfoView;

    /**
     * Track whose information is being fetched. It is set before the progress dialog is shown,
     * saved as "GettingTrackInfo", and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Declared volatile so a write from another thread is visible to the UI thread. isNewHtml
     * skips the HTML fetch for a live stream whose uri equals this value.
     */
    volatile String lastBadHtml;

    /**
     * Tint for the shuffle and repeat icons when those modes are off. applyThemeColors derives it
     * from foregroundColor and the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Toggles the current-time view on each tick, which gives the blink while paused. blinkVisible
     * starts false, so the first tick hides the time, the second shows it, and so on. Callers that
     * stop the blinker set the view VISIBLE themselves.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Connects the bound playback service to this screen. On connect it reads the service, syncs
     * the seek bar and blink, reconciles which playlist the service holds, and redraws the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. Everything else in this callback
            // relies on audioService being set first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused on this screen's playlist, the time starts blinking
            // right away, so a screen reopened on a paused track blinks without waiting for a
            // broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no tracks gets this screen's playlist, starting at index 0
                // without auto play, so a later play needs no further handover.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's copy so the list shows its current index and playback state. A
                    // different playlist in the service is left alone.
                    if (playlist.isSameAs(playlist2)) {
                        playlist = playlist2;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                // A play that was waiting for the service now starts with the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The mode icons are redrawn from the stored preferences once the service is
            // connected.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same binder scheme as the playback service. Once connected, the cache
            // service is pointed at this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Set the cache file name.
            cacheService.switchCacheFile("Audio236811_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheLoader is also cleared when the cache connection drops.
            cacheLoader = null;
        }
    };

    /**
     * Saving goes through the playlist manager service. The playlist is handed over in a static
     * field, then a SAVE intent carrying the JSON file name starts the service.
     * PlaylistManagerReceiver handles the broadcasts that come back.
     */
    private void savePlaylist() {
        // Save the playlist.
        final Intent savePlaylistIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.SAVE",
                null, this, Audio236811_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                "Audio236811_playlist.json");
        // Must run before startService so the playlist is in place when the service handles the
        // intent.
        Audio236811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Receives playback service broadcasts and updates the controls. It ignores them entirely when
     * the service is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                    // PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing a new track: show its title, switch to the pause button, stop
                        // the blink with the time visible, and rewind the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing: updateSeekBar resets the bar's maximum and position and
                        // schedules progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused: the play button returns and the time blinks until the next
                            // state change.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a stop broadcast arriving after a
                            // restart looks the bar up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked after a stop, unless it already holds the
                            // no_track placeholder, which stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Refresh the track list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Row states depend on the playback state, so every state change redraws the
                    // whole list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position goes straight into the bar, whose maximum updateSeekBar
                        // sets from the service's duration. A missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the field of the same name, so the field is reached
                    // through Audio236811.this below.
                    String statusText = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. Otherwise, if the
                    // service is stopped and the current title is not the placeholder, the text is
                    // replaced by an empty string, so a stopped player shows a blank title.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (Audio236811.this.statusText != null && !Audio236811.this.statusText.equals(getString(R.string.no_track))) {
                                    statusText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(statusText);
                } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the track title. A broadcast with no
                    // message leaves the title as it was.
                    String message = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
            if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is installed, a
     * failed load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old copy. A service holding no playlist counts as a match and is switched to the
                // new list below.
                boolean playingCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current shuffle and repeat preferences are applied to the loaded list, so
                // the user's latest choice wins over modes stored with the playlist.
                final Playlist.RepeatMode currentRepeat = loadRepeatMode();
                final Playlist.PlaylistOrder currentOrder = loadShuffleMode();
                Playlist savedPlaylist = Audio236811_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.order = currentOrder;

                    // The service's list is reconciled before the view and icons are refreshed, so
                    // the adapter and the service agree on the current index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the list back with the modes just applied.
                    savePlaylist();

                    // If the AudioService is playing the older copy of the same playlist, switch to the current playlist.
                    if (playingCurrentTrack) {
                        // Hands the new copy to the service so it stops playing from the stale
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // See if the track is paused, and blink if needed.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused track of this playlist keeps blinking after the list is
                        // replaced.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so a fresh one is built from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the playlist the same way as for a loaded one, except that no save is
                // issued here: the expand intent already asks the manager to save after expanding.
                boolean playingCurrentTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode currentRepeat = loadRepeatMode();
                final Playlist.PlaylistOrder currentOrder = loadShuffleMode();
                Playlist expandedPlaylist = Audio236811_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.order = currentOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // If the AudioService is playing the older copy of the same playlist, switch to the current playlist.
                    if (playingCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached for ERROR broadcasts. PlaylistStatus.valueOf throws for a STATUS name
                // that is not one of its constants, and a missing STATUS extra is ignored.
                String statusValue = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        // A failed expansion ends the refresh, so the spinner stops; other
                        // statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Sync the loaded playlist with what the AudioService is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both call sites assign playlist just before calling, so newPlaylist is the same object
        // as the playlist field here. If the service holds a different playlist, the method
        // returns early and the service keeps its own. If the service holds an older copy of the
        // same playlist, the new copy takes over the current track and playback state, and is then
        // handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.ensureLoaded();

                // When the service list equals this screen's list, index matching is skipped and
                // only the playback state is copied.
                if (!currentServicePlaylist.isEqualTo((Object) playlist)) {
                    if (!currentServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the same track selected, change the interior playlist.
                    int index = currentServicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or any index out of range, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list, so list rows and later saves
                // reflect what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service held no list. Every handover in this class is followed
            // by resetting startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View v) {

        // Each transport button sends an intent whose action string comes from the service itself,
        // addressed to the service's own class. Without a connected service, play, pause and stop
        // do nothing.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist before play, so pressing play
                    // here switches the service to it. The track index is the list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio236811.this, audioService.getClass());
                    playIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // The analytics helpers are called, but their results are not kept here.
                    buildEventName();
                    Audio236811.this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio236811.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio236811.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the highlighted row of the local list moves, and nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio236811.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio236811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio236811.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio236811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders; any order other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.PlaylistOrder mode = loadShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = loadRepeatMode();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio236811_activity_title);

        // Inflate the music controls into their stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is given the controls layout and NO_ID as its inflated id, so the inflated root
        // keeps the id from its own layout. If inflation returns nothing, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view1 = viewStub.inflate();
            if (view1 == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up once and cached here; updatePlayPauseButtons
        // looks them up again if they are still null.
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

        ImageButton tempButton = (ImageButton) findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        tempButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because later code calls getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isTrackInfoBundle = false;
        if (sourceLabelId == -1) {
            sourceLabelId = ActivityColors.resolve(this);
        }

        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            isTrackInfoBundle = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as track info state too, so in either case the playlist load
            // below uses a maximum age of zero.
            isTrackInfoBundle = isTrackInfoBundle || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the playlist manager is idle, an expandable playlist is requested from its saved
        // file, and a plain one is built right here from the four resource arrays. While the
        // manager is still busy, its later broadcast supplies the playlist.
        if (!Audio236811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236811_track_types, R.array.Audio236811_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Maximum age of the saved file: 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when
                // track info was showing or being fetched.
                long maxAgeMillis = showingTrackInfo || isTrackInfoBundle ? 0l : 24l * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // The key and class name tie the built playlist to this screen; the order and
                // repeat mode come from the stored preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio236811/playlist_719462_613285_236811";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio236811_track_files,
                        R.array.Audio236811_track_titles, R.array.Audio236811_track_descriptions, R.array.Audio236811_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.order = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start with a busy manager still has to decide whether the playlist is
            // expandable. A recreated activity has already restored that flag from the bundle.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio236811_track_types, R.array.Audio236811_track_files);
            }
            // Restores the spinner for an expansion still running in the manager.
            if (Audio236811_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in lastRotation when a default display is available.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 means there is no analysed colour yet, so the toolbar theme supplies the control
        // colours until onToolbarSwatchReady provides one.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to a stopped screen with an expandable playlist: an EXPANDED status in the
        // manager re-runs the expansion, and SAVED reloads the file with a maximum age of 1 * 24 *
        // 60 * 60 * 1000 = 86,400,000 ms. Other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio236811_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1l * 24 * 60 * 60 * 1000;

                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; playerConnection finishes
        // the setup when the connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startServiceIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START",
                    null, this, AudioService.class);
            startServiceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // The null checks keep each receiver from being registered a second time if onStart runs
        // again before onStop.
        if (serviceReceiver == null) {
            filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match.
            // Intents with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects, so the bar stays disabled until
        // playerConnection calls it again.
        updateSeekBar();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track through savePlaybackState, which commits them
        // synchronously.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio236811_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background reconciliation; the task also checks
        // isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet. audioService stays set until
        // onDestroy.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so later calls look them up again after
        // a restart.
        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled and its pending item dropped, so nothing is left waiting on a
        // destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored as a Parcelable so onCreate can restore it, and the fetch
        // restarts when the progress dialog is prepared again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is stored only while the dialog shows; otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when the share
        // action is disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needsRefresh is true. A spinner requested earlier,
        // while the item was missing, starts now.
        if (needsRefresh) {
            refreshItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is built from the service's current track when there is one: the
                // listening_to string with the title, followed by the stream uri for remote items.
                // Otherwise the local list's current item is described. An empty result falls back
                // to the screen's display name.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTrackTitle();
                    if (serviceTitle != null) {
                        if (serviceTitle.length() > 0) {
                            // A title equal to the no_track placeholder is not shared.
                            if (!serviceTitle.equals(getString(R.string.no_track))) {
                                title = getString(R.string.listening_to, serviceTitle);
                            }
                        }
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += streamItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeItem(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityColors.getDisplayName(this, sourceLabelId));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sharingIntent);

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // These two cases leave handled false, so the item is also passed to the base
                // class.
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are consumed only when a playlist exists; without one they go to
                // the base class.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop sends the service's own stop action. The item counts as handled even when
                // there is no service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio236811.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are ticked, so the checks follow changes made with the on-screen buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder order = loadShuffleMode();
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
                Playlist.RepeatMode mode = loadRepeatMode();
                // OFF is the starting id, kept if the mode matches no case.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are named by the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onTrackClick(int trackId) {
        // Negative ids from the adapter are ignored; otherwise the track plays and the analytics
        // helpers run.
        if (trackId >= 0) {
            playTrack(trackId);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    // ContextMenu methods.

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackId) {
        // Menu entries carry the track index as their item id and the action as their group id: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected dispatches on the group. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                // Only a non-null item gets its title as header and the track info entry;
                // otherwise the generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, trackId, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, which hasPhoneService checks.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackId, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackId, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackId, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackId, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the track index set in onTrackContextMenu. An id of -1 goes to the base
        // class.
        int trackId = item.getItemId();
        if (trackId != -1) {
            boolean playingCurrent;
            switch (item.getGroupId()) {
                // The three sound entries need two grants. WRITE_SETTINGS is requested through the
                // system settings screen when missing, and external storage is then handled in
                // handlePermissionRequest.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, trackId);
                        } else {
                            requestSettingsPermission(1, trackId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, trackId);
                        } else {
                            requestSettingsPermission(2, trackId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, trackId);
                        } else {
                            requestSettingsPermission(3, trackId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        AudioItem audioItem;
                        String description;
                        Intent sharingIntent = null;
                        // Share describes the chosen track, falling back to the screen's display
                        // name. A toast is shown when there is no playlist or no item.
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackId);
                            if (audioItem != null) {
                                description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ActivityColors.getDisplayName(this, sourceLabelId));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog starts the
                    // actual fetch.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackId);
                        if (currentItem != null) {
                            currentItem.type.isLive();
                            pendingTrackItem = currentItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track. They use the bound cache
                // service when it is connected and otherwise start the service with a DOWNLOAD
                // intent. The two differ only in the last download argument and the AUTOPLAY
                // extra: true for 11, false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackId);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            Audio236811.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackId);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a connected cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(trackId);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackId);
                    buildEventName();
                    Audio236811.this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackId);
                    buildEventName();
                    Audio236811.this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop playback, but only when the chosen track is
                    // the current one of the playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        playingCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackId);
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio236811.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        playingCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackId);
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio236811.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Group 18 rewinds the track. The service seeks to 0 when it is the current
                    // track, and the cache's stored progress for its uri is reset. The list is
                    // redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        playingCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackId);
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getTrackUri(trackId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(trackId), 0);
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
                case 19:
                    // Group 19 deletes the cached file, through the connected cache service or
                    // otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackId);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its checks led it to do nothing.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        // This layout supplies the recycler view that onCreate uses without a null check, together
        // with the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    private boolean isNewHtml(String metaHtml) {
        // True for a non-null uri that differs from lastBadHtml; null is never new.
        return metaHtml != null && !metaHtml.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String uri) {
        // True only when the cache service is connected, the uri is non-empty, and the file at the
        // cache service's path for that uri exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API level 23 there is no runtime WRITE_SETTINGS check, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        if (phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private void requestSettingsPermission(final int soundType, final int trackIndex) {
        // The sound type and track are stored first. Declining or cancelling the dialog resets
        // both to -1.
        pendingPermissionType = soundType;
        pendingPermissionIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Request code 50 is matched in onActivityResult, which resumes
                                // the pending action if the grant was given.
                                intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked directly rather than through resultCode. With the grant, the stored
        // action moves on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    handlePermissionRequest(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handlePermissionRequest(final int soundType, final int trackIndex) {
        // Records the pending pair again, because onRequestPermissionsResult reads the track index
        // from the field.
        pendingPermissionType = soundType;
        pendingPermissionIndex = trackIndex;

        // Without the storage permission, a rationale dialog is shown first when the platform
        // suggests one. The request code is the sound type (1, 2 or 3), which
        // onRequestPermissionsResult maps back to a ringtone type.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The OK button requests the permission with the stored sound type as the request
                // code. Cancel or back resets the pending pair.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio236811.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending pair
            // cleared.
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 match the sound types. An empty grantResults, as when the
        // request is interrupted, sets nothing. The pending pair is cleared after any answer.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog builds a dialog here once per id and calls onPrepareDialog
        // before every showing. removeDialog discards it, so the next showDialog builds it anew.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of dismissing the dialog clear showingTrackInfo, so a
                            // recreated activity sees the dialog as closed.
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
            case GET_TRACK_INFO_DIALOG_ID:
                // An indeterminate progress dialog. Cancelling it stops a running fetch and
                // removes the dialog so it is rebuilt next time.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Fills the dialog from the trackInfo fields. A section whose string is null or empty
            // hides its heading, divider and text. The title instead falls back to the
            // track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Because the fetch starts here, it restarts whenever the progress dialog is prepared,
            // including after recreation with a restored pendingTrackItem.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                // Live streams fetch HTML metadata from the stream uri, unless that uri equals
                // lastBadHtml; then the dialog goes straight to showTrackInfo with empty metadata.
                if (pendingItem.type.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        TrackMetadataFetcher.FetchListener listener = new MetadataCallback(this, pendingItem);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        metadataTask = htmlTask;
                        // The task is kept in metadataTask so the dialog's cancel can stop it;
                        // MetadataCallback receives its result for pendingItem.
                        htmlTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TrackInfoListener listener = new Audio236811TrackInfoLoadedListener(this, pendingItem);
                    // Assets are opened by path, prefixed by the playlist folder when one is set:
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3". An IOException from
                    // openFd clears the fetch state and posts the fallback display.
                    if (pendingItem.isAsset()) {
                        AssetFileTask assetTask = new AssetFileTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = pendingItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Update the UI with failed metadata fetch.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        // Other items are read from their uri by LocalMetadataTask.
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        this.metadataTask = localTask;
                        localTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item, the dialog is removed and an error toast is shown; this is
                // posted so it runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
            }
        }
    }

    private String describeItem(AudioItem item) {
        // Builds the share text: the title, then album, artist and year in brackets separated by
        // commas with empty ones skipped, then the uri for remote items. Title "Song" with album
        // "Live" and artist "Band" gives "Song (Live, Band)"; with only artist "Band", it gives
        // "Song (Band)". Without a title the uri is used. The result is always wrapped in the
        // listening_to string, even when empty.
        String desc = "";
        if (item != null && (item.title != null && item.title.length() > 0)) {
            desc = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean shouldAlbum = album != null && album.length() > 0;
            boolean shouldArtist = artist != null && artist.length() > 0;
            boolean shouldYear = year != null && year.length() > 0;

            if (shouldAlbum || shouldArtist || shouldYear) {
                desc += " (";
                if (shouldAlbum) {
                    desc += album;
                    if (shouldArtist) {
                        desc += ", " + artist;
                    }
                    if (shouldYear) {
                        desc += ", " + year;
                    }
                } else if (shouldArtist) {
                    desc += artist;
                    if (shouldYear) {
                        desc += ", " + year;
                    }
                } else if (shouldYear) {
                    desc += year;
                }
                desc += ")";
            }
            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            desc = item.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog swap to the handler so it runs on
        // the UI thread whichever thread calls this method.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // The platform line separator splits the title into the track title, a blank
                    // line and the song title, and separates the status lines.
                    String importExec = System.getProperty("line.separator");
                    // Real metadata adds the stream's song title and a status block built from the
                    // online flag, current and unique listeners, peak, maximum and bitrate. The
                    // empty metadata object, or null, leaves only the item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + importExec + importExec + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + importExec + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + importExec + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + importExec + getString(R.string.metadata_max_listeners, metadata.maxListeners) + importExec + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier track do not
                    // show. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which reads the fields assigned just above,
                    // so they must be set first.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder mode,
                                String message) {
        // Shuffling reorders the local list. The service's list is shuffled too, unless it already
        // has the same order as the local one.
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if (!(playlist != null && serviceList.hasSameOrder(playlist))) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode is stored by enum name under PLAYLIST_MODE in the named preferences file that
        // loadShuffleMode reads. commit writes it synchronously.
        SharedPreferences preferences = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message means a silent change, as used by the menu items.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the accent tint, and ONE_TRACK and ALL_TRACKS the foreground colour. ONE_TRACK
        // also gets its own drawable, so the icon shows which repeat mode is active.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        // The service gets the mode directly, the local list through its field, and the preference
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * MAX_AGE_MILLISECS carries the allowed age of the saved JSON file; PlaylistManagerReceiver
     * handles the manager's answer.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        // Asynchronously load the playlist, if it is not current enough.
        final Intent loadPlaylistIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.LOAD",
                null, this, Audio236811_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                "Audio236811_playlist.json");
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236811.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236811_PlaylistManager.class);
        // The manager is seeded with a playlist carrying this screen's key, modes and class, built
        // without the resource arrays. It gets the resource ids of the four track arrays as
        // extras, and SAVE_AFTER_EXPANDING asks it to write the result to the JSON file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio236811/playlist_719462_613285_236811";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio236811_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236811_track_files);
        expandIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236811_track_titles);
        expandIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236811_track_descriptions);
        expandIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236811_track_types);
        expandIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                "Audio236811_playlist.json");
        expandIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // stopRefreshAnimation ends the spinner on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
        // status, or in onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {

        if (recyclerView != null) {

            // The adapter is created on first use, with this activity as context and as both
            // listeners; afterwards it is only given the new playlist.
            if (recyclerView.getAdapter() == null) {
                final TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236811);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position that savePlaybackState stored under listIndex, or 0
            // when none is stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If a track was waiting on the playlist data to be loaded, start playing it
            // when the service is stopped, or paused on a different playlist.
            if (pendingRefresh && playlist != null && audioService != null) {
                // A waiting play starts when the service is stopped, or paused on another
                // playlist. If the service is playing, or paused on this list, it is left alone
                // and the request is dropped.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }

    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the stored enum name, defaulting to OFF; Enum.valueOf throws for a stored name
        // that is not a constant. The fallbacks to the playlist, the service and OFF apply only if
        // the preferences object is null.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistOrder loadShuffleMode() {
        // Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL.
        Playlist.PlaylistOrder mode = null;
        SharedPreferences preferences = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // Uses the first fully visible row. The value -1, returned when no row is fully
            // visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences is this activity's own preferences file, separate from the named file
            // that holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists and holds a playlist that isSameAs this screen's; false
        // when there is no service or no playlist.
        boolean playingCurrentPlaylist = false;
        if (audioService != null) {

            if (playlist != null) {
                playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return playingCurrentPlaylist;
    }

    private void setTrackAsSound(int itemIndex,
                                 int soundType) {
        String errorText;
        // The checks run in order: external storage mounted, a playlist present, a valid index
        // with an item, not a live stream, and a phone radio for ringtones. Each failure shows its
        // own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        errorText = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        errorText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intentAudio = new Intent(this, SetRingtoneService.class);
                        intentAudio.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", item);
                        intentAudio.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intentAudio.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intentAudio);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            errorText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type) {
        String label;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236811_activity_title);
    }

    // Show the refresh progress on the refresh item, or defer it until the item exists.
    private void startRefreshAnimation() {
        // If the refresh item exists, the spinner starts now by expanding its action view.
        // Otherwise refreshAnimating defers it to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    // Stop the refresh progress on the refresh item.
    private void stopRefreshAnimation() {
        // Also clears the deferred flag, so a later menu build does not start a spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; in any
        // other case the play button shows. So isPlaying true for another list still shows play.
        boolean showPlayControls = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so it can still be saved and
        // restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The lookup is cached like the title and total time views; onStop does not clear this
        // one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SEQUENTIAL restores the shuffle drawable with the accent tint. SHUFFLE only changes
            // the tint to the foreground colour and keeps the drawable.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call. The bar is disabled when there is no service or the
        // service plays another playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, in the same units as the
                    // positions passed to setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, as after onStop or playTrack, means the title has not been
                    // set since, so it is taken from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration2 = audioService.getDuration();
                    if (duration2 != -1) {
                        setTotalTimeText(TimeFormatter.format(duration2));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing; progressUpdater
                        // keeps rescheduling itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Drags seek the service only while it
                // plays this playlist, but they update the time text whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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

                });
                // Syncs the buttons with the service's actual state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the bar and time text to the service position and reposts itself after 1000 ms while
     * the service is playing. Once playback pauses or stops, the loop ends until updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void playTrack(int trackId) {
        // Selects the index in the local list first, then takes the item from the adapter. With no
        // item or no service, nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? adapter.getItem(trackId) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio236811.this, audioService.getClass());
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", trackId);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the title from the service.
            titleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // playerConnection refreshes the controls on connect.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int analyzedForegroundColor) {

        // -1 means there is no swatch colour, so the controls' background stays as it was and only
        // the foreground colours are applied.
        if (swatchColor != -1) {

            // Set the color of the music controls.
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }

        // Set the color of the play/pause/stop and track title buttons.

        applyThemeColors(analyzedForegroundColor);
    }

    private void applyThemeColors(int analyzedForegroundColor) {
        // If there is no revised foreground color for the play/pause/stop and track title,
        // retrieve it from the toolbar_theme attribute.
        if (analyzedForegroundColor == -1) {
            // With no analysed colour, the primary colour of the toolbar_theme style is used. If
            // the attribute resolves to 0, the previous foregroundColor is kept.
            int toolbarThemeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                foregroundColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, toolbarThemeResId));
            }
        } else {
            foregroundColor = analyzedForegroundColor;
        }

        // The accent starts as the foreground colour and becomes the theme's secondary colour when
        // the toolbar theme exists, with the foreground colour passed as its fallback.
        accentColor = foregroundColor;
        {
            int toolbarThemeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, toolbarThemeResId), foregroundColor);
            }
        }

        // Apply the colors to the music controls.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the accent tint here; updateShuffleIcon and updateRepeatIcon
        // later retint them by mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread. It clears cached
     * flags whose file is gone or whose caching is disabled, and starts queued auto downloads. It
     * marks the service's current track as streaming, playing or paused, and resets stale playing
     * entries to STOPPED. doInBackground returns whether any entry changed, and onPostExecute
     * redraws the list in that case unless the task was cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before the task
         * executes.
         */
        Audio236811 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (host.playlist != null && host.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so no row is marked as current below.
                    AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so cancel stops it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // A cached entry is cleared when caching is off or the file at its
                                // path no longer exists.
                                if (cacheItem.cached && !(cacheEnabled && host.isCachedFilePresent(uri))) {
                                    host.cacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED entry for a cacheable, non-live
                                // item starts downloading. Otherwise, a PLAYING or STREAMING entry
                                // that is not the current track of the service's playlist is set
                                // to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged here.
                            if (samePlaylist && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only stale cached flags are cleared.
                    int count = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.cacheService.hasItem(uri) && host.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && host.isCachedFilePresent(uri))) {
                                host.cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (host.playlist != null) {
                    AudioCacheService service = host.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed. A cancelled task, no change, or a missing list view leaves
            // the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
