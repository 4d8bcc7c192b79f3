/*
 * Checks that ZLogger lines land in WriteLog's current file and that a line logged with v(false,
 * ...) is left out. It also checks that restartLog opens a new file while the earlier one keeps
 * its lines.
 */
package com.realsil.sdk.core.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WriteLogTest {

    @Test
    public void logLinesReachTheFileAndRestartBeginsANewOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WriteLog.install(context, "OTA", 2);
        // an earlier test (or the application) may have installed and stopped the log
        WriteLog.getInstance().restartLog();
        File first = WriteLog.getInstance().getLogFile();

        ZLogger.d("first line");
        // Logged with false, and expected to be absent from the file.
        ZLogger.v(false, "hidden line");
        WriteLog.getInstance().restartLog();
        ZLogger.w("second line");
        // Logging is stopped before either file is read, so no more lines are added during the
        // reads.
        WriteLog.getInstance().stopLog();

        String firstText = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
        File second = WriteLog.getInstance().getLogFile();
        String secondText = new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8);
        // getLogFile after the restart must name a different file from the one before it.
        assertNotEquals(first, second);
        assertTrue(firstText.contains("first line"));
        assertFalse(firstText.contains("hidden line"));
        assertTrue(secondText.contains("second line"));
    }
}
