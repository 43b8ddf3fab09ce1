package com.syvavio.zahrat_althaloth;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself (the service runs in the app's own process). */
public class ServiceBinder<T> extends Binder {

    /** The service. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly, so the binder keeps no destroyed service alive; get() may return null.
        this.serviceRef = new WeakReference<>(service);
    }
}
