/*
 * Hands out int request codes from one shared AtomicInteger, so concurrent callers never receive
 * the same value until the counter wraps.
 */
package com.teldeto.Irinarimescelmaibundj;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIds {
    // PendingIntents outlive the process, so the counter starts from the clock rather than from 0:
    // a request code from an earlier run would return that run's PendingIntent with its old extras.
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    /** A different value on every call, from any thread. Used as PendingIntent request codes. */
    public static int next() {
        // After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE and keeps counting.
        return counter.getAndIncrement();
    }
}
