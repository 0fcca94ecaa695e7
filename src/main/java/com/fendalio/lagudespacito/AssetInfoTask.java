/*
 * Loads TrackInfo for LoadTask from an asset descriptor by opening the descriptor's stream and
 * passing it to TrackInfo.read.
 */
package com.fendalio.lagudespacito;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset through its AssetFileDescriptor.
 */
final class AssetInfoTask
        extends LoadTask<AssetFileDescriptor, TrackInfo>
{
    AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    AssetInfoTask(BaseLoadListener<?, ?, ?, TrackInfo> listener)
    {
        super(listener);
    }

    @Override
    boolean readsNetwork()
    {
        // Reports that the load uses no network, since the data comes from the app package.
        return false;
    }

    @Override
    TrackInfo load(AssetFileDescriptor afd) throws IOException
    {
        // try-with-resources closes the stream even when TrackInfo.read throws, and the
        // IOException then passes up to the caller.
        try (InputStream in = afd.createInputStream())
        {
            return TrackInfo.read(in);
        }
    }
}
