package com.jalsaro.suaraadzanmerduoffline;

import android.app.Application;

/**
 * The program's start: hands the application context to the helpers that have none of their own.
 */
public class AdzanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so NetworkUtils has
        // its context from the start.
        NetworkUtils.init(this);
    }
}
