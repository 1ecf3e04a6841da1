/*
 * On a failed lookup, closes dialog 3 and shows a long toast; no other activity field is touched.
 */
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
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
