/*
 * A two-valued switch with no behaviour of its own.
 */
package com.zennerel.lagunatalpilihan;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
