package com.zennerel.lagunatalpilihan;

/**
 * Listener bound to one track, carried from the outer activity.
 */
final class Audio219227ShoutcastListener implements ShoutcastInfoTask.ResultListener {
    final Audio219227 this$0;
    final AudioItem val$track;

    Audio219227ShoutcastListener(Audio219227 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$track = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$track, result);
    }

    @Override
    public final void onRawHtml(final String errorMessage, final int status) {
        // Only statuses -3 and -1 record the message into lastHtml. All other statuses are
        // ignored.
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastHtml = errorMessage;
                return;
            default:
                return;
        }
    }
}
