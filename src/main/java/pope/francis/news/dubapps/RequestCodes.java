/*
 * Hands out increasing int request codes from one counter for the whole process, so no two calls
 * in a process get the same code, even across threads.
 */
package pope.francis.news.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each time, so that no two are taken as equal.
 */
final class RequestCodes {
    /**
     * Starts at the clock's low 16 bits shifted left by 8, so clock bits 0x1234 give 0x123400. A
     * later start usually begins elsewhere, with 256 codes between neighbouring start values.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
