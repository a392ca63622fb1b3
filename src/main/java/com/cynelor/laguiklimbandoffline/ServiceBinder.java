/*
 * A Binder that keeps one service reference and returns it, so a client in the same process can
 * call the service directly.
 */
package com.cynelor.laguiklimbandoffline;

import android.os.Binder;

/**
 * Hands a bound client the service object itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
