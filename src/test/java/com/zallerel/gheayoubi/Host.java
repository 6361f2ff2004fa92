/*
 * Drives the app's services by hand for Robolectric tests. boot() destroys the services kept from
 * an earlier test and starts the local server. It then registers each intent the app binds with,
 * together with the binder of a lazily created service, so a bind and a test's service() call
 * reach the same instance. pump() delivers started-service intents to those instances and idles
 * every looper until a whole round finds no work. until() repeats pump() with short real sleeps.
 * boot() must run before the app binds or starts anything.
 */
package com.zallerel.gheayoubi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the part of the Android host that Robolectric leaves to a test: it creates the services the
 * app starts or binds, hands them the app's intents, and runs the loopers and background work until
 * the app is quiet. The stand-in server from stubs/ serves the remote files.
 */
final class Host {
    /**
     * One created controller per service class. register(), pump() and tests all reach it through
     * this map until boot() destroys and forgets it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Held as FilterComparison because Intent has no value equality of its own. The wrapper
     * compares action, data, type, component and categories, but not extras.
     */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Raised before each delivery, so the first start id is 1. boot() does not reset it.
     */
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server and lets the app bind its two bound services. */
    static void boot() {
        // The broadcast stand-in lives for the whole run: services of an earlier test must not hear this one's.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        bindOnly.clear();
        LocalServer.start();
        bindable(AudioService.class, "com.zallerel.gheayoubi.audio.action.START");
        // The screens also bind with their PLAY intent, which they start as well.
        register(AudioService.class, "com.zallerel.gheayoubi.audio.action.PLAY");
        // The cast passes one null element instead of a null varargs array, so one intent whose
        // action is null is registered.
        bindable(AudioCacheService.class, (String) null);
    }

    /**
     * Robolectric matches a bind by the intent's action and component, so each action the app binds with
     * is named. It also lists every bind among the started services; pump() leaves these bind-only
     * intents out, as Android never starts a service for a bind.
     */
    static void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            bindOnly.add(new Intent.FilterComparison(register(type, action)));
        }
    }

    private static Intent register(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app(), type);
        // Calling service(type) creates the service before any bind. Its onBind result is what
        // every matching bind receives.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service(type).onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every service intent the app has started, then idles every looper, until nothing moves. */
    @SuppressWarnings("unchecked")
    static void pump() {
        for (int round = 0; round < 200; round++) {
            boolean moved = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                moved = true;
                // A bind-only intent is dropped but still counts as movement, so one more round
                // runs.
                if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                try {
                    // The class comes from the intent's component. An unknown class fails the test
                    // as an AssertionError.
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service(type);
                    running.get(type).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                // A looper counts as moving only if it had work before idle(). Work posted to a
                // looper already passed in this round is caught in the next round, because the
                // posting looper set moved.
                if (!shadow.isIdle()) {
                    moved = true;
                }
                shadow.idle();
            }
            // Returns on the first quiet round. After 200 busy rounds it returns without error and
            // leaves the rest queued.
            if (!moved) {
                return;
            }
        }
    }

    /** Pumps until the condition holds, giving background threads (AsyncTask, downloads) real time. */
    static void until(BooleanSupplier condition) {
        // Wall time, because the awaited work may run on real threads that idling loopers does not
        // advance.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
