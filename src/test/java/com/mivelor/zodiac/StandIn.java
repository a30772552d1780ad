/*
 * Keeps one stub backend server for the run and gives Robolectric tests helpers built on it.
 * server() is called before each test: every call registers the Facebook init provider and clears
 * EventBus's static default instance. Only the first call starts the server, sets the
 * zodiac.server system property to its base URL and adds a shutdown hook that stops it. waitFor
 * runs the main looper in real-time steps until a condition holds. nextStarted and open follow
 * activity launches from one screen to the next, and visibleText flattens the shown text of a view
 * tree for assertions.
 */
package com.mivelor.zodiac;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ZodiacStubServer;

import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in, started once for the whole run, and the ways a test drives the app. */
public final class StandIn {
    /**
     * Null until the first server() call; that call's server is then returned by every later call.
     */
    private static ZodiacStubServer server;

    /**
     * Starts the stand-in on this machine and points the app's one URL setting at it; then, as the
     * host, starts the Facebook SDK's provider, which the system would start from the manifest.
     */
    public static synchronized ZodiacStubServer server() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.mivelor.zodiac.FacebookInitProvider");
        // Each test is a fresh app, but EventBus's default instance is a static: it would keep the
        // last test's screens, and a main-thread queue whose wake-up the looper's reset dropped.
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // The field is static, so set takes a null target; the next EventBus.getDefault()
            // builds a new bus.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // With the method synchronized, this check starts the server at most once, even when
        // callers race.
        if (server == null) {
            server = ZodiacStubServer.start();
            System.setProperty("zodiac.server", server.baseUrl());
            ZodiacStubServer started = server;
            // No test stops the server, so it is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
        }
        return server;
    }

    /** Runs the main looper until the condition holds; the app's calls answer on other threads. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock deadline; if timeoutMs is 0 or less, the loop is skipped and only the final
        // idle-and-check runs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves on with the real one, so its delayed steps and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                // The short real sleep gives the app's background threads time to post their
                // answers before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false.
                return false;
            }
        }
        // After the deadline, runs whatever is already due once more, so a result posted during
        // the last sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        // Pops the intent from the shadow application's queue, so each launch is returned once;
        // null when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; without one, getComponent() is null and this line
        // throws a NullPointerException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so the controller holds a
        // shown activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The texts a user sees on the screen, in layout order. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE drops its whole subtree, so text inside a gone container
        // never appears.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and the rest are trimmed, one per line; for example, "  Leo
            // " adds "Leo\n".
            if (text != null && text.toString().trim().length() > 0) out.append(text.toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the text follows the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
