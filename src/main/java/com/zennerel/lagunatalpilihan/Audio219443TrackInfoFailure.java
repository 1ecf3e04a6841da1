package com.zennerel.lagunatalpilihan;

import android.widget.Toast;

final class Audio219443TrackInfoFailure implements Runnable {
  final Audio219443 activity;
  
  Audio219443TrackInfoFailure(Audio219443 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
