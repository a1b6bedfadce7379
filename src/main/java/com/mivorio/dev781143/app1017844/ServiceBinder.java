package com.mivorio.dev781143.app1017844;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
