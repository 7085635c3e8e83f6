package com.oblerix.gambaranhati.miraputri;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns. It hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public final T getService() {
        return this.service;
    }
}
