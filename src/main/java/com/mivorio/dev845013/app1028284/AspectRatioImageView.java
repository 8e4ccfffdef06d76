/*
 * Sizes an image view from its drawable's aspect ratio during measurement. Attributes read once in
 * the constructor choose whether width, height or both drive the size, and can name an ancestor
 * whose size, scaled by a ratio, caps the room available. onMeasure first takes padding off the
 * spec sizes, then applies that cap, then derives the missing dimension from the drawable's
 * intrinsic proportions and hands exact specs to ImageView.onMeasure. Whenever the needed flag,
 * drawable or intrinsic size is absent, the incoming specs pass through unchanged.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int targetViewId;
    private final boolean useWidth;
    private final boolean useHeight;
    private final double widthRatio;
    private final double heightRatio;

    @SuppressWarnings("unused")
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit set: bit value 1 turns on width-driven sizing and bit value 2
        // height-driven sizing, so a value of 3 turns on both and selects the fit-inside branch in
        // onMeasure.
        useWidth = (a.getInt(0, 0) & 1) == 1;
        useHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is named, which turns off the ancestor cap in onMeasure.
        targetViewId = a.getResourceId(2, -1);
        // Both ratios default to 1.0; when both stay at 1.0 the ancestor cap is skipped even if an
        // ancestor id is set.
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        // The values are already held in the final fields, so the typed array can be recycled
        // here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Get the padding of the border.
        int pLeft = getPaddingLeft();
        int pRight = getPaddingRight();
        int pTop = getPaddingTop();
        int pBottom = getPaddingBottom();

        int hPadding = pLeft + pRight;
        int vPadding = pTop + pBottom;

        // Content room is the spec size minus padding, whatever the spec mode; with padding larger
        // than the spec this goes negative.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - (hPadding);
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (vPadding);

        if (targetViewId != -1
                && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up through ancestors that are views and stops at the first whose id matches;
            // if none matches, the loop ends at the non-view root and no cap applies.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == targetViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout-params size is used directly; otherwise (0,
                        // match_parent or wrap_content) the ancestor's last measured size is used.
                        // Example: ancestor width 400, widthRatio 0.5 and hPadding 20 give
                        // maxWidth 180.
                        double maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - hPadding;
                        double maxHeight = (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) * heightRatio - vPadding;
                        // The cap only ever shrinks the room, and is ignored when it is not
                        // positive, as when the ancestor has not been measured yet.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidth && useHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to the normal
                // ImageView measurement.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    double fitWidth = Math.abs(availableWidth / intrinsicWidth);
                    double fitHeight = Math.abs(availableHeight / intrinsicHeight);
                    // The smaller factor fits the drawable inside both limits. Example: room 300
                    // by 500 and a 200 by 100 drawable give factors 1.5 and 5, scale 1.5, size 300
                    // by 150 plus padding. Math.abs keeps the scale non-negative when padding
                    // exceeds the spec size.
                    double scale = Math.min(fitWidth, fitHeight);

                    // Adding 0.5 before truncating rounds to the nearest pixel for non-negative
                    // values.
                    int scaledWidth = (int) ((intrinsicWidth * scale) + 0.5);
                    int scaledHeight = (int) ((intrinsicHeight * scale) + 0.5);
                    int width = scaledWidth + hPadding;
                    int height = scaledHeight + vPadding;
                    int widthMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    int heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasure, heightMeasure);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0.0) {
                    // Height follows width by the drawable's proportions: room 300 wide with a 200
                    // by 100 drawable gives 150, then padding is added. The width spec is passed
                    // on unchanged, so only the height is forced exact.
                    int scaledHeight = (int) (0.5 + (availableWidth * intrinsicHeight / intrinsicWidth));
                    int height = scaledHeight + vPadding;
                    int widthMeasure = widthMeasureSpec;
                    int heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasure, heightMeasure);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0.0) {
                    // Mirror of the width-only case: width is derived from the room's height and
                    // the drawable's proportions, and only the width is forced exact.
                    int scaledWidth = (int) (0.5 + (availableHeight * intrinsicWidth / intrinsicHeight));
                    int width = scaledWidth + hPadding;
                    int widthMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    int heightMeasure = heightMeasureSpec;
                    super.onMeasure(widthMeasure, heightMeasure);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
