package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236812$19 implements Runnable {
    final Audio236812 this$0;

    Audio236812$19(Audio236812 activity) {
        this$0 = activity;
    }

    @Override
    final public void run() {
    	this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
