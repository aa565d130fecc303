/*
 * Ends a failed track-info request by closing dialog 3 and showing a long toast about it, without
 * opening dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236812TrackInfoErrorRunnable implements Runnable {
    final Audio236812 activity;

    Audio236812TrackInfoErrorRunnable(Audio236812 activity) {
        this.activity = activity;
    }

    @Override
    final public void run() {
    	activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
