/*
 * Measures an ImageView from its drawable's intrinsic proportions, using settings read once from
 * layout attributes. onMeasure removes the padding and may shrink the space to a fraction of a
 * chosen ancestor's size. It then passes ImageView either exact specs it computed or, when it
 * cannot compute them, the specs it received.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the view from the drawable's intrinsic aspect ratio. fixDimension holds bit flags: 1 keeps
 * the width and derives the height, 2 does the reverse, and 3 fits the image inside both.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fixHeightFlag;
    private final boolean fixWidthFlag;
    private final double heightRatio;
    /**
     * -1 means no ancestor. onMeasure skips the ancestor limit for -1, and also when both ratios
     * are 1.0.
     */
    private final int ratioViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray is recycled once every value is copied into the final fields, and must
        // not be read after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The same attribute is read twice and masked: 0, the default, sets neither flag and
        // leaves measuring to plain ImageView.
        this.fixWidthFlag = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 1) == 1;
        this.fixHeightFlag = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 2) == 2;
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double newWidth;
        double newHeight;
        int xPadding = getPaddingLeft() + getPaddingRight();
        int yPadding = getPaddingTop() + getPaddingBottom();
        // Spec modes are ignored, so even an unspecified spec's size acts as the limit. Padding
        // larger than the spec size makes these values negative.
        double sWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
        double sHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
        // Limit the available size by a ratio of the given ancestor's size.
        if (!(this.ratioViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // The walk ends at the first parent that is not a View, such as the window's root.
            ViewParent parent = getParent();
            while (parent instanceof View) {
                View v = (View) parent;
                if (v.getId() == this.ratioViewId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured width. Example: width
                        // 1000, ratio 0.5 and padding 20 give newWidth 480.
                        if (params.width > 0) {
                            newWidth = (params.width * this.widthRatio) - xPadding;
                        } else {
                            newWidth = (v.getMeasuredWidth() * this.widthRatio) - xPadding;
                        }
                        if (params.height > 0) {
                            newHeight = (params.height * this.heightRatio) - yPadding;
                        } else {
                            newHeight = (v.getMeasuredHeight() * this.heightRatio) - yPadding;
                        }
                        // The ancestor only lowers a limit and never raises it. A result of zero
                        // or less is ignored.
                        if (newHeight > 0.0d) {
                            if (sHeight > newHeight) {
                                sHeight = newHeight;
                            }
                        }
                        if (newWidth > 0.0d) {
                            if (sWidth > newWidth) {
                                sWidth = newWidth;
                            }
                        }
                    }
                    // Stops at the first ancestor with the id. Null layout params limit nothing.
                    break;
                } else {
                    parent = v.getParent();
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (this.fixWidthFlag && this.fixHeightFlag) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables report -1 when they have no intrinsic size, and a zero size would
                // divide by zero, so both cases keep the received specs.
                if (dw <= 0.0d || dh <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Scales by the smaller factor so the image fits both ways. Example: 300x400
                    // space and a 100x200 drawable give factors 3 and 2, so 200x400. Adding 0.5
                    // rounds.
                    double ratio = Math.min(Math.abs(sWidth / dw), Math.abs(sHeight / dh));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((dw * ratio) + 0.5d)) + xPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((ratio * dh) + 0.5d)) + yPadding, MeasureSpec.EXACTLY));
                }
            } else if (this.fixWidthFlag) {
                double dw = d.getIntrinsicWidth();
                if (dw <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Keeps the received width spec and derives an exact height. Example: sWidth
                    // 300 with a 100x200 drawable gives 600, plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((sWidth * d.getIntrinsicHeight()) / dw) + 0.5d)) + yPadding, MeasureSpec.EXACTLY));
                }
            } else if (this.fixHeightFlag) {
                double dh = d.getIntrinsicHeight();
                if (dh <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The mirror case: sHeight 400 and a 100x200 drawable give a width of 200,
                    // plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((sHeight * d.getIntrinsicWidth()) / dh) + 0.5d)) + xPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
