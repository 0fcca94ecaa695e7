package com.fendalio.lagudespacito;

/**
 * Stand-in for the ad service: ads are not rebuilt here, so nothing is shown and the ad layout
 * stays empty.
 */
public final class AdsHelper
{
    private static final AdsHelper INSTANCE = new AdsHelper();

    public static AdsHelper getInstance()
    {
        return INSTANCE;
    }
}
