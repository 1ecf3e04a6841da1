package com.zennerel.lagunatalpilihan;

import android.widget.Toast;

final class Audio219443TrackInfoFailure implements Runnable {
  final Audio219443 outer;
  
  Audio219443TrackInfoFailure(Audio219443 paramAudio219443) {
    outer = paramAudio219443;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
