/*
 * Lazy holder: Holder.INSTANCE is created once, when Holder is first touched, with class
 * initialisation making it thread-safe.
 */
package com.fendalio.lagudespacito;

/**
 * The app's settings holder; its one instance is made when Holder is first read.
 */
public final class AppSettings
{
    public static final class Holder
    {
        public static final AppSettings INSTANCE = new AppSettings();
    }
}
