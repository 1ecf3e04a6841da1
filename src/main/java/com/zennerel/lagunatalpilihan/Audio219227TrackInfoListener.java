package com.zennerel.lagunatalpilihan;

final class Audio219227TrackInfoListener implements TrackInfoCallback {
    final Audio219227 this$0;
    final AudioItem val$track;

    Audio219227TrackInfoListener(Audio219227 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still shows the dialog. It shows the track's own title and
            // description with blank artist, album and year.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true while that dialog is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfo = null;
        this.this$0.showDialog(2);
    }
}
