/*
 * Lazy-holder singleton. Class initialisation of Holder runs once, so exactly one instance is
 * built, without explicit locking.
 */
package com.zennerel.lagunatalpilihan;

/**
 * App-wide singleton, created once when the Application starts (AndromoApplication.onCreate).
 */
public final class AppManager {

    private AppManager() {
    }

    /** Creates the instance on first use of Holder.INSTANCE. */
    public static final class Holder {
        public static final AppManager INSTANCE = new AppManager();
    }
}
