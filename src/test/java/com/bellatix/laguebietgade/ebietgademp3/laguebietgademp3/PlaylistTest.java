/*
 * Builds three-track asset playlists through PlaylistExpander and checks how the cursor moves
 * under each order and repeat mode. It also tells apart the three ways of comparing lists and
 * checks which resource arrays count as expandable. The tests share no state; each builds its own
 * lists through the helper.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules of the playlist that the screens and the service rest on.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The same key, title, files and titles on every call make two built lists the same by
	 * isSameAs.
	 */
	private static Playlist playlist (Playlist.PlaylistOrder order, Playlist.RepeatMode repeat)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander ("Audio236805/playlist", "Test");
		expander.order = order;
		expander.repeatMode = repeat;
		return expander.expand (new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
			new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build ();
	}

	@Test
	public void inOrderTheCursorStopsOrWrapsAtTheEndsByRepeatMode ()
	{
		// Every RepeatMode is covered, and each mode other than ALL_TRACKS is expected to stop at
		// both ends.
		for (Playlist.RepeatMode repeat : Playlist.RepeatMode.values ())
		{
			Playlist list = playlist (Playlist.PlaylistOrder.SEQUENTIAL, repeat);
			// A fresh list's first advance is expected to land on index 0 in every mode.
			list.advance (Playlist.AdvanceReason.MANUAL);
			assertEquals (0, list.getCurrentIndex ());
			list.setCurrentIndex (2);
			list.advance (Playlist.AdvanceReason.MANUAL);
			// From index 2 of 3, ALL_TRACKS wraps to 0, while the other modes stay at 2.
			assertEquals (repeat + " past the end", repeat == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, list.getCurrentIndex ());
			list.setCurrentIndex (0);
			list.moveToPrevious ();
			assertEquals (repeat + " before the start", repeat == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0, list.getCurrentIndex ());
			list.setCurrentIndex (1);
			list.moveToPrevious ();
			assertEquals (0, list.getCurrentIndex ());
		}
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndVisitsEveryTrackOnce ()
	{
		Playlist list = playlist (Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.OFF);
		list.setCurrentIndex (1);
		// The final moveToPrevious calls return to index 1, so the shuffled order must begin at
		// the track that was current.
		list.shuffle ();

		Set<Integer> seen = new HashSet<> ();
		seen.add (list.getCurrentIndex ());
		list.advance (Playlist.AdvanceReason.MANUAL);
		seen.add (list.getCurrentIndex ());
		list.advance (Playlist.AdvanceReason.MANUAL);
		seen.add (list.getCurrentIndex ());
		assertEquals (3, seen.size ());
		int last = list.getCurrentIndex ();
		// With repeat OFF, advancing past the last shuffled track leaves the cursor where it was.
		list.advance (Playlist.AdvanceReason.MANUAL);
		assertEquals (last, list.getCurrentIndex ());
		list.moveToPrevious ();
		list.moveToPrevious ();
		assertEquals (1, list.getCurrentIndex ());
	}

	@Test
	public void sameListSameObjectAndSameOrderAreToldApart ()
	{
		Playlist one = playlist (Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist two = playlist (Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);

		assertTrue (one.isSameAs (two));
		// Two lists built separately with identical content pass isSameAs but fail isEqualTo.
		assertFalse (one.isEqualTo (two));
		assertTrue (one.hasSameOrder (two));
		assertFalse (one.isSameAs (null));
		assertFalse (one.isSameAs (new Playlist.PlaylistExpander ("Audio236806/playlist", "Other").build ()));

		// The two independent shuffles may or may not agree, so the test only requires
		// hasSameOrder to match what the three advances showed.
		one.order = two.order = Playlist.PlaylistOrder.SHUFFLE;
		one.shuffle ();
		two.shuffle ();
		boolean same = true;
		for (int i = 0; i < 3; i++)
		{
			one.advance (Playlist.AdvanceReason.MANUAL);
			two.advance (Playlist.AdvanceReason.MANUAL);
			same &= one.getCurrentIndex () == two.getCurrentIndex ();
		}
		assertEquals (same, one.hasSameOrder (two));
	}

	@Test
	public void expandableOnlyWithAFeedTrack ()
	{
		assertTrue (Playlist.isExpandable (RuntimeEnvironment.getApplication (), R.array.Audio236805_track_types, R.array.Audio236805_track_files));
		// Passing the titles array where the track types belong must give false.
		assertFalse (Playlist.isExpandable (RuntimeEnvironment.getApplication (), R.array.Audio236805_track_titles, R.array.Audio236805_track_files));
	}
}
