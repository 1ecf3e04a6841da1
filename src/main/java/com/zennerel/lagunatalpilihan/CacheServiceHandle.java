/*
 * Declares the per-uri cache operations and holds no code of its own. The id and fromUri
 * parameters both name the same key, the track's uri as Playlist.getUri returns it. getItem,
 * getStatus and getPath answer an unknown uri with an empty record, NONE or "".
 */
package com.zennerel.lagunatalpilihan;

/**
 * The cache API: one record per uri (see CacheItem). AudioCacheMap holds the records;
 * AudioCacheService implements the same calls by forwarding them to its map.
 */
public interface CacheServiceHandle {

    /**
     * Told about every status set on a record.
     */
    interface CacheListener {
        /**
         * Gets the uri whose status was set, along with the new status.
         */
        void onStatusChanged(String id, CacheItem.CacheItemState status);
    }

    /** The record of a uri; CacheItem.empty() for a uri the cache does not hold. */
    CacheItem getItem(String id);

    /** The folder that holds the downloaded files. */
    String getCacheDirPath();

    /** The listener for status changes; null for none. */
    void setListener(CacheListener listener);

    /** The setters add a record for a uri the cache does not hold yet. */
    void setProgress(String id, int progress);

    void setProgressStatus(String id, int progress, CacheItem.CacheItemState status);

    void setStatus(String id, CacheItem.CacheItemState status);

    void setPath(String id, String path);

    /**
     * The flag isCached checks; it can stay set while the record's state follows the player.
     */
    void setDownloaded(String id, boolean downloaded);

    /** The cache holds a record for the uri. */
    boolean contains(String fromUri);

    /** The cache holds a record for the uri and its file is marked downloaded. */
    boolean isCached(String fromUri);

    /** The record's state; NONE for a uri the cache does not hold. */
    CacheItem.CacheItemState getStatus(String fromUri);

    /** The record's file path; "" when none is set. */
    String getPath(String fromUri);

    /** A short name for the uri to show to the user. */
    String getDisplayName(String fromUri);

    /** The path of the uri's own file in the cache folder. */
    String generatePath(String fromUri);
}
