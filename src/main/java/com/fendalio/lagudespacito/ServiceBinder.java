/*
 * Lets a bound client reach the service object directly, held weakly; once the service is
 * collected, ref.get() returns null.
 */
package com.fendalio.lagudespacito;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the service itself; it holds the service weakly so that a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T>
        extends Binder
{
    public final WeakReference<T> ref;

    public ServiceBinder(T service)
    {
        ref = new WeakReference<>(service);
    }
}
