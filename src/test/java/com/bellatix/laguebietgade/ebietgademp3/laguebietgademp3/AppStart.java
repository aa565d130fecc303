/*
 * Runs as a Robolectric test with native graphics. It resolves the activity, starts AndroidHost's
 * local server, takes the activity through setup and lets the services it started run. It then
 * prints every visible non-empty text depth-first and draws the decor view into a PNG.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The app's start (README): opens the launcher as Android's launcher does, or the activity named
// by -Dactivity, with Android's part done by AndroidHost, prints the texts it shows and saves a
// picture of it to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start () throws Exception
	{
		Context context = RuntimeEnvironment.getApplication ();
		// An empty property means the launcher activity; a name without a dot is taken as a class
		// in the app's package, so a bare name X becomes the package name plus ".X".
		String name = System.getProperty ("activity", "");
		Intent intent = name.isEmpty ()
			? context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ())
			: new Intent ().setClassName (context, name.contains (".") ? name : context.getPackageName () + "." + name);
		Class<? extends Activity> type = Class.forName (intent.getComponent ().getClassName ()).asSubclass (Activity.class);
		AndroidHost host = new AndroidHost ().serve ();
		Activity activity = Robolectric.buildActivity (type, intent).setup ().get ();
		// Runs the services the activity started during setup, so the screen shows their results
		// before it is read.
		host.deliver ();
		View root = activity.getWindow ().getDecorView ();

		System.out.println ("== " + type.getSimpleName ());
		print (root);

		// The bitmap takes the decor view's size, which setup has already laid out.
		Bitmap bitmap = Bitmap.createBitmap (root.getWidth (), root.getHeight (), Bitmap.Config.ARGB_8888);
		root.draw (new Canvas (bitmap));
		try (FileOutputStream out = new FileOutputStream ("target/screen.png"))
		{
			bitmap.compress (Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println ("== picture: target/screen.png");
		host.stop ();
	}

	static void print (View view)
	{
		// A view that is not visible hides its whole subtree, so it is skipped before its text or
		// its children are read.
		if (view.getVisibility () != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText ().length () > 0)
		{
			System.out.println (((TextView) view).getText ());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount (); i++)
			{
				print (((ViewGroup) view).getChildAt (i));
			}
		}
	}
}
