package com.zennerel.lagunatalpilihan;

final class Audio219443PlainTrackInfo implements Runnable {
  final AudioItem item;
  
  final Audio219443 outer;
  
  Audio219443PlainTrackInfo(Audio219443 paramAudio219443, AudioItem paramAudioItem) {
    outer = paramAudio219443;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoYear = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoArtist = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
