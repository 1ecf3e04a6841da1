/*
 * Holds one cache record as four public, mutable fields and moves it between components as a
 * Parcelable. writeToParcel writes downloaded, state, progress and path in that order, and the
 * Parcel constructor reads them back in the same order; the state travels as its enum name.
 */
package com.zennerel.lagunatalpilihan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of the audio cache, kept per uri by AudioCacheMap: whether its file is downloaded,
 * its cache or play state, its stored progress and the path of its file in the cache folder.
 */
public class CacheItem implements Parcelable {

    /**
     * The states a record goes through. QUEUED waits for a Wi-Fi download; DOWNLOADING,
     * DOWNLOADED, CANCELLED and ERROR follow the downloader; READY means the file is (or was) in
     * place; PLAYING, STREAMING, PAUSED and STOPPED mirror the player for this uri. Receivers of
     * AudioCacheService.ACTION_STATUS get the constant's name.
     */
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Kept apart from state, so the file can stay marked present while state follows the player.
     */
    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    /**
     * Empty string rather than null by default, so a new record already has no path set.
     */
    public String path = "";

    public CacheItem() {
    }

    /**
     * A record with nothing cached, answered for a uri the cache does not hold. Each call makes a
     * new one, so a caller writing into it changes no other record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    protected CacheItem(final Parcel in) {
        // Fields must be read in the order writeToParcel wrote them; changing one side alone
        // shifts every later value.
        downloaded = in.readInt() != 0;
        // valueOf throws IllegalArgumentException for a name it does not know.
        state = CacheItemState.valueOf(in.readString());
        progress = in.readInt();
        path = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Booleans go as the ints 1 or 0; the reader takes any nonzero value as true.
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(state.name());
        dest.writeInt(progress);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(final Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(final int size) {
            return new CacheItem[size];
        }
    };
}
