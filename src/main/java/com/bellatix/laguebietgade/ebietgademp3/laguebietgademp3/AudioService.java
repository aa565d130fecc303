/*
 * Drives one MediaPlayer at a time through the tracks of a Playlist that a bound screen sets.
 * Commands arrive as started intents whose actions the getters hand out; play() builds a fresh
 * player and prepares it asynchronously, onPrepared starts it, and onCompletion or NEXT moves the
 * playlist's cursor and then plays or stops. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it, so screens can follow playback from broadcasts
 * alone.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the playlist a screen hands it with MediaPlayer: assets from assets/<folder>/<file>,
 * remote files (from the audio cache where it has them) and live streams by URL. Screens bind to it and send it the actions it hands out;
 * it tells them what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";
	static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";

	// Where the next prepared track starts playing, in ms.
	public int startIndex;

	private boolean autoPlay;
	// A PAUSE that came while the track prepared: it is not started when it is prepared.
	private boolean pauseWhenPrepared;
	private Playlist playlist;
	/**
	 * Non-null from play() until the next release(); play() is the only place one is created.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String title = "";
	/**
	 * Echoed in every STATE_CHANGED; a command without the PLAYER_TYPE extra keeps the last value.
	 */
	private int playerType;

	public String getPlayAction ()
	{
		return P + "audio.action.PLAY";
	}

	public String getPauseAction ()
	{
		return P + "audio.action.PAUSE";
	}

	public String getStopAction ()
	{
		return P + "audio.action.STOP";
	}

	public String getPreviousAction ()
	{
		return P + "audio.action.PREVIOUS";
	}

	public String getNextAction ()
	{
		return P + "audio.action.NEXT";
	}

	public Playlist getPlaylist ()
	{
		return playlist;
	}

	// With auto-play on, the list's current track starts playing at once.
	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
		// A current index of -1 means no track is chosen, so nothing starts even with auto-play
		// on.
		if (autoPlay && playlist != null && playlist.getCurrentIndex () != -1)
		{
			play (playlist.getCurrentIndex ());
		}
	}

	public void setAutoPlay (boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState ()
	{
		return state;
	}

	public boolean isPlaying ()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused ()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped ()
	{
		return state == PlaybackState.Stopped;
	}

	// A live stream is playing or about to.
	public boolean isStreaming ()
	{
		AudioItem item = getCurrentItem ();
		return state != PlaybackState.Stopped && item != null && item.type.isLive ();
	}

	public boolean hasTrack ()
	{
		return state != PlaybackState.Stopped && getCurrentItem () != null;
	}

	// -1 when no track is prepared.
	public int getPosition ()
	{
		// Only Playing and Paused have a prepared player to ask, so the other states answer -1.
		return isPlaying () || isPaused () ? player.getCurrentPosition () : -1;
	}

	public int getDuration ()
	{
		return isPlaying () || isPaused () ? player.getDuration () : -1;
	}

	public void seekTo (int position)
	{
		if (isPlaying () || isPaused ())
		{
			player.seekTo (position);
			// Screens learn of the jump from POSITION_CHANGED, which carries the requested
			// position in ms.
			sendBroadcast (broadcast ("POSITION_CHANGED").putExtra (P + "extra.SEEK_POSITION", position));
		}
	}

	public String getTrackTitle ()
	{
		return title;
	}

	public AudioItem getCurrentItem ()
	{
		return playlist == null ? null : playlist.getCurrentItem ();
	}

	public Playlist.RepeatMode getRepeatMode ()
	{
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode (Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistOrder getShuffleMode ()
	{
		return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder<> (this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent == null ? null : intent.getAction ();

		// Without a playlist every action is ignored; START_NOT_STICKY means a killed service is
		// not restarted to replay commands.
		if (action != null && playlist != null)
		{
			playerType = intent.getIntExtra (EXTRA_PLAYER_TYPE, playerType);
			int current = playlist.getCurrentIndex ();

			if (action.equals (getPlayAction ()))
			{
				// TRACK_INDEX defaults to the current track; a -1 here, as when no track is
				// current, falls back to the first track.
				int index = intent.getIntExtra (EXTRA_TRACK_INDEX, current);
				// play on the paused track goes on where it stopped
				if (isPaused () && index == current)
				{
					player.start ();
					setState (PlaybackState.Playing);
				}
				else
				{
					play (index == -1 ? 0 : index);
				}
			}
			else if (action.equals (getPauseAction ()) && isPlaying ())
			{
				player.pause ();
				setState (PlaybackState.Paused);
			}
			else if (action.equals (getPauseAction ()) && state == PlaybackState.Preparing)
			{
				// Pausing during Preparing only sets the flag; onPrepared then stays Paused
				// without starting, and a later PLAY on that index resumes through player.start().
				pauseWhenPrepared = true;
			}
			else if (action.equals (getStopAction ()))
			{
				stop ();
			}
			else if (action.equals (getNextAction ()))
			{
				playlist.advance (Playlist.AdvanceReason.MANUAL);
				// current is the index before advancing, so playOrStop can tell whether advance
				// moved the cursor.
				playOrStop (current);
			}
			else if (action.equals (getPreviousAction ()))
			{
				playlist.moveToPrevious ();
				// Unlike NEXT, this always plays whatever index moveToPrevious leaves, even if it
				// did not move.
				play (playlist.getCurrentIndex ());
			}
		}
		return START_NOT_STICKY;
	}

	// Plays the list's new current track; a cursor that stayed at the end stops playback.
	private void playOrStop (int previous)
	{
		int index = playlist.getCurrentIndex ();

		// Example: on the last of five tracks, if advance leaves the index at 4, playback stops;
		// with ALL_TRACKS the index it lands on plays even when unchanged, so a one-track list
		// repeats.
		if (index != previous || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS)
		{
			play (index);
		}
		else
		{
			stop ();
		}
	}

	private void play (int index)
	{
		// Releasing first keeps only one MediaPlayer alive, and clearing the flag keeps a pause
		// meant for the old track from holding the new one.
		release ();
		pauseWhenPrepared = false;
		playlist.setCurrentIndex (index);
		AudioItem item = playlist.getCurrentItem ();
		if (item == null)
		{
			stop ();
			return;
		}

		title = item.title;
		player = new MediaPlayer ();
		player.setAudioStreamType (AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener (this);
		player.setOnCompletionListener (this);
		player.setOnErrorListener (this);
		try
		{
			if (item.isAsset ())
			{
				// Assets are read from playlist.folder/uri inside the APK; the descriptor is
				// closed once setDataSource returns.
				try (AssetFileDescriptor file = getAssets ().openFd (playlist.folder + "/" + item.uri))
				{
					player.setDataSource (file.getFileDescriptor (), file.getStartOffset (), file.getLength ());
				}
			}
			else
			{
				// a copy in the audio cache plays instead of the remote file
				String cached = AudioCacheMap.filePathFor (item.uri);
				player.setDataSource (new File (cached).exists () ? cached : item.uri);
			}
			// State and track broadcasts go out before prepareAsync, so screens show the new title
			// while it prepares.
			setState (PlaybackState.Preparing);
			sendBroadcast (broadcast ("TRACK_CHANGED"));
			sendBroadcast (broadcast ("NOW_PLAYING_TEXT_CHANGED").putExtra (P + "extra.NOW_PLAYING_TEXT", title));
			player.prepareAsync ();
		}
		catch (Exception e)
		{
			// Any failure to set the source, such as a missing asset, ends in fail(): the player
			// is released, the state becomes Stopped, and an ERROR broadcast names the track.
			fail (item.title + ": " + e.getMessage ());
		}
	}

	@Override
	public void onPrepared (MediaPlayer mp)
	{
		if (startIndex > 0)
		{
			// startIndex applies to one preparation only; it is reset here whether or not it was
			// used.
			mp.seekTo (startIndex);
		}
		startIndex = 0;
		if (pauseWhenPrepared)
		{
			setState (PlaybackState.Paused);
			return;
		}
		mp.start ();
		setState (PlaybackState.Playing);
	}

	@Override
	public void onCompletion (MediaPlayer mp)
	{
		int current = playlist.getCurrentIndex ();

		// ONE_TRACK replays the same index; other modes advance as NEXT does.
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
		{
			play (current);
		}
		else
		{
			playlist.advance (Playlist.AdvanceReason.MANUAL);
			playOrStop (current);
		}
	}

	@Override
	public boolean onError (MediaPlayer mp, int what, int extra)
	{
		fail (title + ": playback error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and advance the list.
		return true;
	}

	private void fail (String message)
	{
		release ();
		setState (PlaybackState.Stopped);
		sendBroadcast (broadcast ("ERROR").putExtra (P + "extra.ERROR_MESSAGE", message));
	}

	private void stop ()
	{
		release ();
		setState (PlaybackState.Stopped);
	}

	private void release ()
	{
		if (player != null)
		{
			player.release ();
			player = null;
		}
	}

	private void setState (PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			// The playlist carries the state too, so whoever holds it sees the same state without
			// a broadcast.
			playlist.playbackState = state;
		}
		// CURRENT_ITEM is null when there is no playlist; otherwise the item travels as a
		// Parcelable.
		sendBroadcast (broadcast ("STATE_CHANGED")
			.putExtra (P + "extra.STATE", state.name ())
			.putExtra (EXTRA_PLAYER_TYPE, playerType)
			.putExtra (P + "extra.CURRENT_ITEM", getCurrentItem ()));
	}

	private static Intent broadcast (String name)
	{
		return new Intent (P + "broadcast." + name).addCategory (Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onDestroy ()
	{
		release ();
		super.onDestroy ();
	}
}
