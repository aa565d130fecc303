/*
 * Tests the playback service directly: each action comes from the service's own getters, goes to
 * onStartCommand, and the main looper is idled before the state and the newest broadcast of each
 * kind are checked. Every test starts from a created service holding a two-track asset playlist,
 * and Robolectric's player treats any source as one second long. Remote tracks get their own
 * timing or failure registered by URL before they are played. The ringtone tests run
 * SetRingtoneService as an intent service and read its last broadcast.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// AudioService and SetRingtoneService, driven by the intents the screens send.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Broadcast actions are this prefix plus "broadcast." and a name such as STATE_CHANGED.
	 */
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";
	private final Application app = RuntimeEnvironment.getApplication ();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithTwoAssets ()
	{
		// the host's part: Robolectric's MediaPlayer plays any source as one second of sound
		ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (1000, 0));
		service = Robolectric.buildService (AudioService.class).create ().get ();
		playlist = list ("asset", "morning.wav", "evening.wav");
		service.setPlaylist (playlist);
	}

	/**
	 * The file names fill both of the first two columns, so each track's title is its file name,
	 * as the getTrackTitle checks show; the third column is all nulls.
	 */
	private static Playlist list (String type, String... files)
	{
		String[] types = new String[files.length];
		java.util.Arrays.fill (types, type);
		return new Playlist.PlaylistExpander ("Audio236805/playlist", "Test")
			.expand (files, files, new String[files.length], types).build ();
	}

	private void send (String action, int index)
	{
		Intent intent = new Intent (action);
		// An index of -1 adds no TRACK_INDEX extra, leaving the service on its current track.
		if (index != -1)
		{
			intent.putExtra (P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand (intent, 0, 1);
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	private Intent lastBroadcast (String name)
	{
		List<Intent> sent = shadowOf (app).getBroadcastIntents ();
		for (int i = sent.size () - 1; i >= 0; i--)
		{
			if ((P + "broadcast." + name).equals (sent.get (i).getAction ()))
			{
				return sent.get (i);
			}
		}
		// Unlike the cache test's lookup, a missing broadcast fails the test here.
		throw new AssertionError ("no " + name);
	}

	@Test
	public void bindingReturnsTheServiceThatPlaysPausesResumesAndStops ()
	{
		// The binder returned for START holds this very service instance.
		assertSame (service, ((ServiceBinder<?>) service.onBind (new Intent (P + "audio.action.START"))).serviceReference.get ());

		send (service.getPlayAction (), 1);
		assertEquals ("Playing", lastBroadcast ("STATE_CHANGED").getStringExtra (P + "extra.STATE"));
		assertEquals ("evening.wav", service.getTrackTitle ());
		assertEquals ("evening.wav", ((AudioItem) lastBroadcast ("STATE_CHANGED").getParcelableExtra (P + "extra.CURRENT_ITEM")).uri);
		assertEquals (AudioService.PlaybackState.Playing, playlist.playbackState);

		send (service.getPauseAction (), -1);
		assertEquals ("Paused", lastBroadcast ("STATE_CHANGED").getStringExtra (P + "extra.STATE"));
		send (service.getPlayAction (), 1);
		assertTrue (service.isPlaying ());

		service.seekTo (500);
		assertEquals (500, lastBroadcast ("POSITION_CHANGED").getIntExtra (P + "extra.SEEK_POSITION", -1));

		send (service.getStopAction (), -1);
		assertTrue (service.isStopped ());
		// Once stopped, the position reads -1.
		assertEquals (-1, service.getPosition ());
	}

	@Test
	public void aPauseWhileTheTrackPreparesKeepsItPausedUntilPlay ()
	{
		String url = "http://127.0.0.1:8642/e1.wav";
		// MediaInfo here is a 1000 ms track that takes 150 ms to prepare, so a pause sent at once
		// finds it still Preparing, and 300 ms later it reports Paused.
		ShadowMediaPlayer.addMediaInfo (DataSource.toDataSource (url), new ShadowMediaPlayer.MediaInfo (1000, 150));
		service.setPlaylist (list ("remote", url));

		send (service.getPlayAction (), 0);
		send (service.getPauseAction (), -1);
		assertEquals (AudioService.PlaybackState.Preparing, service.getPlaybackState ());
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (300));
		assertEquals ("Paused", lastBroadcast ("STATE_CHANGED").getStringExtra (P + "extra.STATE"));

		send (service.getPlayAction (), -1);
		assertTrue (service.isPlaying ());
	}

	@Test
	public void trackEndsAndNextFollowTheRepeatMode ()
	{
		send (service.getPlayAction (), 1);
		// Calling onCompletion acts as if the player reached the end; on the last track with OFF
		// the service stops.
		service.onCompletion (null);
		assertTrue ("OFF stops after the last track", service.isStopped ());

		service.setRepeatMode (Playlist.RepeatMode.ONE_TRACK);
		send (service.getPlayAction (), 1);
		service.onCompletion (null);
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals ("ONE_TRACK plays it again", 1, playlist.getCurrentIndex ());
		assertTrue (service.isPlaying ());

		service.setRepeatMode (Playlist.RepeatMode.ALL_TRACKS);
		// From index 1 ALL_TRACKS wraps to 0, and previous from 0 wraps back to 1.
		service.onCompletion (null);
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals ("ALL_TRACKS wraps", 0, playlist.getCurrentIndex ());
		send (service.getPreviousAction (), -1);
		assertEquals (1, playlist.getCurrentIndex ());

		service.setRepeatMode (Playlist.RepeatMode.OFF);
		// With OFF, next from the last track stops, while previous then plays index 0.
		send (service.getNextAction (), -1);
		assertTrue ("next past the end stops", service.isStopped ());
		send (service.getPreviousAction (), -1);
		assertEquals (0, playlist.getCurrentIndex ());
		assertTrue (service.isPlaying ());

		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle ();
		send (service.getNextAction (), -1);
		assertEquals ("the shuffled order goes on to the other track", 1, playlist.getCurrentIndex ());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReportedAsAnError ()
	{
		String url = "http://127.0.0.1:8642/missing.wav";
		// Opening this URL throws, which must become an ERROR broadcast and a stopped service.
		ShadowMediaPlayer.addException (DataSource.toDataSource (url), new IOException ("unreachable"));
		service.setPlaylist (list ("remote", url));

		send (service.getPlayAction (), 0);

		assertTrue (lastBroadcast ("ERROR").getStringExtra (P + "extra.ERROR_MESSAGE").contains ("unreachable"));
		assertTrue (service.isStopped ());
	}

	private static byte[] readAll (InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read (buffer)) != -1; )
		{
			out.write (buffer, 0, n);
		}
		return out.toByteArray ();
	}

	private Intent ringtone (String file)
	{
		// Asks for a notification sound from the named file in the Audio236805 folder; the action
		// of the last broadcast tells the outcome.
		Intent intent = new Intent (app, SetRingtoneService.class)
			.putExtra (SetRingtoneService.AUDIO_ITEM, new AudioItem ("Morning", "", file, AudioItem.Type.ASSET))
			.putExtra (SetRingtoneService.AUDIO_FOLDER, "Audio236805")
			.putExtra (SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		Robolectric.buildIntentService (SetRingtoneService.class, intent).create ().handleIntent ();
		List<Intent> sent = shadowOf (app).getBroadcastIntents ();
		return sent.get (sent.size () - 1);
	}

	@Test
	public void anAssetBecomesTheNotificationSoundAndAMissingOneIsAnError () throws IOException
	{
		assertEquals (SetRingtoneService.RINGTONE_SET, ringtone ("morning.wav").getAction ());
		// The notification sound setting holds a content URI whose bytes must equal the asset's.
		Uri sound = Uri.parse (Settings.System.getString (app.getContentResolver (), Settings.System.NOTIFICATION_SOUND));
		try (InputStream copy = app.getContentResolver ().openInputStream (sound); InputStream asset = app.getAssets ().open ("Audio236805/morning.wav"))
		{
			assertArrayEquals (readAll (asset), readAll (copy));
		}

		// A file missing from the folder ends in an ERROR broadcast.
		assertEquals (SetRingtoneService.ERROR, ringtone ("none.wav").getAction ());
	}
}
