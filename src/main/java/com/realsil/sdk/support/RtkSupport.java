package com.realsil.sdk.support;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * Entry of the support library: call initialize once per process before its screens are used.
 */
public final class RtkSupport {

    private static boolean DEBUG;

    private RtkSupport() {
    }

    /**
     * A later call replaces the debug flag. The context must not be null.
     */
    public static void initialize(Context context, boolean debug) {
        DEBUG = debug;
        ZLogger.d(DEBUG, "RtkSupport initialized in " + context.getPackageName());
    }
}
