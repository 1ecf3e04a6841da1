package com.zennerel.lagunatalpilihan;

final class Audio219443ShoutcastListener implements ShoutcastInfoTask.ResultListener {
  final AudioItem item;
  
  final Audio219443 outer;
  
  Audio219443ShoutcastListener(Audio219443 paramAudio219443, AudioItem paramAudioItem) {
    outer = paramAudio219443;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo paramTrackResult) { outer.showTrackInfo(item, paramTrackResult); }
  
  @Override
  public final void onRawHtml(String paramString, int paramInt) {
    // Only HTML reported with code -3 or -1 is stored in lastRawHtml. Any other code leaves it
    // unchanged.
    switch (paramInt) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    outer.lastRawHtml = paramString;
  }
}
