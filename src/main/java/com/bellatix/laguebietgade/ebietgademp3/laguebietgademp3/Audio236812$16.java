package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Passes a metadata fetch result for the given item back to the activity.
 */
final class Audio236812$16 implements MetadataFetchTask.Callback {
    final Audio236812 this$0;
    final AudioItem val$item;

    Audio236812$16(Audio236812 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    final public void onResult(MediaResult mediaResult) {
    	Audio236812.access$3100(this$0, val$item, mediaResult);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only codes -1 and -3 store the message on the activity. Any other code is dropped
        // without a trace.
        switch(code) {
        case -3:
        case -1:
        	this$0.errorMessage = errorMessage; // remember the error message
            break;
            default:
                break;
        }
    }
}
