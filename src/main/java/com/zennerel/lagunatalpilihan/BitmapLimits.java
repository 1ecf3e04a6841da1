/*
 * Two public, mutable static ints with no logic or locking; readers must treat zero as not yet
 * known.
 */
package com.zennerel.lagunatalpilihan;

/**
 * Largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout records it on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;

    private BitmapLimits() {
    }
}
