/*
 * Static helpers that each read one theme attribute through a TypedArray and recycle it before
 * returning. wrap creates a context with an overlay theme, which the toolbar helpers then read.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from the current theme. */
final class ThemeUtils {
    /** Initial value of the screens' icon colour fields. */
    private static final int DEFAULT_FOREGROUND = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The theme's colour for attr, or 0 when it is not set. */
    static int resolveColor(Context c, int attr) {
        // The finally block recycles the array even if reading the colour throws.
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id the theme attribute points to, or 0 when it is not set. */
    static int resolveResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The wrapper layers themeResId over the theme of c, so attributes the overlay does not set
     * come from c.
     */
    static Context wrap(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    /** textColorPrimary of the themed context (a state list gives its default colour). */
    static int toolbarForeground(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Falls back to DEFAULT_FOREGROUND when the theme defines no textColorPrimary.
            return a.getColor(0, DEFAULT_FOREGROUND);
        } finally {
            a.recycle();
        }
    }

    /** color with its alpha scaled by the theme's disabledAlpha (0.5 when unset). */
    static int toolbarSecondaryForeground(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the top byte changes. Example: 0xFF336699 with 0.5 gives round(255 * 0.5) = 128, so
        // the result is 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }
}
