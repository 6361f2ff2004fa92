/*
 * Gives same-process clients access to the service. Callers must check reference.get() for null
 * once the service has been collected.
 */
package com.zallerel.gheayoubi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of a local service; the weak reference keeps a stale binder from holding the service. */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> reference;

    public ServiceBinder(T service)
    {
        reference=new WeakReference<T>(service);
    }
}
