/*
 * Runs every test once for each screen listed in MainActivity.SCREENS, named by its class's simple
 * name and opened by clicking that row in the launcher. Each test gets a fresh AndroidHost,
 * started with serve and stopped after the test, whose deliver is called after each action so
 * replies land before the asserts. The tests query the host's audio field for playback state. Each
 * test also gets a screen built from the launcher's intent and that screen's title, file and type
 * arrays read from resources named after it. AsyncTasks run inline unless a test swaps the
 * executor for a list that holds them.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

// The jobs of an audio screen, on each screen opened from the launcher. Each screen's
// tracks are, in order: two assets, a live stream, then a feed or a remote file.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class AudioScreensTest
{
	/**
	 * The first parameter names each run; the second is the row, used to index both SCREENS and
	 * TITLES.
	 */
	@ParameterizedRobolectricTestRunner.Parameters (name = "{0}")
	public static Collection<Object[]> screens ()
	{
		List<Object[]> list = new ArrayList<> ();
		for (int i = 0; i < MainActivity.SCREENS.length; i++)
		{
			list.add (new Object[] {MainActivity.SCREENS[i].getSimpleName (), i});
		}
		return list;
	}

	private final String name;
	private final int row;
	private AndroidHost host;
	/**
	 * The controller is kept so tests can pause, stop, start and recreate the screen; screen must
	 * be read again from it after a recreate.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;
	/**
	 * Parallel arrays indexed by track; the type at index 3 decides whether the last entry is a
	 * feed or a single file.
	 */
	private String[] titles, files, types;

	public AudioScreensTest (String name, int row)
	{
		this.name = name;
		this.row = row;
	}

	@Before
	public void openFromTheLauncher () throws Exception
	{
		host = new AndroidHost ().serve ();
		// Work handed to AsyncTask runs at once on the calling thread, unless a test overrides the
		// executor again.
		ShadowPausedAsyncTask.overrideExecutor (Runnable::run);
		MainActivity launcher = Robolectric.buildActivity (MainActivity.class).setup ().get ();
		ListView list = launcher.findViewById (R.id.list);
		// Position and id are both the row; the launcher answers by starting the screen, whose
		// intent is taken next.
		list.performItemClick (list.getChildAt (row), row, row);
		Intent open = shadowOf (launcher).getNextStartedActivity ();
		// Building from that intent passes on whatever extras the launcher added; setup runs the
		// screen through create, start and resume.
		controller = Robolectric.buildActivity (MainActivity.SCREENS[row].asSubclass (AndromoActivity.class), open).setup ();
		screen = controller.get ();
		// Delivering here lets the work started on opening finish, such as binding and expanding a
		// feed, before any test looks.
		host.deliver ();
		titles = array ("_track_titles");
		files = array ("_track_files");
		types = array ("_track_types");
	}

	private String[] array (String suffix)
	{
		// The name is the screen's simple name plus a suffix such as "_track_titles"; a missing
		// array gives id 0, and getStringArray then throws.
		return screen.getResources ().getStringArray (screen.getResources ().getIdentifier (name + suffix, "array", screen.getPackageName ()));
	}

	// The screen's field that remembers a stream whose status could not be read.
	private Object lastBad () throws Exception
	{
		// getDeclaredField looks only at the screen's own class, so the first of these names
		// declared there is read.
		for (String field : new String[] {"lastBadHtml", "lastErrorHtml", "lastHtml", "lastTrackInfoHtml"})
		{
			try
			{
				java.lang.reflect.Field f = screen.getClass ().getDeclaredField (field);
				f.setAccessible (true);
				return f.get (screen);
			}
			catch (NoSuchFieldException e)
			{
				// another screen's name
			}
		}
		throw new AssertionError ("no field for the failing stream");
	}

	@After
	public void stop ()
	{
		host.stop ();
	}

	private void click (int id) throws Exception
	{
		screen.findViewById (id).performClick ();
		host.deliver ();
	}

	private String text (int id)
	{
		return ((TextView) screen.findViewById (id)).getText ().toString ();
	}

	private RecyclerView list ()
	{
		RecyclerView list = screen.findViewById (R.id.recycler);
		// Measuring and laying out at 1000 by 250 pixels creates view holders for the first rows;
		// findViewHolderForAdapterPosition returns null for rows not laid out.
		list.measure (View.MeasureSpec.makeMeasureSpec (1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec (250, View.MeasureSpec.EXACTLY));
		list.layout (0, 0, 1000, 250);
		return list;
	}

	@Test
	public void opensWithThePlaylistFromItsArraysAndTheFeed ()
	{
		assertEquals (screen.getString (MainActivity.TITLES[row]), screen.getSupportActionBar ().getTitle ());
		// A feed at index 3 expands into two episodes, giving 5 rows with "Episode 2" last;
		// otherwise there are 4 rows and the last title comes from the array.
		boolean feed = types[3].equals ("feed");
		assertEquals (feed ? 5 : 4, list ().getAdapter ().getItemCount ());
		assertEquals (feed ? "Episode 2" : titles[3], ((TrackListAdapter) list ().getAdapter ()).getItem (feed ? 4 : 3).title);
	}

	@Test
	public void playAndPauseFollowTheService () throws Exception
	{
		click (R.id.play);
		assertTrue (host.audio.isPlaying ());
		assertEquals (titles[0], text (R.id.track_title));
		assertEquals (View.VISIBLE, screen.findViewById (R.id.pause).getVisibility ());
		assertEquals (View.GONE, screen.findViewById (R.id.play).getVisibility ());

		click (R.id.pause);
		assertTrue (host.audio.isPaused ());
		assertEquals (View.VISIBLE, screen.findViewById (R.id.play).getVisibility ());
		View time = screen.findViewById (R.id.time_current);
		int before = time.getVisibility ();
		// Advances the main looper by 500 ms so the paused time view has changed visibility once.
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (500));
		assertFalse ("the time blinks while paused", before == time.getVisibility ());
	}

	@Test
	public void aScreenStoppedAfterItsServiceWentAwayUnbindsAndBindsAgain ()
	{
		// The screen's first bound connection; reporting it disconnected acts as if the service
		// went away, after which stop must still unbind and start must bind it again.
		android.content.ServiceConnection connection = shadowOf (screen.getApplication ()).getBoundServiceConnections ().get (0);
		connection.onServiceDisconnected (new android.content.ComponentName (screen, AudioService.class));
		controller.pause ().stop ();
		assertTrue (shadowOf (screen.getApplication ()).getUnboundServiceConnections ().contains (connection));

		controller.start ();
		assertTrue (shadowOf (screen.getApplication ()).getBoundServiceConnections ().contains (connection));
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceOrMoveTheCursor () throws Exception
	{
		// With nothing playing, next leaves the service's playlist at index 0; once playing, next
		// and previous change the service's track.
		click (R.id.next);
		assertEquals (0, host.audio.getPlaylist ().getCurrentIndex ());
		click (R.id.play);
		click (R.id.next);
		assertEquals (titles[1], host.audio.getTrackTitle ());
		click (R.id.prev);
		assertEquals (titles[0], host.audio.getTrackTitle ());
	}

	@Test
	public void shuffleTogglesFromTheButtonAndTheMenu () throws Exception
	{
		click (R.id.indicator_shuffle);
		assertEquals (screen.getString (R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast ());
		assertEquals (Playlist.PlaylistOrder.SHUFFLE, host.audio.getShuffleMode ());
		// The menu choice is stored under the key PLAYLIST_MODE in preferences named
		// AudioService.P plus "AudioActivity".
		screen.onOptionsItemSelected (new RoboMenuItem (R.id.shuffle_mode_off));
		assertEquals (Playlist.PlaylistOrder.SEQUENTIAL, host.audio.getShuffleMode ());
		assertEquals ("SEQUENTIAL", screen.getSharedPreferences (AudioService.P + "AudioActivity", 0).getString ("PLAYLIST_MODE", null));
	}

	@Test
	public void repeatCyclesOffOneTrackAllTracks () throws Exception
	{
		// Three clicks go from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
		// each of the first two.
		click (R.id.indicator_repeat);
		assertEquals (Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode ());
		assertEquals (screen.getString (R.string.repeating_current_song), ShadowToast.getTextOfLatestToast ());
		click (R.id.indicator_repeat);
		assertEquals (screen.getString (R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast ());
		click (R.id.indicator_repeat);
		assertEquals (Playlist.RepeatMode.OFF, host.audio.getRepeatMode ());
		screen.onOptionsItemSelected (new RoboMenuItem (R.id.repeat_mode_all));
		assertEquals ("ALL_TRACKS", screen.getSharedPreferences (AudioService.P + "AudioActivity", 0).getString ("REPEAT_MODE", null));
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayingTrack () throws Exception
	{
		click (R.id.play);
		SeekBar bar = screen.findViewById (R.id.seekbar);
		// fromUser is true as for a drag; the position is checked with >= because playback may
		// have moved on since the seek.
		shadowOf (bar).getOnSeekBarChangeListener ().onProgressChanged (bar, 500, true);
		shadowOf (Looper.getMainLooper ()).idle ();
		assertTrue (host.audio.getPosition () >= 500);
	}

	@Test
	public void tappingARowPlaysThatTrack () throws Exception
	{
		list ().findViewHolderForAdapterPosition (1).itemView.performClick ();
		host.deliver ();
		assertTrue (host.audio.isPlaying ());
		assertEquals (titles[1], host.audio.getTrackTitle ());
	}

	// Long-presses a row, as the list does, and returns its context menu.
	private ContextMenuBuilder longPress (int position)
	{
		// createContextMenu asks the row and its listeners to fill the menu, as a long press on
		// the list would.
		ContextMenuBuilder menu = new ContextMenuBuilder (screen);
		list ().findViewHolderForAdapterPosition (position).itemView.createContextMenu (menu);
		return menu;
	}

	private void choose (int position, int title) throws Exception
	{
		ContextMenuBuilder menu = longPress (position);
		// Picks the item whose title equals the given string resource and hands it to the screen
		// as the user's choice, then delivers.
		for (int i = 0; i < menu.size (); i++)
		{
			if (menu.getItem (i).getTitle ().equals (screen.getString (title)))
			{
				screen.onContextItemSelected (menu.getItem (i));
				host.deliver ();
				return;
			}
		}
		throw new AssertionError ("no " + screen.getString (title));
	}

	// A view of the track info dialog that shows.
	private View dialogView (int id)
	{
		java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs ();
		// Searches newest first and returns the view from the first showing dialog that has it, or
		// null.
		for (int i = shown.size () - 1; i >= 0; i--)
		{
			android.app.Dialog dialog = shown.get (i);
			if (dialog.isShowing () && dialog.findViewById (id) != null)
			{
				return dialog.findViewById (id);
			}
		}
		return null;
	}

	@Test
	public void longPressOffersTheTrackActions ()
	{
		ContextMenuBuilder menu = longPress (0);
		assertEquals (titles[0], menu.getHeaderTitle ().toString ());
		// This local array hides the titles field, which is used just above for the header.
		String[] titles = new String[menu.size ()];
		for (int i = 0; i < titles.length; i++)
		{
			titles[i] = menu.getItem (i).getTitle ().toString ();
		}
		assertArrayEquals (new String[] {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"}, titles);
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfALiveStream () throws Exception
	{
		// Keys file-descriptor sources by their offset, so metadata added for this asset matches
		// the descriptor the screen opens for it.
		DataSource.setFileDescriptorTransform ((fd, offset) -> "asset@" + offset);
		android.content.res.AssetFileDescriptor asset = screen.getAssets ().openFd (name + "/" + files[0]);
		DataSource source = DataSource.toDataSource (asset.getFileDescriptor (), asset.getStartOffset (), asset.getLength ());
		ShadowMediaMetadataRetriever.addMetadata (source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata (source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		choose (0, R.string.audio_context_menu_track_info);
		assertEquals (titles[0], ((TextView) dialogView (R.id.title_text)).getText ().toString ());
		assertEquals ("The Band", ((TextView) dialogView (R.id.artist_text)).getText ().toString ());
		assertEquals ("1999", ((TextView) dialogView (R.id.year_text)).getText ().toString ());
		// No album was added, so its row is hidden.
		assertEquals (View.GONE, dialogView (R.id.album_text).getVisibility ());

		// Track 2 is the live stream; its title and status lines come from the host's reply.
		choose (2, R.string.audio_context_menu_track_info);
		assertTrue (((TextView) dialogView (R.id.title_text)).getText ().toString ().contains ("Morning News"));
		String status = ((TextView) dialogView (R.id.shoutcast_text)).getText ().toString ();
		assertTrue (status, status.contains ("online") && status.contains ("Listeners: 12 (9 unique)") && status.contains ("128 kbps"));
	}

	@Test
	public void aFailedStatusFetchClosesTheProgressAndSaysSo () throws Exception
	{
		// With the host stopped the status fetch fails, so the progress dialog must close, a toast
		// must show and the stream's file must be kept in the field lastBad finds.
		host.stop ();
		choose (2, R.string.audio_context_menu_track_info);
		assertEquals (screen.getString (R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast ());
		assertFalse (ShadowDialog.getLatestDialog ().isShowing ());
		assertEquals (files[2], lastBad ());
	}

	@Test
	public void aTrackBecomesTheNotificationSoundThroughBothPermissions () throws Exception
	{
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService (Context.APP_OPS_SERVICE);
		// MODE_ERRORED for write settings makes the screen ask first; its positive button must
		// open the system settings screen for a result.
		shadowOf (appOps).setMode (AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid (), screen.getPackageName (), AppOpsManager.MODE_ERRORED);
		choose (0, R.string.audio_context_menu_notification_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog ();
		assertEquals (screen.getString (R.string.write_settings_permission_request), ((TextView) ask.findViewById (android.R.id.message)).getText ().toString ());
		ask.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
		shadowOf (Looper.getMainLooper ()).idle ();
		ShadowActivity.IntentForResult settings = shadowOf (screen).getNextStartedActivityForResult ();
		assertEquals (Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction ());

		shadowOf (appOps).setMode (AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid (), screen.getPackageName (), AppOpsManager.MODE_ALLOWED);
		// Returning with the op allowed moves on to the storage permission, answered as granted
		// with request code 2; deliver then lets the sound be set.
		shadowOf (screen).receiveResult (settings.intent, Activity.RESULT_OK, null);
		assertEquals (Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf (screen).getLastRequestedPermission ().requestedPermissions[0]);
		screen.onRequestPermissionsResult (2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host.deliver ();

		assertNotNull (Settings.System.getString (screen.getContentResolver (), Settings.System.NOTIFICATION_SOUND));
		shadowOf (screen.getApplication ()).grantPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A live stream cannot become the alarm sound, so the toast formats the alarm sound name
		// into its message.
		choose (2, R.string.audio_context_menu_alarm_sound);
		assertEquals (screen.getString (R.string.unable_to_set_live_stream, screen.getString (R.string.alarm_sound)), ShadowToast.getTextOfLatestToast ());
	}

	@Test
	public void shareSendsWhatIsListenedTo () throws Exception
	{
		// Sharing a row sends its title and file; sharing from the options menu while playing
		// sends the title alone.
		choose (2, R.string.audio_context_menu_share);
		Intent send = shadowOf (screen).getNextStartedActivity ();
		assertEquals (Intent.ACTION_SEND, send.getAction ());
		assertEquals ("Listening to " + titles[2] + " " + files[2], send.getStringExtra (Intent.EXTRA_TEXT));

		click (R.id.play);
		assertTrue (shadowOf (screen).clickMenuItem (R.id.share));
		assertEquals ("Listening to " + titles[0], shadowOf (screen).getNextStartedActivity ().getStringExtra (Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsRefreshesAndFindsTheCurrentTrack () throws Exception
	{
		click (R.id.play);
		assertTrue (shadowOf (screen).clickMenuItem (R.id.stop));
		host.deliver ();
		assertTrue (host.audio.isStopped ());

		// The refresh item is looked up on the toolbar's menu and exists only when index 3 is a
		// feed.
		android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById (R.id.toolbar)).getMenu ().findItem (R.id.refresh);
		assertEquals ("refresh only for a list that expands", types[3].equals ("feed"), refresh != null);
		if (refresh != null)
		{
			shadowOf (screen).clickMenuItem (R.id.refresh);
			// The action view stays expanded as progress while the feed reloads and collapses once
			// deliver has run.
			assertTrue (refresh.isActionViewExpanded ());
			host.deliver ();
			assertFalse ("the progress ends when the list is expanded", refresh.isActionViewExpanded ());
		}

		assertTrue (shadowOf (screen).clickMenuItem (R.id.goto_current_track));
		assertEquals (screen.getString (R.string.no_current_track), ShadowToast.getTextOfLatestToast ());
	}

	@Test
	public void recreationKeepsTheTrackInfoAndTheListPosition () throws Exception
	{
		choose (2, R.string.audio_context_menu_track_info);
		String status = ((TextView) dialogView (R.id.shoutcast_text)).getText ().toString ();
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById (R.id.recycler)).getLayoutManager ();
		// Scrolling so row 3 is on top and idling 100 ms lets the layout settle; a first fully
		// visible row above 0 proves the list moved.
		rows.scrollToPositionWithOffset (3, 0);
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (100));
		int first = rows.findFirstCompletelyVisibleItemPosition ();
		assertTrue (first > 0);

		// Recreation replaces the activity instance, so screen is read again; the track info
		// dialog must show the same status and the old first row must still be in view.
		controller.recreate ();
		screen = controller.get ();
		host.deliver ();

		assertTrue (ShadowDialog.getLatestDialog ().isShowing ());
		assertEquals (status, ((TextView) dialogView (R.id.shoutcast_text)).getText ().toString ());
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (100));
		rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById (R.id.recycler)).getLayoutManager ();
		assertTrue (first + " in " + rows.findFirstCompletelyVisibleItemPosition () + ".." + rows.findLastCompletelyVisibleItemPosition (), rows.findFirstCompletelyVisibleItemPosition () <= first && first <= rows.findLastCompletelyVisibleItemPosition ());
	}

	@Test
	public void recreationWhileAnAssetIsReadEndsItsProgress () throws Exception
	{
		List<Runnable> reading = new ArrayList<> ();
		// Holds AsyncTasks in a list so the asset read for track info is still pending when the
		// screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor (reading::add);
		choose (0, R.string.audio_context_menu_track_info);
		int before = reading.size ();

		controller.recreate ();
		screen = controller.get ();
		// Only tasks queued from the recreation on are run, copied first because running them may
		// add to the list that subList views.
		new ArrayList<> (reading.subList (before, reading.size ())).forEach (Runnable::run);
		host.deliver ();

		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs ())
		{
			assertFalse (dialog instanceof android.app.ProgressDialog && dialog.isShowing ());
		}
	}
}
