/*
 * Sets up the app process. Multidex is installed when the base context is attached, which precedes
 * onCreate. onCreate then disables leak watching, keeps the resources and application context in
 * static fields, and creates startup objects.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    static Context appContext;
    private static Resources appResources;
    private RefWatcher leakWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here so that classes in secondary dex files can load before onCreate uses them.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.leakWatcher = RefWatcher.DISABLED;
        appResources = getResources();
        appContext = getApplicationContext();
        // Touch the singletons so they are created at startup.
        AppManager appManager = AppManager.Holder.INSTANCE;
        AppSetup.init();
        ServiceManager serviceManager = ServiceManager.Holder.INSTANCE;
    }
}
