/*
 * Runnable that removes dialog 3, clears the pending task and item, fills the track info fields
 * with the item's title and description and blanks the rest, then shows dialog 2.
 */
package com.zennerel.lagunatalpilihan;

final class Audio219443PlainTrackInfo implements Runnable {
  final AudioItem track;
  
  final Audio219443 activity;
  
  Audio219443PlainTrackInfo(Audio219443 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = track.title;
    activity.trackInfoYear = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoArtist = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
