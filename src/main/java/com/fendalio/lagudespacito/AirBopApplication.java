package com.fendalio.lagudespacito;

import android.app.Application;

/**
 * Stand-in for the push-message service's application base: push messages are not rebuilt here,
 * so it is a plain Application that lets the app run.
 */
public class AirBopApplication
        extends Application
{
}
