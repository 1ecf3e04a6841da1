package com.zennerel.lagunatalpilihan;

import android.widget.Toast;

final class Audio219227TrackInfoFailure implements Runnable {
    final Audio219227 this$0;

    Audio219227TrackInfoFailure(Audio219227 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
