package com.realsil.sdk.core.logger;

import android.util.Log;

/**
 * Log helper of the SDKs: android.util.Log under one tag, each line also handed to {@link WriteLog}
 * when a log file is installed. The forms with a boolean log only when it is true.
 */
public final class ZLogger {
    /**
     * Changed only by initialize, and used for both logcat and the file.
     */
    private static String sTag = "Realtek";
    /**
     * Decides only the v and d forms without a flag. The i, w and e forms always log.
     */
    private static boolean sDebug = true;

    private ZLogger() {
    }

    public static void initialize(String tag, boolean debug) {
        sTag = tag;
        sDebug = debug;
    }

    private static void log(int priority, String msg) {
        // String.valueOf turns a null message into "null".
        Log.println(priority, sTag, String.valueOf(msg));
        WriteLog writeLog = WriteLog.getInstance();
        // The file writer applies its own level, so a line can reach logcat but not the file.
        if (writeLog != null) {
            writeLog.write(priority, sTag, String.valueOf(msg));
        }
    }

    public static void v(String msg) {
        v(sDebug, msg);
    }

    public static void v(boolean enabled, String msg) {
        if (enabled) {
            log(Log.VERBOSE, msg);
        }
    }

    public static void d(String msg) {
        d(sDebug, msg);
    }

    public static void d(boolean enabled, String msg) {
        if (enabled) {
            log(Log.DEBUG, msg);
        }
    }

    public static void i(String msg) {
        i(true, msg);
    }

    public static void i(boolean enabled, String msg) {
        if (enabled) {
            log(Log.INFO, msg);
        }
    }

    public static void w(String msg) {
        w(true, msg);
    }

    public static void w(boolean enabled, String msg) {
        if (enabled) {
            log(Log.WARN, msg);
        }
    }

    public static void e(String msg) {
        e(true, msg);
    }

    public static void e(boolean enabled, String msg) {
        if (enabled) {
            log(Log.ERROR, msg);
        }
    }
}
