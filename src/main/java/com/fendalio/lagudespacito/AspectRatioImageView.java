package com.fendalio.lagudespacito;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that shrinks to fit the drawable it is showing. The Drawable or
 * intent resource should be set as the "src" attribute in the XML layout.
 */
public class AspectRatioImageView
        extends ImageView
{
    /*
     * Class Member Constants
     */
    public final static int MATCH_WIDTH = 1;
    /**
     * Bit values for the resize-flags attribute; setting both gives 3, and each bit is tested
     * separately.
     */
    public final static int MATCH_HEIGHT = 2;

    /*
     * Data members
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * -1 means no ratio parent. The ratios default to 1.0, and when both are 1.0 the ancestor
     * lookup is skipped as well.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
    
    /**
     * Creates an AspectRatioImageView
     * 
     * @param context a context for the activity
     * @param attributeSet the attributes from parsing the XML layout
     */
    public AspectRatioImageView(final Context context,
                                final AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    /**
     * Creates an AspectRatioImageView
     * 
     * @param context a context for the activity
     * @param attributeSet the attributes from parsing the XML layout
     * @param defaultStyle the default style specified in the XML layout
     */
    public AspectRatioImageView(final Context context,
                                final AttributeSet attributeSet,
                                final int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
        
        // The typed array is recycled once the values are read; no value may be read from it after
        // that.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet,
                ResourceIds.Styleable.AspectRatioImageView,
                defaultStyle,
                0);
        
        // Attribute indices: 0 = resize flags, 1 = ratio parent id, 2 = width ratio, 3 = height ratio
        this.matchWidth = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_resizeFlags, 0) & MATCH_WIDTH) == MATCH_WIDTH);
        this.matchHeight = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_resizeFlags, 0) & MATCH_HEIGHT) == MATCH_HEIGHT);
        this.ratioParentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        this.widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, (float)1.0);
        this.heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, (float)1.0);
        
        styledAttributes.recycle();
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec)
    {
        final int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        
        // Limit the dimensions to the specified area
        double calculatedWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double calculatedHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        //
        // Now check for fixed the ratioParent dimensions
        //
        if ((this.ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            View parent = (View)this.getParent();
            while (parent != null)
            {
                if (parent.getId() == ratioParentId)
                {
                    double ratioWidth = -1.0;
                    double ratioHeight = -1.0;
                    ViewGroup.LayoutParams parms = parent.getLayoutParams();
                    if (parms != null)
                    {
                        // A fixed positive layout width is preferred. For match_parent,
                        // wrap_content or 0, the parent's last measured width is used. Example:
                        // width 400, ratio 0.5, padding 20 gives a limit of 180.
                        if (parms.width > 0)
                        {
                            ratioWidth = (((double)parms.width * widthRatio) - paddingWidth);
                        }
                        else
                        {
                            ratioWidth = (((double)parent.getMeasuredWidth() * widthRatio) - paddingWidth);
                        }
                        
                        if (parms.height > 0)
                        {
                            ratioHeight = (((double)parms.height * heightRatio) - paddingHeight);
                        }
                        else
                        {
                            ratioHeight = (((double)parent.getMeasuredHeight() * heightRatio) - paddingHeight);
                        }
                        
                        // A ratio limit can only shrink the area, and it is ignored unless it is
                        // positive.
                        if ((ratioHeight > 0.0) && 
                            (calculatedHeight > ratioHeight))
                        {
                            calculatedHeight = ratioHeight;
                        }
                        
                        if ((ratioWidth > 0.0) && 
                            (calculatedWidth > ratioWidth))
                        {
                            calculatedWidth = ratioWidth;
                        }
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }
        
        final Drawable drawable = this.getDrawable();
        if (drawable != null)
        {
            // If fixed width and height then simply use these values (calculated above)
            // Otherwise, determine the appropriate size to fit the picture
            if ((this.matchWidth == true) && (this.matchHeight == true))
            {
                double drawableWidth = (double)drawable.getIntrinsicWidth();
                double drawableHeight = (double)drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as colours reporting -1, fall back to the
                // default measurement.
                if ((drawableWidth > 0.0) && 
                    (drawableHeight > 0.0))
                {
                    double newWidth = 0.0;
                    double newHeight = 0.0;
    
                    /*
                     * To maintain the drawable ratio both sides are scaled by the
                     * same factor. The smaller of the width factor
                     * (calculatedWidth / drawableWidth) and the height factor
                     * (calculatedHeight / drawableHeight) is used so that the
                     * result fits in the calculated area.
                     */
                    double scale = Math.min(Math.abs(calculatedWidth / drawableWidth),
                                            Math.abs(calculatedHeight / drawableHeight));
                    newWidth = scale * drawableWidth;
                    newHeight = scale * drawableHeight;
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the calculated sizes exclude it, and EXACTLY makes the
                    // ImageView take these sizes as given.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, 
                                    heightMeasureSpec);
                }
                // TODO Should it just output the image? Otherwise, take some calculations about the parent heights and widths - 
                // especially if parent is a relative layout and can only show something once it knows how much space objects take up
                // (Especially when parent itself is an AspectRatioImageView!)
            }
            else if (this.matchWidth == true)
            {
                /*
                 * Formulas for width only matching...
                 * 
                 * newHeight / drawableHeight = calculatedWidth / drawableWidth
                 * newHeight = (calculatedWidth / drawableWidth) * drawableHeight
                 */
                double drawableWidth = (double)drawable.getIntrinsicWidth();
                // The width spec passes through unchanged and only the height is derived. Example:
                // width 300 with a 100x50 drawable gives height 150 plus padding.
                if (drawableWidth > 0.0)
                {
                    final double drawableHeight = (double)drawable.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec((int)(((calculatedWidth * drawableHeight) / drawableWidth) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, 
                                    heightMeasureSpec);
                }
            }
            else if (this.matchHeight == true)
            {
                /*
                 * Formulas for height only matching...
                 * 
                 * newWidth / drawableWidth = calculatedHeight / drawableHeight
                 * newWidth = (calculatedHeight / drawableHeight) * drawableWidth
                 */
                final double drawableHeight = (double)drawable.getIntrinsicHeight();
                // The height spec passes through unchanged and only the width is derived. Example:
                // height 200 with a 100x50 drawable gives width 400 plus padding.
                if (drawableHeight > 0.0)
                {
                    final double drawableWidth = (double)drawable.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(((drawableWidth * calculatedHeight) / drawableHeight) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, 
                                    heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, 
                                heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, 
                            heightMeasureSpec);
        }
    }
}
