package com.dorrazo.gus.azmi.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, seeded from the clock so that codes
 * from an earlier run of the process are not handed out again.
 */
public class RequestIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
