/*
 * Small helpers shared by the library: a Runnable that reports instead of throwing, a fluent
 * builder for string maps used as report parameters, dp-to-pixel conversion and a null-tolerant
 * emptiness check.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface ICliUtils {

    /**
     * A Runnable whose work, in Run(), hands any throwable to BugMan instead of throwing.
     */
    abstract class SafeRunnable implements Runnable {

        public abstract void Run();

        /**
         * Final, so subclasses put their work in Run and cannot bypass the catch, which takes
         * Errors as well as exceptions.
         */
        @Override
        public final void run() {
            try {
                Run();
            } catch (Throwable t) {
                t.printStackTrace();
                BugMan.AsyncReportException(this, t);
            }
        }
    }

    class MapFactory {

        /**
         * getMap returns this same map, so later appends still show in it. A repeated key keeps
         * its last value, and HashMap gives no key order.
         */
        private final Map<String, String> mMap = new HashMap<>();

        public MapFactory append(String key, String value) {
            mMap.put(key, value);
            return this;
        }

        public Map<String, String> getMap() {
            return mMap;
        }
    }

    class PixelUtils {

        public static int dp2px(Context context, float dp) {
            // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at
            // density 1.5 is 4.5; plus 0.5 gives 5.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    class ContainerUtils {

        public static boolean isEmptyCollection(Collection<?> collection) {
            return collection == null || collection.isEmpty();
        }
    }
}
