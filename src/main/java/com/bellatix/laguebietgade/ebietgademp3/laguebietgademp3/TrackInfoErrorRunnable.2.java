package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

/**
 * Runnable reporting failure: removes dialog 3, then shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio236806 activity;

    TrackInfoErrorRunnable(Audio236806 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
