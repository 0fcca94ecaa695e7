/*
 * Exposes the generated R.styleable.TintableImageView array as
 * AppStyleables.Styleable.TintableImageView, as the same array reference.
 */
package com.fendalio.lagudespacito;

/**
 * Styleable attribute sets of TintableImageView.
 */
public final class AppStyleables
{
    public static final class Styleable
    {
        // 0 = tint
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
