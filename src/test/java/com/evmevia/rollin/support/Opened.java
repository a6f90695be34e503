package com.evmevia.rollin.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Launches the activity that the app started last, keeping its intent to answer the caller. */
public final class Opened<T extends Activity> {
    public final Intent intent;
    public final T activity;

    @SuppressWarnings("unchecked")
    public Opened() {
        Intent next = Nav.nextStarted();
        while (next != null && next.getComponent() == null) {
            // A system screen (e.g. the permission prompt that my rollins asks for): not the app's.
            System.out.println("SKIPPED " + next);
            next = Nav.nextStarted();
        }
        intent = next;
        assertNotNull("no activity was started", intent);
        try {
            activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished activity's result back to the activity (or fragment) that started it. */
    public void returnTo(Activity caller) {
        assertTrue(activity.isFinishing());
        // The caller was covered by this screen (its scene exit transition hid its views):
        // the system stops it meanwhile, which shows those views again.
        try {
            java.lang.reflect.Field field = Activity.class.getDeclaredField("mActivityTransitionState");
            field.setAccessible(true);
            Object state = field.get(caller);
            state.getClass().getMethod("onStop", Activity.class).invoke(state, caller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Nav.idle(100);
    }
}
