package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.os.Handler;
import android.os.Looper;

// Runs a tick every half second on the main thread between start and stop: the screens blink
// the current time with it while paused.
public class BlinkController
{
	private final Handler handler = new Handler (Looper.getMainLooper ());
	private final Runnable tick;
	private final Runnable repeat = new Runnable ()
	{
		@Override
		public void run ()
		{
			tick.run ();
			handler.postDelayed (this, 500);
		}
	};

	public BlinkController (Runnable tick)
	{
		this.tick = tick;
	}

	public void start ()
	{
		handler.removeCallbacks (repeat);
		handler.post (repeat);
	}

	public void stop ()
	{
		handler.removeCallbacks (repeat);
	}
}
