/*
 * Static helpers that read colours and resource ids from a theme; the colour methods expect a
 * context that is already wrapped in the theme to be read.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the screens' controls, taken from the toolbar theme. */
public final class ThemeUtils {

    /** The resource id that a theme attribute points at, 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references to the final value before taking its resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, readable on its background. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour faded by the theme's disabled alpha. */
    public static int getDimmedColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme does not define disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        // The array is recycled before the colour is built and is not read after that.
        a.recycle();
        // Keeps the RGB bits and scales the alpha: 0xFF336699 with alpha 0.5 gives round(127.5) =
        // 128, so the result is 0x80336699.
        return (color & 0xffffff) | Math.round(Color.alpha(color) * alpha) << 24;
    }

    /** The colour of a theme attribute (a colour list gives its default), 0 when it is not set. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
