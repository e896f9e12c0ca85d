/*
 * A process-wide counter that hands out a new int on every call from any thread.
 */
package com.mivorio.dev58853.app253616;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on each call, so PendingIntents made for different requests get
 * different request codes.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // The first call returns 1; after Integer.MAX_VALUE the counter wraps to negative numbers.
        return lastId.incrementAndGet();
    }
}
