package com.jalsaro.suaraadzanmerduoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: it creates each service the app starts
 * or binds, hands it the intents and the binders, and runs the app's background tasks, until the
 * app is idle. Used by the start (Launch) and by the tests.
 */
final class AppHost {

    /** Length of every track the host's media player plays, and its time to prepare. */
    static final int TRACK_MILLIS = 1500;
    static final int PREPARE_MILLIS = 10;

    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService tasks = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Every AsyncTask goes to tasks, which runs nothing until idle() calls runAll().
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every data source reports the same length and preparing time, whatever it points at.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
        // The player is bound with several actions (START, PLAY), so its binder answers any bind
        // that names no other service.
        AudioService player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
        // Created and bound here, so its binder is in place before the screen binds it.
        service(AudioCacheService.class);
    }

    /** The running instance of a service: created, and its binder registered, on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate only. Intents reach onStartCommand through deliver().
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            services.put(type, service);
            Intent bind = new Intent(app, type);
            // Answers binds whose intent equals this plain component intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                    service.onBind(bind));
        }
        return (T) service;
    }

    /** Opens the audio screen as a tap on the launcher icon does, and lets the app settle. */
    ActivityController<Audio213002> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio213002.class);
        ActivityController<Audio213002> controller = Robolectric.buildActivity(Audio213002.class, intent).setup();
        idle();
        return controller;
    }

    /** Long-presses a row of the screen's list: the context menu it opens, a dialog of entries. */
    static AlertDialog longPress(Audio213002 activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Delivers started services' intents, runs queued tasks and the main looper until none is left. */
    void idle() {
        // Loops until one pass runs no task and finds no started service, since each kind of work
        // can queue the other.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = tasks.runAll() > 0;
            Intent intent;
            // Each delivery can start more services or tasks, so the outer loop goes round again.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
        }
    }

    /** Lets time pass on the main looper (playback, progress), settling the app after each step. */
    void advance(long millis) {
        // Moves in steps of 100 ms, rounding up. For example, 150 runs 200 ms, and 0 runs nothing.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            idle();
        }
    }

    /**
     * Robolectric lists the app's binds among its started services: the screen binds the cache
     * service with no action and the player with its START action, and starts neither that way.
     */
    private static boolean isBind(Intent intent) {
        return intent.getAction() == null || intent.getAction().equals("com.jalsaro.suaraadzanmerduoffline.audio.action.START");
    }

    void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // An IntentService's work runs here on the calling thread rather than on its worker,
            // so it has finished when deliver returns.
            if (service instanceof IntentService) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (!isBind(intent)) {
                // Each start gets a new, increasing id.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver " + intent, e);
        }
    }
}
