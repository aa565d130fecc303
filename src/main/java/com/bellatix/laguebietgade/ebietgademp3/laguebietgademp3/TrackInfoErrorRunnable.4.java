package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio236815 owner;

    TrackInfoErrorRunnable(Audio236815 audio236815) {
        owner = audio236815;
    }

    /**
     * Toast needs a thread with a Looper, so run this on the main thread.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
