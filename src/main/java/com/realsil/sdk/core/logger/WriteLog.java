/*
 * Keeps one process-wide log writer, created by install and reached through getInstance, which
 * ZLogger feeds line by line. install picks the folder and opens the first file, restartLog closes
 * the current file and opens a new stamped one, and stopLog closes without reopening. Every method
 * touching the writer is synchronized, so lines, restarts and stops do not interleave.
 */
package com.realsil.sdk.core.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the log lines of {@link ZLogger} to a file under the app's storage
 * (files/log/&lt;name&gt;_&lt;stamp&gt;.log); each restart begins a new file.
 * Lines below {@code level} (android.util.Log priorities) are left out.
 */
public final class WriteLog {
    /**
     * Volatile so the double-checked test in install sees a fully built instance; only the first
     * install takes effect, and later calls with another name or level are ignored.
     */
    private static volatile WriteLog sInstance;

    private final File mDir;
    private final String mName;
    private final int mLevel;
    /**
     * Null while stopped or after a failed open or write; write then drops lines until restartLog
     * opens a new file.
     */
    private Writer mWriter;
    /**
     * Still points at the last file opened after stopLog.
     */
    private File mFile;

    private WriteLog(Context context, String name, int level) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        mDir = new File(base, "log");
        mName = name;
        mLevel = level;
    }

    public static void install(Context context, String name, int level) {
        if (sInstance == null) {
            synchronized (WriteLog.class) {
                if (sInstance == null) {
                    sInstance = new WriteLog(context.getApplicationContext() != null
                            ? context.getApplicationContext() : context, name, level);
                    sInstance.restartLog();
                }
            }
        }
    }

    public static WriteLog getInstance() {
        return sInstance;
    }

    public File getLogFile() {
        return mFile;
    }

    public void restartLog() {
        restartLog(true);
    }

    public synchronized void restartLog(boolean enabled) {
        stopLog();
        if (!enabled) {
            return;
        }
        if (!mDir.exists() && !mDir.mkdirs()) {
            Log.w(mName, "can not create " + mDir);
            return;
        }
        // The stamp goes down to milliseconds, so successive restarts normally get distinct file
        // names.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        mFile = new File(mDir, mName + "_" + stamp + ".log");
        try {
            mWriter = new FileWriter(mFile, true);
        } catch (IOException e) {
            Log.w(mName, "can not open " + mFile + ": " + e);
            mWriter = null;
        }
    }

    public synchronized void stopLog() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            mWriter = null;
        }
    }

    synchronized void write(int priority, String tag, String msg) {
        if (mWriter == null || priority < mLevel) {
            return;
        }
        try {
            // The letter is picked by priority minus Log.VERBOSE, clamped to 0..4: WARN (5) gives
            // index 3, 'W', and ASSERT (7) is clamped to 4, 'E'.
            mWriter.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VDIWE".charAt(Math.max(0, Math.min(4, priority - Log.VERBOSE))) + "/" + tag + ": " + msg + "\n");
            // Flushing each line keeps the file complete up to the last line written.
            mWriter.flush();
        } catch (IOException e) {
            mWriter = null;
        }
    }
}
