// A stand-in for the Android support library's TintTypedArray, written for this project. It wraps
// the platform TypedArray from Context.obtainStyledAttributes.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Each getter reads the wrapped platform TypedArray directly, without the library's AppCompat
 * color resolution.
 */
public class TintTypedArray
{
    private final TypedArray wrapped;

    private TintTypedArray(TypedArray wrapped)
    {
        this.wrapped = wrapped;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes)
    {
        return new TintTypedArray(context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public int getResourceId(int index, int defValue)
    {
        return wrapped.getResourceId(index, defValue);
    }

    public ColorStateList getColorStateList(int index)
    {
        return wrapped.getColorStateList(index);
    }

    public void recycle()
    {
        wrapped.recycle();
    }
}
