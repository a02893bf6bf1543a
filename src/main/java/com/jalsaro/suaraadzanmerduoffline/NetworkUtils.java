package com.jalsaro.suaraadzanmerduoffline;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    /**
     * Must run before isNetworkAvailable, because appContext is null until then. Holding the
     * application context keeps no Activity alive.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True while a network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when background downloads may run: a network is connected and the device's
     * auto-sync setting is on.
     */
    public static boolean isDownloadAllowed() {
        // Auto-sync is checked first, so with it off no network query is made.
        return ContentResolver.getMasterSyncAutomatically() && isNetworkAvailable();
    }
}
