/*
 * Carries one object of type T, fixed at construction, so a bound client can reach it through
 * getService.
 */
package com.oblarix.nussadanrara;

import android.os.Binder;

/*
 * Binder handing a local service to the clients bound to it.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
