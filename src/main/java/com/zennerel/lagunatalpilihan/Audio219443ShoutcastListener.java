/*
 * Per-track result listener for Audio219443's SHOUTcast lookup. A parsed result is shown through
 * showTrackInfo with the track this listener was made for, and qualifying raw HTML is kept on the
 * activity.
 */
package com.zennerel.lagunatalpilihan;

final class Audio219443ShoutcastListener implements ShoutcastInfoTask.ResultListener {
  final AudioItem track;
  
  final Audio219443 activity;
  
  Audio219443ShoutcastListener(Audio219443 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info) { activity.showTrackInfo(track, info); }
  
  @Override
  public final void onRawHtml(String html, int code) {
    // Only HTML reported with code -3 or -1 is stored in lastRawHtml. Any other code leaves it
    // unchanged.
    switch (code) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    activity.lastRawHtml = html;
  }
}
