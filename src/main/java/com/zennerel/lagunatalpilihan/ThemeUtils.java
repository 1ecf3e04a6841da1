/*
 * Resolves theme attributes to resource ids and colours, and picks text colours by the perceived
 * brightness of a background. getPrimaryTextColor chooses a nearly opaque white or black, and
 * getSecondaryTextColor keeps the primary colour's RGB under a lower alpha.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from theme attributes and derives text colours that read well on a
 * given background.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (e.g. a style) a theme attribute points at; 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value before the id is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour a colour attribute resolves to in the context's theme; 0 when it has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Inline colour values carry their ARGB in data; anything else, such as a reference to a
        // colour resource, is looked up by resourceId.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * The background colour of a (toolbar) theme: its colorPrimary, with the theme applied over
     * the context's own theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** Primary text colour on the given background: near-white on dark, near-black on light. */
    public static int getPrimaryTextColor(int color) {
        return isDark(color) ? 0xDFFFFFFF : 0xDF000000;
    }

    /**
     * Secondary (inactive) text colour on the given background: the primary colour, dimmed more on
     * a light background than on a dark one.
     */
    public static int getSecondaryTextColor(int color, int primaryColor) {
        int alpha = isDark(color) ? 0xB3 : 0x8A;
        // Replaces only the alpha byte, e.g. on a dark background the primary 0xDFFFFFFF becomes
        // 0xB3FFFFFF.
        return (alpha << 24) | (primaryColor & 0x00FFFFFF);
    }

    private static boolean isDark(int color) {
        // Weighted luma on the 0 to 255 scale, e.g. #283593 gives 0.299×40 + 0.587×53 + 0.114×147
        // ≈ 59.8, which is below 128, so it counts as dark.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128;
    }
}
