package com.mivorio.dev781143.app1017844;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private static final Set<Class<?>> started = new HashSet<>();
    private static int startId;
    /**
     * Every intent handed to a service since start(), in order.
     */
    public static final List<Intent> delivered = new ArrayList<>();

    private Host() {
    }

    /**
     * A fresh system: mounted storage, a media player that plays everything, and the two bound
     * services ready for the screens' bindService calls.
     */
    public static void start() {
        // A new process: the broadcast manager, and the receivers of earlier runs with it, start anew.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        services.clear();
        started.clear();
        delivered.clear();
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
     * Stops a service as the system does once it has called stopSelf(); a later start creates a
     * new instance.
     */
    public static void stop(Class<? extends Service> c) {
        started.remove(c);
        ServiceController<? extends Service> controller = services.remove(c);
        if (controller != null) controller.destroy();
    }

    /**
     * Destroys a service that nothing started, as the system does once its last client has
     * unbound it.
     */
    public static void unbound(Class<? extends Service> c) {
        if (!started.contains(c)) stop(c);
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
            // Robolectric lists bindService intents with the started ones; the app starts the
            // cache service only with an action, and binds it with a bare intent.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
            delivered.add(intent);
            try {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(c).onStartCommand(intent, 0, ++startId);
                started.add(c);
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

    /**
     * Robolectric's own showDialog prepares a dialog only when it creates it, and its removeDialog
     * neither dismisses the dialog nor lets the activity save and restore it. This shadow, named
     * in robolectric.properties, lets the activities' managed dialogs work as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            Reflector.reflector(Dialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(Dialogs.class, activity).removeDialog(id);
        }
    }
}
