/*
 * WebView that passes vertical touch drags to a nested scrolling parent through
 * NestedScrollingChildHelper, so a parent layout can take part of each drag before and after the
 * page scrolls. onTouchEvent starts a nested scroll on down and stops it on up, cancel or a second
 * pointer. During moves it keeps lastMotionY and nestedOffsetY, which adjust later events by the
 * distance the view has moved in the window, so drags are measured in steady coordinates.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

// WebView that takes part in nested scrolling.
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName ();
	private NestedScrollingChildHelper childHelper;
	/**
	 * Y position of the previous event, less any parent shift, used to work out each move's delta.
	 */
	private int lastMotionY;
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	/**
	 * Total distance the view has shifted in the window during the current gesture.
	 */
	private int nestedOffsetY;

	public NestedScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initHelper ();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initHelper ();
	}

	private void initHelper ()
	{
		// The support library helper does the nested scrolling work.
		childHelper = new NestedScrollingChildHelper (this);

		// Nested scrolling is on from the start, so startNestedScroll can find a parent.
		setNestedScrollingEnabled (true);
	}

	@Override
	public boolean dispatchNestedFling (float velocityX, float velocityY, boolean consumed)
	{
		return childHelper.dispatchNestedFling (velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling (float velocityX, float velocityY)
	{
		return childHelper.dispatchNestedPreFling (velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll (int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll (dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll (int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll (dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent ()
	{
		return childHelper.hasNestedScrollingParent (0);
	}

	@Override
	public boolean isNestedScrollingEnabled ()
	{
		return childHelper.isNestedScrollingEnabled ();
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Copy of the event that is shifted and passed to the WebView on moves, then recycled.
		MotionEvent vtev = MotionEvent.obtain (event);

		int action = event.getActionMasked ();

		// A new gesture starts with no shift.
		if (action == MotionEvent.ACTION_DOWN)
		{
			nestedOffsetY = 0;
		}

		// Y is read before the offset is applied, so deltas use the raw position.
		int y = (int)event.getY ();

		event.offsetLocation (0, nestedOffsetY);
		vtev.offsetLocation (0, nestedOffsetY);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastMotionY = y;

				startNestedScroll (SCROLL_AXIS_VERTICAL);

				return super.onTouchEvent (event);
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Positive when the finger moves up, meaning the content should scroll down.
				int deltaY = lastMotionY - y;

				// The helper fills its third array with what a parent consumed before the view
				// scrolls and its fourth with the view's window shift. The code takes the y value
				// of the first off deltaY and applies the second to the copied event and
				// nestedOffsetY.
				if (dispatchNestedPreScroll (0, deltaY, scrollOffset, scrollConsumed))
				{
					deltaY -= scrollOffset[1];

					vtev.offsetLocation (0, scrollConsumed[1]);

					nestedOffsetY += scrollConsumed[1];
				}

				int oldY = getScrollY ();

				lastMotionY = y - scrollConsumed[1];

				// The scroll is clamped at the top only. With oldY 10 and deltaY -25, scrollY is
				// 0, dyConsumed is -10 and the remaining -15 goes to the parent.
				int scrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = scrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				if (dispatchNestedScroll (0, dyConsumed, 0, dyUnconsumed, scrollConsumed))
				{
					// If the parent moved the view, lastMotionY and the offset are adjusted by
					// that shift, so the next delta does not count it twice.
					lastMotionY -= scrollConsumed[1];

					vtev.offsetLocation(0, scrollConsumed[1]);

					nestedOffsetY += scrollConsumed[1];
				}

				boolean result = super.onTouchEvent (vtev);

				vtev.recycle ();

				return result;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				stopNestedScroll();

				return super.onTouchEvent (event);
		}

		// Any other action gets no WebView handling and reports the event as not handled.
		return false;
	}

	@Override
	public void setNestedScrollingEnabled (boolean enabled)
	{
		childHelper.setNestedScrollingEnabled (enabled);
	}

	@Override
	public boolean startNestedScroll (int axes)
	{
		return childHelper.startNestedScroll (axes, 0);
	}

	@Override
	public void stopNestedScroll ()
	{
		childHelper.stopNestedScroll (0);
	}
}
