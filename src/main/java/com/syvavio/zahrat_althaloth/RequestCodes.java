package com.syvavio.zahrat_althaloth;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other PendingIntent of the app uses. */
final class RequestCodes {

    /**
     * Codes start at 1001, and concurrent callers each get a different one.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
