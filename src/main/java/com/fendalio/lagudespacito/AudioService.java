package com.fendalio.lagudespacito;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the player screens bind and drive.
 */
public class AudioService
        extends Service
{
    public enum PlaybackState
    {
        Playing, Paused, Stopped, Preparing
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
