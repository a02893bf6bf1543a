package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at this index of activity_000_classes, read from its
     * "<class name>_activity_title" string; the application's label for an index that names none.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier gives 0 when the package has no string of that name, so a screen
            // without its own title falls back to the application's label.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
