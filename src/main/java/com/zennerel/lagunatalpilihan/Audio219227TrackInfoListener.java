/*
 * TrackInfoCallback for one track that turns a lookup result into the track info dialog. It closes
 * the progress dialog, copies artist, album and year from the result, takes the title and
 * description from the item, and opens the info dialog. The shoutcast field is always blanked on
 * this path.
 */
package com.zennerel.lagunatalpilihan;

final class Audio219227TrackInfoListener implements TrackInfoCallback {
    final Audio219227 activity;
    final AudioItem track;

    Audio219227TrackInfoListener(Audio219227 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio219227.DIALOG_GETTING_TRACK_INFO);
        // The lookup has finished, so the activity's task reference is released.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still shows the dialog. It shows the track's own title and
            // description with blank artist, album and year.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true while that dialog is built.
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(Audio219227.DIALOG_TRACK_INFO);
    }
}
