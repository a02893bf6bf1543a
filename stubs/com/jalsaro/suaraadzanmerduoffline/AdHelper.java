package com.jalsaro.suaraadzanmerduoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are fetched or shown, so the content ad area stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
