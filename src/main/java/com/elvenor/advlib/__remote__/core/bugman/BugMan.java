/*
 * Logs reported exceptions as errors on one background thread, tagged with the reporter's full
 * class name. Callers on any thread return at once, and reports keep their order.
 */
package com.elvenor.advlib.__remote__.core.bugman;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports caught exceptions off the calling thread to the error log. Never throws.
 */
public class BugMan {

    private static final ExecutorService sReporter = Executors.newSingleThreadExecutor();

    public static void AsyncReportException(final Object who, final String msg, final Throwable t) {
        try {
            // A Class passed as who is used as it is, so static code can report. A null who throws
            // here, and that report is silently dropped.
            final String tag = (who instanceof Class ? (Class<?>) who : who.getClass()).getName();
            sReporter.execute(new Runnable() {
                @Override
                public void run() {
                    Log.e(tag, String.valueOf(msg), t);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static void AsyncReportException(Object who, Throwable t) {
        // A null throwable gives a null message, which String.valueOf logs as "null".
        AsyncReportException(who, t == null ? null : t.getMessage(), t);
    }
}
