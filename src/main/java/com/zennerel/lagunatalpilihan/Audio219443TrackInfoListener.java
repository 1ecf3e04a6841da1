package com.zennerel.lagunatalpilihan;

final class Audio219443TrackInfoListener implements TrackInfoCallback {
  final AudioItem item;
  
  final Audio219443 outer;
  
  Audio219443TrackInfoListener(Audio219443 paramAudio219443, AudioItem paramAudioItem) {
    outer = paramAudio219443;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    // The title and description always come from the item.
    outer.trackInfoTitle = item.title;
    // A null TrackInfo still shows dialog 2, with artist, album and year set to empty strings so
    // no earlier values remain.
    if (paramTrackInfo != null) {
      outer.trackInfoArtist = paramTrackInfo.artist;
      outer.trackInfoAlbum = paramTrackInfo.album;
      outer.trackInfoYear = paramTrackInfo.year;
    } else {
      Audio219443 audio219443 = outer;
      String str = "";
      audio219443.trackInfoAlbum = str;
      audio219443.trackInfoArtist = str;
      audio219443.trackInfoYear = str;
    } 
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackInfoItem = null;
    outer.showDialog(2);
  }
}
