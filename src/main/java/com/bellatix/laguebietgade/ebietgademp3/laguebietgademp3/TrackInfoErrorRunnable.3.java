package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio236811 owner;

    TrackInfoErrorRunnable(Audio236811 owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and shows a toast instead of the detail dialog.
     */
    @Override
    public final void run() {
        Audio236811 activity = owner;
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
