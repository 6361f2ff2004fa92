/*
 * Hands out PendingIntent request codes from one process-wide counter, so repeated calls give
 * distinct codes.
 */
package com.zallerel.gheayoubi;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes. */
public class RequestCodes
{
    // Seeded from the clock, so codes also differ from those of an earlier run of the process.
    private static final AtomicInteger next=new AtomicInteger((int)(System.currentTimeMillis()/1000));

    private RequestCodes()
    {
    }

    /** A fresh code on each call. */
    public static int next()
    {
        // The increment is atomic, so concurrent callers get distinct values. The first call
        // returns the seed plus one.
        return next.incrementAndGet();
    }
}
