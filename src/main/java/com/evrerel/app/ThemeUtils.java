package com.evrerel.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme: the screens tint their control bar from the
 * toolbar's theme (attribute toolbar_theme) with these.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds (a colour, a colour resource or a colour state list's
     * default), 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id a theme attribute points to (for example a style), 0 when it is not set.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over the context's own.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The main colour of a themed context: its primary text colour.
     */
    public static int getDarkerColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour half way between the given colour and the themed context's secondary text
     * colour, alpha included: the dimmer tint of inactive indicators.
     */
    public static int getBlendedColor(Context themed, int color) {
        int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        return Color.argb((Color.alpha(color) + Color.alpha(secondary)) / 2,
                (Color.red(color) + Color.red(secondary)) / 2,
                (Color.green(color) + Color.green(secondary)) / 2,
                (Color.blue(color) + Color.blue(secondary)) / 2);
    }
}
