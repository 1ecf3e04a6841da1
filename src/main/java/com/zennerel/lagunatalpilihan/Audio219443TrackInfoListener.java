/*
 * Callback bound to one Audio219443 track. When the lookup answers, it removes dialog 3, fills the
 * activity's track info fields, always blanks shoutcast and resets the scroll offset, then shows
 * dialog 2. The task and pending item are cleared first, so the activity holds no unfinished
 * request.
 */
package com.zennerel.lagunatalpilihan;

final class Audio219443TrackInfoListener implements TrackInfoCallback {
  final AudioItem track;
  
  final Audio219443 activity;
  
  Audio219443TrackInfoListener(Audio219443 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    // The title and description always come from the item.
    activity.trackInfoTitle = track.title;
    // A null TrackInfo still shows dialog 2, with artist, album and year set to empty strings so
    // no earlier values remain.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoAlbum = "";
      activity.trackInfoArtist = "";
      activity.trackInfoYear = "";
    } 
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    activity.trackInfoScrollY = 0;
    // Set before showDialog(2), so the flag is already true while that dialog is built.
    activity.showingTrackInfo = true;
    activity.pendingTrackInfoItem = null;
    activity.showDialog(2);
  }
}
