/*
 * Lazy holder: the JVM builds Holder.INSTANCE once, on first access to Holder, and class
 * initialisation keeps that thread-safe.
 */
package com.fendalio.lagudespacito;

/**
 * The app's registry holder; its one instance is made when Holder is first read.
 */
public final class AppRegistry
{
    public static final class Holder
    {
        public static final AppRegistry INSTANCE = new AppRegistry();
    }
}
