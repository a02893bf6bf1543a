package com.jalsaro.suaraadzanmerduoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go once unbound.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is gone, so clients must check the result.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
