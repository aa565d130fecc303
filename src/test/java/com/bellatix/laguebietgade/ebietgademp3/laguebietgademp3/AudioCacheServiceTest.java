/*
 * Tests the audio cache service against a local HTTP server that setup starts on a free port. The
 * server counts every request and serves 1000 zero bytes, labelled as HTML for /page and as
 * audio/wav for any other path. For /slow.wav it holds back the rest of the body until the test
 * releases it. Each test sends action intents straight to onStartCommand, then runs every intent
 * service that was started through runStartedServices, and reads the newest broadcast of each kind
 * with last. Cache files left by earlier tests are deleted first, so checks on whether a file
 * exists start from an empty directory.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// AudioCacheService as its callers start it. Robolectric does not run the services it
// starts in turn, so the test does that host's part.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by action names, extra keys and broadcast actions; send and last append names
	 * such as "AudioCache.action.DOWNLOAD" or "extra.FROM_URI" to it.
	 */
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";
	private final Application app = RuntimeEnvironment.getApplication ();
	/**
	 * A second download of a cached song is proven to skip the network when this count stays at
	 * one.
	 */
	private final AtomicInteger fetches = new AtomicInteger ();
	/**
	 * The server counts this down once the first 1000 bytes of /slow.wav are flushed, so the
	 * cancel test knows the download is under way.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch (1);
	/**
	 * Holds back the rest of /slow.wav until the test counts it down; the server waits at most 5
	 * seconds either way.
	 */
	private final CountDownLatch rest = new CountDownLatch (1);
	private HttpServer server;
	private String base;

	@Before
	public void serve () throws Exception
	{
		// listFiles returns null when the directory does not exist yet; in that case the loop runs
		// over an empty array.
		for (File old : new File (AudioCacheMap.directory ()).listFiles () == null ? new File[0] : new File (AudioCacheMap.directory ()).listFiles ())
		{
			old.delete ();
		}
		// Port 0 lets the system choose a free port, so base is built from the port actually
		// bound.
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		server.createContext ("/", exchange ->
		{
			fetches.incrementAndGet ();
			boolean page = exchange.getRequestURI ().getPath ().equals ("/page");
			exchange.getResponseHeaders ().add ("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			// A response length of 0 makes the body chunked with no fixed length, which lets
			// /slow.wav send part of its body and the rest later.
			exchange.sendResponseHeaders (200, 0);
			try (OutputStream out = exchange.getResponseBody ())
			{
				out.write (new byte[1000]);
				if (exchange.getRequestURI ().getPath ().equals ("/slow.wav"))
				{
					// The flush pushes the first chunk to the client before blocking, so the
					// downloader is already reading when the latch opens.
					out.flush ();
					firstChunkSent.countDown ();
					rest.await (5, TimeUnit.SECONDS);
					out.write (new byte[100000]);
				}
			}
			catch (InterruptedException e)
			{
				// The handler may only throw IOException, so an interrupted wait is rethrown
				// unchecked.
				throw new RuntimeException (e);
			}
		});
		server.start ();
		base = "http://127.0.0.1:" + server.getAddress ().getPort ();
	}

	@After
	public void stop ()
	{
		server.stop (0);
	}

	private AudioCacheService cacheService ()
	{
		// The service is only created, not started or bound; every command reaches it through
		// send.
		return Robolectric.buildService (AudioCacheService.class).create ().get ();
	}

	private void send (AudioCacheService service, String action, String extra, String value)
	{
		// startId is always 1 here, and each intent carries exactly one string extra.
		service.onStartCommand (new Intent (P + "AudioCache.action." + action).putExtra (P + "extra." + extra, value), 0, 1);
	}

	// Runs the services started so far, as Android would, and returns their names in order.
	private List<String> runStartedServices () throws Exception
	{
		List<String> ran = new ArrayList<> ();
		// getNextStartedService removes each intent as it returns it, so the loop also runs
		// services started by the ones it runs, until none are left.
		for (Intent intent; (intent = shadowOf (app).getNextStartedService ()) != null; )
		{
			Class<? extends IntentService> type = Class.forName (intent.getComponent ().getClassName ()).asSubclass (IntentService.class);
			Robolectric.buildIntentService (type, intent).create ().handleIntent ();
			// Intents without a FILENAME extra give entries ending in "null".
			ran.add (type.getSimpleName () + " " + intent.getStringExtra (P + "extra.FILENAME"));
			// Idling after each service delivers what it posted to the main thread before the next
			// one runs, which keeps the order of saves and loads.
			shadowOf (Looper.getMainLooper ()).idle ();
		}
		return ran;
	}

	/**
	 * Searches from the end, so the newest broadcast with that name wins; returns null when there
	 * is none.
	 */
	private Intent last (String name)
	{
		List<Intent> sent = shadowOf (app).getBroadcastIntents ();
		for (int i = sent.size () - 1; i >= 0; i--)
		{
			if ((P + "AudioCache.broadcast." + name).equals (sent.get (i).getAction ()))
			{
				return sent.get (i);
			}
		}
		return null;
	}

	@Test
	public void downloadFetchesOnceAndRefusesAPage () throws Exception
	{
		AudioCacheService service = cacheService ();
		String song = base + "/song.wav";

		send (service, "DOWNLOAD", "FROM_URI", song);
		runStartedServices ();
		assertEquals (song, last ("DOWNLOADED").getStringExtra (P + "extra.FROM_URI"));
		assertTrue (service.isItemCached (song));
		assertEquals (1000, new File (service.getFilePath (song)).length ());
		assertTrue (service.getFilePath (song).startsWith (service.getCacheDirectory ()));

		// A song that is already cached is answered at once with ALREADY_IN_CACHE, and nothing is
		// started or fetched.
		send (service, "DOWNLOAD", "FROM_URI", song);
		assertEquals (song, last ("ALREADY_IN_CACHE").getStringExtra (P + "extra.FROM_URI"));
		assertTrue (runStartedServices ().isEmpty ());
		assertEquals (1, fetches.get ());

		String page = base + "/page";
		// /page comes back as text/html, so the error message names that type, no file is left on
		// disk and the item's state is ERROR.
		send (service, "DOWNLOAD", "FROM_URI", page);
		runStartedServices ();
		assertTrue (last ("ERROR").getStringExtra (P + "extra.ERROR_MESSAGE").contains ("text/html"));
		assertEquals (page, last ("ERROR").getStringExtra (P + "extra.FILE"));
		assertFalse (service.isItemCached (page));
		assertFalse (new File (service.getFilePath (page)).exists ());
		assertEquals (CacheItem.CacheState.ERROR, service.getItemStatus (page));
	}

	@Test
	public void deleteRemovesTheCachedFile () throws Exception
	{
		AudioCacheService service = cacheService ();
		String song = base + "/song.wav";
		send (service, "DOWNLOAD", "FROM_URI", song);
		runStartedServices ();
		String path = service.getFilePath (song);

		// AsyncTask work now runs inline on the calling thread, so the delete ends inside send and
		// idle delivers its result.
		ShadowPausedAsyncTask.overrideExecutor (Runnable::run);
		send (service, "DELETE", "FROM_URI", song);
		shadowOf (Looper.getMainLooper ()).idle ();

		assertFalse (new File (path).exists ());
		assertEquals (path, last ("DELETED").getStringExtra (P + "extra.TO_PATH"));
		assertFalse (service.isItemCached (song));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported () throws Exception
	{
		AudioCacheService service = cacheService ();
		String song = base + "/song.wav";
		send (service, "DOWNLOAD", "FROM_URI", song);
		runStartedServices ();
		String path = service.getFilePath (song);

		List<Runnable> deleting = new ArrayList<> ();
		// Delete tasks are held in a list so the service can be destroyed before the file is
		// removed; they run only after onDestroy and the services it started.
		ShadowPausedAsyncTask.overrideExecutor (deleting::add);
		send (service, "DELETE", "FROM_URI", song);
		service.onDestroy ();
		runStartedServices ();
		deleting.forEach (Runnable::run);
		shadowOf (Looper.getMainLooper ()).idle ();

		assertFalse (new File (path).exists ());
		assertEquals (path, last ("DELETED").getStringExtra (P + "extra.TO_PATH"));
	}

	@Test
	public void savedItemsComeBackInANewServiceAndASwitchSavesBeforeItLoads () throws Exception
	{
		AudioCacheService first = cacheService ();
		String song = base + "/song.wav";
		send (first, "DOWNLOAD", "FROM_URI", song);
		runStartedServices ();
		send (first, "SAVE_CACHE", "FILENAME", "a.dat");
		runStartedServices ();
		assertEquals ("a.dat", last ("SAVED").getStringExtra (P + "extra.FILENAME"));

		// A new service knows nothing of the song until it loads the saved file.
		AudioCacheService second = cacheService ();
		assertFalse (second.hasItem (song));
		send (second, "LOAD_CACHE", "FILENAME", "a.dat");
		runStartedServices ();
		assertTrue (second.isItemCached (song));
		assertEquals (first.getFilePath (song), second.getFilePath (song));

		// Switching from a.dat to b.dat must run the saver for a.dat before the loader for b.dat.
		second.switchCacheFile ("b.dat");
		List<String> ran = runStartedServices ();
		assertEquals ("AudioCacheSaver a.dat", ran.get (0));
		assertEquals ("AudioCacheLoader b.dat", ran.get (1));
	}

	@Test
	public void aCacheFileThatDoesNotExistYetIsSavedWhenTheServiceEnds () throws Exception
	{
		// Removes the file an earlier run may have left, so the switch starts with it missing.
		app.deleteFile ("new.dat");
		AudioCacheService first = cacheService ();
		first.switchCacheFile ("new.dat");
		runStartedServices ();
		String song = base + "/song.wav";
		send (first, "DOWNLOAD", "FROM_URI", song);
		runStartedServices ();
		// Destroying the service must write new.dat, which a second service then loads to find the
		// song.
		first.onDestroy ();
		runStartedServices ();
		assertTrue (app.getFileStreamPath ("new.dat").exists ());

		AudioCacheService second = cacheService ();
		send (second, "LOAD_CACHE", "FILENAME", "new.dat");
		runStartedServices ();
		assertTrue (second.isItemCached (song));
	}

	@Test
	public void cancelStopsARunningDownload () throws Exception
	{
		AudioCacheService service = cacheService ();
		String slow = base + "/slow.wav";
		service.download (slow, false, false);
		// The request is taken by hand because handleIntent would block this thread until the slow
		// body ended.
		Intent request = shadowOf (app).getNextStartedService ();
		FileDownloader downloader = Robolectric.buildIntentService (FileDownloader.class, request).create ().get ();
		// onHandleIntent is protected, so it is called by reflection on a worker thread while this
		// thread stays free to cancel.
		Method handle = IntentService.class.getDeclaredMethod ("onHandleIntent", Intent.class);
		handle.setAccessible (true);
		Thread worker = new Thread (() ->
		{
			try
			{
				handle.invoke (downloader, request);
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException (e);
			}
		});
		worker.start ();
		assertTrue (firstChunkSent.await (5, TimeUnit.SECONDS));
		// Idling delivers the progress the downloader posted, which moves the item to DOWNLOADING.
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals (CacheItem.CacheState.DOWNLOADING, service.getItemStatus (slow));

		service.cancelDownload (slow);
		// The cancel request goes to the same running downloader with startId 2, as Android
		// delivers a new intent to a service that is still running.
		downloader.onStartCommand (shadowOf (app).getNextStartedService (), 0, 2);
		// Releasing the rest of the body lets the worker finish; join waits at most 5 seconds.
		rest.countDown ();
		worker.join (5000);
		shadowOf (Looper.getMainLooper ()).idle ();

		assertEquals (CacheItem.CacheState.CANCELLED, service.getItemStatus (slow));
		assertFalse (new File (service.getFilePath (slow)).exists ());
		assertNull (last ("DOWNLOADED"));
	}
}
