// Stand-in for SafeDK's Logger (com.safedk.android.utils), a call another build's instrumentation
// added: does nothing.
package com.safedk.android.utils;

public class Logger {
    private Logger() {
    }

    public static void d(String message) {
    }
}
