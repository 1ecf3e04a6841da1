/*
 * On a failed lookup, closes the progress dialog and shows a long toast; the activity's task and
 * item fields are left as they are.
 */
package com.zennerel.lagunatalpilihan;

import android.widget.Toast;

final class Audio219227TrackInfoFailure implements Runnable {
    final Audio219227 activity;

    Audio219227TrackInfoFailure(Audio219227 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio219227.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
