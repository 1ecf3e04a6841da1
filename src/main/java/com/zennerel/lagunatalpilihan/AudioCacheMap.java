/*
 * An in-memory table of download records keyed by uri string, which also derives where each file
 * goes on disk. Setters create a record when needed and report state changes to one optional
 * listener. Getters never create records and fall back to an empty item, NONE or "" for unknown
 * uris. There are two encodings: writeTo/readFrom for the file used by AudioCacheSaver and
 * AudioCacheLoader, and the Parcel form for intents. Both write the count and then the entries in
 * insertion order.
 */
package com.zennerel.lagunatalpilihan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The records of the audio cache, one CacheItem per uri, in the order they were added. It is
 * Parcelable so that AudioCacheService can hand it to AudioCacheSaver and get it back from
 * AudioCacheLoader; the listener is not part of it and has to be set again on a copy.
 */
public class AudioCacheMap implements CacheServiceHandle, Parcelable {

    /** A shared map with no records. AudioCacheService never writes into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Subfolder of the app's cache folder that holds the downloaded files. */
    private static final String CACHE_FOLDER = "audio_cache";

    /**
     * LinkedHashMap keeps insertion order, so writeTo and writeToParcel emit records in that order
     * and both readers re-insert them the same way.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * setListener replaces this rather than adding to it; null turns notifications off.
     */
    private CacheServiceHandle.CacheListener listener;

    public AudioCacheMap() {
    }

    // The record of a uri, added when missing.
    private CacheItem obtainItem(final String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    /**
     * Only state changes notify the listener; setProgress, setPath and setDownloaded change the
     * record silently.
     */
    private void notifyStatus(final String id, final CacheItem.CacheItemState status) {
        if (listener != null) {
            listener.onStatusChanged(id, status);
        }
    }

    @Override
    public CacheItem getItem(final String id) {
        final CacheItem item = items.get(id);
        // An unknown uri gets CacheItem.empty() instead of null, and no record is added.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder under the app's cache folder, taken from the application context stored at start
     * (ConnectionChecker.init).
     */
    @Override
    public String getCacheDirPath() {
        // Computed on each call and never created here, so the folder may not exist yet; this
        // needs AppSetup.init to have run first.
        return new File(ConnectionChecker.getAppContext().getCacheDir(), CACHE_FOLDER).getAbsolutePath();
    }

    @Override
    public void setListener(final CacheServiceHandle.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String id, final int progress) {
        // Creates the record if needed, so a progress update for an unknown uri adds that uri.
        obtainItem(id).progress = progress;
    }

    @Override
    public void setProgressStatus(final String id, final int progress, final CacheItem.CacheItemState status) {
        final CacheItem item = obtainItem(id);
        item.progress = progress;
        item.state = status;
        // Notifies after both fields are set, so the listener sees the new progress along with the
        // status.
        notifyStatus(id, status);
    }

    @Override
    public void setStatus(final String id, final CacheItem.CacheItemState status) {
        obtainItem(id).state = status;
        notifyStatus(id, status);
    }

    @Override
    public void setPath(final String id, final String path) {
        obtainItem(id).path = path;
    }

    @Override
    public void setDownloaded(final String id, final boolean downloaded) {
        obtainItem(id).downloaded = downloaded;
    }

    @Override
    public boolean contains(final String fromUri) {
        // True for any record, even one not yet downloaded; isCached is the narrower test.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheItemState getStatus(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // NONE stands for a uri with no record.
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    @Override
    public String getPath(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // An empty string, not null, for an unknown uri.
        return item != null ? item.path : "";
    }

    /**
     * The last segment of the uri's path, for example "remote.wav"; the whole uri when it has
     * none.
     */
    @Override
    public String getDisplayName(final String fromUri) {
        final String name = Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : fromUri;
    }

    /**
     * A file in the cache folder named by a name-based UUID of the uri, so the same uri always gets
     * the same file and different uris get different ones.
     */
    @Override
    public String generatePath(final String fromUri) {
        // nameUUIDFromBytes builds a version 3 UUID from the MD5 of the uri's UTF-8 bytes; the
        // file name has no extension.
        final String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        // Builds a path only; no file or folder is created.
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    /**
     * Writes the records for AudioCacheSaver: their count, then each uri with its record's fields.
     */
    void writeTo(final DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            // The state is stored by enum name, so renaming a CacheItemState constant makes older
            // files fail valueOf in readFrom.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            // writeUTF accepts at most 65535 encoded bytes per string, which bounds the lengths of
            // the uri and the path.
            out.writeUTF(item.path);
        }
    }

    /**
     * Reads what writeTo wrote, for AudioCacheLoader.
     */
    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // Fields are read in exactly writeTo's order; a change to either method has to be mirrored
        // in the other.
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String id = in.readUTF();
            final CacheItem item = new CacheItem();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            // Records go straight into items, so loading makes no listener calls.
            map.items.put(id, item);
        }
        return map;
    }

    protected AudioCacheMap(final Parcel in) {
        // Mirrors writeToParcel: the count, then each uri followed by its CacheItem's own parcel
        // form.
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String id = in.readString();
            items.put(id, CacheItem.CREATOR.createFromParcel(in));
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets getParcelableExtra rebuild the map on the receiving side.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
