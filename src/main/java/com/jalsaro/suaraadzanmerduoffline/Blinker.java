package com.jalsaro.suaraadzanmerduoffline;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The owner posts
 * task to start it and removes it from handler to stop it.
 */
public class Blinker {

    /**
     * The handler binds to the thread that creates the Blinker, so the action runs on that thread.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;

    final Runnable task;

    public Blinker(final Runnable action) {
        task = new Runnable() {

            @Override
            public void run() {
                action.run();
                // This check comes after the action, so clearing running inside the action ends
                // the loop after that run.
                if (running) {
                    // The same instance is reposted, so handler.removeCallbacks(task) can cancel
                    // the pending run.
                    handler.postDelayed(this, intervalMillis);
                }
            }

        };
    }
}
