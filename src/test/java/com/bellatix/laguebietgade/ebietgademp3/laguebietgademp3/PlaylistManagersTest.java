/*
 * Runs the same four scenarios against each of thirteen playlist manager IntentServices, which are
 * chosen by a two-digit number and loaded by class name. Before each test a local HTTP server
 * serves whatever the feed field holds at /feed.xml, and after each test it is stopped. A test
 * sets a source playlist through the manager's static setter and delivers intents by calling
 * onHandleIntent directly. It then reads the outcome from the broadcasts the application shadow
 * recorded and from the static getter.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The 13 playlist managers, driven by the intents their screens send.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Shared package prefix for class names, actions and extra keys, ending in a dot so that names
	 * can be appended directly.
	 */
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";
	/**
	 * Two RSS 2.0 items whose enclosures point back to the test host and port, so the expanded
	 * track URIs can be compared exactly.
	 */
	static final String FEED = "<rss version=\"2.0\"><channel><title>Podcast</title>"
		+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:8642/e1.wav\" type=\"audio/wav\"/></item>"
		+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:8642/e2.wav\" type=\"audio/wav\"/></item>"
		+ "</channel></rss>";

	/**
	 * Each array becomes the constructor argument, and the name pattern labels each run, for
	 * example Audio236804.
	 */
	@ParameterizedRobolectricTestRunner.Parameters (name = "Audio2368{0}")
	public static Collection<Object[]> managers ()
	{
		List<Object[]> list = new ArrayList<> ();
		for (String n : new String[] {"04", "05", "06", "07", "08", "09", "11", "12", "14", "15", "16", "17", "18"})
		{
			list.add (new Object[] {n});
		}
		return list;
	}

	private final String number;
	private final Application app = RuntimeEnvironment.getApplication ();
	/**
	 * A new server is bound to the fixed port 8642 for each test and released in stopServer, so
	 * runs must not overlap on that port.
	 */
	private HttpServer server;
	/**
	 * The handler reads this field on each request, so a test can change the reply by assigning it
	 * before expanding.
	 */
	private String feed = FEED;

	public PlaylistManagersTest (String number)
	{
		this.number = number;
	}

	@Before
	public void serveFeed () throws Exception
	{
		// A backlog of 0 makes the server use the system default.
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 8642), 0);
		server.createContext ("/feed.xml", exchange ->
		{
			byte[] body = feed.getBytes ("UTF-8");
			// The declared length must match the bytes written, and closing the body stream ends
			// the exchange.
			exchange.sendResponseHeaders (200, body.length);
			try (OutputStream out = exchange.getResponseBody ())
			{
				out.write (body);
			}
		});
		server.start ();
	}

	@After
	public void stopServer ()
	{
		server.stop (0);
	}

	private IntentService manager () throws Exception
	{
		// Each call builds and creates a fresh service, so anything a later request needs must
		// outlast the instance, as the playlist behind current() and the saved files do.
		return (IntentService) Robolectric.buildIntentService (Class.forName (P + "Audio2368" + number + "_PlaylistManager").asSubclass (IntentService.class)).create ().get ();
	}

	// The manager's static playlist getter (no argument) or setter (one Playlist argument).
	private Method accessor (int parameters) throws Exception
	{
		// Takes the first static method in reflection order that matches: for 0 parameters it must
		// return Playlist, and for 1 its parameter must be a Playlist. If no method matches, the
		// AssertionError fails the test.
		for (Method m : Class.forName (P + "Audio2368" + number + "_PlaylistManager").getDeclaredMethods ())
		{
			if (Modifier.isStatic (m.getModifiers ()) && m.getParameterCount () == parameters
				&& (parameters == 0 ? m.getReturnType () == Playlist.class : m.getParameterTypes ()[0] == Playlist.class))
			{
				m.setAccessible (true);
				return m;
			}
		}
		throw new AssertionError ("no playlist accessor");
	}

	private Playlist current () throws Exception
	{
		// The accessor is static, so it is invoked with a null receiver.
		return (Playlist) accessor (0).invoke (null);
	}

	private Intent request (String action)
	{
		// For number "05" and action "LOAD" this gives P +
		// "Audio236805.PlaylistManager.action.LOAD".
		return new Intent (P + "Audio2368" + number + ".PlaylistManager.action." + action);
	}

	private Intent expandRequest (String filename)
	{
		// The Audio236805 resource arrays are used for every manager, so all thirteen expand the
		// same track list. SAVE_AFTER_EXPANDING is what makes a PLAYLIST_SAVED broadcast follow
		// the expansion.
		return request ("EXPAND")
			.putExtra (P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio236805_track_files)
			.putExtra (P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236805_track_titles)
			.putExtra (P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236805_track_descriptions)
			.putExtra (P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236805_track_types)
			.putExtra (P + "PlaylistManager.extra.FILENAME", filename)
			.putExtra (P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	}

	// As a screen does before EXPAND: an empty list with the screen's key as the source.
	private void setSource () throws Exception
	{
		Playlist.PlaylistExpander source = new Playlist.PlaylistExpander (app);
		// For number 05 the key is "Audio236805/playlist", and the folder later asserted is
		// "Audio236805".
		source.key = "Audio2368" + number + "/playlist";
		accessor (1).invoke (null, source.build ());
	}

	private List<Intent> broadcasts (String name)
	{
		List<Intent> found = new ArrayList<> ();
		// Broadcasts accumulate across the whole test in the order they were sent, so counts and
		// indexes include earlier requests of the same name.
		for (Intent intent : shadowOf (app).getBroadcastIntents ())
		{
			if ((P + "Audio2368" + number + ".PlaylistManager.broadcast." + name).equals (intent.getAction ()))
			{
				found.add (intent);
			}
		}
		return found;
	}

	private String status (Intent broadcast)
	{
		return broadcast.getStringExtra (P + "PlaylistManager.extra.STATUS");
	}

	private void handle (IntentService service, Intent intent) throws Exception
	{
		// onHandleIntent is protected. Calling it this way runs the work on the test thread, so
		// its broadcasts exist before the assertions read them.
		Method m = IntentService.class.getDeclaredMethod ("onHandleIntent", Intent.class);
		m.setAccessible (true);
		m.invoke (service, intent);
	}

	@Test
	public void expandSavesAFileThatALaterLoadReadsBack () throws Exception
	{
		setSource ();
		handle (manager (), expandRequest ("list.json"));

		assertEquals (1, broadcasts ("PLAYLIST_EXPANDED").size ());
		assertEquals (1, broadcasts ("PLAYLIST_SAVED").size ());
		Playlist expanded = current ();
		// two assets and the live stream, then the feed's two episodes
		assertEquals (5, expanded.size ());
		// Index 4 is the feed's second item, after the three entries from the resource arrays.
		assertEquals ("Episode 2", expanded.getItem (4).title);
		assertEquals ("http://127.0.0.1:8642/e1.wav", expanded.getTrackUri (3));
		assertEquals ("Audio2368" + number, expanded.folder);

		// The cast passes null as the single argument; a bare null would be taken as a null
		// varargs array.
		accessor (1).invoke (null, (Object) null);
		handle (manager (), request ("LOAD").putExtra (P + "PlaylistManager.extra.FILENAME", "list.json"));

		assertEquals (1, broadcasts ("PLAYLIST_LOADED").size ());
		Playlist loaded = current ();
		assertEquals (5, loaded.size ());
		assertTrue (loaded.hasSameOrder (expanded));
		assertTrue (loaded.isSameAs (expanded));

		// SAVE writes the loaded playlist under a new name, and the count reaches 2 because the
		// save from the expansion is still recorded.
		handle (manager (), request ("SAVE").putExtra (P + "PlaylistManager.extra.FILENAME", "copy.json"));
		assertEquals (2, broadcasts ("PLAYLIST_SAVED").size ());
		assertTrue (new File (app.getFilesDir (), "copy.json").exists ());
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded () throws Exception
	{
		handle (manager (), request ("LOAD").putExtra (P + "PlaylistManager.extra.FILENAME", "none.json"));
		// With no file present, the first PLAYLIST_NOT_LOADED broadcast carries NOT_FOUND.
		assertEquals ("NOT_FOUND", status (broadcasts ("PLAYLIST_NOT_LOADED").get (0)));

		setSource ();
		handle (manager (), expandRequest ("old.json"));
		// Backdates the file by two days (2 × 86,400,000 ms = 172,800,000 ms). The LOAD that
		// follows must report STALE in the second NOT_LOADED broadcast.
		assertTrue (new File (app.getFilesDir (), "old.json").setLastModified (System.currentTimeMillis () - 2 * 86400000L));
		handle (manager (), request ("LOAD").putExtra (P + "PlaylistManager.extra.FILENAME", "old.json"));
		assertEquals ("STALE", status (broadcasts ("PLAYLIST_NOT_LOADED").get (1)));
		assertEquals (0, broadcasts ("PLAYLIST_LOADED").size ());
	}

	@Test
	public void aBadFeedEndsTheExpansionWithAnError () throws Exception
	{
		// The server now answers with HTML, which is not an RSS feed.
		feed = "<html>not a feed";
		setSource ();
		handle (manager (), expandRequest ("list.json"));

		assertEquals (0, broadcasts ("PLAYLIST_EXPANDED").size ());
		assertEquals ("ERROR_EXPANDING", status (broadcasts ("ERROR").get (0)));
		// A playlist must still be set after the failed expansion.
		assertNotNull (current ());
	}

	@Test
	public void cancelStopsTheNextExpansion () throws Exception
	{
		setSource ();
		IntentService service = manager ();
		// The CANCEL goes through onStartCommand before the EXPAND is handled. The test expects
		// the expansion to end with CANCELLED_EXPANDING and no save.
		service.onStartCommand (request ("CANCEL"), 0, 1);
		handle (service, expandRequest ("list.json"));

		assertEquals (0, broadcasts ("PLAYLIST_EXPANDED").size ());
		assertEquals (1, broadcasts ("ERROR").size ());
		assertEquals ("CANCELLED_EXPANDING", status (broadcasts ("ERROR").get (0)));
		assertEquals (0, broadcasts ("PLAYLIST_SAVED").size ());
	}
}
