/*
 * A static, stateless start-up step. The private constructor blocks instances, and init() only
 * forwards the stored context.
 */
package com.zennerel.lagunatalpilihan;

/**
 * Start-up work run once from AndromoApplication.onCreate.
 */
public final class AppSetup {

    private AppSetup() {
    }

    /**
     * Hands the application context, which AndromoApplication stores before this runs, to
     * ConnectionChecker, whose checks take no Context.
     */
    public static void init() {
        ConnectionChecker.init(AndromoApplication.appContext);
    }
}
