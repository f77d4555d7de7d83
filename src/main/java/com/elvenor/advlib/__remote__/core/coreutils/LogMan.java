/*
 * Thin wrappers over Android's Log: i logs at info level under the given tag, and crap logs at
 * debug level under the reporter's simple class name.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

public class LogMan {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Debug log tagged with the class of who, which is an instance or a Class.
     */
    public static void crap(Object who, String msg) {
        Class<?> cls = who instanceof Class ? (Class<?>) who : who.getClass();
        Log.d(cls.getSimpleName(), msg);
    }
}
