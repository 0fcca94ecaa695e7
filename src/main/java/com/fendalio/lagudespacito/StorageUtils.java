/*
 * Answers whether the audio cache can be used: only the fully mounted read-write state counts, not
 * read-only.
 */
package com.fendalio.lagudespacito;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache.
 */
public final class StorageUtils
{
    /**
     * Whether external storage is mounted for reading and writing.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
