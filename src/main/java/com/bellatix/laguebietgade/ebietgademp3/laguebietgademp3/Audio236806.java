/*
 * Runs a track-list screen with music controls that drives a separate playback service. The track
 * list comes either straight from resource arrays or from a playlist manager service, which loads,
 * expands and saves it and reports back through broadcasts. The activity binds to the playback
 * service in onStart, keeps its own playlist field in step with the service's list, and sends
 * play, pause, stop, next and previous to that service as intents. Service broadcasts about state,
 * position, title and errors update the seek bar, time labels, title and play/pause buttons, but
 * only while the service is on this activity's playlist. Shuffle and repeat modes are stored in
 * shared preferences and reapplied to each new list. A long-press menu can set a track as
 * ringtone, notification or alarm sound after a permission flow, share it, or open a track-info
 * dialog filled by background tasks.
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

public class Audio236806 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; only isParentReachable consults it.
	 */
	static private ParentReachabilityChecker reachabilityChecker =
			new ParentReachabilityChecker();

	// Background color of the music controls, taken from the toolbar swatch
	private int toolbarColor;

	// The text currently shown as the track title
	private String statusText;

    /**
     * Direct reference to the bound playback service, set in onServiceConnected and cleared in
     * onDestroy. It is null until binding completes, so most callers check it and quietly do
     * nothing; for example, the play button has no effect before the connection arrives.
     */
    private AudioService audioService;

	// The broadcast receiver that will handle broadcasts from the Audio service
    // and respond appropriately in the UI.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by cacheConnection. When audioCacheService is null, the download and delete menu
     * actions instead start the cache service with an intent rather than calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Both receivers are created and registered in onStart, then unregistered and nulled in
     * onStop. The null checks in onStart prevent a second registration while one is live.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop so that a sync does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset, so both rely on dialog 2 having been created at
	 * least once.
	 */
	private View infoDialogView;

	// Status variables for track information
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2. showTrackInfo writes these fields, onSaveInstanceState stores them
	 * and onCreate reads them back, so an open info dialog can be rebuilt with the same contents
	 * after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The track for which we are retrieving track info
	AudioItem gettingTrackInfoItem;

	// Currently running track info task
	TrackInfoTask trackInfoTask;

	// The last stream that we had trouble getting info from,
	// so we don't bother trying again
	volatile String lastBadHtml;

	// Whether the playlist can be expanded
	private boolean playlistExpandable;

	// Set if a track should start playing as soon as the list and the service are ready
    private boolean resumeProgress;

	private boolean configChanging;

	/**
	 * Created in onCreate and used without null checks by playTrackAt, onClick and the service
	 * receiver, so those paths assume onCreate has already run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item. showRefreshAction and
	 * hideRefreshAction expand or collapse its action view to show or hide progress.
	 */
	private MenuItem refreshMenuItem;

	// Set this to true if the refresh action should show its progress
	// as soon as the menu item is available
	private boolean startProgressWhenReady;

	// Set if the refresh action is in the menu
	private boolean needRefreshAction;

	// Whether we are showing track info
	boolean showingTrackInfo;

    /**
     * The activity's copy of the track list. onServiceConnected may replace it with the service's
     * own object when both describe the same list, so that the screen and the service share one
     * current index and state.
     */
    private Playlist playlist;

    private CacheLoadTask cacheLoader;

	// The UI elements that we need global access to
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A value of -1 marks it as unresolved. onCreate resolves it once, and it supplies the display
	 * name used in share text when no track label is available.
	 */
	int defaultColor = -1;

	// The request we are waiting on when requesting a permission
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no request is pending. The value is the playlist position picked
	 * from the context menu. The code is 1, 2 or 3 for ringtone, notification or alarm, matching
	 * the switches in requestStoragePermission and onRequestPermissionsResult.
	 */
	private int pendingRequestValue = -1;	// Track that we want to set as a sound

	/**
	 * Replaced in onStart by the default play mode read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// A global toast reference so we can reuse it
	private Toast toast = null;

	/**
	 * Starting value, kept until applyToolbarColors derives both colors from the toolbar theme or
	 * the swatch. The shuffle and repeat indicators use the icon color when inactive and the text
	 * color when active.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarIconColor = -536870913;

	/**
	 * serviceBound becomes true only when the connection callback arrives, while
	 * serviceBindRequested becomes true as soon as bindService is called. onStop unbinds when
	 * either is set, so a bind still in flight is also released. onStart skips binding when either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the long-press entries and the share action. The ringtone, notification,
	 * alarm and share actions check their flag again in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareContext = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blink step; it holds the visibility that the next step will apply.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	// Display rotation when the activity was created
	private int displayRotation = -1;

    /*
     * Class for interacting with the AudioService instance
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when binding completes. It refreshes the seek bar, resumes the pause blink,
        // reconciles playlists, then updates the shuffle and repeat indicators. Reconciliation
        // never disturbs a list the service is running. An empty service list is replaced by ours
        // with auto-play off. A list that isSameAs ours replaces our field, so both sides share
        // one object. Any other list is left in the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the service object in order to make calls directly to it
        	// without having to use messages, callbacks and handlers.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Remember that we are now bound to this service
            serviceBound = true;

            // Get the state and position from the service and update our UI.
            updateSeekBar();
            // A paused track of this playlist is shown by blinking the current time, exactly as
            // the Paused broadcast does.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkController.start();
            }

            if (playlist != null && audioService != null) {
	            Playlist currentPlaylist = audioService.getPlaylist();
	            // Null or empty means the service has nothing to continue, so it takes this list
	            // without starting playback.
	            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
	            } else if (playlist.isSameAs(currentPlaylist)) {
                    // Use the service's copy of the same playlist
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
					// The adapter has to show the same object as the service, so the highlighted
					// current track and row states match what is playing.
					TrackListAdapter adapter =
							(TrackListAdapter)recyclerView.getAdapter();
	        		if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
					adapter = null;
                }
                currentPlaylist = null;
	            // A start requested before the service was ready is carried out here from position
	            // 0. The flag is then cleared so refreshList does not start it a second time.
	            if (resumeProgress) {
		            playTrackAt(0);
		            resumeProgress = false;
	            }
            }

            // Update toggle button states for shuffle and repeat
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Remember that we are now unbound from this service
            serviceBound = false;
        }

    };

    /**
     * Connection for the cache service. On connect it points that service at this activity's own
     * cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Switch the cache service to this activity's cache file
            audioCacheService.switchCacheFile("Audio236806_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            cacheLoader = null;
        }

    };

    // Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each call flips the current-time view. With blinkVisible false it hides the view and
        // sets the flag; the next call shows the view and clears the flag, so repeated calls make
        // it blink. The null check covers calls made before the time view has been looked up.
        @Override
        public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
        }
	});

	/**
	 * Polls the service once per second while it plays. Each run copies the position into the seek
	 * bar and time label, and reposts itself only if the service still reports playing. Pausing or
	 * stopping therefore ends the loop, and updateSeekBar, reached directly or through a Playing
	 * broadcast, starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
        	if (audioService == null) return;
    		if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position; in that case the label reads 0:00.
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

    };

	/**
	 * Builds share text for a track: the title, then whichever of artist, album and year are
	 * present, in that order inside parentheses, then the URI for remote items, all wrapped in the
	 * listening_to string. For title Song, artist A and album B with no year, the inner text is
	 * Song (A, B); with only album B it is Song (B). Without a title the URI alone is used; with
	 * neither, the inner text is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String info = "";
		if (item != null) {
			if (item.title != null &&
					item.title.length() > 0) {
				info = item.title;

				// Append the tag information that is present
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					info += " (";
					if (haveArtist) {
						info += artist;
						if (haveAlbum)
							info += ", " + album;
						if (haveYear)
							info += ", " + year;
					} else if (haveAlbum) {
						info += album;
						if (haveYear)
							info += ", " + year;
					} else if (haveYear) {
						info += year;
					}
					info += ")";
				}

				// Remote tracks carry their address so that whoever receives the shared text can
				// open it.
				if (item.isRemote()) {
					if (info.length() > 0)
						info += " ";
					info += item.uri;
				}

			} else if (item.uri != null &&
						item.uri.length() > 0) {
				info = item.uri;

			}
		}

		info = getString(R.string.listening_to, info);
        return info;
	}

	/**
	 * Remembers the request, then takes one of three paths. If the storage permission is already
	 * held it acts at once. Otherwise it either asks the system directly, or first shows an
	 * explanation whose OK button asks. A system request ends in onRequestPermissionsResult, which
	 * reads the pending value back. Every refusal or cancel path resets both pending fields to -1.
	 */
	private void requestStoragePermission(int requestCode, int requestValue) {
		// Remember the request so we can proceed once the permission is granted
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		int result =
								ContextCompat.checkSelfPermission(Audio236806.this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(Audio236806.this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first
				showPermissionDialog(getString(R.string.file_save_permission_request),
										new DialogInterface.OnClickListener() {
						        @Override
				                public void onClick(DialogInterface dialog, int which) {
				        			// OK and Cancel share this listener and are told apart by
				        			// which. Only OK continues, passing the remembered code so the
				        			// result is routed to the same sound type.
				        			switch (which){
				        				case DialogInterface.BUTTON_NEGATIVE:
				        					pendingRequestCode = -1;
				        					pendingRequestValue = -1;
				        					break;

				        				case DialogInterface.BUTTON_POSITIVE:
				        					ActivityCompat.
				        							requestPermissions(Audio236806.this,
				        												new String[]
						        												{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																	pendingRequestCode);
				        					break;

				        				default:
				        					pendingRequestCode = -1;
				        					pendingRequestValue = -1;
				        					break;
				        			}
				        		}
							},

							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Flag as cancelled
									pendingRequestCode = -1;
									pendingRequestValue = -1;
								}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio236806.this,
													new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
													requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
			// does nothing. The pending fields are cleared here because no system callback will
			// follow.
			switch (requestCode) {
			case 1:
				setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the list from its JSON file, passing maxAgeMillis as the
	 * maximum age. PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED takes over the
	 * list, and PLAYLIST_NOT_LOADED starts an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.LOAD",
										null, this, Audio236806_PlaylistManager.class);
        intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.FILENAME", "Audio236806_playlist.json");
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a track-info fetch with the item and whatever metadata was found. It clears the task
	 * fields at once. Then, on the handler's thread, it closes progress dialog 3, fills the
	 * trackInfo fields and opens dialog 2, whose content onPrepareDialog builds from those fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // We are no longer looking for this data
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Switch back to the UI thread to show the result
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio236806.this.removeDialog(3);

                    // Metadata counts only when it is not the shared empty instance, compared by
                    // reference. The stream section then has five lines joined by the line
                    // separator: online or offline, current and unique listeners, peak, maximum,
                    // and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String name = System.getProperty("line.separator");
                        // A non-empty song title goes two line breaks below the item title, giving
                        // for example Station, a blank line, then Song.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + name + name + metadata.getSongTitle();
                        else trackInfoTitle = item.title;
                        trackInfoShoutcast = (metadata.online != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + name +
								                getString(R.string.metadata_current_listeners,
                                                    Integer.valueOf(metadata.currentListeners),
                                                    Integer.valueOf(metadata.uniqueListeners)) + name +
                                		getString(R.string.metadata_peak_listeners,
                                                    Integer.valueOf(metadata.peakListeners)) + name +
								                getString(R.string.metadata_max_listeners,
                                                    Integer.valueOf(metadata.maxListeners)) + name +
								                getString(R.string.metadata_bitrate,
                                                    Integer.valueOf(metadata.bitrate));
                    } else {
                        // We got no results
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections; only the title, stream status and the item's description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
					// New info starts at the top. onSaveInstanceState overwrites this with the
					// live offset while the dialog is showing.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio236806.this.showDialog(2);

                    Audio236806.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Shows the shuffle mode on its button. SHUFFLE is tinted with the toolbar text color.
	 * SEQUENTIAL and any other value get the drawable reset and the icon color. Nothing happens if
	 * the button is not in the layout.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		ImageButton button =
								(ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
        button = null;
	}

	/**
	 * Applies a shuffle mode to both playlists, updates the indicator, stores the mode under
	 * PLAYLIST_MODE for getShuffleMode, and shows the message if it is non-empty. Our list is
	 * shuffled first. The service's list is reshuffled only when there is no local list or its
	 * order differs from ours, so a shared object is not shuffled twice and both keep one order.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        // Change the order of our playlist if one is loaded, and make sure
        // the service's playlist uses the same order
		if (playlist != null) {
			playlist.order = mode;
        	if (mode == Playlist.PlaylistOrder.SHUFFLE) playlist.shuffle();
		}

		Playlist targetPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (targetPlaylist != null) {
			targetPlaylist.order = mode;
        	if (mode == Playlist.PlaylistOrder.SHUFFLE &&
        			(playlist == null ||
        				!targetPlaylist.hasSameOrder(playlist)))
        		targetPlaylist.shuffle();
        }

		// Update the indicator for the new state of shuffle mode
		updateShuffleIndicator(mode);

	    // The repeat and shuffle getters and setters all use this preference file name; changing
	    // it in one place would separate the stored modes.
	    SharedPreferences preferences =
	    		getSharedPreferences(
									"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                                            "." + "AudioActivity",
	    							Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
	    		// commit writes synchronously, so a getShuffleMode call right after this sees the
	    		// new value.
	    		editor.commit();
	    	}
	    	editor = null;
	    }
	    preferences = null;

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows the repeat mode. OFF and unknown values use the plain repeat drawable with the icon
	 * color. ALL_TRACKS uses the same drawable with the text color. ONE_TRACK uses the repeat-one
	 * drawable with the text color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image =
								(ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch(mode) {
        	case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				image.setColorFilter(toolbarTextColor,
										PorterDuff.Mode.SRC_IN);
				break;
        	case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
        	case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
        image = null;
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
	 * the mode under REPEAT_MODE for getRepeatMode, then shows the message if there is one.
	 * Options-menu callers pass null, so no toast appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	if (playlist != null) {
			playlist.repeatMode = mode;
        }

		// Update the indicator for the new state of repeat mode
		updateRepeatIndicator(mode);

	    SharedPreferences preferences =
	    		getSharedPreferences(
									"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                                            "." + "AudioActivity",
	    							Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
	    	}
	    	editor = null;
	    }
	    preferences = null;

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons use the same click listener, so that listener must switch on which. The cancel
	 * listener covers dismissals that press neither button.
	 */
	private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio236806.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
                .create()
                .show();

	}

	/**
	 * The pause button shows only when playing is true and the service is on this activity's
	 * playlist; otherwise the play button shows. Both buttons are looked up lazily, and exactly
	 * one of the two is made visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing &&
                isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the activity explicitly because CacheSyncTask calls it from doInBackground. Returns
	 * false when the cache service is missing or the path is null or empty. Otherwise it checks
	 * whether the file at the cache service's path for that URI exists.
	 */
	private static boolean isCachedFilePresent(Audio236806 activity, String path) {
		return activity.audioCacheService != null &&
				path != null &&
				path.length() > 0 &&
				new File(activity.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null URI other than the last one whose status page failed. onPrepareDialog
	 * uses it to skip a repeat fetch and show the item's own info straight away.
	 */
	private boolean isNewTrackHtml(String trackHtml) {
		boolean foundNewTrackHtml = trackHtml != null &&
										!trackHtml.equals(lastBadHtml);
		return foundNewTrackHtml;
	}

	/**
	 * Remembers the request, then explains and opens the system page for granting write-settings
	 * access. Returning from that page arrives in onActivityResult with request code 50, which
	 * continues into requestStoragePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestValue) {
		// Remember the request so we can proceed once the permission is granted
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        			switch (which){
	        				case DialogInterface.BUTTON_NEGATIVE:
	        					pendingRequestCode = -1;
	        					pendingRequestValue = -1;
	        					break;

	        				case DialogInterface.BUTTON_POSITIVE:
			                    // Show the settings page where the user can grant it
    							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
    							intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
	        					startActivityForResult(intent, 50);
	        					break;

	        				default:
	        					pendingRequestCode = -1;
	        					pendingRequestValue = -1;
	        					break;
	        			}

	        		}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Flag as cancelled
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
            });

	}

	// Hands a newly loaded or expanded playlist to the service, keeping the
	// service's current track if it is playing the same list
	private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service has no list, it simply
        // receives the new one. If the service holds our old list, the new list copies its
        // playback state. If the service holds another list that isSameAs the new one, the new
        // list also copies its current track. A service list unrelated to both ends the method and
        // leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
				Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
                    // The service list's own index is trusted only if it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by its URI, giving -1 if it is absent.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
							!AudioItem.areSame(
                                        servicePlaylist.getItem(currentIndex),
                                        audioService.getCurrentItem())) {
						AudioItem currentItem =
                                audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex =
								newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex =
									newPlaylist.indexOf(currentItem.uri);
						} else currentIndex = -1;
					}
					// An index of -1, or one past the new list's end, is not applied, so the new
					// list keeps its own current track.
					if (newPlaylist.isValidIndex(
                                        currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
                }
	            newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
	}

	/**
	 * Reuses one Toast so that a quick series of messages replaces the shown text instead of
	 * queueing several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the text color from the argument, or for -1 from the toolbar theme's primary color;
	 * with -1 and no toolbar theme the previous text color stays. The icon color starts equal to
	 * the text color and is then taken from the theme's secondary color when a theme exists.
	 * Controls get the text color, and the shuffle and repeat indicators get the icon color.
	 * Absent views are skipped.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// No text color given, so take it from the toolbar theme if there is one
			int toolbarTheme =
					ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, toolbarTheme));
			}
		} else toolbarTextColor = textColor;

		// Start with assuming the icons should be the same color as the text
		toolbarIconColor = toolbarTextColor;

		// Let the toolbar theme adjust the icon color
		int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarIconColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, toolbarTheme),
																toolbarTextColor);
		}

		// Recolor the play button icon
		ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTextColor,
                                    PorterDuff.Mode.SRC_IN);
        }
        image = null;

		// Recolor the pause button icon
		image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTextColor,
                                    PorterDuff.Mode.SRC_IN);
        }
        image = null;

		// Recolor the title
	    TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = null;

		// Recolor the time
	    textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = null;

		// Recolor the prev button icon
		image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(toolbarTextColor,
                                    PorterDuff.Mode.SRC_IN);
        }
        image = null;

		// Recolor the next button icon
		image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(toolbarTextColor,
                                    PorterDuff.Mode.SRC_IN);
        }
        image = null;

		// Recolor the shuffle indicator icon
		image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(toolbarIconColor,
                                    PorterDuff.Mode.SRC_IN);
        }
        image = null;

		// Recolor the repeat indicator icon
		image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(toolbarIconColor,
                                    PorterDuff.Mode.SRC_IN);
        }
        image = null;

		// Recolor the total time
	    textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = null;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the track is not a live stream, and, for ringtones only, that the device has phone
	 * service. Each failure shows its own toast. Otherwise it passes the item, the playlist's
	 * folder and the sound type to SetRingtoneService, which does the work away from this screen.
	 */
	private void setAsSound(int trackIndex, int soundType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
			// Make sure the playlist exists
			if (playlist != null) {
				// Check that the requested index is valid for our list
				AudioItem playItem = playlist.isValidIndex(trackIndex) ?
                                        playlist.getItem(trackIndex) : null;

				if (playItem != null) {
                    boolean live = playItem.type.isLive();
					if (live) {
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream,
													getSoundTypeName(soundType)),
										Toast.LENGTH_LONG).show();

					} else if (!hasPhoneService() &&
                                    soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();

					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
											"com.bellatix.laguebietgade." +
                                                "ebietgademp3.laguebietgademp3" +
                                                ".SetRingtoneService" +
                                                ".AUDIO_ITEM",
											playItem);
						intent.putExtra(
											"com.bellatix.laguebietgade." +
                                                "ebietgademp3.laguebietgademp3" +
                                                ".SetRingtoneService" +
                                                ".AUDIO_FOLDER",
											playlist.folder);
						intent.putExtra(
											"com.bellatix.laguebietgade.ebietgademp3." +
                                                "laguebietgademp3" +
                                            ".SetRingtoneService" +
                                            ".RINGTONE_TYPE", soundType);
						startService(intent);

					}

				} else Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			} else Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String title) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
			timeTotalView.setText(title);
	}

	/**
	 * Starts the track at an adapter position. It marks the position current, hands this playlist
	 * to the service with auto-play off, and sends a play intent carrying the index. Nothing is
	 * sent if the adapter has no item there or no service reference exists yet. If serviceBound is
	 * false although a reference exists, the same intent is used to bind, so the connection
	 * callback refreshes the controls; otherwise updateSeekBar does it at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

    	TrackListAdapter trackListAdapter =
				(TrackListAdapter)recyclerView.getAdapter();
		AudioItem item =
						trackListAdapter != null ?
								trackListAdapter.getItem(position) : null;
		if (item != null &&
				audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
											null, this, audioService.getClass());
			intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
									".extra.TRACK_INDEX",
										position);
			startService(intent);

            // Clearing the cached view makes updateSeekBar look it up again and, because it was
            // null, set the title from the service's new track.
            trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
                updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String title) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(title);
	}

	/**
	 * Produces audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to a display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String sound = null;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			sound = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			sound = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			sound = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return sound;
	}

	/**
	 * Also stores the text in statusText, which onSaveInstanceState keeps and the Stopped handling
	 * compares against no_track.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Asks the playlist manager to build the list from the resource arrays. Before the intent goes
	 * out, an unexpanded playlist carrying the key, the current shuffle and repeat modes and this
	 * class name is stored in the manager's static slot. The intent itself carries only resource
	 * ids, the file name and a request to save after expanding. Refresh progress is shown until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.EXPAND",
										null, getApplicationContext(), Audio236806_PlaylistManager.class);
		// Hand the manager an unexpanded playlist with our current modes
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio236806/playlist_719462_613285_236806";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		Audio236806_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio236806_track_files);
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio236806_track_titles);
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio236806_track_descriptions);
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio236806_track_types);
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.FILENAME", "Audio236806_playlist.json");
		intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, then scrolls to
	 * the row savePlaylistState stored under listIndex (0 if none). If a start was requested, it
	 * plays from position 0 only when the service is stopped, or is paused on another list. A
	 * playing or paused copy of the same list is left alone. The request is cleared either way
	 * once a list and a service exist.
	 */
	private void refreshList() {
    	if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter adapter =
                        new TrackListAdapter(
                        		this,
                        		this,
			                    Audio236806.this,
			                    playlist,
			                    R.layout.audio_list_row_audio236806);

	    		recyclerView.setAdapter(adapter);
			} else {
	    		TrackListAdapter adapter =
	    					(TrackListAdapter)recyclerView.getAdapter();
	    		if (adapter != null)
		    		adapter.setPlaylist(playlist);
	    	}

        	// Restore the saved list position
        	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        	if (preferences != null) {
        		int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
        	}

			// If we were asked to start playing once the list is ready, start now
			if (resumeProgress &&
							playlist != null &&
							audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
		                (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			    resumeProgress = false;
		    }
		}

	}

	/**
	 * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF when nothing is
	 * stored. The fallback chain below (playlist, then service, then OFF) runs only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences =
	    		getSharedPreferences(
									"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                                            "." + "AudioActivity",
	    							Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	String modeString =
	    			preferences.getString(
	    							"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    	mode = Playlist.RepeatMode.valueOf(modeString);
	    }
	    preferences = null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, but for PLAYLIST_MODE, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = null;

	    SharedPreferences preferences =
	    		getSharedPreferences(
									"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                                            "." + "AudioActivity",
	    							Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	String modeString =
	    			preferences.getString(
	    							"PLAYLIST_MODE",
	    							Playlist.PlaylistOrder.SEQUENTIAL.name());
	    	mode = Playlist.PlaylistOrder.valueOf(modeString);
	    }
	    preferences = null;

		// Without a stored value, fall back to the playlist or the service
		if (mode == null) {
			if (playlist != null)
				mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when the layout manager reports -1, plus the
	 * playlist's playback state and current index, in the activity's own preferences. Runs from
	 * onPause and before a refresh; refreshList reads listIndex back.
	 */
	private void savePlaylistState() {
		// Save the list position and playback state so we can restore them later
        if (layoutManager != null) {
	        int selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (selectedItem == -1) selectedItem = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null) {
		        SharedPreferences.Editor editor = preferences.edit();
	        	if (editor != null) {
		        	editor.putInt("listIndex", selectedItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

				    editor.commit();
			    }
	        }
	        preferences = null;
        }
	}

	/**
	 * True only when a service is bound, a playlist exists and the service's list isSameAs it.
	 * Most UI updates and all service broadcasts are gated on this, so a different list playing in
	 * the service does not drive this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
                playlist != null &&
	    		playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Before Android M there is no runtime check, so it reports true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

	/**
	 * Calls stop on the blink controller and forces the time visible so it is not left hidden
	 * mid-blink. Skipped before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Assumes phone service when no TelephonyManager is returned; otherwise any phone type other
	 * than NONE counts. A false result hides the ringtone option and blocks setting ringtones.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;

		} else startProgressWhenReady = true;
	}

	/**
	 * Also drops any deferred request, so a menu built afterwards does not show stale progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Zeroes the bar and the current-time label, looking the bar up first if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again each time, then enables it only while the service plays this
	 * playlist. With a track loaded it sets the maximum to the duration and sets progress and both
	 * labels from the service, using 0:00 for -1. It also starts the once-a-second updater if
	 * playing, installs the drag listener and updates play/pause. Without a track the bar is only
	 * zeroed. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
						isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
		    		if (trackTitleView == null)
		    			// Show the title of the track the service is on
		    			setTrackTitle(audioService.getTrackTitle());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
		                seekBar.setProgress(currentPosition);
			            setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
	                    seekBar.setProgress(0);
			            setCurrentTimeText("0:00");
                    }
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1)
			            setTotalTimeText(TimeFormatter.format(currentPosition));
                    else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressUpdater, 1000);
                    }
				} else {
	                seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this list.
                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored here.
                        if (fromUser && audioService != null) {
                            // Move to the position the user just chose
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                /* Update the player controls */
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
		    	seekBar.setEnabled(false);
		    }
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to write the
	 * JSON file. The PLAYLIST_SAVED broadcast that follows is ignored by the receiver.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.action.SAVE",
										null, Audio236806.this, Audio236806_PlaylistManager.class);
        intent.putExtra(
				"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                    ".PlaylistManager.extra.FILENAME", "Audio236806_playlist.json");
        Audio236806_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu. Each entry's group id selects the action and its item id carries
	 * the track position; onContextItemSelected reads both back. Track info is offered only for a
	 * real item, and the ringtone entry also needs phone service. An invalid position produces an
	 * empty menu.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu,
                                    int position) {
		if (playlist != null &&
				playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6,
							position,
							0,
							R.string.audio_context_menu_track_info);

			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			item = null;

			if (showRingtoneOption &&
					hasPhoneService())
				menu.add(1,
							position,
							0,
							R.string.audio_context_menu_ringtone);

			if (showNotificationOption)
				menu.add(2,
							position,
							0,
							R.string.audio_context_menu_notification_sound);

			if (showAlarmOption)
				menu.add(3,
							position,
							0,
							R.string.audio_context_menu_alarm_sound);

			if (showShareContext)
				menu.add(4,
							position,
							0,
							R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236806_activity_title);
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
	protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings page opened by
	 * requestWriteSettingsPermission. If access is now granted and a request is pending, the
	 * storage step follows; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returning from the write settings page
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
					requestStoragePermission(pendingRequestCode, pendingRequestValue);
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /*
     * Onclick handler for the controls from the UI
     */
    @Override
    public void onClick(View view) {
        // Play gives the service this playlist and starts at its current index with player type 0;
        // pause and stop just send the matching intent. Previous and next go to the service only
        // while it is on this list. Otherwise they move this list's own current track and redraw,
        // so the next play starts there.
        if (view == null) return;
    	switch (view.getId()) {
        case R.id.play:
    		if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
    			Intent intent = new Intent(audioService.getPlayAction(),
    											null, this, audioService.getClass());
    			intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
    								".extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
		    	intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3" +
                                    ".extra.PLAYER_TYPE",
				    				0);
    			startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
    		if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
    											null, this, audioService.getClass());
        		startService(intent);
            }
            break;
        case R.id.stop:
    		if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
    											null, this, audioService.getClass());
        		startService(intent);
            }
            break;
        case R.id.prev:
			if (isPlayingPlaylist()) {
    			Intent intent = new Intent(audioService.getPreviousAction(),
    											null, this, audioService.getClass());
        		startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				adapter = null;

			} else Toast.makeText(this,
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.next:
			if (isPlayingPlaylist()) {
    			Intent intent = new Intent(audioService.getNextAction(),
    											null, this, audioService.getClass());
        		startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				adapter = null;

			} else Toast.makeText(this,
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on how the
        // indicator looks.
        case R.id.indicator_shuffle:
        	if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
        		setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
        							getString(R.string.audio_shuffle_is_on));
        	else setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
        						getString(R.string.audio_shuffle_is_off));

            break;
        case R.id.indicator_repeat:
        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
        	Playlist.RepeatMode mode = getRepeatMode();
        	switch (mode) {
        	case ALL_TRACKS:
        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        		break;
        	case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        		break;
        	case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        		break;
        	default:
        		break;
        	}
            break;
	    }
    }

	/**
	 * Handles long-press entries: the item id is the track position and the group id picks the
	 * action. An id of -1 and unknown groups go to the superclass. Every listed group counts as
	 * handled, even when its checks end up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 set the ringtone, notification or alarm sound. When write-settings
			// access is held, the break inside the if leaves the switch after the storage step.
			// Otherwise the write-settings step runs first and continues through onActivityResult.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			// Shares the track label as plain text; an empty label is replaced by the screen's
			// display name.
			case 4:
				if (showShareContext) {
					Intent intent;
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(itemId);
						if (playItem != null) {
							String label = buildTrackLabel(playItem);
							String text = label.length() == 0 ?
									getString(R.string.listening_to, ActivityColors.getDisplayName(this, defaultColor)) :
									label;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Opens progress dialog 3. onPrepareDialog reads gettingTrackInfoItem and starts the
			// fetch, and showTrackInfo later replaces the progress dialog with dialog 2.
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null) {
						playItem.type.isLive();
						gettingTrackInfoItem = playItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads and then plays; group 12 only downloads. Both need a cacheable,
			// non-live item. They call the bound cache service directly, or start it with a
			// DOWNLOAD intent carrying the URI and the auto-play flag.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null && playItem.isCacheable() && !playItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(playItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",
									playItem.uri);
							intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null && playItem.isCacheable() && !playItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(playItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",
								playItem.uri);
						intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
				break;
			// Cancels a download; this needs the bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null)
						audioCacheService.cancelDownload(playItem.uri);
				}
				break;
			// Groups 14 and 15 both play the track at the position.
			case 14:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 act only when the service runs this list and the position is its
			// current track, so pausing or stopping from another row leaves the playing track
			// alone.
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewinds. For the current track of this list in the service, it seeks to 0 and clears
			// the stored progress. For any other row it only clears the stored progress, which
			// needs the cache service. The list is redrawn when anything changed.
			case 18:
				// Rewind the track to the start
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playItem.uri);
							break;
						}
						Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI",
								playItem.uri);
						startService(intent);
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
	 * Builds the screen. It inflates the music controls into their stub, wires the buttons to
	 * onClick, sets up the list, restores saved track-info and menu state, and then obtains the
	 * playlist. If the manager is idle, an expandable list is requested from the manager and a
	 * static list is built from the resource arrays right here. If the manager is busy, the result
	 * arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio236806_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list is looked up without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = ActivityColors.resolve(this);

		// Whether track info is being shown or fetched
		boolean trackInfoActive;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as active when a fetch was in progress or the dialog was showing.
			trackInfoActive = gettingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		resumeProgress = false;
		if (!Audio236806_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio236806_track_types,
					R.array.Audio236806_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// An active info dialog passes 0 as the maximum age; otherwise 86400000 ms, which
				// is 24 hours, is passed.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				// Build the static playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio236806/playlist_719462_613285_236806";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio236806_track_files,
						R.array.Audio236806_track_titles,
						R.array.Audio236806_track_descriptions,
						R.array.Audio236806_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.order = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// The manager is already busy. Without saved state the expandable flags are computed
			// afresh, and a running expansion shows its progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio236806_track_types,
						R.array.Audio236806_track_files);
			}
			if (Audio236806_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColors(-1);
	}

	// Create a dialog for one of our pre-defined dialog types
	@Override
	protected Dialog onCreateDialog(int dialog) {
		// Dialog 2 is the track-info dialog; closing it with OK or cancel clears showingTrackInfo.
		// Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs cancels
		// the task, clears the item and removes the dialog so it is created fresh next time. Other
		// ids go to the superclass.
		Dialog newDialog = null;

		ProgressDialog progressDialog;
		switch (dialog) {
		case 2:
			// Show track information
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			newDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
					)
					.create();

			break;
		case 3:
			// Getting track info
			progressDialog = new ProgressDialog(this);
			newDialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);

			// If the dialog is cancelled, cancel the task
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});

			break;
		default:
			// Let the super class handle it
			newDialog = super.onCreateDialog(dialog);
			break;
		}

		return newDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is either forced into the toolbar with its icon or removed. The refresh
		// item is kept only when needRefreshAction is set, and a deferred progress request is
		// shown now that the item exists. Otherwise refreshMenuItem is cleared so the show and
		// hide calls skip it.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch and drops the service reference as the activity goes away.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left unhandled, including the two shuffle entries, are also passed to the
		// superclass. The repeat entries act only when a playlist exists.
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
        		if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
        											null, this, audioService.getClass());
	        		startService(intent);
                }
                handled = true;
                break;

			case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
	        	break;

			case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
	        	break;

			case R.id.repeat_mode_off:
	        	if (playlist != null) {
                    handled = true;
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	}
	        	break;

			case R.id.repeat_mode_single:
	        	if (playlist != null) {
                    handled = true;
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
	        	break;

			case R.id.repeat_mode_all:
	        	if (playlist != null) {
                    handled = true;
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	}
	        	break;

			case R.id.refresh:
                handled = true;
				savePlaylistState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;

	        // Share text prefers the service's current track title, skipping the no_track
	        // placeholder, plus the URI of a remote item. Without a loaded track it uses the label
	        // of this list's current item. If the text is still empty, the screen's display name
	        // is used.
	        case R.id.share:
	        	String title = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, trackTitle);

					// Include the URL if the track shows one
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null &&
							currentItem.isRemote()) {
						if (title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
					currentItem = null;

				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
	        	if (title.length() == 0) {
					title = getString(R.string.listening_to, ActivityColors.getDisplayName(this, defaultColor));
                }

	        	Intent intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
                handled = true;
	        	break;

	        default:
	        	break;
        }

        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the list position and playback state each time the screen leaves the foreground.
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	// Called once when the dialog is created, then once every time
	// it is displayed
	@Override
	protected void onPrepareDialog(int dialog, Dialog createdDialog) {
		// Runs before each display. For dialog 2 it fills each section from the trackInfo fields
		// and hides the heading, divider and text of any empty section. For dialog 3 it starts the
		// fetch for gettingTrackInfoItem, or closes the dialog when there is no item.
		super.onPrepareDialog(dialog, createdDialog);

		switch (dialog) {
		case 2:
			if (showingTrackInfo) {
				if (infoDialogView == null) return;

				TextView dialogText;

				// Title
				dialogText = (TextView) infoDialogView.
						findViewById(R.id.title_text);
				if (dialogText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						dialogText.setText(trackInfoTitle);
					else dialogText.setText(
								getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistDivider = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumDivider = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearDivider = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast info
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionDivider = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						ScrollView scrollView =
								(ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView1 = scrollView;
							// Posted so the scroll runs after the dialog has been laid out and the
							// description has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView1.scrollTo(0, trackInfoScrollY);

								}
							});
						}
						scrollView = null;
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3: {
			final AudioItem infoItem = gettingTrackInfoItem;
			if (infoItem != null) {
	            // A live stream has its status page fetched, unless that URI failed before; in
	            // that case the item's own info is shown at once.
	            if (infoItem.type.isLive()) {
		            if (isNewTrackHtml(infoItem.uri)) {
		            	gettingTrackInfoItem = infoItem;
		            	// Fetch the stream's status page
			            HtmlFetchTask htmlTask = new HtmlFetchTask(new DownloadCallback(this, infoItem));
			            trackInfoTask = htmlTask;
			            htmlTask.execute(new String[]{infoItem.uri});

		            } else {
			            showTrackInfo(infoItem, TrackMetadata.empty());
		            }

				} else {
					gettingTrackInfoItem = infoItem;
					// Reads the tags of a file track
					TrackInfoListener callback = new TrackInfoCallback(this, infoItem);
					// Asset tracks are opened through the asset manager with the playlist folder
					// as a prefix: folder music and file a.mp3 give music/a.mp3, while a null or
					// empty folder leaves a.mp3.
					if (infoItem.isAsset()) {
						AssetFileTask localTask = new AssetFileTask(callback);
						trackInfoTask = localTask;
			            try {
		            		String filename = infoItem.uri;
		            		String folder = playlist != null ? playlist.folder : null;
		            		String path = folder != null &&
		            				!"".equals(folder) ? folder + "/" + filename : filename;
		            		localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException error) {
							error.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
	                            handler.post(new ShowTrackRunnable(this, infoItem));
			            }
			        } else {
			        	// Tracks that are neither assets nor live streams are read from their URI.
			        	LocalMetadataTask remoteTask = new LocalMetadataTask(callback);
			        	trackInfoTask = remoteTask;
			        	remoteTask.execute(new String[]{infoItem.uri});
			        }

				}

			} else {
                // There is no item to fetch, so the progress dialog is closed. The close is posted
                // to the handler and so runs after this preparation returns.
                if (handler != null)
                    handler.post(new Runnable() {
                    	@Override
                    	public void run() {
                    		removeDialog(3);
                    	}
                    });
			}

			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, checks the submenu entries that match the stored shuffle and
		// repeat modes; an unknown repeat value checks Off.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				int targetId = shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ?
									R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		    	MenuItem item = shuffleMenu.findItem(targetId);
		    	if (item != null)
		    		item.setChecked(true);
			}
			shuffleMenu = null;
		}
		shuffleMenuItem = null;
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			int targetId;
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					targetId = R.id.repeat_mode_all;
					break;
	        	case OFF:
					targetId = R.id.repeat_mode_off;
	        		break;
	        	case ONE_TRACK:
					targetId = R.id.repeat_mode_single;
	        		break;
				default:
					targetId = R.id.repeat_mode_off;
					break;
				}
		    	MenuItem item = repeatMenu.findItem(targetId);
		    	if (item != null)
		    		item.setChecked(true);
			}
			repeatMenu = null;
		}
		repeatMenuItem = null;

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set the sound for the remembered position if the first result is a grant;
		// other codes go to the superclass. The pending request is cleared in every case, so a
		// denial is not retried.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable lists, rereads the manager's stored status when the screen comes back. An
		// expanded list is expanded again, and a saved one is reloaded with a one-day maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio236806_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		// Remember that we are in a configuration change
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys here must match those read in onCreate, including the LastBad7Html spelling.
		// The scroll offset is taken live from the dialog only while it is showing; otherwise the
		// key is absent and onCreate restores 0.
		super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
           outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				infoDialogView != null) {
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		// Binds to the playback service with a START intent unless a bind exists or is pending,
		// registers the three receivers, and refreshes the seek bar. Receivers registered here are
		// removed in onStop, so broadcasts arrive only while the screen is visible.
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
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
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding. It then
		// cancels the cache sync, unbinds, unregisters the receivers and drops cached views, which
		// onStart and updateSeekBar look up again. Hiding the refresh action also clears any
		// deferred request.
		super.onStop();
		if (playlistExpandable && !Audio236806_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls' background unchanged. The text color is passed
		// on, where -1 means take it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions sent about SetRingtoneService's
	 * work.
	 */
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
	 * Takes over a list that the manager has loaded or expanded: it reapplies the stored modes,
	 * syncs the list into the service, redraws, and updates the indicators. isPlaying is computed
	 * before the field is replaced, so it reflects whether the service had no list or the old one;
	 * only then does the service receive the new list. A failed load starts an expansion, and an
	 * expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be switched to the new list
                boolean isPlaying = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist newList = Audio236806_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                	// Apply the current modes to the new list
                	playlist.repeatMode = repeatMode;
                	playlist.order = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());

                	// Only a loaded list is saved back here. The EXPANDED branch does not save,
                	// because expandPlaylist already asks the manager to save after expanding.
                	savePlaylist();

                	if (isPlaying) {
		                audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
                    }

		            updateSeekBar();

                    // Resumes the pause blink if the service is paused on this list.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		                blinkController.start();
		            }
                }
                newList = null;
			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist newList = Audio236806_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                	// Apply the current modes to the new list
                	playlist.repeatMode = repeatMode;
                	playlist.order = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());

                	if (isPlaying) {
		                audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
                    }

                }
                newList = null;
		        hideRefreshAction();

			} else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236806.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue =
                            intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates the controls from playback service broadcasts, ignoring all of them unless the
	 * service is on this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateValue =
                            intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
					intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
					// Preparing shows the new title and the pause button with a zeroed bar.
					// Stopped resets the bar and clears the title unless it already reads
					// no_track. Playing restarts position tracking. Paused starts the blink. The
					// list is redrawn after each state broadcast so the row states follow.
					switch (AudioService.PlaybackState.valueOf(stateValue)) {
					case Preparing:
						if (audioService != null)
							// Show the title of the track being prepared
                    	    setTrackTitle(audioService.getTrackTitle());
		            	updatePlayPauseButtons(true);
		            	stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkController.start();
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					adapter = null;

				} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int currentPosition =
                                intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}

				} else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. A non-empty text is blanked if the service
					// has stopped and the current title is not already no_track, matching the
					// Stopped handling.
					String displayText =
                            intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
					if (displayText == null || displayText.length() == 0)
						displayText = getString(R.string.no_track);
					else if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						displayText = "";

		            setTrackTitle(displayText);

				} else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action) &&
						"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
					// Display the error message as the current track title
					String messageText = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
					if (messageText != null)
                        setTrackTitle(messageText);
				}

			}

		}

	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

		/**
		 * All state comes through this field, which doInBackground dereferences immediately, so it
		 * must be set before execute.
		 */
		Audio236806 activity;

		/**
		 * Walks the playlist off the UI thread, corrects each track's cache record, and returns
		 * whether anything changed. A cached flag is cleared when caching is disabled or the file
		 * is gone. With a service present, queued cacheable non-live items are downloaded if
		 * auto-download is on. Stale PLAYING or STREAMING marks on non-current tracks become
		 * STOPPED, and this list's current track is marked STREAMING, PLAYING or PAUSED from the
		 * service state.
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			boolean refreshList;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCached = CachePreferences.isCacheEnabled();

				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playWhenReady = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem;
					// When the service plays another list, the empty item matches no track, so no
					// row counts as current.
					if (playWhenReady)
						currentItem = activity.audioService.getCurrentItem();
					else currentItem = AudioItem.empty();

					int count = activity.playlist.size();
					refreshList = false;
					// Checking isCancelled on each pass lets a cancel from onStop end the walk
					// between items.
					for (int ix = 0; ix < count &&
							!isCancelled(); ix++) {
						AudioItem item = activity.playlist.getItem(ix);
						if (item == null) continue;

						String path = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.cached) {
								boolean stillPresent;
								if (keepCached)
									stillPresent = Audio236806.isCachedFilePresent(activity, path);
								else stillPresent = false;
								if (!stillPresent) {
									activity.audioCacheService.setItemCached(path, false);
									refreshList = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() &&
										!item.type.isLive())
									activity.audioCacheService.download(item.uri, false, false);
							} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
									(!playWhenReady || !isCurrent)) {
								// Only the current track may be marked as playing
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
								refreshList = true;
							}
						}
						if (playWhenReady && isCurrent) {
	                        // This is the currently playing track
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									refreshList = true;
								} else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									refreshList = true;
								}

							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								refreshList = true;
							}
						}
					}
				} else {
					// Without a service, only the cached flags are checked.
					int count = activity.playlist.size();
					refreshList = false;
					for (int ix = 0; ix < count &&
							!isCancelled(); ix++) {
						AudioItem item = activity.playlist.getItem(ix);
						if (item == null) continue;

						String path = item.uri;
						if (activity.audioCacheService.hasItem(path) &&
								activity.audioCacheService.getItem(path).cached) {
							boolean stillPresent;
							if (keepCached)
								stillPresent = Audio236806.isCachedFilePresent(activity, path);
							else stillPresent = false;
							if (!stillPresent) {
								activity.audioCacheService.setItemCached(path, false);
								refreshList = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				refreshList = false;
			}

			return new Boolean(refreshList);
		}

		@Override
		protected void onCancelled() {
		}

		// Refresh the list if any cache state changed
		@Override
		protected void onPostExecute(Object object) {
			// Redraws the list once if any record changed, unless the task was cancelled or the
			// list view is gone.
			Boolean boolObject = (Boolean)object;
			if (!isCancelled() && boolObject && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

}
