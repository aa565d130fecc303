package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

/**
 * This removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio236814$19 implements Runnable {
    final Audio236814 this$0;

    Audio236814$19(Audio236814 audio236814) {
        this.this$0 = audio236814;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
