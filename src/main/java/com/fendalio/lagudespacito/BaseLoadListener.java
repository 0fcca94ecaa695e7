/*
 * Base for lookup callbacks: a subclass is made with the context and item a lookup started from,
 * and it reads them back through the getters when the result or a failure arrives. It implements
 * the three outcomes itself.
 */
package com.fendalio.lagudespacito;

import android.content.Context;

import java.io.IOException;

/**
 * Listener of a lookup that keeps the context and the item it was made for: it gets the result,
 * or hears that there is no connection or that reading failed. X names the kind of lookup only.
 */
abstract class BaseLoadListener<C extends Context, I, X, R>
{
    BaseLoadListener(C context, I item)
    {
        this.context = context;
        this.item = item;
    }

    C getContextIn()
    {
        return context;
    }

    I getItemIn()
    {
        return item;
    }

    public abstract void onLoad(R result);

    public abstract void onNetworkUnavailable();

    public abstract void onIOError(IOException e);

    private final C context;
    private final I item;
}
