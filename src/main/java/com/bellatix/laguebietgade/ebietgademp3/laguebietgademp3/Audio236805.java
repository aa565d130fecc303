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
 * Implements the adapter's click and context-menu callbacks so that row taps and long presses on
 * the list come back to this activity, and the view click listener used by every music-control
 * button.
 */
public class Audio236805 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate resolves it through ActivityColors, and the share
     * fallbacks turn it into a display name when no track text is available.
     */
    int themeColor = -1;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, so a recreated dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2; showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and they survive recreation through the
     * saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), cleared when the result is shown
     * or the progress dialog is cancelled. If it is still set when the state is saved, the
     * restored activity loads the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task for dialog 3; cancelled in onDestroy and when the progress dialog
     * is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live item's uri by isNewHtml; a live item whose uri equals this value
     * skips the HTML fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it. A restored
     * true value also forces a fresh playlist load (max age 0).
     */
    boolean showingTrackInfo;
    /**
     * Assigned in onCreate from R.id.recycler and dereferenced without checks in several places,
     * so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track resources need the playlist manager service; decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0; both places clear it
     * afterwards so it fires once.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Last text put in the title view; saved and restored, and compared with the no_track string
     * so a stop blanks a real title but leaves the placeholder.
     */
    private String statusText;
    /**
     * Root of dialog 2's layout, inflated in onCreateDialog and looked up by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Refresh action item, kept only when needRefresh is true at menu creation; null otherwise,
     * which makes show/hide fall back to the deferred flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressOnReady;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable lists and
     * carried across recreation.
     */
    private boolean needRefresh;
    /**
     * -1 means no pending tone request; otherwise 1 ringtone, 2 notification, 3 alarm. Paired with
     * pendingTrackPosition and cleared together on every denial, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private static boolean defaultFlag = true;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's list. On service connection it may be replaced by the service's own instance
     * when isSameAs holds, so both then share one object and index changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheInfo;
    /**
     * Toolbar swatch color applied to the music-controls bar background.
     */
    private int swatchColor;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * defaultColor tints the transport controls and time text; activeColor tints the shuffle and
     * repeat indicators in their non-default states. Both are recomputed by applyThemeColors.
     */
    private int defaultColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Feature switches: the first three gate the tone entries in the context menu and their
     * handlers, shareEnabled gates per-track sharing, and shareAsAction pins the toolbar share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. requestCode is the request code (1 ringtone, 2 notification, 3 alarm, matching the
     * context menu group ids) and position is the playlist position.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Stored before any check because the permission result callback receives only the request
        // code, not the track position.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // A rationale is shown first; the system prompt is only raised if the user presses OK
            // in the confirmation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog passes this same listener to both buttons, so `which`
                        // is the only way to tell OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio236805.this.pendingRequestCode = -1;
                                Audio236805.this.pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, not a fixed one, is used as the request code so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio236805.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio236805.this.pendingRequestCode);
                                return;
                            default:
                                Audio236805.this.pendingRequestCode = -1;
                                Audio236805.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                };
                // Back or an outside touch dismisses the dialog without a button click, so the
                // pending request must also be dropped here.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio236805.this.pendingRequestCode = -1;
                        Audio236805.this.pendingTrackPosition = -1;
                    }
                };

                this.showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

            } else {
                // We don't have permission and don't need to present a rationale; request permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else { // We already have permission
            // Permission already held: act immediately. A code outside 1 to 3 does nothing here,
            // but the pending state is still cleared below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds the manager is given for the stored playlist
     * file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON list; PlaylistManagerReceiver,
        // registered in onStart, reacts to its LOADED and NOT_LOADED broadcasts. A max age of 0 is
        // passed when a dialog is being restored, one day otherwise.
        Intent intent = new Intent(
                "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.LOAD", null,
                this, Audio236805_PlaylistManager.class
        );
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236805_playlist.json");
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * SEQUENTIAL and any unlisted order set the plain shuffle icon tinted activeColor; SHUFFLE
     * keeps the current drawable and tints it defaultColor. Nothing happens when the controls stub
     * did not inflate the indicator.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        final ImageButton imageButton = ((ImageButton) this.findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            switch (playlistOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to both this screen's list and the service's list, updates the indicator,
     * persists the choice and optionally toasts.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String toastText) {
        if (this.playlist != null) {
            this.playlist.order = playlistOrder;
            // Only the switch into SHUFFLE reorders; switching back to SEQUENTIAL only changes the
            // order field.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        boolean matches;

        // The service list is handled separately because it may be a different instance from
        // `this.playlist`.
        Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.order = playlistOrder;
            // Avoids a second shuffle when hasSameOrder reports that the service list already
            // matches the activity list just shuffled; otherwise the service list is shuffled on
            // its own.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                if (this.playlist != null) {
                    matches = playlist.hasSameOrder(this.playlist);
                } else {
                    matches = false;
                }
                if (!matches) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistOrder);
        // Persisted under PLAYLIST_MODE in the shared AudioActivity file that getShuffleMode
        // reads; commit writes synchronously so a read right after sees the new value.
        SharedPreferences preferences = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistOrder.name());
                edit.commit();
            }
        }
        // Menu selections pass null and change mode silently; button taps pass a message that is
        // shown as a toast.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * defaultColor, ALL_TRACKS and anything else the plain icon in defaultColor or activeColor
     * respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = ((ImageView) this.findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's list, updates the indicator and stores
     * the mode name. A null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is told first so current playback follows the new mode; the local list field
        // is set too so both instances agree.
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Stored under REPEAT_MODE, which getRepeatMode reads before any list or service value.
        SharedPreferences preferences = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons; callers switch on `which`. The cancel listener covers
     * dismissal without a button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener on_click_listener,
                                   DialogInterface.OnCancelListener on_cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, on_click_listener)
                .setNegativeButton(android.R.string.cancel, on_click_listener)
                .setOnCancelListener(on_cancel_listener)
                .create()
                .show();
    }

    /**
     * Play and pause are never both visible. Pause shows only when playing is true and the service
     * is on this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily and cached because they live in the music-controls layout
        // inflated from a stub in onCreate.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or for a null or empty url; otherwise checks whether the
     * file at the cache service's path for that url exists.
     */
    private boolean cachedFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Null is never new; any other string counts as new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used only when canWriteSettings is false, which below API 23 cannot happen, so the settings
     * screen opened here is reached only on devices that have it.
     */
    private void requestWriteSettingsPermission(int tone_type, int pos) {
        // Saved first because onActivityResult for request code 50 carries no track information.
        pendingRequestCode = tone_type;
        pendingTrackPosition = pos;
        DialogInterface.OnClickListener write_settings_dialog_on_click_listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package; the result
                        // returns to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener write_settings_dialog_on_cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                write_settings_dialog_on_click_listener, write_settings_dialog_on_cancel_listener);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void showTrackInfoPlaylistSync(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds this screen's current list instance, no index
                // reconciliation is needed and the list is handed over directly below.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // The service is playing some other list: return without handing anything
                    // over, so that playback is not disturbed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the service's current item;
                    // otherwise searches the new list for that item, then for its uri. Example:
                    // service index 4 no longer holds the current item, indexOf finds it at 2, so
                    // the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports playing or paused
                // correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no list yet, in which case it simply receives the
            // new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Lazy lookup, cached in totalTimeView; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means derive defaultColor from the toolbar theme's primary color; if that
     * theme attribute does not resolve (0), defaultColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resource = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (resource != 0) {
                this.defaultColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, resource));
            }
        } else {
            this.defaultColor = color;
        }
        // Default active color
        this.activeColor = this.defaultColor;
        // Check for another state color from toolbar theme
        int resource = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (resource != 0) {
            this.activeColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeStyle(this, resource), this.defaultColor);
        }
        {
            // Transport buttons and time texts take defaultColor, the two mode indicators take
            // activeColor; updateShuffleIndicator and updateRepeatIndicator later retint the
            // indicators per mode.
            ImageView imageView = ((ImageView) this.findViewById(R.id.play));
            if (imageView != null) {
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = ((ImageView) this.findViewById(R.id.pause));
            if (imageView != null) {
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
            }
            TextView textView = ((TextView) this.findViewById(R.id.track_title));
            if (textView != null) {
                textView.setTextColor(this.defaultColor);
            }
            textView = ((TextView) this.findViewById(R.id.time_current));
            if (textView != null) {
                textView.setTextColor(this.defaultColor);
            }
            imageView = ((ImageView) this.findViewById(R.id.prev));
            if (imageView != null) {
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
            }
            imageView = ((ImageView) this.findViewById(R.id.next));
            if (imageView != null) {
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
            }
            {
                final ImageView imageView2 = ((ImageView) this.findViewById(R.id.indicator_shuffle));
                if (imageView2 != null) {
                    imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
            {
                final ImageView imageView2 = ((ImageView) this.findViewById(R.id.indicator_repeat));
                if (imageView2 != null) {
                    imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
            textView = ((TextView) this.findViewById(R.id.time_total));
            if (textView != null) {
                textView.setTextColor(this.defaultColor);
            }
        }
    }

    /**
     * position is a playlist position and type a RingtoneManager TYPE_ constant;
     * getRingtoneTypeName throws on any other type. External storage must be mounted, the item
     * must exist and must not be a live stream.
     */
    private void setAsRingtone(int position, int type) {
        // Requires mounted external storage; each failed condition below ends in a long toast
        // naming the reason instead of starting the service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                // An invalid position leaves item null, which is reported as an unreadable
                // selection.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become tones; the toast names the tone type through
                    // getRingtoneTypeName.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup, cached in currentTimeView, which the blink task also toggles.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The index is applied to the activity's list before that list is handed to the service, so
     * the service starts from the chosen track. Nothing is sent when the adapter has no item at
     * position or no service is connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set even if no service is bound, so the list highlight moves
            // regardless.
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // recyclerView is set in onCreate; the adapter is created by refreshList, so before the
        // first list exists item stays null and nothing is played.
        final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // TRACK_INDEX tells the service which track of the handed-over list to start.
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar re-read the track title from the
            // service.
            this.titleView = null;

            // Not yet bound: bind with the same intent, and onServiceConnected then refreshes the
            // seek bar; already bound: refresh now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager TYPE_ constant to its display label; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is remembered in statusText so it can be saved and compared with the no_track
     * placeholder later.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays; the result arrives as
        // PLAYLIST_EXPANDED, whose handler hides the refresh progress started below.
        Intent intent = new Intent(
                "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio236805_PlaylistManager.class
        );
        // The expander gets the same key, source and persisted modes as the resource-built list in
        // onCreate, but no resources; the built list is placed in the manager's static slot before
        // the intent is sent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio236805/playlist_719462_613285_236805";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.order = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Audio236805_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // Resource array ids rather than contents are passed, so the service resolves them itself.
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236805_track_files);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236805_track_titles);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236805_track_descriptions);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236805_track_types);
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236805_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now, or defers it until the options menu exists.
        showRefreshAction();
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as context, click and
            // context-menu listener; later calls only swap the list.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio236805));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Restores the first visible row saved by savePlaylistPosition in activity-private
            // preferences; 0 when none was saved.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different list. Example: service paused on this same list, nothing is started and
            // the flag is still cleared.
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name, defaulting to OFF, is converted with valueOf, which throws if the
        // stored text is not a RepeatMode name.
        SharedPreferences preferences = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks run only if no preferences object was returned; otherwise the stored value
        // or OFF is used.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        SharedPreferences preferences = this.getSharedPreferences("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioActivity", MODE_PRIVATE);
        Playlist.PlaylistOrder order = null;
        if (preferences != null) {
            order = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else {
                if (this.audioService != null) {
                    order = this.audioService.getShuffleMode();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible (for example an empty list), and is stored as
            // 0.
            int num = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (num == -1) {
                num = 0;
            }
            // Activity-private preferences: refreshList reads listIndex from here. The playback
            // state and current index are written alongside when a list exists.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", num);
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
     * True whenever the service holds a list that isSameAs this one, whether playing, paused or
     * stopped; false without a service or list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean matches = false;

        if (this.audioService != null && this.playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            matches = playlist.isSameAs(audioServicePlaylist);
        }

        return matches;
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite((Context) (this));
        }
        return flag;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE means the device has a telephony radio; a missing
     * manager is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Before the menu exists the request is remembered in progressOnReady and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later menu creation does not restart the progress.
        progressOnReady = false;
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is only active when the service holds this screen's list; otherwise it is
            // disabled and left as is.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the service's track duration, so progress values are in
                    // the same unit as getPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Only fills the title when the cached title view was cleared, as playTrack
                    // and onStop do.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getTrackTitle());
                    }
                    int seekPosition = this.audioService.getPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int i = this.audioService.getDuration();
                    if (i != -1) {
                        this.setTotalTimeText(TimeFormatter.format(i));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress poll; progressUpdater reposts itself only
                    // while the service keeps playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reattached on each call, replacing the earlier one.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Changes made by setProgress arrive with fromUser false
                        // and are ignored, and a drag on another list's bar only moves the time
                        // text.
                        if (fromUser && Audio236805.this.audioService != null) {
                            if (Audio236805.this.isPlayingThisPlaylist()) {
                                Audio236805.this.audioService.seekTo(progress);
                            }
                            Audio236805.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play/pause visibility is synced here as well, since this is called on connect
                // and on state changes.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Saves the current list to the JSON file through the manager service; the list goes
        // through the manager's static slot, the intent carries only the filename.
        Intent intent = new Intent(
                "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.action.SAVE", null,
                this, Audio236805_PlaylistManager.class
        );
        intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.FILENAME", "Audio236805_playlist.json");
        Audio236805_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Blinks the current-time text while playback is paused; the Paused broadcast and a paused
     * state on connection start it, and the Playing, Stopped and Preparing broadcasts stop it.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            boolean flag = false;
            if (Audio236805.this.currentTimeView != null) {
                if (Audio236805.this.blinkOn) {
                    Audio236805.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio236805.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips blinkOn, so one tick shows the text and the next hides it.
                Audio236805.this.blinkOn = !Audio236805.this.blinkOn ? true : flag;
            }
        }
    });

    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    // The track-info entry is offered only when the row has an item; otherwise a
                    // generic header is used.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in setAsRingtone.
                if (this.ringtoneEnabled && this.isPhone()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the "listening to" share text. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote item then gets a space and its uri appended.
     */
    private String describeTrack(AudioItem audioItem) {
        String name = audioItem != null ? audioItem.title : null;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (audioItem != null && name != null && name.length() > 0) {
            artist = audioItem.artist;
            album = audioItem.album;
            year = audioItem.year;

            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;

            // Parentheses are added only if at least one of artist, album or year is non-empty,
            // with ", " between the parts present.
            if (hasArtist || hasAlbum || hasYear) {
                name = name + " (";
                if (hasArtist) {
                    name = name + artist;
                    if (hasAlbum) {
                        name = name + ", " + album;
                    }
                    if (hasYear) {
                        name = name + ", " + year;
                    }
                } else if (hasAlbum) {
                    name = name + album;
                    if (hasYear) {
                        name = name + ", " + year;
                    }
                } else if (hasYear) {
                    name = name + year;
                }
                name = name + ")";
            }
            if (audioItem.isRemote()) {
                if (name.length() > 0) {
                    name = name + " ";
                }
                name = name + audioItem.uri;
            }
        } else if (audioItem != null && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            name = audioItem.uri;
        } else {
            name = "";
        }
        return getString(R.string.listening_to, name);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentReachabilityChecker navHelper = new AndromoActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rotation at creation time; -1 until onCreate reads the default display.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Created when the activity object is constructed on the main thread, so posted runnables run
     * on the UI thread; used to move dialog work off task callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
        // code is ignored and the permission is re-checked directly; if granted the stored request
        // continues into the storage-permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio236805_activity_title);
        // The controls layout is inflated from a stub; NO_ID keeps the inflated root's own id,
        // which onToolbarSwatchReady looks up as R.id.music_controls.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All control buttons share this activity as click listener; onClick tells them apart by
        // view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener) this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener) this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener) this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener) this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value already set is kept.
        if (this.themeColor == -1) {
            this.themeColor = ActivityColors.resolve(this);
        }
        boolean flag = false;
        // Restores the dialog and refresh state saved by onSaveInstanceState under the same keys.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Remembers that an info fetch was in progress so the playlist is reloaded fresh
            // below.
            if (this.pendingTrack != null) {
                flag = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Reset after restoring, so a pending start of track 0 never survives recreation.
        this.pendingPlaylistRefresh = false;

        // When the manager is not already loading, either ask it to load the saved list or, for
        // non-expandable resources, build the list synchronously from the resource arrays.
        if (!Audio236805_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio236805_track_types, R.array.Audio236805_track_files
            );
            if (this.playlistExpandable) {
                long expire = 0L;
                // Worked values: a fresh launch uses 86400000 ms, while restoring an open info
                // dialog or a pending fetch uses 0.
                if (!this.showingTrackInfo && !flag) {
                    expire = 86400000L; // one day
                }
                // Keeps the refresh item in the options menu for expandable lists.
                this.needRefresh = true;

                this.loadPlaylist(expire);
            } else { // no need to expand playlist
                // No manager round trip: the list is built from the four resource arrays with the
                // persisted modes and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio236805/playlist_719462_613285_236805";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio236805_track_files, R.array.Audio236805_track_titles, R.array.Audio236805_track_descriptions, R.array.Audio236805_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.order = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy: a fresh start recomputes the flags, a restore keeps the
            // saved ones, and an ongoing expansion shows refresh progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio236805_track_types, R.array.Audio236805_track_files
                );
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio236805_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Run last so the controls inflated above exist when they are tinted.
        this.applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id;
            if ((id = view.getId()) == R.id.play) {
                // Play hands this screen's list to the service and starts its current index, 0
                // when there is no list; nothing happens until the service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list the step goes to the service; otherwise only
                // the local cursor moves and rows are redrawn, without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the persisted mode, not the list's field, so the button and the
                // stored value cannot disagree.
                Playlist.PlaylistOrder playlistOrder = this.getShuffleMode();
                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so refreshList can restore it.
        this.savePlaylistPosition();
        this.configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled, removed from the menu
        // otherwise.
        if (this.shareAsAction) {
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
        // The refresh item is kept only for lists that need it; a progress request that came
        // before the menu existed is replayed now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The metadata task is cancelled so its result does not arrive after the activity is gone;
        // unbinding already happened in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Share
            case R.id.share:
                String text = "";
                // Prefers the service's current track title, skipping the no_track placeholder,
                // plus the uri for remote items; without a service track it describes this list's
                // current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (title != null && !title.equals(this.getString(R.string.no_track))) {
                            text = this.getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                // Falls back to naming the screen through its display name when no text was built.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityColors.getDisplayName((Context) this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            // Stop
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh the playlist
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Set shuffle mode
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // Set repeat mode
            case R.id.repeat_mode_off:
                // Repeat entries act only when a list exists; otherwise they are passed to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Go to current track
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the info dialog: each optional section's heading, divider and text are shown
        // together when the value is non-empty, hidden together otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder string instead of blank space.
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                view2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                view2 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                view2 = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out; an
                            // immediate scrollTo would act on the old height.
                            scrollView.post((Runnable) new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio236805.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog; preparing it starts the metadata fetch for
            // pendingTrack.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLive()) {
                    // Live items fetch HTML from their uri unless it equals lastBadHtml, in which
                    // case empty metadata is shown at once.
                    if (this.isNewHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new TrackMetadataCallback(this, pendingTrack));
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{pendingTrack.uri});
                    } else {
                        this.showTrackInfo(pendingTrack, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrack = pendingTrack;
                    TrackInfoListener local_metadata_fetch_listener = new TrackInfoLoadedListener(this, pendingTrack);
                    // Bundled assets are read through an AssetFileDescriptor, other local items by
                    // uri through LocalMetadataTask.
                    if (pendingTrack.isAsset()) {
                        AssetFileTask asset_info_task = new AssetFileTask(local_metadata_fetch_listener);
                        this.trackInfoTask = asset_info_task;
                        try {
                            String url = pendingTrack.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the list folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
                            // opens the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            asset_info_task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                        } catch (IOException io_exception) {
                            // A failed open clears the task and pending item and still shows the
                            // info dialog, through ShowTrackInfoRunnable.
                            io_exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, pendingTrack));
                            }
                        }
                    } else {
                        LocalMetadataTask local_metadata_task = new LocalMetadataTask(local_metadata_fetch_listener);
                        this.trackInfoTask = local_metadata_task;
                        local_metadata_task.execute(new String[]{pendingTrack.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item (for example after a restore without one) the progress
                // dialog is removed, posted so it happens after this prepare call returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio236805.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel stops onPrepareDialog and the saved
                        // state from treating the dialog as open.
                        Audio236805.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio236805.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context) this);
                progressDialog.setMessage((CharSequence) this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, drops the pending item and removes the
                // dialog so the next showDialog(3) builds a fresh one; nothing happens when no
                // task is set.
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio236805.this.trackInfoTask != null) {
                            Audio236805.this.trackInfoTask.cancel(true);
                            Audio236805.this.trackInfoTask = null;
                            Audio236805.this.pendingTrack = null;
                            Audio236805.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this screen's list in the background and reports
     * whether anything changed; the activity field must be assigned before execute, since
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio236805 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // autoDelete holds isCacheEnabled, and autoDownload whether queued items may be
                // fetched automatically.
                final boolean autoDelete = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list an empty item stands in, so no row
                    // compares as the current track.
                    AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked per item so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem item2 = this.activity.cacheService.getItem(url);
                                // The cached flag is cleared unless caching is enabled and the
                                // file exists. Example: with caching off, every entry marked
                                // cached is reset.
                                if (item2.cached && !(autoDelete && this.activity.cachedFileExists(url))) {
                                    this.activity.cacheService.setItemCached(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item2.state;
                                // Queued entries are downloaded only with auto-download on and for
                                // cacheable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (matches && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag check runs.
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int index2 = 0; index2 < size2 && !this.isCancelled(); index2++) {
                        AudioItem item3 = this.activity.playlist.getItem(index2);
                        if (item3 != null) {
                            final String url2 = item3.uri;
                            if (this.activity.cacheService.hasItem(url2) && this.activity.cacheService.getItem(url2).cached
                                    && !(autoDelete && this.activity.cachedFileExists(url2))) {
                                this.activity.cacheService.setItemCached(url2, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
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
            // Rows are redrawn only when something changed and the task was not cancelled.
            final Boolean b = (Boolean) result;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fetch callbacks end here: the task and pending item are cleared now, and the dialog work is
     * posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String property;
                    Audio236805.this.removeDialog(3);

                    property = System.getProperty("line.separator");
                    // The empty sentinel is compared by reference, so only real metadata builds
                    // the extra text. Example: item title "Radio" and song "Tune" give "Radio",
                    // two line separators, then "Tune".
                    if (result != null && result != TrackMetadata.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            Audio236805.this.trackInfoTitle = item.title + property + property + result.getSongTitle();
                        } else {
                            Audio236805.this.trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        String s;
                        if (result.online != 0) {
                            s = Audio236805.this.getString(R.string.metadata_status_online);
                        } else {
                            s = Audio236805.this.getString(R.string.metadata_status_offline);
                        }
                        // Builds the stream status text: online or offline, current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        Audio236805.this.trackInfoShoutcast = sb.append(s).append(property).append(Audio236805.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(property).append(Audio236805.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(property).append(Audio236805.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(property).append(Audio236805.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    } else {
                        Audio236805.this.trackInfoTitle = item.title;
                        Audio236805.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    Audio236805.this.trackInfoArtist = "";
                    Audio236805.this.trackInfoAlbum = "";
                    Audio236805.this.trackInfoYear = "";
                    Audio236805.this.trackInfoDescription = item.description;
                    Audio236805.this.trackInfoScrollY = 0;
                    Audio236805.this.showingTrackInfo = true;
                    // Shows the info dialog after dismissing the progress dialog above.
                    Audio236805.this.showDialog(2);
                    Audio236805.this.isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBindRequested stops a second bind while the first is still connecting; both flags
        // are reset in onStop.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has cleared it, so repeated
        // starts do not register twice.
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the bar for an already bound service; for a new binding onServiceConnected
        // does it again.
        this.updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored only when set, so a restore sees null when no fetch was running.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position is read from the dialog and also kept in the field.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved to the JSON file on each stop unless the manager is already
        // saving.
        if (this.playlistExpandable && !Audio236805_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds also when the bind was only requested, so a connection still in progress is
        // released.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.serviceReceiver != null) {
            this.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next updateSeekBar and title update look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: an EXPANDED status expands again, SAVED reloads with a
        // one-day max age, any other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio236805_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        // -1 means no swatch, leaving the controls background unchanged; the second color goes to
        // applyThemeColors, where -1 again means the theme's default.
        if (color != -1) {
            this.swatchColor = color;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(color2);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean b;
        // The item id is the track position set in onTrackContextMenu; -1 goes straight to the
        // superclass.
        final int item = menuItem.getItemId();
        if (item != -1) {
            boolean b2 = true;
            // Group ids select the action; unknown groups fall to the superclass and its answer is
            // returned, while known groups return true.
            switch (menuItem.getGroupId()) {
                default:
                    b2 = super.onContextItemSelected(menuItem);
                    break;
                // Delete cached track
                case 19:
                    // With the cache service bound the file is deleted directly; otherwise a
                    // DELETE intent with the uri is sent to AudioCacheService.
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(item);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", track.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                // Download track and autoplay
                case 11:
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(item);
                        // Downloads only cacheable, non-live tracks; this entry asks for autoplay,
                        // while the entry that follows does not.
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true);
                            } else {
                                final Intent download = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", track.uri);
                                download.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", true);
                                this.startService(download);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                // Download track
                case 12:
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(item);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.uri, false, false);
                            } else {
                                final Intent download = new Intent("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.FROM_URI", track.uri);
                                download.putExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.AUTOPLAY", false);
                                this.startService(download);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem track = this.playlist.getItem(item);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Rewind track
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean b3 = false;
                        // Rewinding the service's current track of this list seeks to 0 and resets
                        // stored progress; any other track only resets its stored progress. Rows
                        // are redrawn when either happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getTrackUri(item), 0);
                            }
                            b3 = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getTrackUri(item), 0);
                            b3 = true;
                        }
                        if (b3) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                // Stop
                case 17:
                    // Stop and pause act only on the track the service is currently on in this
                    // list; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                // Pause
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                // Play track
                case 15:
                    // Both play groups start the chosen position through playTrack.
                    this.playTrack(item);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 14:
                    this.playTrack(item);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Show track info
                case 6:
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(item);
                        if (track != null) {
                            track.type.isLive();
                            // Stored before showDialog(3) because onPrepareDialog reads
                            // pendingTrack to start the fetch.
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                        break;
                    }
                    break;
                // Share the track
                case 4:
                    if (this.shareEnabled) {
                        Intent share = null;
                        if (this.playlist != null) {
                            final AudioItem track = this.playlist.getItem(item);
                            if (track != null) {
                                // describeTrack wraps its text in listening_to; the display-name
                                // fallback applies when that text is empty.
                                String text = this.describeTrack(track);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityColors.getDisplayName((Context) this, this.themeColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            this.startActivity(share);
                            break;
                        }
                        break;
                    }
                    break;
                // Set as alarm sound
                case 3:
                    // Tone requests first need the write-settings permission, then storage; each
                    // step stores the group as request code and the position as pending track.
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(3, item);
                        } else {
                            requestWriteSettingsPermission(3, item);
                        }
                    }
                    break;
                // Set as notification sound
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(2, item);
                        } else {
                            requestWriteSettingsPermission(2, item);
                        }
                    }
                    break;
                // Set as ringtone
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(1, item);
                        } else {
                            requestWriteSettingsPermission(1, item);
                        }
                    }
                    break;
            }
            b = b2;
        } else {
            b = super.onContextItemSelected(menuItem);
        }
        return b;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the radio items that match the persisted modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) { // update the shuffle mode in the options menu
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selected_menu_option =
                        (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menu_option = subMenu.findItem(selected_menu_option);
                if (menu_option != null) {
                    menu_option.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) { // update the repeat mode in the options menu
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selected_menu_option;
                Playlist.RepeatMode repeat_mode = this.getRepeatMode();
                switch (repeat_mode) {
                    // An unrecognized mode checks the OFF item, like OFF itself.
                    default:
                    case OFF:
                        selected_menu_option = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selected_menu_option = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected_menu_option = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menu_option = subMenu.findItem(selected_menu_option);
                if (menu_option != null) {
                    menu_option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The position comes from pendingTrackPosition, since this callback only carries the request
     * code. An empty grantResults, as after an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is dropped whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * serviceBound becomes true on connection; serviceBindRequested is set when binding starts.
     * Both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder must be a ServiceBinder; any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio236805.this.serviceBound = true;
            updateSeekBar();
            // A service that was already paused on this playlist when we bind starts the blinking
            // time display, matching what the Paused broadcast does.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // If the service's list isSameAs this one, the screen adopts the service's instance so
            // both share state; if the service has no tracks, it receives this screen's list
            // instead.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    boolean matches = playlist.isSameAs(audioServicePlaylist);
                    if (matches) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 once the service is available, then clears the
                // flag.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Indicators are refreshed from the persisted modes after the lists are aligned.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio236805.this.serviceBound = false;
        }
    };
    private TextView currentTimeView;
    /**
     * Polls the service position into the bar and time text; -1 is shown as 0:00. It reposts
     * itself every second only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio236805.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio236805.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    private boolean blinkOn = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connection the cache service switches to this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio236805_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio236805.this.cacheBound = false;
            cacheInfo = null;
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    /**
     * Broadcasts are ignored unless the service holds this screen's list, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Audio236805.this.isPlayingThisPlaylist()) {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");
                    intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Playing refreshes the bar, shows pause and stops blinking; Paused shows
                        // play and starts blinking.
                        case Playing:
                            Audio236805.this.updateSeekBar();
                            Audio236805.this.updatePlayPauseButtons(true);
                            if (Audio236805.this.blinkTask != null && Audio236805.this.currentTimeView != null) {
                                Audio236805.this.blinkTask.stop();
                                Audio236805.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        case Paused:
                            Audio236805.this.updatePlayPauseButtons(false);
                            if (Audio236805.this.blinkTask != null) {
                                Audio236805.this.blinkTask.start();
                                break;
                            }
                            break;
                        // Stopped resets the bar and time, shows play, stops blinking and blanks
                        // the title unless it already shows the no_track placeholder.
                        case Stopped:
                            if (Audio236805.this.seekBar == null) {
                                Audio236805.this.seekBar = (SeekBar) Audio236805.this.findViewById(R.id.seekbar);
                            }
                            if (Audio236805.this.seekBar != null) {
                                Audio236805.this.seekBar.setProgress(0);
                            }
                            Audio236805.this.setCurrentTimeText("0:00");
                            Audio236805.this.updatePlayPauseButtons(false);
                            if (Audio236805.this.blinkTask != null && Audio236805.this.currentTimeView != null) {
                                Audio236805.this.blinkTask.stop();
                                Audio236805.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio236805.this.statusText != null && !Audio236805.this.statusText.equals(Audio236805.this.getString(R.string.no_track))) {
                                Audio236805.this.setTitleText("");
                                break;
                            }
                            break;
                        // Preparing shows the new track title and the pause button and resets the
                        // bar and time before playback begins.
                        case Preparing:
                            if (Audio236805.this.audioService != null) {
                                Audio236805.this.setTitleText(Audio236805.this.audioService.getTrackTitle());
                            }
                            Audio236805.this.updatePlayPauseButtons(true);
                            if (Audio236805.this.blinkTask != null && Audio236805.this.currentTimeView != null) {
                                Audio236805.this.blinkTask.stop();
                                Audio236805.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio236805.this.seekBar != null) {
                                Audio236805.this.seekBar.setProgress(0);
                            }
                            Audio236805.this.setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so per-row state follows the
                    // service.
                    final RecyclerView.Adapter adapter = Audio236805.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio236805.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.SEEK_POSITION", 0);
                        Audio236805.this.seekBar.setProgress(intExtra);
                        Audio236805.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; non-empty text while stopped
                    // blanks a title that shows something other than the placeholder.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio236805.this.getString(R.string.no_track);
                    } else if (Audio236805.this.audioService != null && Audio236805.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio236805.this.statusText != null && !Audio236805.this.statusText.equals(Audio236805.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio236805.this.setTitleText(nowPlaying);
                } else if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio236805.this.setTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Turns manager broadcasts into a new list: LOADED and EXPANDED adopt the manager's list,
     * NOT_LOADED triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updating;
                // updating is computed before the list is swapped: true when the service exists
                // and either has no list or holds the old one. Without a service it stays false,
                // so the later service calls are skipped.
                if (Audio236805.this.audioService == null
                        || Audio236805.this.audioService.getPlaylist() != null && !Audio236805.this.audioService.getPlaylist().isSameAs(Audio236805.this.playlist)) {
                    updating = false;
                } else {
                    updating = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                // The manager's static slot holds the list it produced; persisted modes are
                // reapplied because the stored copy may carry other values.
                final Playlist currentPlaylist = Audio236805_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio236805.this.playlist = currentPlaylist;
                    Audio236805.this.playlist.repeatMode = repeatMode;
                    Audio236805.this.playlist.order = shuffleMode;
                    Audio236805.this.showTrackInfoPlaylistSync(Audio236805.this.playlist);
                    Audio236805.this.refreshList();
                    Audio236805.this.updateShuffleIndicator(getShuffleMode());
                    Audio236805.this.updateRepeatIndicator(getRepeatMode());
                    // The adopted list is saved again to the JSON file, unlike after an expansion,
                    // which the manager already saves itself.
                    Audio236805.this.savePlaylist();
                    if (updating) {
                        Audio236805.this.audioService.setPlaylist(Audio236805.this.playlist);
                        Audio236805.this.audioService.startIndex = 0;
                    }
                    Audio236805.this.updateSeekBar();
                    // A service that is paused on the adopted list starts the time blink, as the
                    // Paused broadcast does.
                    if (Audio236805.this.audioService != null && Audio236805.this.isPlayingThisPlaylist()) {
                        if (Audio236805.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio236805.this.blinkTask != null) {
                                Audio236805.this.blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                Audio236805.this.expandPlaylist();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updating;
                if (Audio236805.this.audioService == null
                        || Audio236805.this.audioService.getPlaylist() != null && !Audio236805.this.audioService.getPlaylist().isSameAs(Audio236805.this.playlist)) {
                    updating = false;
                } else {
                    updating = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio236805_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio236805.this.playlist = currentPlaylist;
                    Audio236805.this.playlist.repeatMode = repeatMode;
                    Audio236805.this.playlist.order = shuffleMode;
                    Audio236805.this.showTrackInfoPlaylistSync(Audio236805.this.playlist);
                    Audio236805.this.refreshList();
                    Audio236805.this.updateShuffleIndicator(getShuffleMode());
                    Audio236805.this.updateRepeatIndicator(getRepeatMode());
                    if (updating) {
                        Audio236805.this.audioService.setPlaylist(Audio236805.this.playlist);
                        Audio236805.this.audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a list was returned.
                Audio236805.this.hideRefreshAction();
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.Audio236805.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status2 = PlaylistStatus.valueOf(status);
                    switch (status2) {
                        case ERROR_EXPANDING:
                            Audio236805.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

}
