/*
 * Queries the system ActivityManager and PackageManager for run-state and install-state facts. It
 * checks whether a class is the top activity of the newest task, whether a process or service
 * class is running, and whether a package has a launcher activity, and it lists such packages. It
 * also turns an implicit service intent into an explicit one when exactly one service resolves it.
 * Every method is static and keeps no state, so each call makes a fresh system query and results
 * can differ between calls.
 */
package com.realsil.sdk.support.utilities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
    /**
     * check whether the given activity is currently at the top of the running task
     */
    public static boolean isActivityRunning(Context context, String activityName) {
        boolean isRun = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the newest task is examined, and its top activity's fully qualified class name must
        // equal activityName exactly; activityName must be non-null because equals is called on
        // it.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

        if (list != null && list.size() > 0) {
            ComponentName cName = list.get(0).topActivity;

            ZLogger.v(">>" + cName.getClassName());

            if (activityName.equals(cName.getClassName())) {
                isRun = true;
            }
        }
        return isRun;
    }

    /**
     * This matches by process name, not by service class: every running app process is scanned and
     * logged with no early exit, and the result is true if any process name equals processName
     * exactly.
     */
    public static boolean isServiceRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        if (am == null) {
            return isRunning;
        }
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : procList) {
            ZLogger.v("processName=" + info.processName);
            if (info.processName.equals(processName)) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    public static boolean isServiceClassRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        // At most 100 running services are listed, so a service beyond that limit is not seen; the
        // first one whose component class name equals className returns true.
        ArrayList<ActivityManager.RunningServiceInfo> runningServiceInfos = (ArrayList<ActivityManager.RunningServiceInfo>)
                activityManager.getRunningServices(100);
        if (runningServiceInfos.size() > 0) {
            for (int i = 0; i < runningServiceInfos.size(); i++) {
                ActivityManager.RunningServiceInfo runningServiceInfo = runningServiceInfos.get(i);
                ZLogger.v("runningServiceInfo.service.getClassName()=" + runningServiceInfo.service.getClassName());
                if (runningServiceInfo.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        // Below a Lollipop target the intent comes back unchanged; apps targeting Lollipop or
        // later must use explicit intents to bind services, which is why the rest resolves a
        // component.
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return implicitIntent;
        }

        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (null != resolveInfo && 1 == resolveInfo.size()) {
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            // The resolved service's package and class name pin the new intent to that single
            // service.
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent. Use the old one for extras and such reuse
            Intent explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit
            explicitIntent.setComponent(component);

            return explicitIntent;
        } else {
            // Zero matches and several matches both give null, so callers must check for null
            // before starting or binding with the result.
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context or an empty package name returns false before any system query is made.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        // Only packages that expose a MAIN plus LAUNCHER activity are found, so an installed app
        // with no launcher entry reports false.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PackageManager packageManager = context.getPackageManager();
        //get all installed required activity
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (packageName.equals(packName)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getInstalledAppsPackageNameList(Context context) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PackageManager packageManager = context.getPackageManager();
        //get all installed required activity
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        List<String> packageNameList = new ArrayList<>();
        // One entry is added per launcher activity, not per package, so a package with two
        // launcher activities appears twice; the list follows query order and is never null.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packName = resolveInfo.activityInfo.applicationInfo.packageName;
            packageNameList.add(packName);
        }
        return packageNameList;
    }
}
