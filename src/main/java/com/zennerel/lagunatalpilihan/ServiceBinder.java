/*
 * Lets a bound client reach the service object in the same process without holding it strongly.
 */
package com.zennerel.lagunatalpilihan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind. It only carries a weak reference to the service,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        // get() returns null once the service has been collected, so callers must check it each
        // time.
        serviceReference = new WeakReference<T>(service);
    }
}
