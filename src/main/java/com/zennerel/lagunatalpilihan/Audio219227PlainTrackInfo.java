/*
 * Runnable that replaces the progress dialog with the track info dialog, filling the activity's
 * trackInfo fields from the item alone. It first clears the activity's task and pending-item
 * references, so a later request starts with none left over.
 */
package com.zennerel.lagunatalpilihan;

final class Audio219227PlainTrackInfo implements Runnable {
    final Audio219227 activity;
    final AudioItem track;

    Audio219227PlainTrackInfo(Audio219227 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio219227.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfo = null;
        // Shows the same dialog as the fetched-info path, but always with blank artist, album,
        // year and shoutcast fields.
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        // Resets the stored scroll offset, so the dialog text opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio219227.DIALOG_TRACK_INFO);
    }
}
