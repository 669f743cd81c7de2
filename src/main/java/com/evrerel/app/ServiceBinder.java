package com.evrerel.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind: it holds the service weakly, so that a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
