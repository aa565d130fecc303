package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236808$19 implements Runnable {
	final /* synthetic */ Audio236808 this$0;

	Audio236808$19(final Audio236808 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast in place of the track-info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
