package android.support.v4.view;

import android.view.MenuItem;

import com.jalsaro.suaraadzanmerduoffline.R;

/**
 * Stand-in for the support library's menu item helper, under the short name the app calls:
 * b starts a refresh item's progress (an indeterminate progress bar in the item's place), a stops it.
 */
public final class g {

    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
