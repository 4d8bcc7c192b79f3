package com.realsil.sdk.support;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

/**
 * Base application of the apps built on the Realtek SDK.
 */
public class RealtekApplication extends Application {

    /**
     * Returns the name of the process with the given pid, or null when no running process of this
     * app has it.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either a missing service or a null process list gives null, the same as an unknown pid.
        if (am == null) {
            return null;
        }
        // Android returns only this app's own processes here, so a pid from another app is never
        // found.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
