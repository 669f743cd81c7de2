package com.evrerel.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on every call. The count starts from the clock,
 * so codes of a new process do not repeat those of PendingIntents an earlier one left behind.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId =
            new AtomicInteger((int)(System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
