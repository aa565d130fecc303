/*
 * Runs a music screen that lists tracks, drives a bound AudioService and mirrors its state in a
 * seek bar, time labels, play and pause buttons and mode indicators. The list comes straight from
 * resource arrays or, when expandable, from Audio236818_PlaylistManager, whose broadcasts replace
 * the playlist field and sync it into the service. onCreate builds or requests the list, onStart
 * binds the service and registers three receivers, and onStop saves, unbinds and unregisters.
 * Context-menu actions set tracks as sounds after a write-settings then storage permission chain,
 * share text, show track info and manage cached downloads; shuffle and repeat modes persist in
 * shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for every transport and indicator button and as the track list's
 * click and context-menu listener; refreshList passes this activity to TrackListAdapter for those
 * roles.
 */
public class Audio236818 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from ActivityColors.resolve once, and the share
     * paths pass it to ActivityColors.getDisplayName for fallback text.
     */
    int themeColor = -1;
    /**
     * Cancelled and cleared in onStop, so its onPostExecute, which checks isCancelled, skips the
     * list refresh.
     */
    private Audio236818.CacheSyncTask cacheSyncTask;
    /**
     * Holds the toolbar swatch background once one arrives; the music controls bar is painted with
     * it.
     */
    private int toolbarColor;
    /**
     * These four switches start true in the constructor and gate both the menu entries added in
     * onTrackContextMenu and the matching groups in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareAction;
    /**
     * Last text handed to setTrackTitle; it is saved across recreation, restored into the title in
     * onCreate, and compared with the no_track string before a stop clears the title.
     */
    private String statusText;
    /**
     * The list shown on screen. The service may hold another object; isSameAs decides whether the
     * two count as the same list, which isPlaylistActive relies on.
     */
    private Playlist playlist;
    /**
     * A sound request parked while permissions are asked: the track index and the menu group type
     * 1, 2 or 3. Both at -1 means nothing is pending; the permission callbacks reset them to -1
     * when done or declined.
     */
    private int pendingItemIndex;
    private int pendingRequestType;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerType;
    /**
     * Drives the blinking of the current-time label while playback is paused; started on Paused,
     * stopped on Stopped, Preparing and Playing.
     */
    private BlinkController blinkController;
    /**
     * Cleared in onCreate; when set, a completed bind in onServiceConnected or a list refresh
     * starts track 0 and then clears it again.
     */
    private boolean scrollToPlaying;
    /**
     * Set when the platform asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that a refresh spinner was wanted before the options menu produced refreshItem;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it follows playlistExpandable when
     * computed in onCreate and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a list the playlist manager must expand; it decides
     * between manager loading and building from resources, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private CacheLoadTask cacheLoadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view shows the spinner; null until the menu is created, and
     * null when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast for mode messages.
     */
    private Toast toast;
    /**
     * activeColor tints play, pause, prev, next and the time and title text, and marks an enabled
     * shuffle or repeat indicator; inactiveColor tints indicators that are off.
     */
    private int activeColor;
    private int inactiveColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStart skips binding if either is set, and onStop unbinds if either
     * is set, then clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Tracks the cache connection; cacheService is used directly when non-null, otherwise cache
     * actions go out as intents to AudioCacheService.
     */
    private boolean cacheBound;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Null until the first bind completes; onDestroy nulls it again, so callers check it before
     * use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Views cached lazily by the setters; onStop nulls seekBar and trackTitleView so the next
     * start looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, keeping one registration per started period.
     */
    private Audio236818.AudioServiceReceiver audioServiceReceiver;
    private Audio236818.SetRingtoneReceiver ringtoneReceiver;
    private Audio236818.PlaylistManagerReceiver playlistReceiver;
    /**
     * Phase of the blink: false means the next tick hides the time label, true that it shows it.
     */
    private boolean blinkVisible;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread; track-info callbacks post their dialog changes through it.
     */
    private final Handler mainHandler;
    /**
     * Self-rescheduling position poll built in the constructor and started by updateControls.
     */
    private Runnable progressUpdater;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true while dialog 2 is up; with trackInfoScrollY it is saved so the
     * dialog text reopens at the same offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, set by fillTrackInfo and carried through the instance state; a null
     * or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being gathered behind progress dialog 3; saved as a Parcelable and read
     * back in onCreate, and cleared when results arrive or the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background fetch for track info; cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this makes isNewUrl false, so dialog 3 shows empty metadata instead of
     * fetching; volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;

    /**
     * Sets defaults and builds the two service connections, the blink callback and the progress
     * poll before onCreate runs, so they exist by the time onStart binds.
     */
    public Audio236818() {
        // A fixed colour until applyColors replaces both fields; inactive starts equal to active.
        this.activeColor = -536870913;
        this.inactiveColor = this.activeColor;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.playerType = PlayerType.STREAM;
        this.blinkVisible = false;
        // -1 in both pending fields means no permission request is waiting.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder must be a ServiceBinder; the cast throws ClassCastException
                // otherwise.
                Audio236818.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio236818.this.serviceBound = true;
                // Controls refresh at once so the seek bar and buttons match the service state at
                // bind time.
                Audio236818.this.updateControls();
                // If the service is already paused on this playlist when the bind completes, the
                // time display starts blinking, the same as on a Paused broadcast.
                if (Audio236818.this.isPlaylistActive() && Audio236818.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio236818.this.blinkController != null) {
                        Audio236818.this.blinkController.start();
                    }
                }

                // If the service already holds a non-empty list that isSameAs this one, the
                // activity adopts the service's object so both share one current index and state,
                // and the adapter is pointed at it. If the service holds no list or an empty one,
                // it receives this list without autoplay. A different non-empty service list is
                // left untouched.
                if (Audio236818.this.playlist != null && Audio236818.this.audioService != null) {
                    Playlist p = Audio236818.this.audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (Audio236818.this.playlist.isSameAs(p)) {
                            Audio236818.this.playlist = p;
                            Audio236818.this.audioService.startIndex = 0;
                            Audio236818.this.audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) Audio236818.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        Audio236818.this.audioService.setPlaylist(Audio236818.this.playlist);
                        Audio236818.this.audioService.startIndex = 0;
                        Audio236818.this.audioService.setAutoPlay(false);
                    }

                    // Starts track 0 once after binding when a refresh asked for it, then clears
                    // the request.
                    if (Audio236818.this.scrollToPlaying) {
                        Audio236818.this.playTrack(0);
                        Audio236818.this.scrollToPlaying = false;
                    }
                }

                // Indicator icons are drawn from the modes stored in shared preferences.
                Audio236818.this.updateShuffleIcon(Audio236818.this.getShuffleMode());
                Audio236818.this.updateRepeatIcon(Audio236818.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value.
                Audio236818.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio236818.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio236818.this.cacheBound = true;
                // Points the cache service at this screen's own cache file as soon as it connects.
                Audio236818.this.cacheService.switchCacheFile("Audio236818_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio236818.this.cacheBound = false;
                Audio236818.this.cacheLoadTask = null;
            }
        };
        // Each tick flips the time label: with blinkVisible false the label is hidden and the
        // phase flips, so ticks alternate hide and show. A null label makes the tick a no-op and
        // the phase stays put.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio236818.this.currentTimeView != null) {
                    if (Audio236818.this.blinkVisible) {
                        Audio236818.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio236818.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio236818.this.blinkVisible = !Audio236818.this.blinkVisible;
                }

            }
        });
        // Polls the service position once per second through seekBar.postDelayed and reschedules
        // only while the service reports playing, so the poll ends by itself after a pause or
        // stop. A null service or seek bar also ends it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio236818.this.audioService != null) {
                    if (Audio236818.this.seekBar != null) {
                        int position = Audio236818.this.audioService.getPosition();
                        // -1 means the service has no position; the bar is given -1, which it
                        // clamps to its minimum, and the label is reset to 0:00.
                        if (position != -1) {
                            Audio236818.this.seekBar.setProgress(position);
                            Audio236818.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio236818.this.seekBar.setProgress(position);
                            Audio236818.this.setCurrentTimeText("0:00");
                        }

                        if (Audio236818.this.audioService.isPlaying()) {
                            Audio236818.this.seekBar.postDelayed(Audio236818.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Returns "audio_event", the lowercase activity type with a suffix.
     */
    private static String eventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Maps sound codes 1, 2 and 4 to their display names for error toasts. Any other code throws
     * IllegalArgumentException, so callers must map menu type 3 to code 4 before calling, as
     * requestSoundPermission and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio236818_activity_title);
    }

    /**
     * bgColor -1 means no swatch background, so the controls bar keeps its colour; textColor goes
     * to applyColors, where -1 falls back to the theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    /**
     * Checks in order that external storage reports "mounted", that a playlist exists, that the
     * index is valid, that the item is not a live stream and, for a ringtone, that the device has
     * a phone; the first failed check shows a toast. Passing all, it starts SetRingtoneService
     * with the item, the playlist folder and the sound code, which must be 1, 2 or 4 for the error
     * text lookups.
     */
    private void setTrackAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLive()) {
                    // A live stream cannot be set as a sound, so the toast names the requested
                    // sound type.
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!this.hasCellularPhone() && type == 1) {
                    // Only ringtones, code 1, need telephony; notification and alarm sounds pass
                    // this check.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without mounted external storage no sound can be set, whatever the other conditions.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the share and display text for one item. With a title, any non-empty artist, album
     * and year follow in parentheses joined by ", ": title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item then appends a space and its uri. Without a
     * title the uri alone is used, or "" if that is empty too; the result is then wrapped in the
     * listening_to string.
     */
    private String getTrackDisplayText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items carry their uri so the shared text points at the stream or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager service to expand the list from the four track resource arrays and
     * to save it as JSON afterwards. The expander carrying key, order, repeat mode and class name
     * is handed over through the manager's static setPlaylist before the service is started. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236818_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio236818/playlist_719462_613285_236818";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio236818_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236818_track_files);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236818_track_titles);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236818_track_descriptions);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236818_track_types);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236818_playlist.json");
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the caller's maximum age in
     * milliseconds. A PLAYLIST_LOADED broadcast then installs the list, while PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.LOAD", null, this, Audio236818_PlaylistManager.class);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236818_playlist.json");
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The current list travels to the manager through its static setPlaylist, not the intent; only
     * the file name is in the extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.action.SAVE", null, this, Audio236818_PlaylistManager.class);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236818_playlist.json");
        Audio236818_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Without a refresh menu item yet, only sets startProgressWhenReady so onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the deferred request so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the playback controls from the service. The seek bar is looked up again on every
     * call because onStop nulls it. It is enabled only when the service is bound and playing this
     * list; then max, progress, both time labels and the play and pause pair follow the service,
     * and the one-second poll is scheduled while playing. Otherwise the bar is just disabled and
     * the other controls keep their state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is pushed only when trackTitleView is null, which playTrack and
                    // onStop arrange, so titles set by broadcasts are not overwritten on every
                    // refresh.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int pos = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and shows 0:00.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Each call posts another poll after 1000 ms while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The label follows the thumb even when another list
                        // is active, but the seek is sent to the service only for this list.
                        if (fromUser && Audio236818.this.audioService != null) {
                            if (Audio236818.this.isPlaylistActive()) {
                                Audio236818.this.audioService.seekTo(progress);
                            }

                            Audio236818.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Builds the controls and the list, then gets a playlist one of three ways: when the manager
     * is already busy for this screen its broadcast will deliver the list; when the track arrays
     * are expandable a saved list is loaded; otherwise the list is built from resources and shown
     * at once. Track-info state, the status title and refresh flags are restored from
     * savedInstanceState first because the load age depends on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio236818_activity_title);
        // The stub is given its layout and -1 as inflated id, so the inflated root keeps its own
        // id; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need this activity as listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its contents, so setHasFixedSize lets
        // it skip relayout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        if (this.themeColor == -1) {
            this.themeColor = ActivityColors.resolve(this);
        }

        // Restores dialog and status state. restoringTrackInfo is true if dialog 2 was showing or
        // info for a track was still being gathered.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status title is shown at once, before the service binds.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.scrollToPlaying = false;
        // isLoadingOrExpanding tells whether the manager is already at work for this screen, in
        // which case no second request is sent.
        if (!Audio236818_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio236818_track_types, R.array.Audio236818_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a saved playlist up to a day old is reused unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored shuffle and repeat modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio236818/playlist_719462_613285_236818";
                expander = expander.fromResources(this, R.array.Audio236818_track_files, R.array.Audio236818_track_titles, R.array.Audio236818_track_descriptions, R.array.Audio236818_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, the flags come from the saved state; on a fresh start
            // they are recomputed, and a running expansion keeps the spinner going.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio236818_track_types, R.array.Audio236818_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio236818_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyColors use theme colours until a toolbar swatch arrives.
        this.applyColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * The parent candidates come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] names = this.getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService with an explicit START action and BIND_AUTO_CREATE, then registers
     * receivers for playback, ringtone and playlist-manager broadcasts, each only if not
     * registered already. updateControls runs last; if the bind has not completed yet it finds no
     * service and disables the seek bar until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested blocks a second bind while the first is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio236818.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio236818.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio236818.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers and drops the cached title and seek bar
     * views, so onStart can redo every step on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio236818_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService is called whenever a bind was requested, even if it had not connected yet.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so the next start re-finds them and updateControls pushes the service title
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Writes the same keys onCreate reads, including the "LastBad7Html" spelling; a change to one
     * side must be mirrored on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while dialog 2 is open with its view; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the stopped state, only expandable lists react: an EXPANDED status reruns
     * expandPlaylist, SAVED reloads a list up to a day old, and any other status leaves the list
     * alone. Ads are refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio236818_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is going through a configuration change before the superclass builds
     * its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current index in the
     * activity's private preferences. -1, meaning no row is fully visible, is stored as 0;
     * refreshList later scrolls back to listIndex. commit writes before returning.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Cancels a running info task and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Keeps the share action only when showShareAction is set, and the refresh action only when
     * needRefreshAction is set; in that case refreshItem is captured and a spinner requested
     * earlier is started now. Finishes through the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
            }

            if (share != null) {
                share.setShowAsAction(2);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Any order
     * other than SEQUENTIAL checks the shuffle-on entry, and an unlisted repeat mode checks repeat
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode = null;
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        MenuItem itemToCheck;
        SubMenu submenu;
        if (subItem != null) {
            submenu = subItem.getSubMenu();
            if (submenu != null) {
                switch(this.getShuffleMode()) {
                    case SEQUENTIAL:
                        itemToCheck = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        itemToCheck = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            submenu = subItem.getSubMenu();
            if (submenu != null) {
                repeatMode = this.getRepeatMode();

                int itemId;
                switch(repeatMode) {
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

                itemToCheck = submenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Shuffle entries leave result false, so after the mode
     * changes the item is also passed to the superclass; repeat entries count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.stop:
                result = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // Saves the scroll position first so the refreshed list reopens at the same rows.
                result = true;
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text prefers the service's track: its title unless empty or the no_track
                // placeholder, plus the uri for a remote item, so title "T" and uri "u" give
                // listening_to("T") followed by " u". Without a service track the playlist's
                // current item goes through getTrackDisplayText; with neither, the display name
                // from themeColor fills listening_to.
                String shareText = "";
                String trackTitle;
                AudioItem playlistItem;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    playlistItem = this.audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + playlistItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playlistItem = this.playlist.getCurrentItem();
                    trackTitle = this.getTrackDisplayText(playlistItem);
                    shareText = trackTitle;
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityColors.getDisplayName(this, this.themeColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the transport and indicator buttons. Play hands this list to the service and
     * starts it at the list's current index, or 0 without a list. Prev and next go to the service
     * only when this list is active; otherwise they move the list's own cursor and redraw the
     * rows, so the next Play starts from there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between sequential and shuffled order with a toast.
                if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from off to one track, then to all tracks, then back to off,
                // toasting the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 set a sound
     * through the write-settings then storage permission chain, 4 shares, 6 opens the info dialog,
     * 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 and
     * 17 pause and stop the current track, 18 rewinds it and 19 deletes its cached file. An index
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        int index = item.getItemId();
        if (index != -1) {
            String path;
            AudioItem playlistItem;
            Intent intent;
            switch(item.getGroupId()) {
                case 1:
                    if (!this.ringtoneEnabled) {
                        break;
                    }

                    // Without write-settings access the request is parked and the system settings
                    // page is offered first; onActivityResult resumes it.
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                    break;
                case 2:
                    if (!this.notificationEnabled) {
                        break;
                    }

                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                    break;
                case 3:
                    if (!this.alarmEnabled) {
                        break;
                    }

                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                    break;
                case 4:
                    if (!this.shareEnabled) {
                        break;
                    }

                    // Share text for one row comes from getTrackDisplayText, with the themed
                    // display name as fallback.
                    playlistItem = null;
                    if (this.playlist != null) {
                        playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            path = this.getTrackDisplayText(playlistItem);
                            String shareText = path;
                            if (path.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ActivityColors.getDisplayName(this, this.themeColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            boolean isStream = playlistItem.type.isLive();
                            // Showing dialog 3 triggers onPrepareDialog, which starts gathering
                            // info for pendingTrackItem.
                            this.pendingTrackItem = playlistItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        playlistItem = this.playlist.getItem(index);
                        // Only cacheable, non-live items download; a bound cache service is called
                        // directly, otherwise an intent with the same uri and autoplay flag starts
                        // the service.
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(playlistItem.uri, false, true);
                            } else {
                                intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(playlistItem.uri, false, false);
                            } else {
                                intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            this.cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Both play groups start the track the same way a row tap does.
                    this.playTrack(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the row is the current track of the list the service
                    // plays, so pausing any other row does nothing.
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Rewind seeks to 0 only for the service's current track; for any row the cached
                // progress is reset to 0 when the cache service is bound. The rows redraw only if
                // one of these happened.
                case 18:
                    boolean updateStatus;
                    if (this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getTrackUri(index), 0);
                            }

                            updateStatus = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getTrackUri(index), 0);
                            updateStatus = true;
                        } else {
                            updateStatus = false;
                        }

                        if (updateStatus) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            // Deletes through the bound cache service, or by a DELETE intent to
                            // AudioCacheService when none is bound.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", playlistItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Negative indexes are ignored; any other index starts that track through playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            eventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's context menu only for a valid index. Each entry is added with its action as
     * group and the track index as item id, which onContextItemSelected decodes. The header is the
     * track title when the item exists, and only then is track info offered. The ringtone entry
     * also needs a phone-capable device.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is parked, the flow continues with the storage permission; if not, the parked
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                    this.requestSoundPermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the parked menu type passed by requestSoundPermission, so 1, 2 and 3 map
     * to sound codes 1, 2 and 4. A granted result sets the sound; either way the parked request is
     * cleared afterwards, even for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Parks the request and asks for confirmation. The positive button, -1, opens the system
     * write-settings page for this package with request code 50; the negative button, -2, any
     * other button and cancelling drop the parked request.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingRequestType = type;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio236818.this.pendingRequestType = -1;
                        Audio236818.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                        Audio236818.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio236818.this.pendingRequestType = -1;
                        Audio236818.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio236818.this.pendingRequestType = -1;
                Audio236818.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Parks the request, then sets the sound at once if storage write permission is already
     * granted, mapping type 3 to sound code 4 and clearing the parked request. Otherwise it asks
     * for the permission, first through an explanation dialog when the platform says one should be
     * shown; the request code is the type, read back in onRequestPermissionsResult.
     */
    private void requestSoundPermission(final int type, final int index) {
        this.pendingRequestType = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Audio236818.this.pendingRequestType = -1;
                                Audio236818.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // The parked type used as request code is the same value that came
                                // in as type.
                                ActivityCompat.requestPermissions(Audio236818.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio236818.this.pendingRequestType);
                                break;
                            default:
                                Audio236818.this.pendingRequestType = -1;
                                Audio236818.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio236818.this.pendingRequestType = -1;
                        Audio236818.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setTrackAs(index, 1);
                    break;
                case 2:
                    this.setTrackAs(index, 2);
                    break;
                case 3:
                    this.setTrackAs(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the track-info fields into
     * the view, showing each section's heading, divider and text only when its value is non-empty.
     * For dialog 3 it starts gathering info for pendingTrackItem, choosing a task by item kind,
     * and removes the dialog again when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        // An empty title shows a placeholder string rather than a blank line.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio236818.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams get metadata from an HTML fetch unless the uri equals lastBadHtml,
                // in which case dialog 2 opens with empty metadata straight away.
                boolean isStream = item.type.isLive();
                if (isStream) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackMetadataFetcher.FetchListener response = new Audio236818MetadataFetchCallback(this, item);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(response);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener response = new Audio236818TrackInfoCallback(this, item);
                    // Bundled assets are read through a file descriptor; other items are read from
                    // their uri by LocalMetadataTask.
                    if (item.isAsset()) {
                        AssetFileTask task = new AssetFileTask(response);
                        this.trackInfoTask = task;
                        String fileUri = null;

                        try {
                            fileUri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fileUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and a runnable for the same item is posted instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio236818ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(response);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                // With no pending item, dialog 3 is removed in a posted runnable rather than
                // inside this callback.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio236818.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Completion point for the info fetches. It clears the task and pending item at once, then on
     * the main handler removes progress dialog 3, fills the fields, resets the scroll to the top
     * and shows dialog 2; the posting lets callers on other threads use it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio236818.this.removeDialog(3);
                    Audio236818.this.fillTrackInfo(item, result);
                    Audio236818.this.trackInfoScrollY = 0;
                    Audio236818.this.showingTrackInfo = true;
                    Audio236818.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the fields shown by dialog 2. TrackMetadata.empty() is compared by identity and handled
     * like null: title only and no stream status.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        if (result != null && result != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Item title "Radio" with song title "Tune" gives "Radio", an empty line, then "Tune".
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // An online of 0 reads as offline and any other value as online. Listener counts,
            // peak, maximum and bitrate follow, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on every call, so dialog 2 hides those sections; the
        // description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's place. If
     * the service holds no list, the new one is given as is. If the service's list is not
     * isEqualTo the field but isSameAs the new list, the current index is carried over; a list
     * that is neither is not replaced at all. When the service holds a list, its playback state is
     * copied onto the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // keep the track the service is on selected in the new list
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the item the service
                    // plays; otherwise the item is looked up in the new list, first by item and
                    // then by uri, so a track that moved from index 2 to 5 is marked current at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem mediaItem = this.audioService.getCurrentItem();
                        if (mediaItem != null) {
                            currentIndex = newPlaylist.indexOf(mediaItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(mediaItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * service maps that url to.
     */
    private boolean hasCachedFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * A null url is never new; any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The runtime write-settings check exists from API 23; below that true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise phone type 0, PHONE_TYPE_NONE, means
     * no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info view, whose OK and cancel both clear
     * showingTrackInfo, and 3 is an indeterminate progress dialog. Cancelling dialog 3 stops the
     * running task, drops the pending item and removes the dialog so it is built afresh next time;
     * with no task running, cancel leaves those alone.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio236818.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio236818.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio236818.this.trackInfoTask != null) {
                            Audio236818.this.trackInfoTask.cancel(true);
                            Audio236818.this.trackInfoTask = null;
                            Audio236818.this.pendingTrackItem = null;
                            Audio236818.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value;
     * dismissing by back or outside touch goes to cancelAction.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelAction).create().show();
    }

    /**
     * Shuffle on is shown by tinting with activeColor; off or any other order restores the shuffle
     * icon with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the order on the activity's list and the service's list, shuffling ours when turning
     * shuffle on and shuffling the service's only if its order differs from ours. The icon is
     * updated, the mode name is stored under PLAYLIST_MODE in the AudioActivity preferences file,
     * and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String msg) {
        if (this.playlist != null) {
            this.playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                // Without an activity list the service's list is shuffled unconditionally.
                boolean needsShuffle = this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true;
                if (needsShuffle) {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Reads REPEAT_MODE from the AudioActivity preferences file, defaulting to OFF. valueOf throws
     * IllegalArgumentException on a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as default; an unknown stored name makes
     * valueOf throw, and the fallbacks apply only without a preferences object.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.order;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Off shows the plain repeat icon in inactiveColor, one-track the single-repeat icon in
     * activeColor, and all-tracks the plain icon in activeColor; the last setColorFilter call
     * decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the service and to the activity's list, whichever exist, updates the
     * icon, stores REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Reuses one Toast, created on first use, so each message replaces the text of the same toast;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Computes activeColor from a swatch text colour or, for -1, from the primary colour of the
     * toolbar theme when that attribute resolves; inactiveColor is the theme's secondary colour
     * derived from it, or equal to it. Transport buttons and time and title text get activeColor;
     * the shuffle and repeat indicators get inactiveColor whatever their mode, until
     * updateShuffleIcon or updateRepeatIcon runs.
     */
    private void applyColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int textColor = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                this.activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, textColor));
            }
        } else {
            this.activeColor = swatchTextColor;
        }

        this.inactiveColor = this.activeColor;
        int textColor = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (textColor != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, textColor), this.activeColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

    }

    /**
     * Pause shows, and play hides, only when the service plays and this list is the active one;
     * with another list playing, play stays visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = playing ? this.isPlaylistActive() : false;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Also records the text in statusText, so it is saved across recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * True only when the service is bound, this activity has a list, and that list isSameAs the
     * service's list; many controls and every broadcast in AudioServiceReceiver depend on it.
     */
    private boolean isPlaylistActive() {
        boolean active = this.audioService != null && this.playlist != null;
        if (active) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            active = this.playlist.isSameAs(servicePlaylist);
        }

        return active;
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and later just given
     * the new list. The list then scrolls to the listIndex stored by savePlaylistState, 0 by
     * default. If scrollToPlaying is set and the service is stopped, or paused on another list,
     * track 0 starts; the flag is cleared either way once the service is present.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio236818);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.scrollToPlaying && this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean activePlaylist = this.playlist.isSameAs(servicePlaylist);
                // Groups as stopped, or paused while another list is active, since && binds
                // tighter than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !activePlaylist) {
                    this.playTrack(0);
                }

                this.scrollToPlaying = false;
            }
        }

    }

    /**
     * Makes index current in the list and plays it through the service. The item is read through
     * the adapter, so without an adapter, an item at that index or a bound service only the list's
     * index changes. The service gets this list and a play intent with the index; trackTitleView
     * is cleared so the next updateControls pushes the new title. If not yet bound it binds with
     * the same intent, otherwise controls refresh now.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Reconciles cache entries with files on disk and with playback, reporting whether any entry
     * changed. Each cached entry loses its cached flag unless caching is enabled and its file
     * exists. With a service, queued entries restart downloading when auto-download is on, PLAYING
     * or STREAMING marks on items other than the active current one become STOPPED, and that
     * current item is marked STREAMING, PLAYING or PAUSED. The loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio236818 activity;

        @Override
        protected final Object doInBackground(Object[] input) {
            boolean invalidate = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                CacheItem item = null;
                boolean deleteMissing = CachePreferences.isCacheEnabled();
                boolean resumePaused = CachePreferences.isAutoDownloadEnabled();
                boolean activePlaylist = false;
                AudioItem currentItem;
                if (this.activity.audioService != null) {
                    activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (activePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();

                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                item = this.activity.cacheService.getItem(url);
                                // Caching enabled with the file present keeps the flag; caching
                                // disabled clears it whether or not the file exists.
                                if (item.cached && !(deleteMissing && this.activity.hasCachedFile(url))) {
                                    this.activity.cacheService.setItemCached(url, false);
                                    invalidate = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                if (resumePaused && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                        this.activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrentItem)) {
                                    // Only the service's current item of the active list may stay
                                    // marked as playing or streaming.
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }

                            if (activePlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        invalidate = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        invalidate = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag check runs.
                    int size = this.activity.playlist.size();

                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        currentItem = this.activity.playlist.getItem(index);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).cached
                                    && !(deleteMissing && this.activity.hasCachedFile(url))) {
                                this.activity.cacheService.setItemCached(url, false);
                                invalidate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(invalidate);
        }

        /**
         * Runs on the main thread and redraws rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidate = (Boolean)result;
            if (!this.isCancelled() && invalidate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while this screen's list is the
     * service's active list; broadcasts for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio236818.this.isPlaylistActive()) {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    int playerID = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds a PlaybackState name; valueOf throws on a null or
                    // unknown name.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets bar and time to zero, shows play, stops blinking with the
                        // label left visible, and blanks the title unless it is the no_track text.
                        case Stopped:
                            if (Audio236818.this.seekBar == null) {
                                Audio236818.this.seekBar = (SeekBar)Audio236818.this.findViewById(R.id.seekbar);
                            }

                            if (Audio236818.this.seekBar != null) {
                                Audio236818.this.seekBar.setProgress(0);
                            }

                            Audio236818.this.setCurrentTimeText("0:00");
                            Audio236818.this.updatePlayButtons(false);
                            if (Audio236818.this.blinkController != null && Audio236818.this.currentTimeView != null) {
                                Audio236818.this.blinkController.stop();
                                Audio236818.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio236818.this.statusText != null && !Audio236818.this.statusText.equals(Audio236818.this.getString(R.string.no_track))) {
                                Audio236818.this.setTrackTitle("");
                            }
                            break;
                        // Preparing takes the title from the service and shows pause early, with
                        // bar and time at zero.
                        case Preparing:
                            if (Audio236818.this.audioService != null) {
                                Audio236818.this.setTrackTitle(Audio236818.this.audioService.getTrackTitle());
                            }

                            Audio236818.this.updatePlayButtons(true);
                            if (Audio236818.this.blinkController != null && Audio236818.this.currentTimeView != null) {
                                Audio236818.this.blinkController.stop();
                                Audio236818.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio236818.this.seekBar != null) {
                                Audio236818.this.seekBar.setProgress(0);
                            }

                            Audio236818.this.setCurrentTimeText("0:00");
                            break;
                        // Playing runs a full updateControls, which also restarts the one-second
                        // poll.
                        case Playing:
                            Audio236818.this.updateControls();
                            Audio236818.this.updatePlayButtons(true);
                            if (Audio236818.this.blinkController != null && Audio236818.this.currentTimeView != null) {
                                Audio236818.this.blinkController.stop();
                                Audio236818.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time label blinking.
                        case Paused:
                            Audio236818.this.updatePlayButtons(false);
                            if (Audio236818.this.blinkController != null) {
                                Audio236818.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current-track marks follow.
                    RecyclerView.Adapter adapter = Audio236818.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // A seek report moves the bar and label directly, and only when the seek bar
                    // is known.
                    if (Audio236818.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                        Audio236818.this.seekBar.setProgress(seekPosition);
                        Audio236818.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; non-empty text is blanked while the
                    // service is stopped and the title is not no_track, so a stop keeps the title
                    // clear.
                    String text = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio236818.this.audioService != null && Audio236818.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio236818.this.statusText != null && !Audio236818.this.statusText.equals(Audio236818.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio236818.this.getString(R.string.no_track);
                    }

                    Audio236818.this.setTrackTitle(text);
                } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs no handling here; ERROR shows its message, when present,
                    // in the title.
                    String msg = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio236818.this.setTrackTitle(msg);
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
     * Installs lists the manager loaded or expanded, with the stored shuffle and repeat modes,
     * syncs them into the service and redraws. PLAYLIST_NOT_LOADED falls back to expandPlaylist,
     * an ERROR with status ERROR_EXPANDING stops the spinner, and PLAYLIST_SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, since it compares the service's list with
                // the old one; it can only become true with a bound service, which the calls below
                // rely on.
                boolean startFirstTrack = false;
                if (Audio236818.this.audioService != null) {
                    Playlist activePlaylist = Audio236818.this.audioService.getPlaylist();
                    startFirstTrack = activePlaylist == null || activePlaylist.isSameAs(Audio236818.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio236818.this.getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = Audio236818.this.getShuffleMode();
                Playlist newList = Audio236818_PlaylistManager.getPlaylist();
                if (newList != null) {
                    Audio236818.this.playlist = newList;
                    Audio236818.this.playlist.repeatMode = repeatMode;
                    Audio236818.this.playlist.order = shuffleMode;
                    Audio236818.this.syncServicePlaylist(Audio236818.this.playlist);
                    Audio236818.this.refreshList();
                    Audio236818.this.updateShuffleIcon(Audio236818.this.getShuffleMode());
                    Audio236818.this.updateRepeatIcon(Audio236818.this.getRepeatMode());
                    // The loaded list is saved back through savePlaylist right after it is
                    // installed.
                    Audio236818.this.savePlaylist();
                    if (startFirstTrack) {
                        Audio236818.this.audioService.setPlaylist(Audio236818.this.playlist);
                        Audio236818.this.audioService.startIndex = 0;
                    }

                    Audio236818.this.updateControls();
                    // If the service is already paused on this list, the time label blinks as
                    // after a Paused broadcast.
                    if (Audio236818.this.audioService != null && Audio236818.this.isPlaylistActive() && Audio236818.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio236818.this.blinkController != null) {
                        Audio236818.this.blinkController.start();
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is rebuilt by expansion.
                Audio236818.this.expandPlaylist();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without saving, since the expand request set
                // SAVE_AFTER_EXPANDING; the spinner stops even when no list is available.
                boolean updatePlaylist = false;
                if (Audio236818.this.audioService != null) {
                    Playlist activePlaylist = Audio236818.this.audioService.getPlaylist();
                    updatePlaylist = activePlaylist == null || activePlaylist.isSameAs(Audio236818.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audio236818.this.getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = Audio236818.this.getShuffleMode();
                Playlist newList = Audio236818_PlaylistManager.getPlaylist();
                if (newList != null) {
                    Audio236818.this.playlist = newList;
                    Audio236818.this.playlist.repeatMode = repeatMode;
                    Audio236818.this.playlist.order = shuffleMode;
                    Audio236818.this.syncServicePlaylist(Audio236818.this.playlist);
                    Audio236818.this.refreshList();
                    Audio236818.this.updateShuffleIcon(Audio236818.this.getShuffleMode());
                    Audio236818.this.updateRepeatIcon(Audio236818.this.getRepeatMode());
                    if (updatePlaylist) {
                        Audio236818.this.audioService.setPlaylist(Audio236818.this.playlist);
                        Audio236818.this.audioService.startIndex = 0;
                    }
                }

                Audio236818.this.stopRefreshAnimation();
            } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the
                // screen.
                String state = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio236818.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
