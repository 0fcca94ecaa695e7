/*
 * Base for tasks that must remember where they started: the constructor fixes the context and
 * item, and run reads them back through the getters.
 */
package com.fendalio.lagudespacito;

/**
 * A Runnable that keeps the context and the item (which may be null) it was made for.
 */
abstract class BaseRunnable<C, I>
        implements Runnable
{
    BaseRunnable(C context, I item)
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

    private final C context;
    private final I item;
}
