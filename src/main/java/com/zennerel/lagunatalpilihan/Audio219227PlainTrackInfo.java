package com.zennerel.lagunatalpilihan;

final class Audio219227PlainTrackInfo implements Runnable {
    final Audio219227 this$0;
    final AudioItem val$track;

    Audio219227PlainTrackInfo(Audio219227 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfo = null;
        // Shows the same dialog as the fetched-info path, but always with blank artist, album,
        // year and shoutcast fields.
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
