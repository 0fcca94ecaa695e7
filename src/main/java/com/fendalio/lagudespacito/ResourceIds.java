/*
 * Exposes the generated AspectRatioImageView attribute array under a fixed name, so custom views
 * read it by constant indices.
 */
package com.fendalio.lagudespacito;

/**
 * Styleable attribute sets read by the app's custom views, by the indices the views use.
 */
public final class ResourceIds
{
    public static final class Styleable
    {
        // 0 = resizeFlags, 1 = ratioParent, 2 = widthRatio, 3 = heightRatio
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
