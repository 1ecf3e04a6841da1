/*
 * Single-method callback that hands over a track's tag info.
 */
package com.zennerel.lagunatalpilihan;

/**
 * Delivers a non-stream track's tag info; the info may be null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
