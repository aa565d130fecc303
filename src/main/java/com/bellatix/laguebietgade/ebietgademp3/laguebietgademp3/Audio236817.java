/*
 * Shows one playlist of audio tracks in a RecyclerView and sends playback commands to
 * AudioService. It binds AudioService and registers three broadcast receivers in onStart and
 * undoes all of it in onStop, so service and receiver calls assume the activity sits between those
 * two. The playlist is built directly from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio236817_PlaylistManager, whose broadcasts swap the result into currentPlaylist.
 * Service broadcasts drive the seek bar, title, play and pause buttons and the blinking time.
 * Shuffle and repeat modes persist in shared preferences, and context-menu actions cover caching,
 * sharing, sound assignment and track info dialogs.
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
import android.graphics.drawable.Drawable;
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

import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioService.PlaybackState;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.CacheItem.CacheState;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.AdvanceReason;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.PlaylistExpander;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.PlaylistOrder;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.PlaylistSource;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Playlist.RepeatMode;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.TrackListAdapter.TrackClickListener;
import com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.TrackListAdapter.TrackContextMenuListener;

/** Audio player screen that lists the tracks of a playlist and controls the audio service. */
public class Audio236817 extends AndromoActivity implements View.OnClickListener, TrackClickListener,
    TrackContextMenuListener {

  /**
   * Reported to analytics as the screen type, and lowercased with "_event" appended by
   * eventName(), so "Audio" yields "audio_event".
   */
  private static final String ANALYTICS_TYPE = "Audio";

  /**
   * Ids for the managed-dialog API: onCreateDialog builds each dialog once and onPrepareDialog
   * refills it on every showDialog call. The progress dialog is the spinner shown while metadata
   * is fetched, and the info dialog shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * sound assignment that was waiting for that grant.
   */
  private static final int SETTINGS_WRITE_SETTINGS = 50;

  // Context menu groups
  private static final int CMENU_RINGTONE = 1;
  /**
   * The ringtone, notification and alarm group ids double as runtime-permission request codes, so
   * onRequestPermissionsResult can tell which sound type to apply from the code alone.
   */
  private static final int CMENU_NOTIFICATION = 2;
  private static final int CMENU_ALARM = 3;
  private static final int CMENU_SHARE = 4;
  private static final int CMENU_GET_TRACK_INFO = 6;
  /**
   * Every context menu entry uses one of these values as its group id and the track position as
   * its item id, so onContextItemSelected reads the action from getGroupId and the row from
   * getItemId. The values must stay distinct from each other.
   */
  private static final int CMENU_DOWNLOAD_FOREGROUND = 11;
  private static final int CMENU_DOWNLOAD_BACKGROUND = 12;
  private static final int CMENU_CLEAR_FROM_CACHE = 13;
  private static final int CMENU_PLAY = 14;
  private static final int CMENU_PLAY_PAUSE = 15;
  private static final int CMENU_PAUSE = 16;
  private static final int CMENU_STOP = 17;
  private static final int CMENU_REWIND = 18;
  private static final int CMENU_DELETE_FROM_CACHE = 19;

  private static boolean firstRun = true;

  /**
   * Shared by all instances; isParentReachable asks it about the "material" parent on each call.
   */
  private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();

  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate resolves it once through ActivityColors, and the share
   * texts use it to get the display name for the default message.
   */
  int themeColor = -1;

  /**
   * Remember which sound type (one of the three sound group ids) and which track row wait for a
   * permission or settings grant. -1 in both means nothing is pending, and each path that
   * finishes, denies or cancels the request resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in the
   * instance state so the title survives recreation, and the Stopped and now-playing handlers
   * compare it with the "no track" string.
   */
  private String statusText;
  /**
   * One Toast reused by showToast, so rapid shuffle or repeat taps replace the visible message
   * instead of queueing several.
   */
  private Toast toast = null;

  /**
   * Placeholder tints until applyColors resolves real ones: accentColor tints the main controls
   * and active indicators, defaultColor tints the shuffle and repeat indicators while those modes
   * are off.
   */
  private int accentColor = 0xDFFFFFFF;
  private int defaultColor = 0xDFFFFFFF;

  /**
   * True only between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
   */
  private boolean serviceBound = false;

  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
   * a second time and onStop still unbinds a bind that has not connected yet.
   */
  private boolean bindRequested = false;

  /**
   * Feature switches read when building the context menu, handling its selections and creating the
   * options menu; all are on here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Null until playlistConnection connects and again after onDestroy; every use checks for null
   * first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Cancelled and dropped in onStop so it does not keep working on the playlist after the screen
   * is hidden.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheLoadTask cacheLoadTask;
  private boolean cacheBound;

  /**
   * Flipped on each BlinkController tick to alternate the current-time view between visible and
   * invisible while playback is paused.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on its thread; showTrackInfo and the track-info error paths post
   * dialog changes through it.
   */
  private final Handler handler = new Handler();

  private SeekBar seekBar;
  private TextView trackTitleView, timeCurrentView, timeTotalView;
  private ImageButton playButton, pauseButton;

  // Rotation
  private int displayRotation = -1;

  /**
   * Set up in onCreate; savePosition reads the first fully visible row from layoutManager and
   * refreshList scrolls back to it.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // Playlist used by the recycler view
  private Playlist currentPlaylist;

  /**
   * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshing and
   * hideRefreshing expand and collapse its action view to show progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh indicator was requested before the menu existed; onCreateOptionsMenu
   * replays it, and it is saved across recreation.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh menu item is kept; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefresh;
  /**
   * True when the playlist is produced by Audio236817_PlaylistManager rather than built directly
   * from resources; gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next arrival of the playlist in onServiceConnected or refreshList starts track
   * 0; onCreate clears it.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;

  /**
   * Receives the AudioService binding requested in onStart or playTrack and reconciles the
   * service's playlist with the one this screen shows.
   */
  private ServiceConnection playlistConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is a ServiceBinder whose serviceReference yields the running service instance.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;

      // Refresh the controls first so they match whatever the service was already doing before
      // this screen bound to it.
      updateSeekBar();
      // A service paused on this same playlist resumes the blinking current time, exactly as a
      // Paused broadcast would.
      if (isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
        if (blinkController != null) {
          blinkController.start();
        }
      }

      // Three cases: a service with no or empty playlist receives ours without autoplay; a service
      // already on the same playlist keeps it and this screen adopts the service's instance; a
      // service on a different playlist is left alone.
      if ((currentPlaylist != null) && (audioService != null)) {
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList == null) || (serviceList.size() == 0)) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (currentPlaylist.isSameAs(serviceList)) {
          // Adopting the service's instance means the current index and playback state shown by
          // the list are the service's own, and the adapter is pointed at it so rows redraw from
          // the same object.
          currentPlaylist = serviceList;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // A start that was requested before the service connected happens now that the service
        // exists.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Indicators come from the stored preferences, not from the service, so the saved modes win
      // on every connection.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }

  };

  /**
   * Connection for the cache service; while connected, cache actions call it directly instead of
   * sending intents.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;

      // Points the cache service at this screen's own cache file, so its item states belong to
      // this playlist.
      audioCacheService.switchCacheFile("Audio236817_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Drops the load task reference together with the connection it depended on.
      cacheLoadTask = null;
    }

  };

  /**
   * Toggles the current-time view on each tick while playback is paused; AudioServiceReceiver
   * starts it on Paused and stops it on Playing, Preparing and Stopped, making the view visible
   * again each time.
   */
  private BlinkController blinkController = new BlinkController(
      new Runnable() {
        @Override
        public final void run() {
          if (timeCurrentView != null) {
            if (blinkOn) {
              timeCurrentView.setVisibility(View.VISIBLE);
            } else {
              timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
          }
        }
      });

  /**
   * Polls the service once a second while it plays and moves the seek bar and current time. It
   * reposts itself only while isPlaying is true, so the loop ends by itself on pause or stop and
   * updateSeekBar restarts it.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public final void run() {
      // onStop nulls seekBar, which also ends this loop while the screen is hidden.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // The service reports -1 when it has no position; the time then reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }

  };

  // region Parent Activity

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio236817_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    return(res.getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {}

  // endregion Parent Activity

  // region Activity Lifecycle

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the control bar, wires the buttons and list, restores saved dialog and refresh state,
   * then either starts building the playlist or waits for a load that the playlist manager already
   * has running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio236817_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout instead of one assigned by
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Every control button routes to onClick(View), which tells them apart by view id.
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

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Adapter changes do not resize the RecyclerView, so it can skip full relayouts when rows
    // change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = ActivityColors.resolve(this);
    }

    // True when the activity is recreated while a track info fetch or dialog was under way; the
    // reload below then passes a max age of 0 instead of the usual one.
    boolean pendingAction = false;
    if (savedInstanceState != null) {
      // Keys must match those written in onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      pendingAction = (pendingItem != null) || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored title is shown right away, before the service reconnects and can supply one.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;

    // Prepare the playlist
    if (!Audio236817_PlaylistManager.isLoadingOrExpanding(this)) {
      // For an expandable playlist the refresh menu is enabled and the manager is asked to load
      // the saved copy, accepting one up to 86400000 ms (24 hours) old, unless track info is in
      // progress.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio236817_track_types,
          R.array.Audio236817_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        refreshPlaylist(!showingTrackInfo && !pendingAction ? 86400000L : 0L);
      } else {
        // For a plain playlist the list is built synchronously from four parallel resource arrays,
        // tagged with a fixed key and the saved shuffle and repeat modes, and shown at once.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio236817/playlist_719462_613285_236817";
        PlaylistExpander loaded = expander.fromResources(this,
            R.array.Audio236817_track_files,
            R.array.Audio236817_track_titles,
            R.array.Audio236817_track_descriptions,
            R.array.Audio236817_track_types);
        loaded.source = PlaylistSource.AUTOMATIC;
        loaded.order = loadShuffleMode();
        loaded.repeatMode = loadRepeatMode();
        loaded.className = getClass().getName();
        currentPlaylist = loaded.build();
        refreshList();
      }
    } else {
      // With a load or expansion already running, a fresh launch computes the flags itself while a
      // restored activity keeps the saved ones; the result arrives later through
      // PlaylistManagerReceiver.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio236817_track_types,
            R.array.Audio236817_track_files);
      }
      // Only an expansion shows the refresh indicator; a plain load does not.
      if (Audio236817_PlaylistManager.isExpanding(this)) {
        showRefreshing();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAdLayout);

    // Detect the current rotation
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyColors take its accent from the toolbar theme; onToolbarSwatchReady can later
    // call it again with a real color.
    applyColors(-1);
  }

  /**
   * Returning from the system write-settings screen resumes the pending sound assignment if the
   * grant was given; otherwise the pending request is dropped. setAsSound may still ask for
   * storage permission next.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SETTINGS_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
            setAsSound(pendingRequestCode, pendingPosition);
          }
        } else {
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
        break;
    }

    // The call is passed on for every request code, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancels any running track info fetch and forgets its item, since results have nowhere to go
    // once the activity is gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the scroll position, playback state and current track each time the screen is paused,
    // so refreshList can scroll back later.
    savePosition();
    configChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to an expandable playlist the ads are refreshed and the manager's last status
    // decides the next step: EXPANDED expands again, SAVED reloads with the 24 hour max age, and
    // any other status does nothing.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio236817_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        refreshPlaylist(86400000L);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being retained across a configuration change; onPause clears the
    // flag again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle saveState) {
    super.onSaveInstanceState(saveState);

    // The pending item is written only when a fetch is running, so its absence on restore means
    // nothing was in progress.
    if (pendingItem != null) {
      saveState.putParcelable("GettingTrackInfo", pendingItem);
    }
    saveState.putString("LastBad7Html", lastHtml);
    saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the open dialog so onPrepareDialog can restore it after
    // recreation.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    saveState.putString("TrackInfoTitle", trackInfoTitle);
    saveState.putString("TrackInfoAlbum", trackInfoAlbum);
    saveState.putString("TrackInfoArtist", trackInfoArtist);
    saveState.putString("TrackInfoYear", trackInfoYear);
    saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    saveState.putString("TrackInfoDescription", trackInfoDescription);
    saveState.putBoolean("StartProgressWhenActionReady", progressPending);
    saveState.putBoolean("NeedRefreshAction", needRefresh);
    saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    saveState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-read on every start so a change made elsewhere takes effect the next time the screen is
    // shown.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The START intent with BIND_AUTO_CREATE creates the service if needed; both flags are checked
    // so a bind that has not connected yet is not repeated.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // Create the service in case it hasn't been already and bind to it
      Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, keeping registrations balanced over repeated start and stop cycles.
    if (audioServiceReceiver == null) {
      IntentFilter i = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, i);
      }
    }

    // Listens for the outcome of SetRingtoneService requests sent by applySound.
    if (ringtoneReceiver == null) {
      IntentFilter i = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, i);
      }
    }

    // Listens for the playlist manager's load, expand, save and error results.
    if (playlistReceiver == null) {
      IntentFilter i = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_LOADED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      i.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, i);
      }
    }

    // Make sure the indicator matches the state
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when the manager is not already saving or expanding, since those
    // operations write the same file.
    if (playlistExpandable && !Audio236817_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind that was requested but has not connected must be undone too, so both flags are
    // checked and reset together.
    if (serviceBound || bindRequested) {
      unbindService(playlistConnection);
      serviceBound = false;
      bindRequested = false;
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
    // Cached views are dropped so updateSeekBar and setTrackTitle find them again on the next
    // start.
    trackTitleView = null;
    seekBar = null;

    // Removes any refresh progress left on the menu while the screen is hidden.
    hideRefreshing();
  }

  /**
   * The request codes here are the sound group ids passed by setAsSound. A grant applies that
   * sound to pendingPosition; an empty result array, as from an interrupted request, counts as
   * denied. Any result for these codes clears the pending values.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CMENU_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CMENU_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CMENU_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  // endregion Activity Lifecycle

  // region Toolbar

  @Override
  protected void onToolbarSwatchReady(int colorDark, int colorLight) {
    // -1 means no dark swatch is available; then only the light color is applied, and applyColors
    // treats -1 as a request to use the theme color.
    if (colorDark != -1) {
      toolbarColor = colorDark;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(colorLight);
  }

  // endregion Toolbar

  // region Menu

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Builds the toolbar menu from the feature flags: sharing is shown as an action or removed,
    // and the refresh item exists only for playlists that need refreshing.
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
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
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A refresh indicator requested before this menu existed is shown now that the item is
      // available.
      if (progressPending) {
        showRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  /**
   * Checks the radio items in the shuffle and repeat submenus so they match the stored modes, read
   * fresh from preferences each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean allDone = false;

    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem subMenuItem;
        PlaylistOrder order = loadShuffleMode();
        if (order == PlaylistOrder.SEQUENTIAL) {
          subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
        } else {
          subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        int subMenuItemId;
        RepeatMode repeat = loadRepeatMode();
        switch (repeat) {
          case OFF:
            subMenuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            subMenuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subMenuItemId = R.id.repeat_mode_all;
            break;
          // Any other repeat value is shown as off.
          default:
            subMenuItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return(allDone || super.onPrepareOptionsMenu(menu));
  }

  /**
   * Handles the toolbar actions; anything not marked handled here is passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean allDone = false;

    switch (item.getItemId()) {
      // This screen has no current-track view to go to, so the item only shows a message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        allDone = true;
        break;
      // Repeat choices act only when a playlist exists; otherwise they fall through to the
      // superclass.
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          allDone = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          allDone = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (currentPlaylist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          allDone = true;
        }
        break;
      case R.id.share: {
        String message = "";
        // With a track loaded in the service the text uses its title unless it is empty or the "no
        // track" placeholder, and remote items add their URI after a space. For example, title
        // "Song" and a remote URI u give the listening-to text for "Song", a space, then u.
        if ((audioService != null) && audioService.hasTrack()) {
          // Track is loaded in the service
          String title = audioService.getTrackTitle();
          if ((title != null) && (title.length() > 0)
              && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += item2.uri;
          }
        } else {
          // Find out if the playlist has a current track selected
          if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
            // Without a service track, the playlist's selected row is described instead.
            message = describeTrack(currentPlaylist.getCurrentItem());
          }
        }

        // Default text
        if (message.length() == 0) {
          // The screen's display name fills the message when nothing else was found.
          message = getString(R.string.listening_to,
              ActivityColors.getDisplayName(this, themeColor));
        }

        // Create the intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);

        allDone = true;
        break;
      }
      case R.id.refresh:
        // Force download
        savePosition();
        // Saves the scroll position before the list is replaced, then asks the manager to rebuild
        // the playlist.
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        allDone = true;
        break;
      // Shuffle choices are applied but leave allDone false, so the superclass also sees the
      // selection.
      case R.id.shuffle_mode_on:
        setShuffleMode(PlaylistOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
        break;
      case R.id.stop: {
        if (audioService != null) {
          // Stopping goes through a service intent built from the service's own stop action and
          // class.
          Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(it);
        }
        allDone = true;
        break;
      }
    }

    if (!allDone) {
      allDone = super.onOptionsItemSelected(item);
    }

    return allDone;
  }

  // endregion Menu

  // region Analytics

  /** Returns the event name for analytics */
  static private String eventName() {
    return ANALYTICS_TYPE.toLowerCase() + "_event";
  }

  // endregion Analytics

  // region Callbacks

  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    // Refills the dialog each time it is shown because the managed dialog instance is reused
    // between showings.
    super.onPrepareDialog(id, dlg);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Fills the info view from the trackInfo fields; each optional section (artist, album,
        // year, trackInfoShoutcast, description) hides its heading, line and text together when
        // its value is null or empty.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView;
          View heading;
          View line;

          //
          // Title
          //
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          // An empty title shows the "no title" string rather than a blank line.
          if (textView != null) {
            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
              textView.setText(getString(R.string.track_has_no_title));
            } else {
              textView.setText(trackInfoTitle);
            }
          }

          //
          // Artist
          //
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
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
          }

          //
          // Album
          //
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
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
          }

          //
          // Year
          //
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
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
          }

          //
          // Shoutcast
          //
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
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
          }

          //
          // Description
          //
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restoring the scroll is posted so it runs after the dialog has been laid out and
                // the text measured.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;

      // Preparing the spinner starts the fetch for pendingItem; the task's listener later calls
      // showTrackInfo, which removes the spinner and opens the info dialog.
      case DIALOG_PROGRESS_TRACK_INFO: {
        final AudioItem item = pendingItem;
        if (item != null) {
          // Live streams get their metadata over the network from their URI; others are read from
          // the audio file itself.
          if (item.type.isLive()) {
            // Fetch the stream metadata unless it failed before
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              // The task is remembered so cancelling the spinner, or destroying the activity, can
              // cancel it.
              HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackLoadCallback(this, item));
              trackInfoTask = htmlTask;
              htmlTask.execute(new String[]{item.uri});
            } else {
              // When isNewHtml reports the URI equals lastHtml, no fetch is made and the dialog
              // opens with empty metadata.
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingItem = item;
            TrackMetadataListener listener = new TrackMetadataListener(this, item);
            // Asset tracks are opened through the asset manager, anything else is read from its
            // URI by LocalMetadataTask.
            if (item.isAsset()) {
              AssetFileTask assetTask = new AssetFileTask(listener);
              trackInfoTask = assetTask;
              try {
                String fn = item.uri;
                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                // A non-empty playlist folder prefixes the asset name: folder "music" with uri
                // "a.mp3" opens "music/a.mp3".
                if ((folder != null) && !"".equals(folder)) {
                  fn = folder + "/" + fn;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fn)});
              } catch (IOException e) {
                // A missing asset ends the fetch: the in-flight state is cleared and the spinner
                // removed through the handler after this preparation finishes.
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              LocalMetadataTask metadataTask = new LocalMetadataTask(listener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to fetch the spinner is removed right away, again deferred through the
          // handler.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  // endregion Callbacks

  // region Actions

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Starts as handled; only an unknown group or a missing position clears it and passes the item
    // to the superclass.
    boolean allDone = true;

    // The item id carries the track position, not a resource id.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case CMENU_RINGTONE:
          if (ringtoneEnabled) {
            // Changing system sounds needs the write-settings grant on API 23 and later; without
            // it the user is asked first and the action resumes from onActivityResult.
            if (canWriteSettings()) {
              setAsSound(CMENU_RINGTONE, position);
            } else {
              requestWriteSettings(CMENU_RINGTONE, position);
            }
          }
          break;
        case CMENU_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAsSound(CMENU_NOTIFICATION, position);
            } else {
              requestWriteSettings(CMENU_NOTIFICATION, position);
            }
          }
          break;
        case CMENU_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAsSound(CMENU_ALARM, position);
            } else {
              requestWriteSettings(CMENU_ALARM, position);
            }
          }
          break;
        case CMENU_SHARE:
          if (shareTrackEnabled) {
            Intent shareIntent = null;

            String message = "";
            // The text comes from describeTrack for this row, and each missing piece along the way
            // produces an error message instead of a share.
            if (currentPlaylist != null) {
              AudioItem ai = currentPlaylist.getItem(position);
              if (ai != null) {
                message = describeTrack(ai);
                // Fall back to the default text for the activity
                if (message.length() == 0) {
                  message = getString(R.string.listening_to,
                      ActivityColors.getDisplayName(this, themeColor));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case CMENU_DELETE_FROM_CACHE: {
          String uri;
          if (currentPlaylist != null) {
            AudioItem ai = currentPlaylist.getItem(position);
            if (ai != null) {
              // Found the item
              uri = ai.uri;
              // With the cache service connected the file is deleted directly; otherwise the
              // DELETE intent starts the service to do it, so the action works either way.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(uri);
              } else {
                Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", uri);
                startService(intent);
              }
            }
          }
          break;
        }
        case CMENU_CLEAR_FROM_CACHE:
          // Cancelling a download needs the connected cache service; without it nothing happens.
          if ((currentPlaylist != null) && (audioCacheService != null)) {
            AudioItem ai = currentPlaylist.getItem(position);
            if (ai != null) {
              // Found the item
              audioCacheService.cancelDownload(ai.uri);
            }
          }
          break;
        case CMENU_DOWNLOAD_FOREGROUND:
          if (currentPlaylist != null) {
            AudioItem ai = currentPlaylist.getItem(position);
            if (ai != null) {
              // Only cacheable, non-live items can be downloaded.
              if (ai.isCacheable()) {
                if (!ai.type.isLive()) {
                  if (audioCacheService != null) {
                    // The foreground and background cases differ only in the last argument and the
                    // AUTOPLAY extra, both true here and false for background downloads.
                    audioCacheService.download(ai.uri, false, true);
                  } else {
                    Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                    startService(intent);
                  }
                  eventName();
                  getActivityTitleForAnalytics();
                }
              }
            }
          }
          break;
        case CMENU_DOWNLOAD_BACKGROUND:
          if (currentPlaylist != null) {
            AudioItem ai = currentPlaylist.getItem(position);
            if (ai != null) {
              if (ai.isCacheable()) {
                if (!ai.type.isLive()) {
                  if (audioCacheService != null) {
                    audioCacheService.download(ai.uri, false, false);
                  } else {
                    Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
            }
          }
          break;
        // Pause only applies when the service is on this playlist and this row is its current
        // track; the service's autoplay is turned off before the pause intent is sent.
        case CMENU_PAUSE:
          if ((audioService != null) && (currentPlaylist != null)
              && currentPlaylist.isSameAs(audioService.getPlaylist())
              && currentPlaylist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(it);
          }
          break;
        // Both play entries simply start the chosen row through playTrack.
        case CMENU_PLAY: {
          playTrack(position);
          eventName();
          getActivityTitleForAnalytics();
          break;
        }
        case CMENU_PLAY_PAUSE: {
          playTrack(position);
          eventName();
          getActivityTitleForAnalytics();
          break;
        }
        // If this row is the track the service is playing, it seeks to 0 and its saved progress is
        // reset; otherwise only the saved progress is reset, which needs the cache service. Rows
        // redraw when anything changed.
        case CMENU_REWIND:
          if ((audioService != null) && (currentPlaylist != null)) {
            boolean changed;
            if (currentPlaylist.isSameAs(audioService.getPlaylist())
                && currentPlaylist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(currentPlaylist.getTrackUri(position), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(currentPlaylist.getTrackUri(position), 0);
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
        case CMENU_STOP: {
          if ((audioService != null) && (currentPlaylist != null)
              && currentPlaylist.isSameAs(audioService.getPlaylist())
              && currentPlaylist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(it);
          }
          break;
        }
        // Stores the item for onPrepareDialog, which starts the fetch when the spinner is shown.
        case CMENU_GET_TRACK_INFO:
          if (currentPlaylist != null) {
            AudioItem item2 = currentPlaylist.getItem(position);
            if (item2 != null) {
              item2.type.isLive();
              pendingItem = item2;
              showDialog(DIALOG_PROGRESS_TRACK_INFO);
            }
          }
          break;
        // Groups not handled here belong to the superclass.
        default:
          allDone = false;
          break;
      }
    } else {
      allDone = false;
    }

    return(allDone || super.onContextItemSelected(item));
  }

  @Override
  public void onClick(View view) {
    // Dispatches control bar taps by view id.
    if (view == null) {
      return;
    }

    //
    // Control bar
    //
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // when there is no playlist.
        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;
        Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
        it.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", trackIndex);
        it.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
        startService(it);
        eventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(it);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(it);
      }
    } else if (id == R.id.next) {
      // When the service is on this playlist it moves to the next or previous track; otherwise
      // only the local cursor moves and the rows redraw, with nothing played.
      if (isPlayingPlaylist()) {
        Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(it);
      } else if (currentPlaylist != null) {
        currentPlaylist.advance(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        Intent it = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(it);
      } else if (currentPlaylist != null) {
        currentPlaylist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      String msg;
      // Shuffle toggles between sequential and shuffled and announces the new mode.
      PlaylistOrder order = loadShuffleMode();
      if (order == PlaylistOrder.SEQUENTIAL) {
        order = PlaylistOrder.SHUFFLE;
        msg = getString(R.string.audio_shuffle_is_on);
      } else {
        order = PlaylistOrder.SEQUENTIAL;
        msg = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(order, msg);
    } else if (id == R.id.indicator_repeat) {
      RepeatMode repeat;
      String msg;
      repeat = loadRepeatMode();
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
      // mode.
      switch (repeat) {
        case OFF:
          repeat = RepeatMode.ONE_TRACK;
          msg = getString(R.string.repeating_current_song);
          setRepeatMode(repeat, msg);
          break;
        case ONE_TRACK:
          repeat = RepeatMode.ALL_TRACKS;
          msg = getString(R.string.repeating_all_songs);
          setRepeatMode(repeat, msg);
          break;
        case ALL_TRACKS:
          repeat = RepeatMode.OFF;
          msg = getString(R.string.repeat_is_off);
          setRepeatMode(repeat, msg);
          break;
        default:
          break;
      }
    }
  }

  // endregion Actions

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position >= 0) {
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the per-row context menu: group ids select the action and the item id stores the row
   * position, which onContextItemSelected reads back.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int position) {
    AudioItem item;
    if (currentPlaylist != null) {
      // Invalid positions leave the menu empty.
      if (currentPlaylist.isValidIndex(position)) {
        item = currentPlaylist.getItem(position);

        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CMENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony.
        if (ringtoneEnabled && hasTelephony()) {
          menu.add(CMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(CMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(CMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareTrackEnabled) {
          menu.add(CMENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  // region Dialogs

  @Override
  protected Dialog onCreateDialog(int id) {
    // Creates each managed dialog once; onPrepareDialog fills it later each time it is shown.
    Dialog dlg;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int button) {
                // Both OK and cancel clear the flag, so a dismissed dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dlg = adb.create();
        break;

      case DIALOG_PROGRESS_TRACK_INFO: {
        ProgressDialog pd = new ProgressDialog(this);
        dlg = pd;

        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the spinner cancels the fetch and removes the dialog, so the next request
        // builds a fresh one.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PROGRESS_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dlg = super.onCreateDialog(id);
    }
    return dlg;
  }

  //endregion Dialogs

  private void applyColors(int colorPrimary) {
    // accentColor comes from the toolbar theme's primary color when -1 is passed and the theme
    // attribute resolves; otherwise the passed color is used.
    if (colorPrimary == -1) {
      int resId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        accentColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, resId));
      }
    } else {
      accentColor = colorPrimary;
    }

    // defaultColor starts as the accent and is replaced by the theme's secondary color when the
    // toolbar theme attribute resolves.
    defaultColor = accentColor;
    int resId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
    if (resId != 0) {
      defaultColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, resId), accentColor);
    }

    // Main music controls
    ImageView playView = (ImageView)findViewById(R.id.play);
    // Main controls, title and times take the accent color; the shuffle and repeat indicators take
    // the default color until the indicator methods retint them by mode.
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat indicators
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so writing is always allowed there.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? Settings.System.canWrite(this) : true;
  }

  /**
   * Saves list and playback position into this activity's own preferences.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example with an empty list or no fully visible row, is stored as row 0.
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          // State and current track are written only when a playlist exists; commit writes
          // synchronously.
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to write the current playlist to the JSON file.
   */
  private void savePlaylist() {
    // Save the playlist file
    Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.SAVE",
        null, this, Audio236817_PlaylistManager.class);
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
        "Audio236817_playlist.json");
    // The playlist travels to the service through this static setter, not in the intent, so it is
    // set before the service is started.
    Audio236817_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * Asks the manager to load the saved playlist file if it is no older than maxAgeMillisecs; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void refreshPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.LOAD",
        null, this, Audio236817_PlaylistManager.class);
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
        "Audio236817_playlist.json");
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio236817_PlaylistManager.class);

    // An empty playlist carrying the key and current modes is placed in the manager before the
    // expansion starts.
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.key = "Audio236817/playlist_719462_613285_236817";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.order = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Audio236817_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio236817_track_files);
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio236817_track_titles);
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio236817_track_descriptions);
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio236817_track_types);
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",
        "Audio236817_playlist.json");
    // With saving requested here, the PLAYLIST_EXPANDED handler does not save again.
    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    // The progress indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
    // it.
    startService(intent);

    // Refresh indeterminate ON
    showRefreshing();
  }

  /**
   * Shows currentPlaylist in the list, creating the adapter on first use and swapping its playlist
   * afterwards, then scrolls to the saved row.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(this, this, this,
            currentPlaylist, R.layout.audio_list_row_audio236817));
      } else {
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(currentPlaylist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int top = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(top);
        }
      }

      // A requested start plays track 0 when the service is stopped, or paused on a different
      // playlist; the request is cleared either way.
      if (refreshPending && (currentPlaylist != null) && (audioService != null)) {
        boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Selects a row and asks the service to play it.
   */
  private void playTrack(int position) {
    AudioItem item = null;
    // The playlist's current index is set even when nothing is played, so the list highlights the
    // chosen row.
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    // Nothing is sent unless the adapter has an item at this position and the service exists.
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;
        // Autoplay is turned off and the index goes in the TRACK_INDEX extra, so the service plays
        // exactly this row.
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes the next updateSeekBar write the new track's title.
        trackTitleView = null;
        // If the connection has dropped, the play intent is also used to bind again; otherwise the
        // controls refresh now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Re-reads the seek bar and syncs it, the times, the title and the play buttons with the
   * service. The bar is enabled only while the service is on this playlist.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's range is the track duration, so progress values are playback positions.
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when the view is not cached, which playTrack and onStop
          // arrange by clearing it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int time = audioService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setTimeCurrent(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          // A duration of -1 means unknown and shows 0:00.
          time = audioService.getDuration();
          if (time != -1) {
            setTimeTotal(TimeFormatter.format(time));
          } else {
            setTimeTotal("0:00");
          }
          // Starts the once-a-second polling loop while the track plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service is on this playlist; programmatic
        // progress updates are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setTimeCurrent(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        // Another playlist, or no service, leaves the bar visible but disabled.
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * True when the service's playlist is the same as this screen's, whether or not audio is
   * actually playing.
   */
  private boolean isPlayingPlaylist() {
    return(audioService != null && (currentPlaylist != null)
        && currentPlaylist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Without the menu item yet, the request is remembered in progressPending for
   * onCreateOptionsMenu.
   */
  private void showRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshing() {
    // Remove the refresh progress indicator
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clearing progressPending stops a later menu creation from showing the indicator again.
    progressPending = false;
  }

  private void setTrackTitle(String status) {
    // The text is kept in statusText even when no title view exists, so it can be saved and
    // restored.
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  private void setTimeCurrent(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  private void setTimeTotal(String time) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
   * stored preference.
   */
  private void setShuffleMode(PlaylistOrder order, String toastMessage) {
    if (currentPlaylist != null) {
      currentPlaylist.order = order;
      if (order == PlaylistOrder.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    // The service's playlist is shuffled only when its order differs from the local one; when both
    // are the same instance, as after onServiceConnected adopts it, the local shuffle already
    // covers it and it is not shuffled twice.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.order = order;
      boolean reshuffle = order == PlaylistOrder.SHUFFLE;
      if (reshuffle) {
        reshuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
      }
      if (reshuffle) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(order);
    // Stored in the shared file also read by loadShuffleMode, so the mode survives restarts.
    SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Reads the stored shuffle mode, defaulting to sequential.
   */
  private PlaylistOrder loadShuffleMode() {
    PlaylistOrder order = null;
    SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      order = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
          PlaylistOrder.SEQUENTIAL.name()));
    }
    // valueOf either returns a constant or throws, so this fallback chain runs only when the
    // preferences object is null.
    if (order == null) {
      if (currentPlaylist != null) {
        order = currentPlaylist.order;
      } else if (audioService != null) {
        order = audioService.getShuffleMode();
      } else {
        order = PlaylistOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Shuffle on keeps the current icon and tints it with the accent; sequential and anything else
   * restore the plain icon with the default tint.
   */
  private void updateShuffleIndicator(PlaylistOrder order) {
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      int imageId;
      switch (order) {
        case SHUFFLE:
          shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          imageId = R.drawable.ic_shuffle_black_24dp;
          Drawable drawable = getResources().getDrawable(imageId);
          shuffleView.setImageDrawable(drawable);
          shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageId = R.drawable.ic_shuffle_black_24dp;
          drawable = getResources().getDrawable(imageId);
          shuffleView.setImageDrawable(drawable);
          shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the indicator and the stored
   * preference, then shows the optional toast.
   */
  private void setRepeatMode(RepeatMode repeat, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);
    SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to off; as with shuffle, the fallback chain runs only
   * when the preferences object is null.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeat = null;
    SharedPreferences prefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeat == null) {
      if (currentPlaylist != null) {
        repeat = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the accent; OFF
   * and anything else show the repeat icon with the default tint.
   */
  private void updateRepeatIndicator(RepeatMode repeat) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int imageId;
      Drawable drawable;
      switch (repeat) {
        case ONE_TRACK:
          imageId = R.drawable.ic_repeat_one_black_24dp;
          drawable = getResources().getDrawable(imageId);
          view.setImageDrawable(drawable);
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageId = R.drawable.ic_repeat_black_24dp;
          drawable = getResources().getDrawable(imageId);
          view.setImageDrawable(drawable);
          view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          imageId = R.drawable.ic_repeat_black_24dp;
          drawable = getResources().getDrawable(imageId);
          view.setImageDrawable(drawable);
          view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageId = R.drawable.ic_repeat_black_24dp;
          drawable = getResources().getDrawable(imageId);
          view.setImageDrawable(drawable);
          view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by the button value it receives.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * A missing telephony manager counts as having telephony; PHONE_TYPE_NONE marks a device without
   * phone support.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return tm == null
        || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Exactly one of play and pause is visible: pause only when the service plays this playlist,
   * play in all other cases.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Applies the sound type once storage permission is held, or asks for it first, keeping the
   * request in the pending fields until onRequestPermissionsResult.
   */
  private void setAsSound(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for an explanation, a confirm dialog comes first; OK then requests
      // the permission with the pending code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Any button other than OK, including negative, drops the pending request.
            switch (which) {
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio236817.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        };
        showConfirmDialog(message, clickListener, cancelListener);
      } else {
        // Without a rationale the permission is requested directly; the request code tells
        // onRequestPermissionsResult which sound to apply.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Already granted: applied immediately and the pending values cleared.
      switch (requestCode) {
        case CMENU_RINGTONE:
          applySound(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case CMENU_NOTIFICATION:
          applySound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case CMENU_ALARM:
          applySound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Records the pending action and explains why the system write-settings screen is needed before
   * opening it.
   */
  private void requestWriteSettings(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          default:
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingPosition = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
            // The settings screen returns through onActivityResult with SETTINGS_WRITE_SETTINGS,
            // where the pending action resumes.
            startActivityForResult(intent, SETTINGS_WRITE_SETTINGS);
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    };

    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Checks each precondition in turn and shows a specific message for the first one that fails;
   * only when all pass does SetRingtoneService get the item, the playlist folder and the sound
   * type.
   */
  private void applySound(int position, int soundType) {
    // External storage must be mounted.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
        if (item != null) {
          // Live streams cannot become a system sound.
          if (item.type.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          } else {
            // Ringtones need telephony; notification and alarm sounds do not.
            if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent it = new Intent(this, SetRingtoneService.class);
              it.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", item);
              it.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER",
                  currentPlaylist.folder);
              it.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE",
                  soundType);
              startService(it);
            }
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other type throws.
   */
  private String getSoundTypeName(int soundType) {
    String name;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * Builds the share text for one item, wrapped in the listening-to string.
   */
  private String describeTrack(AudioItem item) {
    String s = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        s = title;
        String artistName = item.artist;
        String albumName = item.album;
        String yearName = item.year;
        boolean hasArtist = (artistName != null) && (artistName.length() > 0);
        boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
        boolean hasYear = (yearName != null) && (yearName.length() > 0);
        // Details go in parentheses, comma separated, in artist, album, year order: title "Song"
        // with artist "A" and year "1999" but no album gives "Song (A, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          s += " (";
          if (hasArtist) {
            s += artistName;
            if (hasAlbum) {
              s += ", " + albumName;
            }
            if (hasYear) {
              s += ", " + yearName;
            }
          } else if (hasAlbum) {
            s += albumName;
            if (hasYear) {
              s += ", " + yearName;
            }
          } else if (hasYear) {
            s += yearName;
          }
          s += ")";
        }
        // Remote items append their URI after a space.
        if (item.isRemote()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += item.uri;
        }
      } else {
        // An item without a title is described by its URI alone, or by an empty string when that
        // is empty too.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          s = item.uri;
        } else {
          s = "";
        }
      }
    }
    return getString(R.string.listening_to, s);
  }

  /** Hands the new playlist to the audio service, keeping the service's current track if it is in it. */
  private void syncServicePlaylist(Playlist playlist) {
    if ((audioService != null) && (playlist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Ensures Playlist's loaded state before comparing the playlists.
        Playlist.ensureLoaded();
        // When the service's playlist equals the current one there is no position to move;
        // otherwise a service on an unrelated playlist is left untouched.
        if (!servicePlaylist.isEqualTo(currentPlaylist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          // The service's index is kept when its item matches the service's current item;
          // otherwise the current item is looked up in the new playlist, first as an item, then by
          // URI, and -1 if absent.
          int pos = servicePlaylist.getCurrentIndex();
          if ((pos == -1) || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              pos = playlist.indexOf(audioItem);
              if (pos == -1) {
                pos = playlist.indexOf(audioItem.uri);
              }
            } else {
              pos = -1;
            }
          }
          // An index not found in the new playlist leaves its current index unchanged.
          if (playlist.isValidIndex(pos)) {
            playlist.setCurrentIndex(pos);
          }
        }
        // The new playlist takes over the service's playback state so the list shows it correctly.
        playlist.playbackState = audioService.getPlaybackState();
      }
      // When the service has no playlist yet, the new one is handed over directly.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
    }
  }

  //
  // Track info and metadata
  //

  int trackInfoScrollY;
  /**
   * Values shown by the info dialog, kept as fields and saved in the instance state so the dialog
   * can be refilled after recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched; saved as a parcelable so a fetch in progress survives
   * recreation.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch; cancelled by the spinner's cancel listener and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a live stream URI with this value to decide whether to fetch; it is
   * restored from the saved state.
   */
  volatile String lastHtml;
  boolean showingTrackInfo;
  private View trackInfoView;

  /**
   * True for any non-null value that differs from lastHtml.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastHtml);
  }

  /**
   * Clears the in-flight state at once, then posts the UI work to the handler so the dialog
   * changes run on the handler's thread whatever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_PROGRESS_TRACK_INFO);

          // Lines are joined with the platform line separator.
          String s = System.getProperty("line.separator");
          // Real metadata puts the song title under the item title after a blank line, and fills
          // trackInfoShoutcast with status, current and unique listeners, peak, maximum and
          // bitrate, one per line.
          if (metadata != null && (metadata != TrackMetadata.empty())) {
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + s + s + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (metadata.online != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline))
                + s + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + s + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + s + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + s + getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new dialog starts at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  // endregion Track info and metadata

  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Must be assigned before execute; every step reads the playlist and services through it.
     */
    Audio236817 activity;

    /**
     * Reconciles cache states with reality for each playlist item the cache service knows,
     * stopping early if cancelled, and returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object... params) {
      boolean changed = false;
      if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
        // With cache sync off, the file check is skipped and every item marked cached loses the
        // mark.
        boolean isSynchronizationEnabled = CachePreferences.isCacheEnabled();
        boolean areQueuePermissionsEnabled = CachePreferences.isAutoDownloadEnabled();
        int i, count;
        AudioItem current;
        String path;

        if (activity.audioService != null) {
          // The playing item is compared only when the service is on this playlist; otherwise an
          // empty item is used, which keeps isCurrent false for every row.
          boolean isPlayingPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          AudioItem audioItem = isPlayingPlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          count = activity.currentPlaylist.size();
          for (i = 0; (i < count) && !isCancelled(); i++) {
            current = activity.currentPlaylist.getItem(i);
            if (current != null) {
              path = current.uri;
              boolean pathIsAudioItem = current.isSameAs(audioItem);
              boolean isCurrent = isPlayingPlaylist && pathIsAudioItem;
              // Items marked cached keep the mark only if their cache file still exists.
              if (activity.audioCacheService.hasItem(path)) {
                CacheItem ci = activity.audioCacheService.getItem(path);
                if (ci.cached) {
                  boolean playingNow = false;
                  if (isSynchronizationEnabled) {
                    playingNow = (activity.audioCacheService != null)
                        && (path != null) && (path.length() > 0)
                        && new File(activity.audioCacheService.getFilePath(path)).exists();
                  }
                  if (!playingNow) {
                    // This track isn't confirmed to be in cache anymore. Flush it from the list
                    activity.audioCacheService.setItemCached(path, false);
                    changed = true;
                  }
                }
                CacheState state = ci.state;
                // Queued items start background downloads when auto-download is on, but only if
                // cacheable and not live.
                if (areQueuePermissionsEnabled && (state == CacheState.QUEUED)) {
                  // Download is queued
                  if (current.isCacheable() && !current.type.isLive()) {
                    activity.audioCacheService.download(current.uri, false, false);
                  }
                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                  // A row still marked playing or streaming that is no longer the current track is
                  // reset to STOPPED.
                  if (!isCurrent || !pathIsAudioItem) {
                    activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped service leaves it as is.
              if (isCurrent && pathIsAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(path, CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setItemStatus(path, CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(path, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }

        } else {
          // Assume no current track is playing
          count = activity.currentPlaylist.size();
          for (i = 0; (i < count) && !isCancelled(); i++) {
            current = activity.currentPlaylist.getItem(i);
            if (current != null) {
              path = current.uri;
              if (activity.audioCacheService.hasItem(path)) {
                CacheItem ci = activity.audioCacheService.getItem(path);
                if (ci.cached) {
                  boolean playingNow = false;
                  if (isSynchronizationEnabled) {
                    playingNow = (activity.audioCacheService != null)
                        && (path != null) && (path.length() > 0)
                        && new File(activity.audioCacheService.getFilePath(path)).exists();
                  }
                  if (!playingNow) {
                    // This track isn't confirmed to be in cache anymore. Flush it from the list
                    activity.audioCacheService.setItemCached(path, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      // Returned as a Boolean for onPostExecute.
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when the task finished uncancelled and changed something.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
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
   * Updates the controls from AudioService broadcasts, but only while the service is on this
   * screen's playlist; broadcasts about any other playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
          intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
          // The state arrives as an enum name in the STATE extra.
          PlaybackState state = PlaybackState.valueOf(stateName);
          switch (state) {
            // Paused shows the play button and starts blinking the current time.
            case Paused:
              updatePlayButtons(false);
              if (blinkController != null) {
                blinkController.start();
              }
              break;

            // Playing re-syncs the seek bar, which also restarts the polling loop, and shows the
            // pause button with a steady time.
            case Playing:
              updateSeekBar();
              updatePlayButtons(true);
              if (blinkController != null) {
                if (timeCurrentView != null) {
                  blinkController.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              break;

            // While preparing, the title is taken from the service, the pause button is shown
            // early and the time resets to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTrackTitle());
              }
              updatePlayButtons(true);
              if (blinkController != null) {
                if (timeCurrentView != null) {
                  blinkController.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              break;

            // Stopped resets the bar and time, shows play and stops blinking.
            case Stopped:
              // End of the track or stopped after an error
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              updatePlayButtons(false);
              if (blinkController != null) {
                if (timeCurrentView != null) {
                  blinkController.stop();
                  timeCurrentView.setVisibility(View.VISIBLE);
                }
              }
              // The title is blanked unless it already shows the "no track" string.
              if ((statusText != null)
                  && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            default:
              break;
          }

          // Update the cache indicator with the possible state change
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // Seeks reported by the service move the bar and time directly, with 0 when the extra
            // is missing.
            int position = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          }
        } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
          // Empty text shows the "no track" string; a non-empty text arriving while the service is
          // stopped and the title shows something else is replaced by a blank title.
          if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
          } else if ((audioService != null)
              && (audioService.getPlaybackState() == PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do when the track changes
        } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
          // Errors replace the title with the service's message, when it sends one.
          String errorMessage = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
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
   * Applies playlist manager results to the screen.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Taken before currentPlaylist is replaced: true when the service has no playlist or is on
        // the old one, so it should follow to the new one.
        boolean isPlayingList = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist));
        // The stored modes override whatever the loaded playlist carries.
        RepeatMode savedRepeat = loadRepeatMode();
        PlaylistOrder savedOrder = loadShuffleMode();
        Playlist newPlaylist = Audio236817_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          // Carry over the repeat mode and order the user set
          currentPlaylist.repeatMode = savedRepeat;
          currentPlaylist.order = savedOrder;
          // Syncs the service and list before the indicators and seek bar are updated, so those
          // read the new playlist.
          syncServicePlaylist(currentPlaylist);
          refreshList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // A loaded playlist is saved again through the manager.
          savePlaylist();
          // A service that was on the old list, or had none, is handed the new one.
          if (isPlayingList) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
          }
          // Brings the seek bar and the paused blink in line with the new playlist.
          updateSeekBar();
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkController != null) {
                  blinkController.start();
                }
              }
            }
          }
        }
      } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist when it's not loaded
        expandPlaylist();
      } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as for a loaded playlist, but without saving, since the manager was asked to
        // save after expanding, and the progress indicator is hidden at the end.
        boolean isPlayingList = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist));
        RepeatMode savedRepeat = loadRepeatMode();
        PlaylistOrder savedOrder = loadShuffleMode();
        Playlist newPlaylist = Audio236817_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          // Carry over the repeat mode and order the user set
          currentPlaylist.repeatMode = savedRepeat;
          currentPlaylist.order = savedOrder;
          syncServicePlaylist(currentPlaylist);
          refreshList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (isPlayingList) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
          }
        }
        // Runs even when the manager supplied no playlist, so the indicator never stays on.
        hideRefreshing();
      } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved
      } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236817.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra holds a PlaylistStatus name; only a failed expansion needs the progress
        // indicator hidden.
        String s = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
        if (s != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }

  }

}
