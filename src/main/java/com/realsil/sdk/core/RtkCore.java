package com.realsil.sdk.core;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Entry of the core library: keeps the application context (used by FileUtils.getSavePath,
 * which has callers without a context) and sets the logger's debug switch.
 */
public final class RtkCore {
    private static Context sContext;

    private RtkCore() {
    }

    public static void initialize(Context context, boolean debug) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ZLogger.initialize("RtkCore", debug);
    }

    /**
     * The application context given to initialize, or null before it.
     */
    public static Context getContext() {
        return sContext;
    }
}
