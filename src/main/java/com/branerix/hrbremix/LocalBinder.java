package com.branerix.hrbremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, for services used only inside this process. The
 * reference is weak, so a binder the system still holds does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    private final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    public T getService() {
        return service.get();
    }
}
