package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (there is no ad SDK here): no banner is ever loaded, so the ad
 * container stays empty and a refresh has nothing to reload.
 */
public final class AdController {

    private AdController() {
    }

    /** Would put the banner ad into the container; the container is left empty. */
    public static void attach(Activity activity, LinearLayout container) {
    }

    /** Would reload the ads; there are none. */
    public static void refresh() {
    }
}
