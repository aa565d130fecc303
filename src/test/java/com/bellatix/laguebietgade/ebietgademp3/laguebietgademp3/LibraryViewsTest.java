/*
 * Runs two custom views under Robolectric without a device. One test puts a NestedScrollWebView
 * inside a parent that accepts every nested scroll, then feeds the web view a press and a drag.
 * The other draws a MaxTextureSizeLinearLayout once on a canvas that reports hardware acceleration
 * and fixed bitmap limits, then reads the static TextureLimits fields.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// NestedScrollWebView and MaxTextureSizeLinearLayout.
@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest
{
	private final Context context = RuntimeEnvironment.getApplication ();

	/**
	 * Keeps only the vertical amounts of the latest onNestedScroll call, so the assertions see
	 * what the final move reported.
	 */
	static class NestedParent extends FrameLayout
	{
		int dyConsumed, dyUnconsumed;

		NestedParent (Context context)
		{
			super (context);
		}

		@Override
		public boolean onStartNestedScroll (View child, View target, int axes)
		{
			// Accepting every axis lets the web view find this view as its nested scrolling
			// parent, which the last assertion checks.
			return true;
		}

		@Override
		public void onNestedScroll (View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
		{
			this.dyConsumed = dyConsumed;
			this.dyUnconsumed = dyUnconsumed;
		}
	}

	@Test
	public void webViewHandsTheDragPastItsTopToTheParent ()
	{
		NestedParent parent = new NestedParent (context);
		NestedScrollWebView web = new NestedScrollWebView (context, null);
		parent.addView (web);
		// Starting at scrollY 10 leaves the view only 10 pixels it can scroll up by itself.
		web.scrollTo (0, 10);

		web.onTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
		// The pointer goes from y 500 to y 530, so dy is 500 - 530 = -30.
		web.onTouchEvent (MotionEvent.obtain (0, 10, MotionEvent.ACTION_MOVE, 0, 530, 0));

		// 30 down from scrollY 10: the view takes -10, the parent gets the other -20
		assertEquals (-10, parent.dyConsumed);
		assertEquals (-20, parent.dyUnconsumed);
		assertTrue (web.hasNestedScrollingParent ());
	}

	@Test
	public void layoutRecordsTheHardwareCanvasLimitsOnce ()
	{
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout (context, null);
		layout.onDraw (new Canvas ()
		{
			@Override
			public boolean isHardwareAccelerated ()
			{
				return true;
			}

			@Override
			public int getMaximumBitmapWidth ()
			{
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight ()
			{
				return 2048;
			}
		});

		assertEquals (4096, TextureLimits.maxWidth);
		assertEquals (2048, TextureLimits.maxHeight);
		// The test expects the layout to have turned its own drawing off after taking the limits
		// on its first draw.
		assertTrue (layout.willNotDraw ());
	}
}
