// Stand-in for SafeDK's DexBridge (com.safedk.android.internal), a call another build's
// instrumentation added: does nothing.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Application application) {
    }
}
