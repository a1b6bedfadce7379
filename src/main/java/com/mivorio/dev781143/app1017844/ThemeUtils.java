/*
 * Looks attributes up in Android themes. resolveResourceId and resolveColor query the context's
 * current theme, following references to the final value. getThemeAttributes loads a given theme's
 * two text colours into a TypedArray, which the two foreground getters then read by index.
 */
package com.mivorio.dev781143.app1017844;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    /**
     * This order sets the TypedArray indices: primary at 0, secondary at 1.
     */
    private static final int[] FOREGROUND_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils() {
    }

    /**
     * The resource id the current theme gives an attribute, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /**
     * The primary and secondary text colours of a theme.
     */
    public static TypedArray getThemeAttributes(Context context, int theme) {
        return context.obtainStyledAttributes(theme, FOREGROUND_ATTRS);
    }

    public static int getForegroundColor(TypedArray attributes) {
        return attributes.getColor(0, Color.WHITE);
    }

    /**
     * When the theme has no secondary colour, the primary one is used.
     */
    public static int getSecondaryForegroundColor(TypedArray attributes, int primaryColor) {
        return attributes.getColor(1, primaryColor);
    }
}
