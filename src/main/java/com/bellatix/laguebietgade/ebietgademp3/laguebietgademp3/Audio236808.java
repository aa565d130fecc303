/*
 * Shows a list of audio tracks with playback controls (play, pause, previous, next, shuffle,
 * repeat and a seek bar) and drives playback through a bound AudioService, which receives the
 * playlist and then reports its state back as broadcasts. The playlist is built at once from
 * resource arrays, or, when it is expandable, loaded or expanded by the playlist manager service.
 * PlaylistManagerReceiver takes the result, hands it to the audio service and refreshes the
 * RecyclerView adapter. AudioServiceReceiver turns playback broadcasts into title, seek bar,
 * play/pause and blinking-time updates, while shuffle and repeat modes are kept in shared
 * preferences and read back on every query. The track context menu leads to a metadata dialog
 * flow, a permission chain for setting ringtones and cache actions. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the two calls have
 * to stay paired.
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

public class Audio236808 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentReachabilityChecker navHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * 0xffffffff marks the accent color as not yet resolved; onCreate replaces it with
     * ActivityColors.resolve, and the share fallback text is built from it.
     */
    int accentColor = 0xffffffff;
    /**
     * -1 means no permission flow is in progress; otherwise 1, 2 or 3 for ringtone, notification
     * or alarm sound, the same numbers used as context menu group ids and permission request
     * codes.
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the playlist index of the track chosen from the context menu while a permission flow
     * runs, and -1 when none; it is later passed as the index to setRingtoneForItem.
     */
    private int pendingRingtoneType = -1;
    /**
     * True when the playlist has to come from the playlist manager service; it is saved in
     * instance state and decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean resumePending;
    private static boolean isInitialized = true;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState and refreshList can read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; expanding its action view is how
     * refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean cacheBound;
    /**
     * The activity's own playlist; after onServiceConnected or applyServicePlaylist it can be the
     * very object the audio service holds, so changes to one show in the other.
     */
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the binding connects and cleared in onDestroy; most handlers check it for null
     * because commands only go to the service once it is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private CacheLoadTask cacheSession;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated once when dialog 2 is created and refilled in onPrepareDialog each time the dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * The track info fields below are filled by showTrackInfo and written to and read from
     * instance state, so the info dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set before showDialog(3), saved as
     * "GettingTrackInfo", and cleared when the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile because it is compared with item URLs from several code paths;
     * isNewErrorHtml treats a URL equal to this value as not new, and it is saved with the
     * instance state.
     */
    volatile String lastErrorHtml;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * One Toast is reused so a new message replaces the one already on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * defaultIconColor tints the transport buttons and time texts, while activeIconColor tints the
     * shuffle and repeat indicators in their highlighted state; applyToolbarColors recomputes
     * both.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceStarted is true once a bind has been requested, so onStart and playTrackAt do not
     * bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set when refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate which entries the track context menu offers and whether share appears in
     * the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped on each blink tick so the current time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted here run on the main thread
     * even when the posting code does not.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is up; the OK button and cancel clear it, and onCreate uses
     * it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Runs when the audio service binding connects: it stores the service, refreshes the seek bar,
     * and reconciles the service's playlist with this activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @SuppressWarnings("synthetic-access")
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service, read back through
            // serviceReference.get() and cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is paused on this activity's playlist, the current time starts
            // blinking to show the pause.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: if the service already holds the same non-empty playlist, that object
            // is adopted so index and state match; if it holds a different non-empty playlist,
            // nothing is changed and that playback continues; if it holds none or an empty one, it
            // is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already holds this playlist, so take over its state.
                        playlist = servicePlaylist;
                        // startIndex 0 and auto play off keep the takeover from starting playback
                        // by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet; hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A resume requested before the service was connected is carried out now, once,
                // from track 0.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // The indicators are redrawn because the service is now one of the sources
            // getShuffleMode and getRepeatMode can fall back on.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binding connects and points that service at the cache data file
     * named for this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is switched to "Audio236808_cache.dat", so this screen reads and
            // writes its own cache records.
            audioCacheService.switchCacheFile("Audio236808_cache.dat");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            // The cache session belongs to the lost service, so it is dropped together with the
            // bound flag.
            cacheSession = null;
        }
    };
    /**
     * Each tick makes the current time view visible when blinkVisible is true and invisible
     * otherwise, then flips the flag, so ticks alternate between shown and hidden; nothing happens
     * before the view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (blinkVisible ? false : true);
            }
        }
    });
    /**
     * Reads the service position, moves the seek bar and time text to it, and reposts itself every
     * 1000 ms as long as the service is playing; once playback stops the chain ends until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text shows "0:00"
                    // instead of a formatted position.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next update on the UI thread; onStop
                        // sets seekBar to null, which makes the next run do nothing.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Builds the "listening to" text for sharing: the title, then album, artist and year in
     * parentheses when present, then the URI for remote items; without a title it falls back to
     * the URI alone, and with neither the argument is empty.
     */
    private String describeItem(AudioItem item) {
        final String result;
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Non-empty parts are joined with ", " in the order album, artist, year; for
                    // example title "Song", no album, artist "Band" and year "1999" give "Song
                    // (Band, 1999)", and album "A" with year "2001" gives "Song (A, 2001)".
                    result = itemTitle + " (" + (hasAlbum ? itemAlbum + (hasArtist ? ", " + itemArtist : "") + (hasYear ? ", " + itemYear : "") : (hasArtist ? itemArtist + (hasYear ? ", " + itemYear : "") : (hasYear ? itemYear : ""))) + ")";
                } else {
                    result = itemTitle;
                }
                // result is never empty here because the title is not, so a remote item's URI is
                // always separated by one space.
                return getString(R.string.listening_to, result + (item.isRemote() ? (result.length() > 0 ? " " : "") + item.uri : ""));
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    return getString(R.string.listening_to, item.uri);
                } else {
                    return getString(R.string.listening_to, "");
                }
            }
        } else {
            return getString(R.string.listening_to, "");
        }
    }
    
    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE: if it is missing, it either
     * explains first or asks directly, and the answer comes back in onRequestPermissionsResult
     * with the same request code; if it is already granted, codes 1, 2 and 3 set the ringtone,
     * notification or alarm sound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int selectedIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingRingtoneType = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The system reports that an explanation should be shown, so the request is made only
            // after the user accepts the dialog.
            if (shouldShowRequest) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // Declining clears both pending fields, so a later result cannot act
                            // on this request.
                            pendingPermissionCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The request code comes from pendingPermissionCode, which this method
                            // set just before the dialog opened.
                            ActivityCompat.requestPermissions(Audio236808.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                            break;
                        }
                        // Any other button value is handled like a cancel.
                        default: // treat the request as canceled in case the user backed out with back or home button
                        {
                            pendingPermissionCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        }
                    }
                };
                String explanatoryText = getString(R.string.file_save_permission_request);
                // Cancelling the dialog, for example with back, clears the pending request just as
                // declining does.
                showPermissionDialog(explanatoryText, listener, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Permission has not been granted, yet we can request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
            case 1: {
                setRingtoneForItem(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneForItem(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneForItem(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            }
            // The pending fields are cleared after the direct call, so onActivityResult has
            // nothing left to retry.
            this.pendingPermissionCode = -1;
            this.pendingRingtoneType = -1;
        }
    }
    
    /**
     * Asks the user to let the app change system settings: OK opens the system screen for this
     * package with request code 50, and onActivityResult then resumes through
     * setRingtoneWithPermission using the stored code and index; declining or cancelling clears
     * them.
     */
    private void requestSettingsPermission(int requestCode, int selectedIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingRingtoneType = selectedIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" URI opens the write settings screen directly on this app's
                    // entry.
                    settingsIntent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                    startActivityForResult(settingsIntent, 50);
                    break;
                }
                default: {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public final void onCancel(DialogInterface arg0) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than the given age (86400000 ms is 24 hours); the service answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.LOAD", null, this, Audio236808_PlaylistManager.class);
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236808_playlist.json");
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }
    
    /**
     * Called when metadata for an item is ready; it clears the pending fetch, then posts the
     * dialog work to the handler, which closes the progress dialog, fills the title and stream
     * statistics fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference; with no usable metadata only
                    // the item title and description are shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the text is the item title, two line breaks, then
                            // the song; for example "Radio" and "Tune" give "Radio", an empty
                            // line, "Tune".
                            trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream text starts with online or offline status, followed on
                        // separate lines by current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        StringBuilder shoutcastDescBuilder = new StringBuilder(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastDescBuilder.append(lineBreak).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineBreak).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineBreak).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineBreak).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastDescBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset so new info starts at the top, rather than at
                    // the offset restored for an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * True only for a non-null URL that differs from lastErrorHtml; onPrepareDialog fetches
     * metadata for a live item only when this is true and otherwise shows empty metadata.
     */
    private boolean isNewErrorHtml(final String url) {
        return url != null && !url.equals(lastErrorHtml);
    }
    
    /**
     * True when the cache service is bound, the key is non-empty and a file exists at the path the
     * cache service maps that key to.
     */
    private boolean isCachedFilePresent(String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0 && new File(audioCacheService.getFilePath(cacheKey)).exists();
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the button value; the
     * separate cancel listener covers leaving the dialog without pressing either button.
     */
    private void showPermissionDialog(String explanatoryText, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanatoryText).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Null or empty messages are ignored; otherwise the text of the one reused Toast is replaced
     * and shown again.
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
     * The pause button shows only when playback is running and the service holds this activity's
     * playlist; in every other case the play button shows. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShow = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Applies the order to this activity's playlist and to the service's playlist, persists it and
     * optionally toasts. When both references are the same object, the service copy already has
     * the new order and is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            // The service playlist is reshuffled only when its order differs from ours, or when
            // there is no activity playlist to compare with.
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This preferences file is shared with getShuffleMode and getRepeatMode; commit writes
        // synchronously, so the mode is stored before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Sequential order tints the shuffle button with the active color and shuffle tints it with
     * the default color; the shuffle case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service and the activity playlist, redraws the indicator and
     * persists the mode name under REPEAT_MODE, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * ALL_TRACKS and ONE_TRACK draw the indicator in the default color, ONE_TRACK with the
     * repeat-one icon, while OFF and any other value use the plain repeat icon in the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }
    
    /**
     * Redraws both indicators from the stored modes, as read by getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * Checks in order that external storage is mounted, that the playlist and index give an item,
     * that the item is not a live stream and, for ringtones, that the device has telephony; it
     * then starts SetRingtoneService with the item, folder and type. Each failed check shows a
     * long toast instead.
     */
    private void setRingtoneForItem(final int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // getRingtoneTypeName throws for types other than the three RingtoneManager
                    // ones, so only those may reach the messages built here.
                    if (selectedItem.type.isLive()) {
                        // Live streams can not be set as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds can still be set.
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The total time view is looked up on first use; a missing view is ignored.
     */
    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }
    
    /**
     * A text color of -1 means the icon color comes from the primary color of the toolbar theme;
     * the active color then comes from that theme's secondary color, falling back to the default.
     * The colors are then applied to the controls.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // No text color given; derive it from the toolbar theme
            int toolbarThemeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme and no color given, defaultIconColor keeps its earlier value,
            // 0xdfffffff at start.
            if (toolbarThemeId != 0) {
                defaultIconColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            defaultIconColor = toolbarTextColor;
        }
        activeIconColor = defaultIconColor;
        int toolbarThemeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeIconColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, toolbarThemeId), defaultIconColor);
        }
        // Recolor control buttons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Set title text colors
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }
        // Color the icon buttons
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }
    
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }
    
    /**
     * Selects the index, hands the playlist to the service and sends a play intent carrying
     * TRACK_INDEX. If the adapter has no item there or the service is not connected, only the
     * playlist index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist, which onCreate guarantees before any click or broadcast
        // can arrive.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Give the audio service the playlist, then send an intent so that it starts to play the selected track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar fetch and show the new
            // track title, because it only sets the title when this view is null.
            trackTitleView = null;
            // Binding when not yet bound lets the activity get the service reference once the
            // started service connects; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState can keep the
     * text.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }
    
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }
    
    /**
     * Visibility is restored because blinking can stop while the time is hidden; nothing happens
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Moves the seek bar to the start and shows "0:00", looking the bar up first if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Hands the given playlist to the audio service, carrying over the track the service is currently on.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist that is not the same one as the new one, this
        // returns without touching the service, so that playback is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when its item matches the service's current
                    // item; otherwise the current item is searched in the new playlist, first by
                    // item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Example: service index -1, current item X with URI u; if X itself is
                            // not found but u is at position 4, the new playlist's current index
                            // becomes 4.
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that play, pause and blink logic sees the same
                // state in the new playlist as in the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Returns "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            return getString(R.string.ringtone);
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            return getString(R.string.notification_sound);
        }
        case RingtoneManager.TYPE_ALARM: {
            return getString(R.string.alarm_sound);
        }
        default: {
            // This will only be called from setRingtoneForItem
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }
    }
    
    /**
     * Builds an empty playlist template carrying key, modes and class name and hands it to the
     * playlist manager, then asks the manager to expand it from the track resource arrays and save
     * the result; refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236808_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio236808/playlist_719462_613285_236808";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.order = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The template is set before the intent is sent, so the manager service finds it when it
        // handles the EXPAND action.
        Audio236808_PlaylistManager.setPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236808_track_files);
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236808_track_titles);
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236808_track_descriptions);
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236808_track_types);
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236808_playlist.json");
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls to the row saved by savePlaylistState. A pending resume plays track 0 if the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236808));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is this activity's private preferences file, separate from the
            // shared file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumePending && playlist != null && audioService != null) {
                boolean ourPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylistLoaded)) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }
    
    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF; because getString has a default, the
     * fallbacks to the playlist and service are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws for a name that is not a RepeatMode constant; the stored value is
            // written with name(), which keeps the two in step.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Reads PLAYLIST_MODE from preferences, defaulting to SEQUENTIAL; the playlist and service
     * fallbacks follow the same pattern as getRepeatMode.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row (0 when none is), plus the playback state name and
     * current index when a playlist exists; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Most UI updates and service broadcasts are ignored unless this returns true, so another
     * playlist playing in the service does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        // True if the audio service holds this activity's playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * From API 23 the user has to grant write settings explicitly; on older versions this reports
     * the permission as present.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // none.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
    
    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, the
     * request is stored for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // The menu item does not exist yet; show the progress once the options menu is created.
            startProgressPending = true;
        }
    }
    
    /**
     * Collapses the refresh progress and drops any stored request, so a later menu creation does
     * not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }
    
    /**
     * Updates the seekbar. If this activity's playlist is in the audio service, enables the seekbar and sets its
     * max, position and time texts, and schedules progress updates while playing. Otherwise disables the seekbar.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it stays
            // disabled so that dragging it cannot seek another playlist.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so its progress values are
                    // positions that can be passed straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched here only after playTrackAt or onStop cleared the
                    // cached title view.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekTo = audioService.getPosition();
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second progress updates while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public final void onProgressChanged(final SeekBar sb, int progress, boolean fromUser) {
                        // Only changes made by the user seek the service; the progress set by the
                        // updater or by broadcasts leaves the service alone.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar sb) {
                        // ignore
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar sb) {
                        // ignore
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Negative indices are ignored; otherwise the clicked track starts playing.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Hands the current playlist to the manager, then asks it to save the playlist to the JSON
     * file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToService() {
        Intent serviceIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.action.SAVE", null, this, Audio236808_PlaylistManager.class);
        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236808_playlist.json");
        Audio236808_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }
    
    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position, which onContextItemSelected decodes; the ringtone
     * entry is offered only on devices with telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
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
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236808_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Asks the shared checker whether the parent screen can be reached in the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the return from the write settings screen: if the permission is now
     * present and a request is pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped. Every result is also passed on to super.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            // Returned from the write settings screen; retry setting the sound if the permission is now granted.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingRingtoneType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the control buttons; the service does the playing and reports back through
     * AudioServiceReceiver broadcasts.
     */
    @SuppressWarnings({ "synthetic-access", "boxing" })
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Give the service the current playlist and index to launch.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio236808.this, audioService.getClass());
                    serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio236808.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio236808.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track;
                // otherwise only the local selection moves and the list is redrawn, and without a
                // playlist a toast is shown.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio236808.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio236808.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffled order.
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                }
            }
        }
    }
    
    /**
     * The group id picks the action and the item id is the track position; an item id of -1 and
     * unknown groups go to super.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm first need write settings access (via the
                    // settings screen when missing), then the storage permission inside
                    // setRingtoneWithPermission.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(1, menuItemIndex);
                    } else {
                        requestSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(2, menuItemIndex);
                    } else {
                        requestSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(3, menuItemIndex);
                    } else {
                        requestSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            }
            // Sharing sends plain text built by describeItem through an ACTION_SEND chooser; a
            // missing item or playlist only shows a toast.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemIndex);
                        if (trackItem != null) {
                            String text = describeItem(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityColors.getDisplayName(this, accentColor));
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
            // Info stores the item and shows the progress dialog; onPrepareDialog for dialog 3
            // then starts the fetch for that item.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null) {
                        item2.type.isLive();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 and 12 differ only in the final download flag, which matches the AUTOPLAY
            // extra sent when the cache service is not bound; live and non-cacheable items are
            // skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        // With the cache service bound, it is called directly; otherwise an intent
                        // starts the service with the same request.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case 14: {
                // Start
                playTrackAt(menuItemIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                // Play
                playTrackAt(menuItemIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the chosen row is the current track of the playlist
                    // the service holds; any other row is ignored.
                    boolean shouldStartService = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (shouldStartService) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio236808.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    boolean shouldStartService = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (shouldStartService) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio236808.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 18: {
                // Reset
                if (audioService != null && playlist != null) {
                    boolean shouldReset;
                    // For the current track, the service seeks to 0 and the saved cache progress
                    // is reset; for any other row, only the cache progress is reset, which needs
                    // the cache service. The list is redrawn when something changed.
                    boolean shouldResetPlayback = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (shouldResetPlayback) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(menuItemIndex), 0);
                        }
                        shouldReset = true;
                    } else if (audioCacheService != null) {
                        // Reset the progress of a cached item that is not currently playing.
                        audioCacheService.setItemProgress(playlist.getTrackUri(menuItemIndex), 0);
                        shouldReset = true;
                    } else {
                        shouldReset = false;
                    }
                    if (shouldReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuItemIndex);
                    if (item2 != null) {
                        // The cached file is deleted by the bound cache service, or by a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist from
     * resources at once or waits for the playlist manager, and finally loads the ad area and
     * applies the toolbar colors.
     */
    @SuppressWarnings({ "synthetic-access", "boxing" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236808_activity_title);
        ViewStub audioControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsView != null) {
            audioControlsView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id defined in its own layout.
            audioControlsView.setInflatedId(-1);
            View inflatedView = audioControlsView.inflate();
            if (inflatedView == null) {
                audioControlsView.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its items, so RecyclerView can skip re-measuring
        // itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == 0xffffffff) {
            accentColor = ActivityColors.resolve(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored if a fetch was in progress or the info dialog was open.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        resumePending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio236808_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236808_track_types, R.array.Audio236808_track_files);
            if (playlistExpandable) {
                // This playlist is expandable, so request the refresh ("expand") icon.
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 24 hours old; when track info is
                // being restored, 0 is passed as the maximum age.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built at once from the resource arrays with
                // the stored modes and shown immediately.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio236808/playlist_719462_613285_236808";
                Playlist.PlaylistExpander filledBuilder = playlistBuilder.fromResources(this, R.array.Audio236808_track_files, R.array.Audio236808_track_titles, R.array.Audio236808_track_descriptions, R.array.Audio236808_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.order = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.className = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start works out whether
            // the refresh action is needed.
            if (savedInstanceState == null) {
                // No saved instance state given; determine whether the refresh ("expand") action should be shown.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio236808_track_types, R.array.Audio236808_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio236808_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 is the track info dialog, built around the inflated info view, and dialog 3 is the
     * indeterminate fetching progress; Activity keeps a created dialog until removeDialog, while
     * onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @SuppressWarnings("synthetic-access")
                @Override
                public final void onClick(DialogInterface dialog, final int which) {
                    Audio236808.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @SuppressWarnings("synthetic-access")
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio236808.this.showingTrackInfo = false;
                }
            }).create();
            dialog = trackInfoDialog;
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @SuppressWarnings("synthetic-access")
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel the track info task, if running
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
        }
        }
        return dialog;
    }
    
    /**
     * Shows share as an always-visible action with its icon, or removes it; the refresh item is
     * kept only when needRefreshAction is set, and a stored progress request is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Stops any running metadata fetch and drops the references to the pending item and the audio
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel the track info task, if running
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    
    @SuppressWarnings("synthetic-access")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // The shared text prefers the service's current track title (left out when it is the "no
        // track" text) plus the URI of a remote item, then the playlist's current item; when both
        // give nothing, a fallback built from the accent color is used.
        case R.id.share: {
            // Share a text telling what is currently being listened to.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String status = audioService.getTrackTitle();
                if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, status);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    text = text + (text.length() > 0 ? " " : "") + item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityColors.getDisplayName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio236808.this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        }
        case R.id.refresh: {
            savePlaylistState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // The shuffle items report false, so the selection is also passed on to super.
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;
        }
        // The repeat items act only when a playlist exists and otherwise fall through to super.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        default: {
            handled = false;
        }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, the title falls back to a "no title" text, and each other section
        // is shown only when its value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll position is restored only when the description section is shown,
                // because it is the part that makes the dialog scroll.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription) != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the layout is done
                        scrollView.post(new Runnable() {
                            
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio236808.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // For the progress dialog, the fetch starts here, so it also starts when a restored
            // dialog is shown again.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live item with a new URL gets its stream metadata fetched; one equal to
                    // lastErrorHtml goes straight to empty metadata.
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackMetadataFetcher.FetchListener metadataListener = new Audio236808MetadataFetchCallback(this, item);
                        HtmlFetchTask metadataTask = new HtmlFetchTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener tagsListener = new Audio236808TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetFileTask assetTask = new AssetFileTask(tagsListener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder plus "/" plus file name, for example
                            // "songs" and "a.mp3" give "songs/a.mp3"; a null or empty folder
                            // leaves just the file name.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio236808ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        LocalMetadataTask urlTask = new LocalMetadataTask(tagsListener);
                        pendingTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to fetch, so the progress dialog is removed in
                // a posted runnable, after it has finished showing.
                handler.post(new Runnable() {
                    
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Shows a heading, separator line and text of the track info dialog if the value is not empty, hides them
     * otherwise. Returns the text view if it was shown.
     */
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return text;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return null;
    }
    
    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder order = getShuffleMode();
                int shuffleMenuItemId = order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF: {
                    repeatMenuItemId = R.id.repeat_mode_off;
                    break;
                }
                case ONE_TRACK: {
                    repeatMenuItemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    repeatMenuItemId = R.id.repeat_mode_all;
                    break;
                }
                }
                MenuItem repeatMenuItem = subMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 come from setRingtoneWithPermission; on a grant the stored track index is used,
     * a denial does nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // Set the ringtone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // Set the notification sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // Set the alarm sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * For expandable playlists, on returning to the screen the ad loader is refreshed and the
     * playlist is re-expanded or reloaded with a 24-hour age, depending on the manager's last
     * status; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio236808_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
     * Records that a non-configuration instance was handed over; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the pending fetch item, dialog texts, scroll offset and progress flags; the scroll
     * offset is read from the dialog view only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service, registers the three receivers (each at most once) and refreshes the
     * seek bar; onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service if we don't have one yet.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }
    
    /**
     * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio236808_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    /**
     * A toolbar color of 0xffffffff leaves the controls background unchanged; the text color is
     * passed on so the icons are recolored to match.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Goes through the playlist in the background and brings the cache service records into line
     * with the cached files and the service's playback state, returning whether anything changed;
     * activity has to be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        
        Audio236808 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // The loops stop early once the task is cancelled, so a cancel from onStop ends the
            // pass part-way.
            boolean needUpdate;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachePodcastsEnabled = CachePreferences.isCacheEnabled();
                boolean autoCacheWhilePlaying = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Determine if we're looking at the service's playlist right now
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    needUpdate = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean playingItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                // An item marked cached loses that mark when caching is disabled
                                // or its file is no longer present.
                                if (cacheItem.cached && !(cachePodcastsEnabled && activity.isCachedFilePresent(cacheKey))) {
                                    // The cached file is gone; mark the item as not cached.
                                    activity.audioCacheService.setItemCached(cacheKey, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto download on, queued cacheable non-live items start
                                // downloading without auto play.
                                if (autoCacheWhilePlaying && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playingItem)) {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current item's status follows the service: streaming or playing
                            // while playing, paused while paused.
                            if (samePlaylist && playingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached files need to be checked.
                    final int playlistSize = activity.playlist.size();
                    needUpdate = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasItem(cacheKey) && activity.audioCacheService.getItem(cacheKey).cached && !(cachePodcastsEnabled && activity.isCachedFilePresent(cacheKey))) {
                                activity.audioCacheService.setItemCached(cacheKey, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                needUpdate = false;
            }
            // The flag is boxed because the AsyncTask result type is Object.
            return new Boolean(needUpdate);
        }
        
        @Override
        protected final void onPostExecute(Object booleanResult) {
            Boolean uiNeedsUpdate = (Boolean) booleanResult;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && uiNeedsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives intents broadcast from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while the service holds this activity's playlist.
            if (isPlayingPlaylist()) {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to be the name of an AudioService.PlaybackState
                    // constant, since valueOf throws for any other value.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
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
                    }
                    // A stop resets the bar and shows the play button, and clears the title unless
                    // it already shows the "no track" text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Make sure the seekbar is up to date
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                    }
                    // The rows are redrawn so their per-track state matches the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" text; while stopped, a new text
                    // replaces a shown status with an empty title.
                    if (status != null && status.length() != 0) {
                        // Clear the text when playback has stopped and a status message is shown.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    } else {
                        status = getString(R.string.no_track);
                    }
                    setTrackTitle(status);
                } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Receives intents broadcast from the Set Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both results are received, but neither changes the screen.
            String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set on the phone.
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred.
            }
        }
    }
    
    /**
     * Handles the playlist manager results: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Push the loaded playlist to the service only if the service has no other playlist.
                boolean servicePlaylistMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Keep the repeat and shuffle modes the user has set.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio236808_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved again at once, and the seek bar and pause
                    // blinking are refreshed for it.
                    savePlaylistToService();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy, the playlist is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio236808_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236808.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS has to be a PlaylistStatus constant name, since valueOf throws for
                    // any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        // Hide the refresh icon to show that refreshing has stopped.
                        hideRefreshAction();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Its onReceive leaves every broadcast it gets unhandled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
}
