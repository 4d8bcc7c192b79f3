/*
 * Reports whether the device appears rooted by trying three signals in order and stopping at the
 * first hit: build tags containing test-keys, a specific file under /system/app, and then whether
 * any of four "which su" command forms prints output.
 */
package com.realsil.sdk.support.utilities;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootHelper {

    /**
     * @return true if device is root
     */
    public static boolean isRooted() {
        // get from build info
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
            return true;

        // check if /system/app/Superuser.apk is present
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists())
                return true;
        } catch (Exception e1) {

        }

        // try executing commands
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su")||canExecuteCommand("busybox which su");
    }

    // executes a command on the system
    private static boolean canExecuteCommand(String command) {
        boolean executed = false;

        Process process = null;
        try {
            // Any exception, such as a missing binary, leaves the result false. A single output
            // line is enough for true, and the process is destroyed in finally whether or not the
            // read succeeded.
            process = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line = in.readLine();

            executed = line != null;
        } catch (Exception e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return executed;
    }
}
