/*
 * Plain mutable holder for a track's artist, album and year strings.
 */
package com.zennerel.lagunatalpilihan;

/**
 * A track's tags as TrackInfoCallback delivers them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
