package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808$16 implements HtmlFetchTask.FetchListener {
	final /* synthetic */ Audio236808 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio236808$16(final Audio236808 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onFetched(TrackMetadata metadata) {
		Audio236808.access$3100(this.this$0, this.val$item, metadata);
	}

	@Override
	public final void onError(String errorString, int resourceId) {
		// Only resource ids -3 and -1 keep the error text. Every other code discards it.
		switch (resourceId) {
		case -3:
		case -1:
			this.this$0.lastErrorHtml = errorString;
		default:
			break;
		}
	}
}
