/*
 * A generic Binder that carries only a weak link to the service that created it, so a client
 * holding the binder does not keep that service reachable.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder returned by AudioService and AudioCacheService. It holds the service weakly,
 * so serviceReference.get() returns null once the service is gone.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<S>(service);
    }
}
