/*
 * Keeps the application context in a static field and asks the ConnectivityManager for the active
 * network on every check, so each answer reflects the moment of the call. init must run before any
 * check or getAppContext, because until then the field is null.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network whether the app is online and whether it is on Wi-Fi.
 * The checks take no Context: init stores the application context at start (AppSetup.init).
 */
public final class ConnectionChecker {

    private static Context appContext;

    private ConnectionChecker() {
    }

    public static void init(final Context context) {
        // Stores the application context, not the one passed in, so the static field keeps no
        // activity alive beyond its life.
        appContext = context.getApplicationContext();
    }

    /**
     * The application context stored by init; AudioCacheMap finds the cache folder through it.
     */
    static Context getAppContext() {
        return appContext;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network; both checks treat that as offline.
        return manager.getActiveNetworkInfo();
    }

    /** The device has a connected network. */
    public static boolean isOnline() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The device's connected network is Wi-Fi, so queued downloads may start. */
    public static boolean isOnWifi() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
