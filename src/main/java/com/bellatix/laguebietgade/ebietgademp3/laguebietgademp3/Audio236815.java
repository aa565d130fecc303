/*
 * Runs an audio screen with a track list, play controls, a seek bar and a now-playing title.
 * Playback itself happens in a bound AudioService: the activity steers it with start-service
 * intents and direct calls, and reads its state back from broadcasts. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded, expanded and saved by a
 * separate playlist manager service whose broadcasts replace the activity's list and push it to
 * the player. onStart binds the player and registers three broadcast receivers, and onStop undoes
 * both, so service calls are guarded by null checks on audioService. Shuffle and repeat modes live
 * in a named preferences file and are copied into both the local and the service playlist.
 * Long-pressing a track offers ringtone, notification, alarm, share, info and cache actions, some
 * of which first need storage and system-settings permission.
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
import android.content.res.Resources;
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

public class Audio236815 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean initialLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();
    // a value of -1 means the theme id has not been resolved yet
    int themeId = -1;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the "StatusText"
     * instance-state key and is compared with the no_track string to decide whether a stop or
     * stopped-state text should blank the title.
     */
    private String statusText;
    // toggles the visibility of the current time view while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked the view up. Because blinkState
            // starts false, the first tick hides the time and the second shows it again,
            // alternating from then on.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    // state information for state change handling
    private boolean playlistExpandable;
    private boolean notificationAllowed = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset on every onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
     * from the "NeedRefreshAction" key.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
     * replays it, and hideRefreshMenuItem clears it.
     */
    private boolean progressPending;
    // track information dialog
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState while
     * the dialog shows and is replayed by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's section texts. fillTrackInfo writes them, and onPrepareDialog hides any
     * section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by hasNewErrorHtml with a live item's uri: only a different uri starts a new page
     * fetch. It is restored from the "LastBad7Html" key.
     */
    volatile String lastErrorHtml;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the result
     * is shown, when the asset can't be opened, or when the spinner is cancelled. Its presence in
     * saved state marks work in progress for onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    // playlist vars
    private Playlist playlist;
    private CacheLoadTask pendingCacheLoad;
    /**
     * Inflated by onCreateDialog for dialog 2, then read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    // stores the current theme color and the highlight text color
    private boolean blinkState = false;
    /**
     * Starting tint until applyThemeColors runs from onCreate and again from onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    private int secondaryThemeColor = 0xdfffffff;
    /**
     * True between a bindService call and the connection. It stops onStart from binding twice and
     * tells onStop to unbind a bind that is still pending.
     */
    private boolean serviceBinding = false;
    private int toolbarColor;
    private boolean serviceBound = false;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * This flag and the other allow flags, all initialized true, decide which actions
     * onTrackContextMenu adds and which actions onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = true;
    // receives reports from the audio playback service
    private AudioServiceReceiver audioServiceReceiver;
    // receives reports from the background ringtone service.
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, like the other
     * two receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;
    // these variables track permission request information
    private static final int FILE_SAVE_PERMISSION_REQUEST = 1;
    private static final int FILE_SAVE_SOUND_PERMISSION_REQUEST = 2;
    private static final int FILE_SAVE_MUSIC_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; its result comes back to
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * -1 in both fields means no request is in flight. Together they carry the chosen action and
     * list position across the asynchronous permission prompts.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    // controls which player implementation to use
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The view references below are looked up lazily on first use. onStop nulls trackTitleView and
     * seekBar so those two are looked up again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null while the menu hasn't been created or when the refresh action was removed;
     * showRefreshMenuItem then falls back to progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Cleared in onCreate. onServiceConnected and refreshTrackList each check it, and whichever
     * first sees both a playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean showShareAction = true;
    /**
     * A single toast is created lazily by showToast and reused for later messages.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    // manages the service connection to the audio service
    // this sets serviceBound to true, and the audioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the running service through serviceReference, and that instance
            // serves all direct calls from this screen.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it may only run after the assignment above.
            updateSeekBar();
            // If the service was already paused on this playlist when we bind, the time display
            // starts blinking right away.
            if (isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // update the playlist. If the service's list is empty, copy ours to the service.
            // If it's the same playlist, take over the service's copy to keep them in sync.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's object means later changes to playlist, such as
                    // setCurrentIndex in playTrack, act directly on the list the service plays.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // update the track list's adapter so they share the same playlist.
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending autoplay starts here when the service connects after the playlist
                // arrived; otherwise refreshTrackList handles it.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update the shuffle and repeat modes
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    // manages the service connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCacheFile("Audio236815_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }
    };
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there;
     * showTrackInfo and the dialog cleanup in onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();

    // the last seen display rotation
    private int lastRotation = -1;

    // the event key for analytics
    private static String getEventKey() {
        final String valueToUse = "Audio";
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        String retval = valueToUse.toLowerCase() + "_event";
        return retval;
    }

    // get the now playing text from an audioitem
    private String getNowPlayingText(AudioItem ac) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty. For example,
        // title "Song" with no artist, album "Live" and an empty year gives "Song (Live)". A
        // remote item then gets a space and its uri appended. Without a title, the uri alone is
        // used, and the result is always placed into the listening_to string, even when it is
        // empty.
        String retval = "";
        if (ac != null) {
            String title = ac.title;
            if (title != null && title.length() > 0) {
                String artist = ac.artist;
                String album = ac.album;
                String year = ac.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    retval = title + " (";
                    if (haveArtist) {
                        retval = retval + artist;
                        if (haveAlbum) {
                            retval += ", " + album;
                        }
                        if (haveYear) {
                            retval += ", " + year;
                        }
                    } else if (haveAlbum) {
                        retval += album;
                        if (haveYear) {
                            retval += ", " + year;
                        }
                    } else if (haveYear) {
                        retval += year;
                    }
                    retval += ")";
                } else {
                    retval = title;
                }
                if (ac.isRemote()) {
                    if (retval.length() > 0) {
                        retval += " ";
                    }
                    retval += ac.uri;
                }
            } else {
                String url = ac.uri;
                if (url != null && url.length() > 0) {
                    retval = ac.uri;
                }
            }
        }
        retval = getString(R.string.listening_to, retval);
        return retval;
    }

    // check for the external storage permission, then set the ringtone
    private void setRingtoneWithPermission(int newType, int itemPosition) {
        // The request is stored first because both the rationale dialog and the system prompt
        // finish later; onRequestPermissionsResult uses this stored pair.
        pendingPermissionType = newType;
        pendingPermissionIndex = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user's OK leads to the real request with
            // pendingPermissionType as its code; cancel or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio236815.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // The request code is the type itself (1, 2 or 3), which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        newType);
            }
        } else {
            // With the permission already held, the type maps straight to a RingtoneManager type
            // and the pending pair is cleared; an unknown type does nothing.
            switch (newType) {
                case FILE_SAVE_PERMISSION_REQUEST:
                    setRingtoneOfType(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_SAVE_SOUND_PERMISSION_REQUEST:
                    setRingtoneOfType(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_SAVE_MUSIC_PERMISSION_REQUEST:
                    setRingtoneOfType(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236815_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    // remember the status text and show it in the track title view
    private void setTrackTitle(String newText) {
        // statusText is stored even when the view can't be found, so onSaveInstanceState keeps the
        // latest title.
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    // handle pause/play state changes
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show the pause button if the service is playing this playlist
        boolean servicePlaying = (isPlaying && isServicePlayingPlaylist());
        // Exactly one of play and pause is visible. Pause shows only when isPlaying is true and
        // the service holds this screen's list; otherwise play shows.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // stop showing the refresh menu item's progress
    private void hideRefreshMenuItem() {
        // Collapsing the refresh action view ends its progress display. progressPending is cleared
        // either way, so a later menu creation won't restart the progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // show progress on the refresh menu item, or remember to once it exists
    private void showRefreshMenuItem() {
        // Without a menu item yet, progressPending makes onCreateOptionsMenu expand the item once
        // it is created.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    // start blinking the current time view
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // stop blinking the current time view and leave it visible
    private void stopBlinking() {
        // The view is left visible, so stopping during the hidden phase doesn't leave the time
        // blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // reset the seek bar and the current time text
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // apply the theme color
    private void applyThemeColors(int secondaryColor) {
        // -1 means no color was given: the primary color of the toolbar theme is used, and
        // themeColor keeps its old value if the theme attribute doesn't resolve. The secondary
        // color starts equal to themeColor and is replaced by the theme's secondary color derived
        // from it.
        if (secondaryColor == -1) {
            int themeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeResId));
            }
        } else {
            themeColor = secondaryColor;
        }
        secondaryThemeColor = themeColor;
        int themeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryThemeColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, themeResId), themeColor);
        }

        // Play, pause, prev, next, the title and both time texts get themeColor. The shuffle and
        // repeat indicators get the secondary color, the same tint updateShuffleIcon and
        // updateRepeatIcon use for their off states.
        ImageView ii = (ImageView) findViewById(R.id.play);
        if (ii != null) {
            ii.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ii = (ImageView) findViewById(R.id.pause);
        if (ii != null) {
            ii.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tt = (TextView) findViewById(R.id.track_title);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }
        tt = (TextView) findViewById(R.id.time_current);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }
        ii = (ImageView) findViewById(R.id.prev);
        if (ii != null) {
            ii.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ii = (ImageView) findViewById(R.id.next);
        if (ii != null) {
            ii.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ii = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ii != null) {
            ii.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ii = (ImageView) findViewById(R.id.indicator_repeat);
        if (ii != null) {
            ii.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }

        tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(themeColor);
        }

    }

    // starts the background service that copies the track
    // to the sdcard and sets it as a ringtone.
    private void setRingtoneOfType(int itemPosition, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not live, and for
        // TYPE_RINGTONE a phone-capable device. Each failure shows a long toast, and only an item
        // passing every check starts SetRingtoneService with the item, the playlist folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ac = null;
                if (playlist.isValidIndex(itemPosition)) {
                    ac = playlist.getItem(itemPosition);
                }
                if (ac != null) {
                    // a live stream can't be used as a ringtone
                    if (ac.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", ac);
                        setIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        String retval = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retval;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE gives
        // false, which hides the ringtone action and blocks ringtone setting.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // writing system settings needs an explicit grant from android 23 on
    private boolean canWriteSettings() {
        // Below API 23 it always returns true, so the settings screen is only ever requested on
        // API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // handle the result of the storage permission request.
    @Override
    public void onRequestPermissionsResult(int item, String[] requestedPermissions, int[] perms) {
        // The request code is the pending type set by setRingtoneWithPermission. A grant runs
        // setRingtoneOfType with the stored position, while a denial or an empty result does
        // nothing. The pending pair is cleared in every case, including codes passed to the
        // superclass.
        switch (item) {
            case FILE_SAVE_PERMISSION_REQUEST:
                if (perms.length > 0 && perms[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_SAVE_SOUND_PERMISSION_REQUEST:
                if (perms.length > 0 && perms[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_SAVE_MUSIC_PERMISSION_REQUEST:
                if (perms.length > 0 && perms[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(item, requestedPermissions, perms);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    // check the result of a request for the write settings permission.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant flag, so canWriteSettings is asked again. On
        // success the stored type and position go on to the storage-permission step; otherwise the
        // pending pair is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // asks the user to grant the write settings permission in the system settings
    private void requestWriteSettingsPermission(int newType, int clickPosition) {
        // OK opens the system write-settings page for this package with
        // WRITE_SETTINGS_PERMISSION_REQUEST, and the result arrives in onActivityResult. Cancel or
        // dismissal clears the pending pair.
        pendingPermissionType = newType;
        pendingPermissionIndex = clickPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // display and refresh the track position
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // display and refresh the track duration
    private void setTotalTimeText(String durationString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationString);
        }
    }

    // task that keeps the seek bar at the audio service position
    // for as long as the audio service is playing.
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself on the seek bar every 1000 ms while the service reports playing, so
        // it stops by itself after a pause or stop. A position of -1 shows 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // fills the seek bar and the time texts from the audio service
    // and sets the onseekbarchangelistener
    private void updateSeekBar() {
        // The bar is enabled only when the service holds this screen's list; otherwise it is
        // disabled, and the listener and buttons are left alone. With a track loaded, the maximum
        // is the service duration and the position and both time texts are filled in, with -1
        // falling back to 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view has been looked
                    // up yet. playTrack nulls that view, so this refresh happens after a new track
                    // starts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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

                    // Starts the once-per-second progress loop, which keeps posting only while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int aProgress, boolean fromUser) {
                        // send the new position to the audio service and update the current time view
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(aProgress);
                            }
                            setCurrentTimeText(TimeFormatter.format(aProgress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // play the track at the given position in the background
    private void playTrack(int itemPosition) {
        // The list's current index moves first; then the whole list is handed to the service,
        // which is started with the track index. Without a service nothing plays, and a missing
        // item at that adapter position stops before any service call.
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        TrackListAdapter tempAdapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (tempAdapter != null) {
            item = tempAdapter.getItem(itemPosition);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // start playing the audio in the background
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio236815.this, audioService.getClass());
                playIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", itemPosition);
                startService(playIntent);
                trackTitleView = null;
                // Starting the service before binding keeps it running after onStop unbinds. When
                // not yet bound, the same intent is used to bind, and the connection callback then
                // refreshes the seek bar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // intercept clicks on any of the control button views.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio236815.this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 with no playlist, and
                    // asks for player type 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio236815.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio236815.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, with no playback.
                if (isServicePlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio236815.this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null,
                            Audio236815.this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder newMode;

                // Toggles between SEQUENTIAL and SHUFFLE; any stored order other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                Playlist.PlaylistOrder currentShuffleMode = loadShuffleMode();
                if (currentShuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    newMode = Playlist.PlaylistOrder.SHUFFLE;
                    setPlaylistModeFromShuffle(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.PlaylistOrder.SEQUENTIAL;
                    setPlaylistModeFromShuffle(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // change the repeat mode
                Playlist.RepeatMode pm = loadRepeatMode();
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (pm) {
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

    // change the UI to match the state of a shuffle mode change
    private void updateShuffleIcon(Playlist.PlaylistOrder sh) {
        // Shuffle on tints the button with themeColor. Sequential restores the shuffle drawable
        // and tints it with the secondary color.
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (sh) {
                case SHUFFLE:
                    ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Resources resourcesFacade = getResources();
                    ib.setImageDrawable(resourcesFacade.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // change the UI to match the state of a repeat mode change
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        // ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint (themeColor
        // versus the secondary color); ONE_TRACK switches to the repeat-one drawable.
        ImageView ii = (ImageView) findViewById(R.id.indicator_repeat);
        if (ii != null) {
            switch (rm) {
                case ALL_TRACKS:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    ii.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ii.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // update the shuffle and repeat icons from the stored modes
    private void updateModeIcons() {
        // Both modes are read from preferences each time, so the icons reflect the last saved
        // values rather than the playlist fields.
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    // load the repeat mode or default for the playlist.
    // try the activity prefs, then the playlist, then the service.
    private Playlist.RepeatMode loadRepeatMode() {
        // The preferences file named after AudioActivity is shared with loadShuffleMode and both
        // mode setters, and a missing key defaults to OFF. valueOf throws IllegalArgumentException
        // for a stored name that isn't a RepeatMode constant. The playlist and service fallbacks
        // apply only if getSharedPreferences returns null.
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String tempString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(tempString);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    // load the shuffle mode or default for the playlist
    private Playlist.PlaylistOrder loadShuffleMode() {
        // Same lookup as loadRepeatMode but for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
        Playlist.PlaylistOrder retval = null;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String tempString = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            retval = Playlist.PlaylistOrder.valueOf(tempString);
        }
        if (retval == null) {
            // get the mode from the current playlist
            if (playlist != null) {
                retval = playlist.order;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return retval;
    }

    // check if the service is playing this playlist
    private boolean isServicePlayingPlaylist() {
        // True when the service's list isSameAs this screen's list, whatever the playback state,
        // so a paused or stopped service still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // change the playlists and the activity preference to match the shuffle mode change
    // then optionally show a toast
    private void setPlaylistModeFromShuffle(Playlist.PlaylistOrder newMode, String toastText) {
        // update the activity's playlist
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the local list; switching back to SEQUENTIAL only
            // changes the order field and leaves the current arrangement.
            playlist.order = newMode;
            if (newMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // update the playlist that's playing in the service.
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.order = newMode;
            if (newMode == Playlist.PlaylistOrder.SHUFFLE) {
                // The service list is shuffled only when there is no local list or hasSameOrder
                // reports an order different from it, so a list already matching the local one
                // isn't shuffled a second time.
                if (playlist == null || !tempPlaylist.hasSameOrder(playlist)) {
                    tempPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // remember the mode info for this activity
        SharedPreferences prefs =
                getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a loadShuffleMode call right afterwards sees the
                // new value.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // change the service, the playlist and the activity preference to match the repeat mode change
    // then optionally show a toast
    private void setRepeatMode(Playlist.RepeatMode rm, String toastText) {
        // The service's repeat mode goes through its setter, while the local playlist's field is
        // written directly; preferences then record it for loadRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        // update the playlist that's used by the activity, to stay in sync.
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIcon(rm);
        SharedPreferences prefs =
                getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused, so each call updates the same
            // toast's text before showing it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // save the list position and the playlist's playback state to the activity preferences
    private void savePlaybackPreferences() {
        // Uses getPreferences, the activity's own file, unlike the mode setters. The -1 that
        // findFirstCompletelyVisibleItemPosition returns when no row is fully visible is stored as
        // 0. Nothing is saved without a layout manager.
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // display a confirmation dialog.
    // used to display permissions info.
    // passed-in listeners handle the button and cancel events.
    private void showConfirmDialog(String promptText, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant; back
        // or an outside touch goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(promptText);
        builder.setPositiveButton(android.R.string.ok, confirmListener);
        builder.setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog ad = builder.create();
        ad.show();
    }

    // set up or update the track list's adapter and start a pending autoplay
    private void refreshTrackList() {
        // The adapter is created once, with this activity as the click and context-menu listener,
        // and later only receives the new list. The listIndex written by savePlaybackPreferences
        // is then scrolled to.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio236815));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // This parses as isStopped() || (isPaused() && !samePlaylist). A stopped service,
                // or one paused on another list, starts track 0, while one paused on this list
                // keeps its position. The flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // copy the playback state of the service's playlist to the given playlist,
    // then hand the playlist to the audio service
    private void syncPlaylistWithService(Playlist newList) {
        // If the service list isEqualTo the current playlist, only the playback state is copied.
        // If it is not the same list as newList, the method returns early and newList is not
        // handed over. Otherwise the service's current item is located in newList: for example, a
        // service at index 4 whose item now sits at 6 in newList gives 6, first by item and then
        // by uri; -1 leaves newList's index unchanged.
        if (audioService != null && newList != null) {
            Playlist tempList = audioService.getPlaylist();
            if (tempList != null) {
                Playlist.ensureLoaded();
                if (!tempList.isEqualTo(playlist)) {
                    if (!tempList.isSameAs(newList)) {
                        return;
                    }
                    int ci = tempList.getCurrentIndex();
                    // look up the service's current item in the new list
                    // if the service's index no longer points to it
                    if (ci == -1 || !AudioItem.areSame(tempList.getItem(ci), audioService.getCurrentItem())) {
                        AudioItem runningAudioItem = audioService.getCurrentItem();
                        if (runningAudioItem != null) {
                            ci = newList.indexOf(runningAudioItem);
                            if (ci == -1) {
                                ci = newList.indexOf(runningAudioItem.uri);
                            }
                        } else {
                            ci = -1;
                        }
                    }
                    if (newList.isValidIndex(ci)) {
                        newList.setCurrentIndex(ci);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list or the lists match; newList becomes the
            // service's list, restarting from startIndex 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    // audio service action receiver: handles the audio service's
    // error and state-change broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's list, so playback
            // of another list never changes this screen.
            boolean ourPlaylist = isServicePlayingPlaylist();
            if (ourPlaylist) {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state string makes valueOf throw.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                    switch (newState) {
                        // Preparing already shows pause and resets the position to 0:00, before
                        // the first Playing report arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // clear the now playing display
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking; Playing, Preparing and Stopped
                        // all end the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they reflect the service's new
                    // state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position reports set the bar and time text directly, without querying the
                    // service.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText =
                            intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A real text arriving
                    // while the service is stopped blanks the title instead, unless the title
                    // already shows no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        // ignore the text while the player is stopped
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                    // An error message replaces the title only when one is present.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // SetRingtoneService broadcast receiver.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // broadcasts are sent back by the playlistmanager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old playlist. Playback is handed over when the service has no list or holds the
                // list being replaced.
                boolean replacePlayback = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // The stored modes overwrite whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
                // the playlist that has been loaded
                Playlist newList;
                // The manager hands the result over through a static accessor, not through the
                // intent.
                newList = Audio236815_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // copy any playback state info from the audioservice to the list,
                    // then copy the playlist back to the audio service
                    syncPlaylistWithService(playlist);
                    // refreshTrackList may start a pending autoplay now that the list exists.
                    // savePlaylist then publishes this list as the manager's current one and asks
                    // for it to be saved.
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    if (replacePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The loaded state may already be paused on this list, so the time display
                    // starts blinking as it does on connection.
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist couldn't be loaded, so start the expansion process
                expandPlaylist();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // copy the new playlist from PlaylistManager,
                // but copy any playback state info from the audioservice to the new one
                boolean replacePlayback = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
                Playlist newList;
                newList = Audio236815_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (replacePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Refresh progress ends after an expansion whether or not a list came back.
                hideRefreshMenuItem();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh progress; other statuses are ignored. A
                // status string that isn't a PlaylistStatus name makes valueOf throw.
                String playlistStatus = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(playlistStatus);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // sets up the share and refresh menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon when showShareAction holds, and
        // removed otherwise.
        if (showShareAction) {
            // show share as a top-level menu item.
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed and remembered so showRefreshMenuItem can
        // expand it; progress requested before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean retval = super.onCreateOptionsMenu(menuInflater, menu, false);
        return retval;
    }

    // check the menu items matching the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries are checked from the stored modes each time the menu opens, because
        // the toolbar buttons can change the modes in between. Any order other than SEQUENTIAL
        // checks shuffle_mode_on.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                // set up the shuffle mode submenu.
                int itemResId;
                Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    itemResId = R.id.shuffle_mode_off;
                } else {
                    itemResId = R.id.shuffle_mode_on;
                }
                mi = submenu.findItem(itemResId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                // set up the repeat mode submenu.
                int itemResId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // A stored mode outside the three known ones falls back to checking
                // repeat_mode_off.
                switch (repeatMode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemResId = R.id.repeat_mode_off;
                        break;
                }
                mi = submenu.findItem(itemResId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        boolean retval = super.onPrepareOptionsMenu(menu);
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // items that aren't fully handled here are passed on to the superclass
        boolean retval = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Expand and resave the playlist.
                savePlaybackPreferences();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistModeFromShuffle(Playlist.PlaylistOrder.SHUFFLE, null);
                // false lets the superclass also see these selections through the return
                // expression at the end.
                retval = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistModeFromShuffle(Playlist.PlaylistOrder.SEQUENTIAL, null);
                retval = false;
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one false is returned and the
                // superclass decides.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.share: {
                String messageText = "";
                // Prefers the service's current track: listening_to with its title unless that is
                // no_track, plus the uri for a remote item. Without a service track it falls back
                // to the playlist's current item, and if there is still no text, to the display
                // name for themeId.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            messageText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null && ai.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, ActivityColors.getDisplayName(this, themeId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio236815.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                retval = false;
                break;
        }
        // A true retval ends handling here; false gives the superclass a turn.
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Each action is added with the row position as its item id and a group number naming the
        // action. onContextItemSelected reads the action from getGroupId and the position from
        // getItemId. The group 6 info entry needs a non-null item, and the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);

            String title;
            if (ai != null) {
                title = ai.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // captures clicks on a list item's context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;
        // check the selected menu item group and id
        int selectedGroupId = item.getGroupId();
        int selectedItemId = item.getItemId();
        if (selectedItemId != -1) {
            // Groups 1 to 3 set the ringtone, notification and alarm sounds. With write-settings
            // access the storage step runs next; otherwise the settings screen is requested first
            // and onActivityResult resumes. For example, group 2 at position 5 without access
            // stores type 2 and index 5 until the user returns.
            switch (selectedGroupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(FILE_SAVE_PERMISSION_REQUEST, selectedItemId);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST, selectedItemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(FILE_SAVE_SOUND_PERMISSION_REQUEST, selectedItemId);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_SOUND_PERMISSION_REQUEST, selectedItemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(FILE_SAVE_MUSIC_PERMISSION_REQUEST, selectedItemId);
                        } else {
                            requestWriteSettingsPermission(FILE_SAVE_MUSIC_PERMISSION_REQUEST, selectedItemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent;
                        // Builds the same kind of plain-text send intent as the toolbar share, but
                        // from the long-pressed item's own metadata.
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(selectedItemId);
                            if (ai != null) {
                                String messageText = getNowPlayingText(ai);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, ActivityColors.getDisplayName(Audio236815.this,
                                            themeId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                sendIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            sendIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(selectedItemId);
                        if (ai != null) {
                            // Live and stored items both open progress dialog 3; onPrepareDialog
                            // chooses the fetch by item type.
                            if (ai.type.isLive()) {
                                pendingTrackInfoItem = ai;
                                showDialog(3);
                            } else {
                                pendingTrackInfoItem = ai;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                // Groups 11, 12, 13 and 19 act on the cache. Groups 11 and 12 download a
                // cacheable, non-live item, with the last download argument and the AUTOPLAY extra
                // true only for 11; 13 cancels and 19 deletes. Without a bound cache service,
                // download and delete go to AudioCacheService as intents, while cancel does
                // nothing.
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(selectedItemId);
                        if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(selectedItemId);
                        if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(selectedItemId);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(selectedItemId);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track through playTrack.
                case 14:
                    playTrack(selectedItemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(selectedItemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses and group 17 stops, but only when the service holds this list
                // and the position is its current track.
                case 16:
                    if (audioService != null) {
                        if (playlist != null && isServicePlayingPlaylist()
                                && playlist.isCurrentIndex(selectedItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio236815.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && isServicePlayingPlaylist()
                                && playlist.isCurrentIndex(selectedItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Audio236815.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Group 18 rewinds to 0. The current track of this list is seeked and its saved
                // cache progress zeroed. Any other track only has its cache progress zeroed, which
                // needs a cache service.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updateAdapter = false;
                            if (isServicePlayingPlaylist()
                                    && playlist.isCurrentIndex(selectedItemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getTrackUri(selectedItemId), 0);
                                }
                                updateAdapter = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getTrackUri(selectedItemId), 0);
                                    updateAdapter = true;
                                }
                            }
                            if (updateAdapter) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    retval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    // activity lifecycle functions

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set up the now playing display
        setToolbarTitle(R.string.Audio236815_activity_title);
        // The controls stub is inflated in place; setInflatedId(NO_ID) keeps the id defined in the
        // inflated layout instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // set up the playback controls and buttons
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        // set up the actual track list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // resolve the theme id if we don't have one
        if (themeId == -1) {
            themeId = ActivityColors.resolve(this);
        }
        // Restore UI state
        boolean workInProgress = false;
        // Restores the track-info fields, title and refresh-menu state. A saved
        // pendingTrackInfoItem marks a fetch that was in progress, which changes the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                workInProgress = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        autoPlayPending = false;

        // When the manager is idle, the list is either requested from its saved file (expandable
        // lists) or built at once from the four resource arrays. When the manager is busy, only
        // the refresh state is set up here.
        if (!Audio236815_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236815_track_types,
                    R.array.Audio236815_track_files);
            // an expandable playlist is loaded from its saved file if that isn't too old
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist regardless of its age while track info is in progress
                boolean ignoreCacheLifespan = (showingTrackInfo || workInProgress);
                // The maximum age passed on is 0 while track info is showing or pending, and
                // 86400000 ms (24 hours) otherwise.
                loadPlaylistIfStale(ignoreCacheLifespan ? 0L : 86400000L);
            } else {
                // A fixed list needs no manager: the expander builds it synchronously with the
                // stored modes, and the adapter is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio236815/playlist_719462_613285_236815";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio236815_track_files,
                        R.array.Audio236815_track_titles,
                        R.array.Audio236815_track_descriptions,
                        R.array.Audio236815_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.order = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236815_track_types,
                        R.array.Audio236815_track_files);
            }
            // A running expansion shows refresh progress, deferred through progressPending until
            // the menu exists.
            if (Audio236815_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout llayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, llayout);


        int rotation;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
            lastRotation = rotation;
        }
        // -1 makes applyThemeColors use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);

    }

    // creates the track info dialog and the progress dialog shown while getting track info
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info from a fresh inflate stored in trackInfoView; closing it by OK
        // or cancel clears showingTrackInfo so it isn't restored. Dialog 3 is an indeterminate
        // spinner whose cancel stops the fetch and removes the dialog, so it is built anew next
        // time.
        switch (id) {
            // track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog ad = builder.create();
                dialog = ad;
                break;
            // progress dialog
            case 3:
                ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = spinner;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        final Object retval = super.onRetainCustomNonConfigurationInstance();
        return retval;
    }

    // Save UI state changes to the savedInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save state information about retrieving track info, if applicable.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows; otherwise the key is
        // absent and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scv = trackInfoView.findViewById(R.id.scrollview);
            if (scv != null) {
                int currentScrollY = scv.getScrollY();
                trackInfoScrollY = currentScrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shut down the track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // detach the service. It's still running if it was playing audio in the background.
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here. An EXPANDED manager status triggers a new
        // expansion, and a SAVED one reloads the file if it is older than 86400000 ms.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio236815_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // bind the service if we're not already bound to it
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while the activity is started and are torn down in onStop,
        // so broadcasts sent in between are missed; updateSeekBar at the end reads the current
        // state from the service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // While audioService is still null this disables the bar; onServiceConnected calls it
        // again once bound.
        updateSeekBar();
    }

    // Called when the activity is no longer visible.
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving. Then the cache update
        // is cancelled, the player is unbound, the receivers are unregistered and the cached views
        // are dropped.
        if (playlistExpandable && !Audio236815_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding only detaches this screen; a service started by playTrack or onClick keeps
            // running.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // drop the view references so they aren't updated while the activity is not visible.
        trackTitleView = null;
        seekBar = null;

        // Ends any refresh progress and clears progressPending, so a pending progress is not
        // replayed after returning.
        hideRefreshMenuItem();
    }

    // Theme and toolbar handling

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        // A windowColor of -1 leaves the controls background unchanged. The toolbarColor argument,
        // not the field, goes to applyThemeColors, where -1 again means the theme's color is used.
        if (windowColor != -1) {
            this.toolbarColor = windowColor;
            LinearLayout mLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mLayout != null) {
                mLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause for refreshTrackList to
        // restore.
        savePlaybackPreferences();
        retainingInstance = false;
    }

    /**
     * fill in the track info dialog, or start getting the track info for the progress dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        // Each section pairs a heading, a divider line and a text, and a null or empty value hides
        // all three. Because fillTrackInfo always empties artist, album and year, only the title,
        // stream status and description can show.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // restore the scroll position once the description text is laid out
                        final ScrollView scv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scv != null) {
                            scv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scv.scrollTo(0, trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // start the track info task for the pending item
            final AudioItem ai = pendingTrackInfoItem;
            if (ai != null) {
                // Live items fetch the stream page only when the uri differs from lastErrorHtml;
                // the same uri goes straight to an info dialog with empty metadata.
                if (ai.type.isLive()) {
                    if (hasNewErrorHtml(ai.uri)) {
                        pendingTrackInfoItem = ai;
                        TrackMetadataFetcher.FetchListener streamListener = new Audio236815TrackMetadataCallback(this, ai);
                        HtmlFetchTask task = new HtmlFetchTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                    } else {
                        showTrackInfo(ai, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = ai;
                    TrackInfoListener tempListener = new TrackInfoLoadCallback(this, ai);
                    // assets are read through a file descriptor, everything else by url
                    boolean local = ai.isAsset();
                    if (local) {
                        AssetFileTask task = new AssetFileTask(tempListener);
                        trackInfoTask = task;
                        try {
                            // An asset path is prefixed with the playlist folder: for example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            String filename = ai.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(tempListener);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                }
            } else {
                // With no pending item, the empty spinner is removed on the handler's next turn
                // instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // true if the url differs from the last url whose info couldn't be retrieved
    private boolean hasNewErrorHtml(String errorHtml) {
        // Only compares and never updates lastErrorHtml; a null url gives false.
        boolean errorStringWasUpdated =
                (errorHtml != null && !errorHtml.equals(lastErrorHtml));
        return errorStringWasUpdated;
    }

    // true if the cached copy of the url exists on disk
    private boolean isCachedFileOnDisk(String url) {
        // Needs a bound cache service and a non-empty url; the service supplies the path and
        // existence is checked on the file system.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // fill in the track info fields from the audio item and the stream metadata
    private void fillTrackInfo(AudioItem ai, TrackMetadata info) {
        // Non-empty metadata puts the song title below the item title after two line separators,
        // e.g. "Station", sep, sep, "Song". It also builds a five-line status: online or offline,
        // current and unique listeners, peak, maximum and bitrate. Null or empty metadata keeps
        // just the item title and a blank status.
        if (info != null && info != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = ai.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = ai.title;
            }
            String status = info.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            status += sep;
            status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            status += sep;
            status += getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += sep;
            status += getString(R.string.metadata_max_listeners, info.maxListeners);
            status += sep;
            status += getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = ai.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    // show the track info dialog on the main thread
    void showTrackInfo(final AudioItem ai, final TrackMetadata info) {
        // The task fields are cleared at once. Removing the spinner, filling the fields and
        // showing dialog 2 are posted to the handler, in that order, so they run on the activity's
        // thread whichever thread calls this. The info dialog opens scrolled to the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(ai, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(ai.uri);
                }
            });
        }
    }

    // ask the playlist manager to expand the playlist from the track resources and save it
    private void expandPlaylist() {
        // The expander gets only the key, source, modes and class name, and its result becomes the
        // manager's current list before the EXPAND request. That request carries the four resource
        // array ids, the target file and a save-after-expanding flag. The PLAYLIST_EXPANDED
        // handler, unlike the loaded one, does not call savePlaylist.
        Intent regenerateIntent =
                new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Audio236815_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio236815/playlist_719462_613285_236815";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // make sure we copy the shuffle and repeat modes to the playlist
        expander.order = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();

        expander.className = getClass().getName();
        Playlist newList = expander.build();
        Audio236815_PlaylistManager.setCurrentPlaylist(newList);
        regenerateIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236815_track_files);
        regenerateIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236815_track_titles);
        regenerateIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236815_track_descriptions);
        regenerateIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236815_track_types);
        regenerateIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236815_playlist.json");
        regenerateIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(regenerateIntent);
        showRefreshMenuItem();
    }

    // ask the playlist manager to load the saved playlist unless it is older than the given age
    private void loadPlaylistIfStale(long msIfPlaylistOlderThan) {
        // Sends the file name and the maximum age in milliseconds; the receiver's PLAYLIST_LOADED
        // and PLAYLIST_NOT_LOADED branches handle the outcomes.
        Intent loadPlaylistIntent =
                new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.LOAD", null,
                        this, Audio236815_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                "Audio236815_playlist.json");
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                msIfPlaylistOlderThan);
        startService(loadPlaylistIntent);
    }

    // write the current playlist to the default file name.
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236815.PlaylistManager.action.SAVE", null, Audio236815.this,
                        Audio236815_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
                "Audio236815_playlist.json");
        // The list is handed over through the manager's static setter; the intent only names the
        // file.
        Audio236815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // brings the cache entries of the playlist's tracks in line with the
    // cache settings and the playback state in the background.
    final class CacheUpdateTask extends AsyncTask<Void, Boolean, Boolean> {
        /**
         * Read in doInBackground and onPostExecute, so it must be set before execute.
         */
        Audio236815 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a playlist or cache service the task returns false. With the audio service
            // it reconciles each track's cache entry with the service's current item; without it,
            // only stale cached flags are cleared.
            boolean isUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean queueCacheDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another list, the playing item is AudioItem.empty(),
                    // so no track here counts as playing.
                    boolean validBackgroundCacheUpdateBroadcast =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (validBackgroundCacheUpdateBroadcast) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();
                    // isCancelled is checked for each track, so cancelling the task in onStop ends
                    // the loop between items.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            boolean isPlayingItem = ai.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // clear the downloaded flag if caching is off or the file is missing
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileOnDisk(url))) {
                                    activity.cacheService.setItemCached(url, false);
                                    isUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // start downloading queued items
                                if (queueCacheDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !(ai.type.isLive())) {
                                        activity.cacheService.download(ai.uri, false, false);
                                    }
                                    // items marked as playing that no longer are get stopped
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark stays only on the item the
                                    // service is playing from this list; any other item is set to
                                    // STOPPED.
                                    if (!validBackgroundCacheUpdateBroadcast || !isPlayingItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        isUpdated = true;
                                    }
                                }
                            }

                            // check for an item we are playing
                            if (validBackgroundCacheUpdateBroadcast && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        isUpdated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        isUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    isUpdated = true;
                                }
                            }

                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(cachingEnabled && activity.isCachedFileOnDisk(url))) {
                                activity.cacheService.setItemCached(url, false);
                                isUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isUpdated);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean isUpdated = result.booleanValue();
            // update the list if anything changed and we weren't cancelled
            if (!isCancelled() && isUpdated) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
