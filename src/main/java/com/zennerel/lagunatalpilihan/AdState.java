/*
 * Plain int constants for the interstitial ad flow's states; the class holds only these constants,
 * and its private constructor keeps it from being instantiated.
 */
package com.zennerel.lagunatalpilihan;

/**
 * States of the interstitial ad flow, as InterstitialHelperBase.getAdState() returns them.
 */
public final class AdState {
    /** No ad is loading or showing. */
    public static final int IDLE = 0;
    /** An ad is being fetched. */
    public static final int LOADING = 1;
    /** An ad is on screen. */
    public static final int SHOWING = 2;
    /** The last attempt gave no ad. */
    public static final int FAILED = 3;

    private AdState() {
    }
}
