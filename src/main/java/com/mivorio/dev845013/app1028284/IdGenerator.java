/*
 * Hands out int request codes from one process-wide atomic counter, so calls from any thread get
 * distinct values.
 */
package com.mivorio.dev845013.app1028284;

import android.os.SystemClock;
import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes for PendingIntents. */
public final class IdGenerator {

    // Seeded with the uptime so that a restarted process does not hand out the codes of
    // PendingIntents that may still be held.
    private static final AtomicInteger last = new AtomicInteger((int) SystemClock.elapsedRealtime());

    public static int next() {
        // Past Integer.MAX_VALUE the counter wraps round to negative values.
        return last.incrementAndGet();
    }
}
