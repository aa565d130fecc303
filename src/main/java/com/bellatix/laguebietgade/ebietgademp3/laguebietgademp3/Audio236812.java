/*
 * Drives an audio player screen made of a track list, a control bar and menus. It works with a
 * bound player service, a cache service, and a playlist manager service that it reaches through
 * start intents and that answers with broadcasts. onCreate either builds the playlist from
 * resource arrays in place or asks the manager to load or expand it; the PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then install the manager's playlist, reconcile it with the
 * service's and refresh the list. Player broadcasts update the seek bar, buttons and title only
 * while isPlaybackActive finds both sides on the same playlist. onStart binds and registers
 * receivers that onStop unbinds and unregisters, so the two must stay paired. Ringtone requests
 * carry pendingType and pendingIndex through a write-settings screen and a storage permission
 * before setRingtone runs, and track info passes from a wait dialog that starts a background fetch
 * to showTrackInfo, which fills the info dialog.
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

public class Audio236812 extends AndromoActivity implements android.view.View.OnClickListener,TrackListAdapter.TrackClickListener,TrackListAdapter.TrackContextMenuListener
{
    /**
     * Read only by eventName, which lowercases it and appends "_event", so that method always
     * yields "audio_event".
     */
    private static final String EVENT_NAME_PREFIX="Audio";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Passed as the FILENAME extra on every load, expand and save intent sent to the playlist
     * manager, so all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio236812_playlist.json";
    /**
     * Handed to the cache service through switchCacheFile as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio236812_cache.dat";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is used as the max-age extra when loading
     * the saved playlist, both at creation (unless track info is being shown, which passes 0) and
     * on restart when the manager reports SAVED.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. WAIT is the progress dialog
     * whose preparation starts the metadata fetch, and INFO shows the result that showTrackInfo
     * stores in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult matches it before resuming the
     * storage-permission step. It differs from the values 1 to 3 used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three values serve as the runtime-permission request codes, as the switch keys in
     * requestStoragePermission and onRequestPermissionsResult, and as the type stored in
     * pendingType. They equal the context-menu group ids 1 to 3 that onContextItemSelected maps
     * onto them.
     */
    protected static final int REQUEST_SET_RINGTONE = 1;
    protected static final int REQUEST_SET_NOTIFICATION = 2;
    protected static final int REQUEST_SET_ALARM = 3;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static boolean initialized = true;
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor;
    private AudioCacheService cacheService;
    /**
     * -1 in both fields means no ringtone request is waiting. They are set before a permission
     * dialog or settings screen opens, read back when the answer arrives, and reset to -1 on every
     * outcome.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog displays. onSaveInstanceState stores them and
     * onCreate restores them, so the dialog can be refilled after the activity is recreated. The
     * scroll offset is reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value makes the WAIT dialog's preparation
     * start a fetch. It is saved under "GettingTrackInfo" and cleared when showTrackInfo runs,
     * when the fetch is cancelled, or when an asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * The background fetch currently running. It is cancelled and dropped when the wait dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI in isNewBadHtml and kept across recreation under the key
     * "LastBad7Html". As a volatile field, a write made on any thread is seen by later reads on
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; its OK button and cancel listener clear it. onCreate uses
     * it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved. onCreate resolves it once through ActivityColors, and the share
     * fallback text uses it to look up a display name.
     */
    int accentColor = -1;
    /**
     * The activity's playlist, null until it is built from resources or delivered by the manager.
     * On service connect it can be replaced by the service's own instance when isSameAs matches,
     * and a manager broadcast replaces it with the manager's current playlist.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on first use by showToast and then reused, so quick taps on shuffle or repeat
     * replace the visible text instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors runs. primaryColor tints the transport buttons and time and
     * title text, and it marks shuffle and repeat as on; selectedColor tints those two indicators
     * in their off state.
     */
    private int primaryColor = 0xdfffffff;
    private int selectedColor = 0xdfffffff;
    /**
     * Set by playerConnection on connect and cleared on disconnect. Together with bindRequested it
     * stops onStart and playTrack from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    // Set while a bind to the player service is pending.
    private boolean bindRequested = false;
    /**
     * On connect it stores the service, refreshes the controls and then reconciles playlists. If
     * the service has none, it gets ours. If its playlist isSameAs ours, the activity adopts the
     * service's instance. Otherwise both keep their own, and isPlaybackActive stays false, so
     * controls and broadcasts treat playback as belonging to another screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshed before reconciling, so the seek bar reflects the service's state as found
            // on connect.
            updatePlayerControlsBase();

            // A service found paused on this playlist on connect is flagged by blinking the elapsed
            // time.
            if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist yet: give it ours.
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist resets startIndex to 0 and turns autoplay off,
                    // so giving the service a list never starts playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The service already plays this playlist: use the service's instance.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance so the rows show the
                        // index and state the service actually moves.
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starts track 0 at most once per request: the flag is cleared right after
                // playTrack, and refreshPlaylistView consumes the same flag.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Called after the playlist is settled, because getShuffleMode and getRepeatMode can
            // fall back to the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; bindRequested is left as it was, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingConfig;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioService audioService;
    protected RecyclerView playlistView;
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    /**
     * Polls the service once a second while it plays and reschedules itself on the seek bar; when
     * isPlaying turns false it stops reposting, so the loop ends by itself. A position of -1 means
     * none is known, and the label then shows 0:00.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        }
    };
    private String statusText;
    private CacheLoadTask cacheLoadTask;
    private boolean cacheBound;
    /**
     * On connect it stores the cache service and switches it to this activity's cache file. On
     * disconnect it drops the flag and cacheLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each tick flips currentTimeView between shown and hidden. With blinkVisible starting false,
     * the first tick hides the view and sets the flag, and the next tick shows it again.
     * stopBlinking forces the view visible but leaves blinkVisible as it was.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Builds the share sentence for an item. A titled item gets its non-empty details in
     * parentheses: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
     * remote item then gets " " and its URI appended. An untitled item uses its URI alone, and a
     * null item uses "". The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String title;

        if (item!=null)
        {
            title=item.title;

            if (title!=null && title.length()>0)
            {
                String artist=item.artist;
                String album=item.album;
                String year=item.year;
                boolean hasArtist=artist!=null && artist.length()>0;
                boolean hasAlbum=album!=null && album.length()>0;
                boolean hasYear=year!=null && year.length()>0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details=title+" (";

                    if (hasArtist)
                    {
                        details=details+artist;

                        if (hasAlbum)
                        {
                            details=details+", "+album;
                        }

                        if (hasYear)
                        {
                            details=details+", "+year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details=details+album;

                        if (hasYear)
                        {
                            details=details+", "+year;
                        }
                    }
                    else if (hasYear)
                    {
                        details=details+year;
                    }

                    title=details+")";
                }

                if (item.isRemote())
                {
                    if (title.length()>0)
                    {
                        title=title+" ";
                    }

                    title=title+item.uri;
                }
            }
            else
            {
                String uri=item.uri;

                if (uri!=null && uri.length()>0)
                {
                    title=item.uri;
                }
                else
                {
                    title="";
                }
            }
        }
        else
        {
            title="";
        }

        return getString(R.string.listening_to,title);
    }
    /**
     * Taken from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    private void startBlinking()
    {
        if (blinkController!=null)
        {
            blinkController.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up by setCurrentTime; before that the
     * controller is left running.
     */
    private void stopBlinking()
    {
        if (blinkController!=null && currentTimeView!=null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the request, then takes one of three paths. If storage is already granted,
     * setRingtone runs now and the pending values are cleared. If a rationale is due, a confirm
     * dialog asks first. Otherwise the permission is requested directly, with the type as request
     * code, and onRequestPermissionsResult finishes the job using pendingIndex.
     */
    private void requestStoragePermission(int type,int index)
    {
        pendingType=type;
        pendingIndex=index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int button)
                    {
                        switch (button)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Uses the pendingType field as the request code; it equals type
                                // unless another request overwrote it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio236812.this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                // Dismiss the popup, displaying no error.
                                pendingType=-1;
                                pendingIndex=-1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        pendingType=-1;
                        pendingIndex=-1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
            }
        }
        else
        {
            // Maps each request code to its RingtoneManager type. Any other value sets nothing,
            // but the pending values are still cleared below.
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setRingtone(index,RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION:
                {
                    setRingtone(index,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM:
                {
                    setRingtone(index,RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType=-1;
            pendingIndex=-1;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two broadcasts sent by
     * SetRingtoneService; the action is compared with equals, so a null action matches neither
     * branch.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only if it is no
     * older than maxAge milliseconds. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter falls back to expanding from
     * resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.LOAD",null,Audio236812.this,Audio236812_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
        startService(loadPlaylistIntent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions are ignored, so a click the adapter reports as -1 plays nothing.
        if (position >= 0)
        {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track position, so
     * onContextItemSelected can dispatch on the group and find the track from the item id. Invalid
     * positions or a null playlist add nothing.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist==null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item=playlist.getItem(position);

        if (item!=null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info and is offered only when the item exists; groups 1 to 4
            // below are ringtone, notification, alarm and share.
            menu.add(6,position,0,R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs isPhone, matching the check setRingtone repeats for
        // ringtones.
        if (ringtoneEnabled && isPhone())
        {
            menu.add(1,position,0,R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4,position,0,R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio236812_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the "material" key to the shared static checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Order matters here. The control bar is inflated before any button lookup, the list view and
     * layout manager exist before a playlist can be shown, and restored state is read before
     * choosing how to get the playlist. Theme colours are applied last, once every view they tint
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236812_activity_title);

        ViewStub controls=((ViewStub) findViewById(R.id.music_controls));

        if (controls!=null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of taking a new one.
            controls.setInflatedId(-1);

            if (controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Lookups are guarded so a button already cached in the field is reused. Every transport
        // and indicator button routes to onClick.
        if (playButton==null)
        {
            playButton=(ImageButton) findViewById(R.id.play);
        }

        if (playButton!=null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton==null)
        {
            pauseButton=(ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button=(ImageButton) findViewById(R.id.prev);

        if (button!=null)
        {
            button.setOnClickListener(this);
        }

        button=(ImageButton) findViewById(R.id.next);

        if (button!=null)
        {
            button.setOnClickListener(this);
        }

        button=(ImageButton) findViewById(R.id.indicator_shuffle);

        if (button!=null)
        {
            button.setOnClickListener(this);
        }

        button=(ImageButton) findViewById(R.id.indicator_repeat);

        if (button!=null)
        {
            button.setOnClickListener(this);
        }

        // The layout must provide this RecyclerView; later code dereferences playlistView without
        // a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        if (accentColor==-1)
        {
            accentColor = ActivityColors.resolve(this);
        }

        boolean showTrackInfo=false;

        // The keys read here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState!=null)
        {
            showTrackInfo=showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem!=null)
            {
                // An item whose info was still being fetched counts as showing track info, which
                // later selects a zero max age for the playlist load.
                showTrackInfo=true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view before any service state
            // arrives.
            if (statusText!=null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending=false;

        // Three cases. While the manager is busy nothing new is started and only the refresh state
        // is restored. An expandable playlist is loaded through the manager. Any other playlist is
        // built here, straight from the resource arrays, and shown at once.
        if (!Audio236812_PlaylistManager.isLoadingOrExpanding(this))
        {
            // In most cases, don't load from cache if we are showing track info to avoid delay.
            playlistExpandable=Playlist.isExpandable(this, R.array.Audio236812_track_types, R.array.Audio236812_track_files);

            if (playlistExpandable)
            {
                needRefreshAction=true;
                // Example: a fresh start with no dialog asks for a saved copy at most 86,400,000
                // ms old; when track info was showing or pending it passes 0.
                loadPlaylist(!showingTrackInfo && !showTrackInfo? ONE_DAY_IN_MILLISECS: 0L);
            }
            else
            {
                // The key names this playlist for its expander. Order and repeat come from the
                // shared preference file, so the built list starts in the user's saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio236812/playlist_719462_613285_236812";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio236812_track_files, R.array.Audio236812_track_titles, R.array.Audio236812_track_descriptions, R.array.Audio236812_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order=getShuffleMode();
                resourceExpander.repeatMode=getRepeatMode();
                resourceExpander.className=getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // With saved state, playlistExpandable and needRefreshAction were already restored
            // above, so they are recomputed only on a fresh start.
            if (savedInstanceState==null)
            {
                playlistExpandable=Playlist.isExpandable(this, R.array.Audio236812_track_types, R.array.Audio236812_track_files);
                needRefreshAction=playlistExpandable;
            }

            // If the manager is expanding, the refresh progress is shown; showRefresh defers this
            // until the menu exists when refreshMenuItem is still null.
            if (Audio236812_PlaylistManager.isExpanding(this))
            {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout=(LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display!=null)
        {
            displayRotation=display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme attribute; otherwise the given
     * swatch is used. The secondary (selected) colour is then derived from the same theme with
     * primary as input, and if the attribute resolves to 0 both colours end up equal. Transport
     * buttons and texts get primary, while the shuffle and repeat indicators get selected.
     */
    private void applyThemeColors(int backgroundSwatch)
    {
        if (backgroundSwatch==-1)
        {
            int themeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId!=0)
            {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeResId));
            }
        }
        else
        {
            primaryColor=backgroundSwatch;
        }

        selectedColor = primaryColor;

        int themeResId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId!=0)
        {
            selectedColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, themeResId), primaryColor);
        }

        ImageView mutableImageView=(ImageView) findViewById(R.id.play);

        if (mutableImageView != null)
        {
            mutableImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        mutableImageView=(ImageView) findViewById(R.id.pause);

        if (mutableImageView != null)
        {
            mutableImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView=(TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView=(TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        mutableImageView=(ImageView) findViewById(R.id.prev);

        if (mutableImageView != null)
        {
            mutableImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        mutableImageView=(ImageView) findViewById(R.id.next);

        if (mutableImageView != null)
        {
            mutableImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        mutableImageView=(ImageView) findViewById(R.id.indicator_shuffle);

        if (mutableImageView != null)
        {
            mutableImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        mutableImageView=(ImageView) findViewById(R.id.indicator_repeat);

        if (mutableImageView != null)
        {
            mutableImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView=(TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none was found, so the bar background is left as is; the colours are
     * reapplied in every case, and a background swatch of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch,int backgroundSwatch)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(backgroundSwatch);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Resets the seek bar and elapsed label to zero; the Stopped broadcast relies on it.
     */
    private void updatePlayerControls()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep the last
     * title across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText=title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Lazily caches the view. onStop leaves this reference in place, while seekBar and titleView
     * are cleared there.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false, which
     * hides the ringtone entry and refuses ringtones in setRingtone.
     */
    private boolean isPhone()
    {
        TelephonyManager tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm==null)
        {
            return true;
        }

        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the cache service exists, the path is non-empty, and the file at the
     * service's mapped path exists on disk.
     */
    private boolean isCachedFile(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The item id is the track position set when the menu was built, and -1 goes to the base
     * class. Groups 1 to 3 first need write-settings access, checked by canWriteSettings and
     * otherwise requested through the settings screen, then storage permission, before setRingtone
     * runs. Each of these is skipped when its enabled flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result=true;
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SET_RINGTONE,index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE,index);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION,index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION,index);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SET_ALARM,index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM,index);
                        }
                    }

                    break;
                }

                case 4:
                {
                    // Share builds the text with describeItem, toasts an error if the playlist or
                    // item is missing, and falls back to the accent colour's display name when the
                    // description comes out empty.
                    if (shareEnabled)
                    {
                        String description = "";
                        AudioItem shareItem = null;

                        if (playlist!=null)
                        {
                            shareItem = playlist.getItem(index);

                            if (shareItem!=null)
                            {
                                description = describeItem(shareItem);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareItem!=null)
                        {

                            if (description.length() == 0)
                            {
                                description = getString(R.string.listening_to, ActivityColors.getDisplayName(this, accentColor));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            startActivity(shareIntent);
                        }

                    }

                    break;
                }

                case 6:
                {
                    if (playlist!=null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1!=null)
                        {
                            // Info only records the item and opens the wait dialog;
                            // onPrepareDialog for that dialog chooses and starts the actual fetch.
                            item1.type.isLive();
                            pendingTrackItem = item1;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }

                    break;
                }

                case 11:
                {
                    // Groups 11 and 12 download a cacheable, non-live track, with and without
                    // autoplay. They call the cache service directly when it is set, and otherwise
                    // start it with a DOWNLOAD intent carrying the same URI and autoplay flag.
                    if (playlist!=null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1!=null && item1.isCacheable() && !item1.type.isLive())
                        {
                            if (cacheService!=null)
                            {
                                cacheService.download(item1.uri,false,true);
                            }
                            else
                            {
                                Intent serviceIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, Audio236812.this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",item1.uri);
                                serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY",true);
                                startService(serviceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist!=null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1!=null && item1.isCacheable() && !item1.type.isLive())
                        {
                            if (cacheService!=null)
                            {
                                cacheService.download(item1.uri,false,false);
                            }
                            else
                            {
                                Intent serviceIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, Audio236812.this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",item1.uri);
                                serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY",false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancelling a download needs the cache service already set; no intent
                    // fallback exists for this case.
                    if (playlist!=null && cacheService!=null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1!=null)
                        {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }

                    break;
                }

                case 14:
                {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // Groups 16 and 17 pause or stop only when the service plays this same
                    // playlist and the chosen row is its current index; for any other row they do
                    // nothing.
                    if (audioService!=null && playlist!=null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (audioService!=null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case 18:
                {
                    // Restart-from-zero. For the service's current track it seeks to 0 and clears
                    // the saved progress; for any other track it clears only the saved progress,
                    // which needs the cache service. The list is redrawn only if one of these
                    // happened.
                    if (audioService!=null && playlist!=null)
                    {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            changed = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService!=null)
                            {
                                cacheService.setItemProgress(playlist.getTrackUri(index),0);
                            }
                        }
                        else
                        {
                            if (cacheService!=null)
                            {
                                cacheService.setItemProgress(playlist.getTrackUri(index),0);
                                changed=true;
                            }
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter=playlistView.getAdapter();

                            if (adapter!=null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1!=null)
                        {
                            if (cacheService!=null)
                            {
                                // Deletion goes through the cache service when it is set, and
                                // otherwise through a DELETE start intent with the item's URI.
                                cacheService.deleteCachedFile(item1.uri);
                            }
                            else
                            {
                                Intent serviceIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE", null, Audio236812.this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    result=super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            result=super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Moves the playlist's current index first, so the adapter and the service see the chosen
     * track. Without a service the index still changes but nothing plays. Otherwise the service
     * gets the playlist and a play intent with TRACK_INDEX, and the same intent is reused to bind
     * when no bind exists yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist!=null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter=(TrackListAdapter) playlistView.getAdapter();
        AudioItem item=null;

        if (adapter!=null)
        {
            item=adapter.getItem(trackIndex);
        }

        if (item!=null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX",trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes updatePlayerControlsBase look it up again and
            // copy in the service's title.
            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControlsBase();
            }
        }
    }

    /**
     * Returns "audio_event"; the lowercase of the prefix "Audio" plus the suffix.
     */
    private static String eventName()
    {
        return EVENT_NAME_PREFIX.toLowerCase() + "_event";
    }

    /**
     * bindRequested is set before bindService so that playTrack, called before the connection
     * arrives, does not bind a second time. Each receiver is created and registered only while its
     * field is null; onStop nulls them, so every start registers once and every stop unregisters
     * once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType=PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested=true;

            Intent serviceIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START",null,this,AudioService.class);
            serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE",0);
            bindService(serviceIntent,playerConnection,Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver=new AudioServiceReceiver();

            if (audioReceiver!=null)
            {
                registerReceiver(audioReceiver,filter);
            }
        }

        if (ringtoneReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver=new SetRingtoneReceiver();

            if (ringtoneReceiver!=null)
            {
                registerReceiver(ringtoneReceiver,filter);
            }
        }

        if (playlistReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver=new PlaylistManagerReceiver();

            if (playlistReceiver!=null)
            {
                registerReceiver(playlistReceiver,filter);
            }
        }

        // Runs even before the service connects; with no service the seek bar is simply disabled.
        updatePlayerControlsBase();
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. It is enabled only
     * when isPlaybackActive holds. When the service has a track, the bar's max becomes the
     * duration and the progress and labels come from the service. A -1 position or duration shows
     * as 0:00, and the once-a-second updater starts only while the service plays.
     */
    private void updatePlayerControlsBase()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService!=null && isPlaybackActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only while this screen's playlist is the active one,
                // but the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves list scroll and playlist state on every pause, so refreshPlaylistView can scroll back
     * to the same row later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's state name and current index, in this activity's private preferences. commit
     * writes synchronously before onPause returns.
     */
    private void savePreferences()
    {
        if (layoutManager!=null)
        {
            int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex==-1)
            {
                listIndex=0;
            }

            SharedPreferences myPreferences = getPreferences(MODE_PRIVATE);

            if (myPreferences!=null)
            {
                SharedPreferences.Editor editor=myPreferences.edit();

                if (editor!=null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist!=null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only expandable playlists react. EXPANDED status re-expands from resources, SAVED reloads
     * the saved file with a one-day max age, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status=Audio236812_PlaylistManager.getStatus(this);

            if (status==PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
            }
            else if (status==PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then releases
     * everything onStart acquired: the player binding and all three receivers. The cached title
     * and seek bar views are dropped so the next start looks them up fresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio236812_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask!=null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver!=null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver!=null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver!=null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    // Tells whether the URI is not the one that last returned bad HTML.
    private boolean isNewBadHtml(String html)
    {
        // True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null,
        // any non-null URI counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Every handled case leaves result true, so the base class is consulted only when result is
     * false. That happens for the shuffle entries, for repeat entries with no playlist, and for
     * unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result=true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String description = "";

                // The share text prefers the service's title, skipped when empty or equal to the
                // no_track string, plus the URI of a remote current item. Without a service track
                // it describes the playlist's current item, and if all of that is empty it falls
                // back to the accent colour's display name.
                if (audioService!=null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack!=null && currentTrack.isRemote())
                    {
                        if (description.length() > 0)
                        {
                            description = description + " ";
                        }

                        description = description + currentTrack.uri;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1)
                {
                    description=describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, ActivityColors.getDisplayName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                break;
            }

            case R.id.refresh:
            {
                // Refresh saves the scroll position first, then re-expands from resources, showing
                // progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
                savePreferences();
                loadPlaylistFromResources();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService!=null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,null);
                result=false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,null);
                result=false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                }
                else
                {
                    result=false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                }
                else
                {
                    result=false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                }
                else
                {
                    result=false;
                }

                break;
            }

            default:
            {
                result=false;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the service this playlist and sends its current index, or 0 when there is no
     * playlist. Prev and next go to the service while playback is active; otherwise they only move
     * the local index and redraw the list, so nothing starts playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view==null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService!=null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio236812.this, audioService.getClass());
                    int index = playlist==null? 0: playlist.getCurrentIndex();
                    serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case R.id.pause:
            {
                if (audioService!=null)
                {
                    startService( new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService!=null)
                {
                    startService( new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }

                break;
            }

            case R.id.prev:
            {
                if (isPlaybackActive())
                {
                    startService( new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
                }
                else
                {
                    if (playlist!=null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter=playlistView.getAdapter();

                        if (adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.next:
            {
                if (isPlaybackActive())
                {
                    startService( new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
                }
                else
                {
                    if (playlist!=null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter=playlistView.getAdapter();

                        if (adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode on
            // each step.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode=getRepeatMode();

                switch (repeatMode)
                {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value; setRingtone only ever receives those three
     * types.
     */
    private int getTypeResId(int type)
    {
        int result;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result=R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result=R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                result= R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: "+type);
            }
        }

        return result;
    }

    private String getTypeName(int type)
    {
        return getString(getTypeResId(type));
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int index,int type)
    {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist!=null)
            {
                AudioItem item=null;

                if (playlist.isValidIndex(index))
                {
                    item=playlist.getItem(index);
                }

                if (item!=null)
                {
                    boolean isLive = item.type.isLive();

                    if (isLive)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type==RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent=new Intent(this,SetRingtoneService.class);
                        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE",type);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String nonWritableMsg=getString(R.string.unable_to_set_no_external_storage,getTypeName(type));
            Toast.makeText(this, nonWritableMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void updateModeIndicators()
    {
        setShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The playing flag counts only while isPlaybackActive holds, and exactly one of play and pause
     * stays visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaybackActive();

        if (playButton==null)
        {
            playButton=(ImageButton) findViewById(R.id.play);
        }

        if (playButton!=null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton==null)
        {
            pauseButton=(ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton!=null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist isSameAs the
     * service's; controls, seeking and every player broadcast depend on this check.
     */
    private boolean isPlaybackActive()
    {
        boolean active = false;

        if (audioService!=null && playlist!=null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                active = true;
            }
        }

        return active;
    }

    /**
     * Positive opens the system write-settings screen for this app, and onActivityResult continues
     * the request. Negative or cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(int type,int index)
    {
        pendingType=type;
        pendingIndex=index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface di, int button)
            {
                switch (button)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                        startActivityForResult(intent,REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        // Dismiss the popup, displaying no error.
                        pendingType=-1;
                        pendingIndex=-1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface di)
            {
                // Dismiss the popup, displaying no error.
                pendingType=-1;
                pendingIndex=-1;
            }
        });
    }

    /**
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result=true;

        if (Build.VERSION.SDK_INT>=23)
        {
            result=Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track-info scroll offset is captured only while the info dialog is open; every other
     * value is written each time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem!=null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView!=null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView!=null)
            {
                trackInfoScrollY=scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * On a grant, the ringtone type matching the request code is set for pendingIndex; on a denial
     * nothing happens. Pending values are cleared in every case, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex,RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex,RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex,RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType=-1;
        pendingIndex=-1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Publishes a bare expander-built playlist to the manager before starting it, since the
     * service reads it through getCurrentPlaylist. The manager then fills it from the four
     * resource arrays and saves it, and PLAYLIST_EXPANDED reports completion.
     */
    private void loadPlaylistFromResources()
    {
        Intent loadPlaylistIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio236812_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio236812/playlist_719462_613285_236812";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order=getShuffleMode();
        expander.repeatMode=getRepeatMode();
        expander.className=getClass().getName();

        Audio236812_PlaylistManager.setCurrentPlaylist(expander.build());
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236812_track_files);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio236812_track_titles);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio236812_track_descriptions);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio236812_track_types);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        // Show the refresh progress while the playlist is being expanded
        startService(loadPlaylistIntent);
        showRefresh();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
     * row saved by savePreferences, or 0. A pending refresh starts track 0 when the service is
     * stopped, or paused on a different playlist, and the flag is then cleared.
     */
    private void refreshPlaylistView()
    {
        if (playlistView!=null)
        {
            if (playlistView.getAdapter()==null)
            {
                TrackListAdapter adapter=new TrackListAdapter(this,this,this, playlist, R.layout.audio_list_row_audio236812);
                playlistView.setAdapter(adapter);
            }
            else
            {
                TrackListAdapter adapter=(TrackListAdapter) playlistView.getAdapter();

                if (adapter!=null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Let's try to find previous scrolling state
            SharedPreferences myPreferences=getPreferences(MODE_PRIVATE);

            if (myPreferences!=null)
            {
                int listIndex=myPreferences.getInt("listIndex",0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist!=null && audioService!=null)
            {
                boolean freshList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !freshList))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, only startProgressWhenReady is set;
     * onCreateOptionsMenu then calls back here once the item is found.
     */
    private void showRefresh()
    {
        if (refreshMenuItem!=null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh()
    {
        if (refreshMenuItem!=null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reads PLAYLIST_MODE from the shared preference file with SEQUENTIAL as default. valueOf
     * throws on a stored name that is not a constant. The playlist, service and SEQUENTIAL
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        SharedPreferences sharedPrefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);

        Playlist.PlaylistOrder shuffleMode=null;

        if (sharedPrefs!=null)
        {
            shuffleMode = Playlist.PlaylistOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode==null)
        {
            if (playlist!=null)
            {
                shuffleMode=playlist.order;
            }
            else if (audioService!=null)
            {
                shuffleMode=audioService.getShuffleMode();
            }
            else
            {
                shuffleMode= Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF, with the same fallback
     * chain reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPrefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);

        Playlist.RepeatMode repeatMode=null;

        if (sharedPrefs!=null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode==null)
        {
            if (playlist!=null)
            {
                repeatMode=playlist.repeatMode;
            }
            else if (audioService!=null)
            {
                repeatMode=audioService.getRepeatMode();
            }
            else
            {
                repeatMode= Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);

        if (shuffleItem!=null)
        {
            SubMenu sub=shuffleItem.getSubMenu();
            if (sub!=null)
            {
                Playlist.PlaylistOrder shuffleMode=getShuffleMode();
                MenuItem item = sub.findItem(shuffleMode==Playlist.PlaylistOrder.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);

                if (item!=null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem=menu.findItem(R.id.repeat_mode);

        if (repeatItem!=null)
        {
            SubMenu sub=repeatItem.getSubMenu();
            if (sub!=null)
            {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode=getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = sub.findItem(id);

                if (item!=null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the bar when visible and removed otherwise. The refresh item is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);

        if (shareVisible)
        {
            MenuItem item=menu.findItem(R.id.share);

            if (item!=null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from the settings screen: if writing is now allowed and a request is pending, the
     * storage-permission step continues with it; if not, the request is dropped. Other request
     * codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        if (requestCode==REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType=-1;
                pendingIndex=-1;
            }
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog=new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int button)
                    {
                        showingTrackInfo=false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo=false;
                    }
                }).create();

                break;
            }

            case DIALOG_TRACK_INFO_WAIT:

            {
                // Get Track Info temporary dialog

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and forgets the item; with no task
                        // running, cancelling only dismisses the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog=super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Each of the artist, album, year, shoutcast and description sections shows its heading,
     * separator and text only when its value is non-empty, and hides all three otherwise; an empty
     * title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView!=null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText!=null)
                    {
                        if (trackInfoTitle!=null && trackInfoTitle.length()>0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View valueHeading, line;
                    valueHeading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist!=null && trackInfoArtist.length()>0)
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.VISIBLE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView!=null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.GONE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView!=null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    valueHeading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum!=null && trackInfoAlbum.length()>0)
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.VISIBLE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView!=null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.GONE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView!=null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    valueHeading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear!=null && trackInfoYear.length()>0)
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.VISIBLE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView!=null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.GONE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView!=null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    valueHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.VISIBLE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView!=null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.GONE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView!=null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    valueHeading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription!=null && trackInfoDescription.length()>0)
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.VISIBLE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView!=null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView!=null)
                            {
                                // The scroll is posted so it runs after layout has measured the
                                // new description; scrolling before that would have no content
                                // height to scroll within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (valueHeading!=null)
                        {
                            valueHeading.setVisibility(View.GONE);
                        }

                        if (line!=null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView!=null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }

                break;
            }

            case DIALOG_TRACK_INFO_WAIT:
            {
                // Preparing the wait dialog starts the fetch. A live stream gets an HTML fetch
                // unless its URI is the last bad one, in which case empty metadata is shown at
                // once. An asset is opened through the asset manager, and any other item gets a
                // local metadata task.
                if (pendingTrackItem!=null)
                {
                    if (pendingTrackItem.type.isLive())
                    {
                        if (isNewBadHtml(pendingTrackItem.uri))
                        {
                            AudioItem item=pendingTrackItem;

                            pendingTrackItem=item;
                            TrackMetadataFetcher.FetchListener listener=new Audio236812MetadataFetchCallback(this,item);
                            HtmlFetchTask htmlFetchTask=new HtmlFetchTask(listener);
                            trackInfoTask=htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingTrackItem,TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        final AudioItem item=pendingTrackItem;

                        pendingTrackItem=item;
                        TrackInfoListener listener=new Audio236812TrackInfoCallback(this,item);

                        if (item.isAsset())
                        {
                            AssetFileTask assetFileTask=new AssetFileTask(listener);
                            trackInfoTask=assetFileTask;

                            try
                            {
                                String uri=item.uri;
                                String fileName=playlist!=null ? playlist.folder : null;

                                // The playlist folder, when non-empty, prefixes the asset path:
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                if (fileName !=null && !"".equals(fileName))
                                {
                                    uri=fileName+"/"+uri;
                                }

                                assetFileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e1)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // posted runnable shows what is known about the item.
                                e1.printStackTrace();
                                trackInfoTask=null;
                                pendingTrackItem=null;

                                if (mainHandler!=null)
                                {
                                    mainHandler.post(new Audio236812ShowTrackRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            LocalMetadataTask getLocalMetadataTask=new LocalMetadataTask(listener);
                            trackInfoTask=getLocalMetadataTask;
                            getLocalMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, removal is posted rather than done here, since the
                    // dialog is still being prepared.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * May be called off the main thread, so all dialog work is posted to mainHandler. Metadata
     * that is null or the very TrackMetadata.empty() instance, compared by reference, gives the
     * plain title and an empty shoutcast section. Otherwise the song title is appended after a
     * blank line and five status lines are built. Artist, album and year are cleared, so those
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask=null;
        pendingTrackItem=null;

        if (mainHandler!=null)
        {
            // Dialogs are shown on the main thread.
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String eoln=System.getProperty("line.separator");

                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if (metadata.getSongTitle().length()>0)
                        {
                            trackInfoTitle = item.title+ eoln + eoln + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                eoln + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                eoln + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                eoln + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                eoln + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing by
     * back or outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The manager saves whatever getCurrentPlaylist returns, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent=new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.action.SAVE",null,this, Audio236812_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        Audio236812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service's playlist differs from the activity's and is not the same list as the
        // new one, the method returns without touching the service. Otherwise it keeps the
        // service's current track: it uses the service index when it still points at the playing
        // item, and else searches the new list by item, then by URI. It copies the playback state
        // and hands over the new list.
        if (audioService!=null && newPlaylist!=null)
        {
            Playlist servicePlaylist=audioService.getPlaylist();

            if (servicePlaylist!=null)
            {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index=servicePlaylist.getCurrentIndex();

                    if (index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem=audioService.getCurrentItem();

                        if (currentItem!=null)
                        {
                            index=newPlaylist.indexOf(currentItem);

                            if (index==-1)
                            {
                                index=newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index=-1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState=audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex=0;
        }
    }

    /**
     * Sequential restores the shuffle icon in the off colour; shuffle keeps the icon and switches
     * to the primary colour.
     */
    private void setShuffleIndicator(Playlist.PlaylistOrder shuffleMode)
    {
        ImageButton imageButton=(ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton!=null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    // Keeps the current icon, only the color changes
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Sets the order on both the activity and the service playlists. The service copy is
     * reshuffled only when its order differs from the activity's, so a list already shuffled once
     * is not shuffled twice. The mode is then persisted and, if text is given, toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String notificationText)
    {
        if (playlist!=null)
        {
            playlist.order=shuffleMode;

            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist=null;

        if (audioService!=null)
        {
            servicePlaylist=audioService.getPlaylist();
        }

        if (servicePlaylist!=null)
        {
            servicePlaylist.order=shuffleMode;

            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
            {
                if (playlist==null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);

        if (sharedPrefs!=null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor!=null)
            {
                editor.putString("PLAYLIST_MODE",shuffleMode.name());
                editor.commit();
            }
        }

        if (notificationText!=null && notificationText.length()>0)
        {
            showToast(notificationText);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the off colour, ONE_TRACK the
     * single-repeat icon, and ALL_TRACKS the plain icon; the last two are tinted with the primary
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView=(ImageView) findViewById(R.id.indicator_repeat);

        if (imageView!=null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and persists
     * REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText)
    {
        if (audioService!=null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist!=null)
        {
            playlist.repeatMode=repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs=getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity",MODE_PRIVATE);

        if (sharedPrefs!=null)
        {
            SharedPreferences.Editor editor=sharedPrefs.edit();

            if (editor!=null)
            {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }

        if (notificationText!=null && notificationText.length()>0)
        {
            showToast(notificationText);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so it cannot post results to a destroyed activity,
        // and the service reference is dropped.
        super.onDestroy();

        if (trackInfoTask!=null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the stored modes and
     * reconcile it with the service; LOADED also saves it back and refreshes the controls.
     * NOT_LOADED falls back to expanding from resources. EXPANDED and ERROR_EXPANDING end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist only if it plays none or the same one.
                boolean updateService = true;

                // && binds tighter than ||, so the service is updated only when it exists and has
                // no playlist, or one that isSameAs the old playlist; the check runs before
                // playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();


                Playlist newPlaylist=Audio236812_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist!=null)
                {
                    playlist=newPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.order=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControlsBase();

                    if (audioService != null && isPlaybackActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                loadPlaylistFromResources();
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio236812_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist!=null)
                {
                    playlist=newPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.order=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }


                hideRefresh();
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Don't care
            }
            else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236812.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName=intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");

                if (statusName!=null)
                {
                    // valueOf throws on a status name that is not a constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status=PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefresh();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every player broadcast is ignored unless isPlaybackActive holds, so a service playing
     * another screen's playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if (isPlaybackActive())
            {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String playbackStateName=intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE",0);
                    // valueOf throws if the STATE extra is missing or not a constant name.
                    AudioService.PlaybackState playbackState=AudioService.PlaybackState.valueOf(playbackStateName);

                    switch (playbackState)
                    {
                        case Stopped:
                        {
                            updatePlayerControls();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop the title is blanked unless it already shows the no-track
                            // text.
                            if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Preparing:
                        {
                            if (audioService!=null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar!=null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }

                        // Playing re-reads duration and position from the service and restarts the
                        // once-a-second updater; Paused starts the blinking elapsed time.
                        case Playing:
                        {
                            updatePlayerControlsBase();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // The list is redrawn after every state change so rows can show the new state.
                    RecyclerView.Adapter adapter=playlistView.getAdapter();

                    if (adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar!=null)
                    {
                        int seekPosition=intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION",0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");

                    // Non-empty text is blanked while the service is stopped and the title is not
                    // the no-track text; missing or empty text becomes the no-track string.
                    if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                    else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Ignore for now
                }
                else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action))
                {
                    String errorMessage=intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");

                    if (errorMessage!=null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist in line with playback on a background thread and
     * returns whether anything changed; onPostExecute redraws the list only when something changed
     * and the task was not cancelled. The activity field must be assigned before execute, since
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio236812 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // Needs both a playlist and the cache service; with a service present it also fixes
            // playing states, and without one it only fixes cached flags.
            if (activity.playlist!=null && activity.cacheService!=null)
            {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean getQueuedFiles = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean servicePlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current track, so no track is treated as playing.
                    AudioItem serviceTrack = servicePlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);

                        if (track == null)
                        {
                            continue;
                        }

                        String path = track.uri;

                        boolean isCurrentPlaylistTrack = track.isSameAs(serviceTrack);

                        if (activity.cacheService.hasItem(path))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(path);

                            // A cached entry is unmarked when caching is off or its file is gone;
                            // with caching off, every cached entry is unmarked.
                            if (cacheItem.cached && !(keepCachedFiles && activity.isCachedFile(path)))
                            {
                                activity.cacheService.setItemCached(path, false);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are downloaded without autoplay when auto-download is
                            // on and the track is cacheable and not live. Stale PLAYING or
                            // STREAMING marks on any other track become STOPPED.
                            if (getQueuedFiles && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isCacheable() && !track.type.isLive())
                                {
                                    activity.cacheService.download(track.uri, false, false);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylistCurrent || !isCurrentPlaylistTrack))
                            {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays, or PAUSED while paused.
                        if (servicePlaylistCurrent && isCurrentPlaylistTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);

                        if (track == null)
                        {
                            continue;
                        }

                        String path = track.uri;

                        if (activity.cacheService.hasItem(path) && activity.cacheService.getItem(path).cached
                                && !(keepCachedFiles && activity.isCachedFile(path)))
                        {
                            activity.cacheService.setItemCached(path, false);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }

                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed=(Boolean) result;

            if (!isCancelled())
            {
                if (changed && activity.playlistView!=null)
                {
                    RecyclerView.Adapter adapter=activity.playlistView.getAdapter();

                    if (adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
