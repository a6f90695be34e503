package com.evmevia.rollin.support;

import android.os.AsyncTask;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Waits for the app's background work (requests run on real threads) while the main thread runs. */
public final class Await {

    private Await() { }

    /** Runs the main thread until the condition holds, for 15 s at the most. */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the requests that the app has queued so far (AsyncTask's serial queue) have
     * answered, and runs their answers, so that none lands in the next test.
     */
    public static void requestsAnswered() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        until(() -> done.getCount() == 0);
    }
}
