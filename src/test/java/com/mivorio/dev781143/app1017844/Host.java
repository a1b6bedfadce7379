package com.mivorio.dev781143.app1017844;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the Android system under Robolectric, for the tests and the start command: it
 * creates the services the app starts or binds, hands them the start intents, lets their worker
 * threads run and delivers what they post to the main thread. Robolectric's MediaPlayer plays
 * every data source as a track of DURATION_MILLIS.
 */
public final class Host {
    public static final int DURATION_MILLIS = 2000;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /**
     * A fresh system: mounted storage, a media player that plays everything, and the two bound
     * services ready for the screens' bindService calls.
     */
    public static void start() {
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (String action : new String[] { "START", "PLAY" }) {
            registerBinder(shadowApp, new Intent("com.mivorio.dev781143.app1017844.audio.action." + action, null,
                    app, AudioService.class), AudioService.class);
        }
        registerBinder(shadowApp, new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private static void registerBinder(ShadowApplication shadowApp, Intent intent, Class<? extends Service> c) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(intent.getComponent().getPackageName(),
                c.getName()), service(c).onBind(intent));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> c) {
        ServiceController<? extends Service> controller = services.get(c);
        if (controller == null) {
            controller = Robolectric.buildService(c).create();
            services.put(c, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands every intent started so far to its service, as onStartCommand. Returns true when
     * there was one.
     */
    public static boolean pump() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        boolean any = false;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            any = true;
            // Robolectric lists bindService intents with the started ones; the screens bind the
            // cache service with an intent that has no action, and start it only with actions.
            if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) continue;
            try {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(c).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /**
     * Runs the system until the condition holds, or fails after timeoutMillis.
     */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the system until nothing has been started or posted for a while.
     */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            if (step()) quietSince = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean step() {
        boolean any = pump();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            any = true;
            main.idle();
        }
        return pump() || any;
    }

    /**
     * Lets time pass on the main thread, running what was posted for that time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * The item of a row's context menu with the given group, as a long press builds the menu;
     * hand it to the activity's onContextItemSelected. Null when the menu has no such item.
     */
    public static MenuItem contextMenuItem(View row, int groupId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == groupId) return menu.getItem(i);
        }
        return null;
    }
}
