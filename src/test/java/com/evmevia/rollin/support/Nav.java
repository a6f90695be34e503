package com.evmevia.rollin.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Follows the app from screen to screen as the phone would: the next started activity is launched. */
public final class Nav {

    private Nav() { }

    /** Lets the main thread run for the given time, as the clock moves on. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** @return the intent of the next activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Launches the next activity that the app started, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followNext() {
        Intent next = nextStarted();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app starts the next screen (after a request) and launches it. */
    public static <T extends Activity> T followWhenStarted() {
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return followNext();
    }

    /** Launches the next started activity of that class, passing over others (tours). */
    public static <T extends Activity> T followTo(Class<T> type) {
        Intent next;
        while ((next = nextStarted()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }
}
