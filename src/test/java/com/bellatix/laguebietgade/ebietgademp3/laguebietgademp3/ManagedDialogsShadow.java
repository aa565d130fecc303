/*
 * Makes an activity's dialog calls under Robolectric run the real Activity code instead of
 * ShadowActivity's versions. Each override forwards to the reflector interface below, whose
 * @Direct methods reach the real Activity implementation on the shadowed object. The one-argument
 * showDialog passes a null bundle to the two-argument form, so both forms take the same path.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// The host's part: Android's own managed dialogs (prepared on every show, dismissed on remove,
// kept across recreation), where Robolectric's ShadowActivity keeps its own simpler ones.
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity
{
	/**
	 * Robolectric injects the shadowed activity here, and every forward uses it as the receiver.
	 */
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ActivityDialogs
	{
		@Direct
		boolean showDialog (int id, Bundle args);

		@Direct
		void dismissDialog (int id);

		@Direct
		void removeDialog (int id);
	}

	@Implementation
	@Override
	protected void showDialog (int id)
	{
		showDialog (id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog (int id, Bundle args)
	{
		return reflector (ActivityDialogs.class, activity).showDialog (id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog (int id)
	{
		reflector (ActivityDialogs.class, activity).dismissDialog (id);
	}

	@Implementation
	@Override
	protected void removeDialog (int id)
	{
		reflector (ActivityDialogs.class, activity).removeDialog (id);
	}
}
