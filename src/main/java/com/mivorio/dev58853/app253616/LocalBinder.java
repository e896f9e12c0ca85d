/*
 * Binder for in-process clients, which get at the service through a weak reference.
 */
package com.mivorio.dev58853.app253616;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in this process; hands the bound service back to its client.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check the result
     * before using it.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
