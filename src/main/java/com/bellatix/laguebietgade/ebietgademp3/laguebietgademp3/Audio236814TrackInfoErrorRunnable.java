/*
 * Closes dialog 3 and shows a long toast that track info could not be got; it takes no item and
 * changes no track-info field.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236814TrackInfoErrorRunnable implements Runnable {
    final Audio236814 activity;

    Audio236814TrackInfoErrorRunnable(Audio236814 audio236814) {
        this.activity = audio236814;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
