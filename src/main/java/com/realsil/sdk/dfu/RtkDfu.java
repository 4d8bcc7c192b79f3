package com.realsil.sdk.dfu;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * SDK-wide set-up of the DFU library: keeps the application context and the debug flag.
 */
public final class RtkDfu {
    private static Context sContext;
    private static boolean sDebug;

    private RtkDfu() {
    }

    public static void initialize(Context context, boolean debug) {
        // Keeping the application context keeps the static field from holding a short-lived
        // context such as an Activity. A null context stays null.
        sContext = context == null ? null : context.getApplicationContext();
        sDebug = debug;
        ZLogger.d("RtkDfu initialize, debug=" + debug);
    }
}
