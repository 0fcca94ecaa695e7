/*
 * Process-wide static flags, both on by default. Code in this package can change them; everything
 * else reads them through the getters.
 */
package com.fendalio.lagudespacito;

/**
 * The audio cache's settings: whether cached files are kept, and whether items left queued are
 * downloaded when a screen brings its cache up to date.
 */
public final class CacheSettings
{
    static boolean keepCached = true;
    static boolean cacheQueued = true;

    public static boolean shouldKeepCached()
    {
        return keepCached;
    }

    public static boolean shouldCacheQueued()
    {
        return cacheQueued;
    }
}
