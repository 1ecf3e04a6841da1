/*
 * Holds one ServiceManager for the whole process, created lazily without locks.
 */
package com.zennerel.lagunatalpilihan;

/**
 * App-wide singleton for the services, created once when the Application starts
 * (AndromoApplication.onCreate).
 */
public final class ServiceManager {

    private ServiceManager() {
    }

    /** Creates the instance on first use of Holder.INSTANCE. */
    public static final class Holder {
        /**
         * The JVM initializes Holder on the first read of INSTANCE and does it only once, even if
         * threads race.
         */
        public static final ServiceManager INSTANCE = new ServiceManager();
    }
}
