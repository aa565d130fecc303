package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part that Robolectric leaves out: a running AudioService that the screens bind to,
 * the services the app starts run as Android would run them, and the servers the tracks name on
 * this machine (127.0.0.1:8642: a podcast feed, a live stream with its status page, remote files).
 */
final class AndroidHost
{
	static final String FEED = "<rss version=\"2.0\"><channel><title>Podcast</title>"
		+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:8642/e1.wav\" type=\"audio/wav\"/></item>"
		+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:8642/e2.wav\" type=\"audio/wav\"/></item>"
		+ "</channel></rss>";
	static final String STATUS = "<html><body>12,1,30,100,9,128,Morning News</body></html>";

	final Application app = RuntimeEnvironment.getApplication ();
	final AudioService audio;
	private HttpServer server;

	AndroidHost ()
	{
		// Robolectric's MediaPlayer plays any source as one second of sound
		ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (1000, 0));
		ShadowEnvironment.setExternalStorageState (android.os.Environment.MEDIA_MOUNTED);
		audio = Robolectric.buildService (AudioService.class).create ().get ();
		shadowOf (app).setComponentNameAndServiceForBindService (new ComponentName (app, AudioService.class), audio.onBind (null));
	}

	AndroidHost serve () throws IOException
	{
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 8642), 0);
		server.createContext ("/", exchange ->
		{
			String path = exchange.getRequestURI ().getPath ();
			byte[] body = path.equals ("/feed.xml") ? FEED.getBytes ("UTF-8") : path.equals ("/7.html") ? STATUS.getBytes ("UTF-8") : new byte[1000];
			exchange.getResponseHeaders ().add ("Content-Type", path.endsWith (".wav") || path.equals ("/live") ? "audio/wav" : "text/html");
			exchange.sendResponseHeaders (200, body.length);
			try (OutputStream out = exchange.getResponseBody ())
			{
				out.write (body);
			}
		});
		server.start ();
		return this;
	}

	void stop ()
	{
		if (server != null)
		{
			server.stop (0);
		}
	}

	// Runs what the app started until nothing is left: AudioService gets its commands, the
	// other services handle their intents.
	void deliver () throws ClassNotFoundException
	{
		for (shadowOf (Looper.getMainLooper ()).idle (); ; shadowOf (Looper.getMainLooper ()).idle ())
		{
			Intent intent = shadowOf (app).getNextStartedService ();
			if (intent == null)
			{
				return;
			}
			Class<?> type = Class.forName (intent.getComponent ().getClassName ());
			if (type == AudioService.class)
			{
				audio.onStartCommand (intent, 0, 1);
			}
			else if (IntentService.class.isAssignableFrom (type))
			{
				Robolectric.buildIntentService (type.asSubclass (IntentService.class), intent).create ().handleIntent ();
			}
		}
	}
}
