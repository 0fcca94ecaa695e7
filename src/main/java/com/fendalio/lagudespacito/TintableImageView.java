/*
 * Shows an image tinted through a color filter, whose color is picked from a ColorStateList to
 * match the view's current drawable state. The list comes from the tint attribute at inflation or
 * from setTint, and drawableStateChanged picks the color again when the state changes.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        if (tintList != null) {
            // A state the list has no entry for gets a transparent tint.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, AppStyleables.Styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources; otherwise an inline
                // color is read, and a missing attribute leaves tintList null, so no tint is
                // applied.
                int tintResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }

                // The typed array is recycled before the tint is applied, and it is not touched
                // after this.
                typedArray.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            // Suppress. Abort custom styling.
        }
    }

    /**
     * A null list clears the filter; the mode is kept so later state changes tint with it.
     */
    public final void setTint(ColorStateList tints, PorterDuff.Mode mode) {
        tintList = tints;
        tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);

            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different color for a new state, so plain colors skip
        // the work.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styling runs after the ImageView constructor, so the view is ready for setColorFilter.
        loadStyle(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadStyle(context, attrs, 0);
    }
}
