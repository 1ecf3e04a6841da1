/*
 * A plain data holder with public, mutable fields. Its TrackType decides whether AudioService
 * opens the track from the assets or by URL. Playback compares tracks with isSameTrack; equals is
 * not overridden. The Parcel form writes the seven fields in a fixed order, and the creator reads
 * them back in that order.
 */
package com.zennerel.lagunatalpilihan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, or a URL
 * for remote files, live streams and playlist files. It is also the track's key in the audio
 * cache. Parcelable (and deliberately not Serializable, so putExtra(String, item) stays
 * unambiguous).
 */
public class AudioItem implements Parcelable {

    /**
     * Type ASSET with a null uri, title and description; album, artist and year stay null too.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType trackType;

    /**
     * album, artist and year are not set here and start as null.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = type;
    }

    /**
     * The shared "no item" sentinel. Its uri is null, so it is the same track as nothing, not even
     * itself.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a remote audio file can be downloaded into the cache; assets are local already and a
     * live stream has no end.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * A remote file or a live stream has a URL worth adding to share text; an asset path has not.
     */
    public boolean hasShareableUrl() {
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * Same uri, type and title. Null, or an item without uri (such as empty()), matches nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        // Example: two ASSET items with uri "a.mp3" and null titles match. Titles "A" and "a" do
        // not, because the comparison is case-sensitive.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Null-safe form of isSameTrack(AudioItem): false when either item is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        // A null type is written as null, and the creator maps it back to null instead of calling
        // valueOf.
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String description = in.readString();
            String type = in.readString();
            // The constructor sets four fields and the other three are assigned after it. valueOf
            // throws if the name is not a TrackType constant.
            AudioItem item = new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null);
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
