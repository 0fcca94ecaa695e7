/*
 * The states a playlist manager moves through while loading, expanding and saving a list. Each
 * kind of work has in-progress, success and error outcomes, and loading and expanding can also be
 * cancelled.
 */
package com.fendalio.lagudespacito;

/**
 * What a playlist manager is doing or last did. The managers store the constant's name in their
 * preferences and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
