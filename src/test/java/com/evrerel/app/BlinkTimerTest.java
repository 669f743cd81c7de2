package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paused time's blink: ticks on the main thread every half second until stopped. */
@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    @Test
    public void ticksOnTheMainLooperUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        final Thread[] tickThread = new Thread[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
                tickThread[0] = Thread.currentThread();
            }
        });

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());
        assertEquals(Looper.getMainLooper().getThread(), tickThread[0]);

        // Starting again does not add a second loop.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(5, ticks.get());

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(5, ticks.get());
    }
}
