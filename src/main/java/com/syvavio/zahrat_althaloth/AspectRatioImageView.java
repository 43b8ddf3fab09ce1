/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. Layout attributes choose whether
 * the height follows the width, the width follows the height, or both scale to fit. The
 * constructor reads those choices once into final fields. onMeasure then caps the available space,
 * optionally by a fraction of a chosen ancestor's size, works out exact dimensions from the
 * drawable's intrinsic size and hands them to ImageView's own measurement. When the drawable is
 * missing or reports no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.syvavio.zahrat_althaloth;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
    extends ImageView {

    /** Whether to derive the height from the width or not. */
    private final boolean matchWidth;

    /** Whether to derive the width from the height or not. */
    private final boolean matchHeight;

    /** The ID of the constraint view. */
    private final int constraintViewId;

    /** The width ratio. */
    private final double widthRatio;

    /** The height ratio. */
    private final double heightRatio;

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param attrs The attributes.
     */
    public AspectRatioImageView(Context context,
                                AttributeSet attrs) {
        // A defStyle of 0 means no default style attribute is consulted.
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param attrs The attributes.
     * @param defStyle The style.
     */
    public AspectRatioImageView(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // matchDimension is a bit mask: bit 0x1 turns on matchWidth and bit 0x2 turns on
        // matchHeight. A value of 3 sets both, and the default 0 leaves the view measuring like a
        // plain ImageView.
        this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x1) == 0x1;
        this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x2) == 0x2;
        // When no ratioView is given, NO_ID turns off the ancestor search in onMeasure.
        this.constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
        // Both ratios default to 1.0, so a constraint view then caps this view at that ancestor's
        // full size, minus padding.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);

        // The TypedArray must be recycled once every value has been copied out; it must not be
        // read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizPadding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();

        // This is the space left for the drawable after padding; an exact width of 320 with 10 px
        // padding on each side gives 300. The values are doubles so the ratio arithmetic below
        // does not truncate.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        /*
         * If a constraint view ID is specified, walk up the list of ancestors
         * till that ID is matched and set the max height and width accordingly.
         */
        if (this.constraintViewId != View.NO_ID) {
            // The loop walks outward while the parent is a View, and the first ancestor with a
            // matching ID ends the search. If none matches, maxWidth and maxHeight stay as the
            // specs gave them.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;

                if (v.getId() == this.constraintViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if (lp != null) {
                        // An explicit positive layout size wins; MATCH_PARENT, WRAP_CONTENT or 0
                        // fall back to the ancestor's most recent measured size. For example, an
                        // ancestor 400 px wide with ratioWidth 0.5 and 20 px horizontal padding
                        // gives w = 180.
                        double w =
                            (((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * this.widthRatio)
                                - horizPadding;
                        double h =
                            ((lp.height > 0) ? (lp.height * this.heightRatio)
                                            - vertPadding
                                            : (v.getMeasuredHeight() * this.heightRatio)
                                                - vertPadding);

                        // The constraint can only shrink a limit: a non-positive result, or one
                        // larger than the spec's value, leaves the spec's value in place.
                        if ((w > 0) && (maxWidth > w))
                            maxWidth = w;

                        if ((h > 0) && (maxHeight > h))
                            maxHeight = h;
                    }

                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.matchWidth && this.matchHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();

                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Scale both the width and height.
                    final double scale =
                        (hSpecMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxWidth / intrinsicWidth)
                        : (wSpecMode == MeasureSpec.UNSPECIFIED) ? Math.abs(maxHeight / intrinsicHeight)
                        : Math.min(Math.abs(maxWidth / intrinsicWidth),
                                   Math.abs(maxHeight / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds to nearest for non-negative values.
                    // Padding is added back because the EXACTLY specs cover the whole view, not
                    // just the content.
                    int w = horizPadding + (int) ((intrinsicWidth * scale) + 0.5);
                    int h = vertPadding + (int) ((intrinsicHeight * scale) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.matchWidth) {
                // Keep the width and derive the height from the drawable's aspect ratio.
                final double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // For example, maxWidth 300 and a 200x100 drawable give 300 * 100 / 200 = 150
                    // plus vertical padding, while the width spec passes through untouched.
                    int h = vertPadding
                        + (int) (0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth);

                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.matchHeight) {
                // Keep the height and derive the width from the drawable's aspect ratio.
                final double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // This mirrors the height case: maxHeight 150 and a 200x100 drawable give a
                    // width of 300 plus horizontal padding, and the height spec stays as given.
                    int w = horizPadding
                        + (int) (0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
