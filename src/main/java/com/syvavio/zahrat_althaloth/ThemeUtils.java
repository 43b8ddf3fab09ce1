package com.syvavio.zahrat_althaloth;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and resources from the current theme. */
final class ThemeUtils {

    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The colour that a theme attribute gives, or 0. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Gives 0 (transparent) when the theme lacks the attribute.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource that a theme attribute names, or 0. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another yields the final
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary and secondary text colours of a theme (recycled by the getters). */
    static TypedArray getStyledAttributes(Context context, int themeResId) {
        // Index 0 is primary and 1 is secondary. Each getter recycles the array, so use it for one
        // getter only.
        return context.obtainStyledAttributes(themeResId, TEXT_COLORS);
    }

    static int getPrimaryTextColor(TypedArray a) {
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static int getSecondaryTextColor(TypedArray a, int defaultColor) {
        int color = a.getColor(1, defaultColor);
        a.recycle();
        return color;
    }
}
