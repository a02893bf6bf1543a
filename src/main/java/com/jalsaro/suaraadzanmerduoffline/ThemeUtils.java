package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute gives, -1 when the theme has none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // -1 is also the packed value of opaque white, so a theme that sets white gives the same
        // result as a theme with none.
        int color = a.getColor(0, -1);
        // recycle hands the array back to the framework, so it must come after the last read from
        // it.
        a.recycle();
        return color;
    }

    /**
     * The resource a theme attribute points at, 0 when the theme has none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the resource id itself. A literal value such as a
        // colour gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour, used for content drawn on the toolbar.
     */
    public static int getContentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Falls back to white when the theme sets no primary text colour.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour at the theme's disabled alpha, for indicators that are switched off.
     */
    public static int getDimmedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled. For example, opaque 255 at 0.5 gives Math.round(127.5) = 128, and
        // red, green and blue are kept.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
