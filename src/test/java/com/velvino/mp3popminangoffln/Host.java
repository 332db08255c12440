package com.velvino.mp3popminangoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for the tests and the start: runs each service that the app starts with
 * the intent it recorded, idles the main looper, and keeps the local broadcasts that come back.
 * A started plain service stays alive; an IntentService handles its intent and stops.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> running = new LinkedHashMap<>();
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Context.startService, then every service that follows from it. */
    void start(Intent intent) throws Exception {
        app.startService(intent);
        run();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
                continue;
            }
            ServiceController<?> controller = running.get(type);
            if (controller == null)
                running.put(type, controller = Robolectric.buildService(type, intent).create());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper, lets AsyncTasks started there finish, and delivers their results. */
    void idle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            drained.await(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type).get());
    }

    /** The last segments of the actions received, in order. */
    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    void close() {
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        running.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
