/*
 * Polls a condition until it holds, idling the Robolectric main looper between checks so answers
 * posted there get delivered, and sleeping 10 ms so background threads can progress.
 */
package com.galratix.asdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, as Volley delivers its answers there. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        // Gives up after 10 s of wall-clock time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
