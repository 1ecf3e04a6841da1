/*
 * Receives the SHOUTcast lookup's outcome for one track. A parsed result goes to the activity's
 * showTrackInfo together with that track, and raw HTML is kept on the activity for certain codes
 * only.
 */
package com.zennerel.lagunatalpilihan;

/**
 * Listener bound to one track, carried from the outer activity.
 */
final class Audio219227ShoutcastListener implements ShoutcastInfoTask.ResultListener {
    final Audio219227 activity;
    final AudioItem track;

    Audio219227ShoutcastListener(Audio219227 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.activity.showTrackInfo(this.track, result);
    }

    @Override
    public final void onRawHtml(final String html, final int code) {
        // Only codes -3 and -1 record the html into lastHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                // A later matching call overwrites the HTML stored earlier.
                this.activity.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
