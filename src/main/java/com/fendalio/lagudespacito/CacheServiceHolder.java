package com.fendalio.lagudespacito;

/**
 * A screen's hold on the cache status shown for its bound cache service; the screens only keep
 * and drop it with the connection.
 */
final class CacheServiceHolder
{
}
