/*
 * Resolves theme attributes to colours and resource ids, falling back where an attribute doesn't
 * resolve. obtainColors builds the two-entry array that getActiveTint and getInactiveTint read.
 */
package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {

    private static final int DEFAULT_TINT = 0xDFFFFFFF;

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return DEFAULT_TINT;
        }
        // A non-zero resourceId means the attribute pointed at a colour resource; otherwise the
        // colour is held inline in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource id the attribute points to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary and secondary text colours of a theme. */
    public static int[] obtainColors(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            // Secondary defaults to 0, which getInactiveTint treats as absent, so a theme whose
            // secondary is truly 0 also falls back to the active tint.
            return new int[]{a.getColor(0, DEFAULT_TINT), a.getColor(1, 0)};
        } finally {
            a.recycle();
        }
    }

    public static int getActiveTint(int[] colors) {
        return colors[0];
    }

    public static int getInactiveTint(int[] colors, int activeTint) {
        return colors[1] != 0 ? colors[1] : activeTint;
    }
}
