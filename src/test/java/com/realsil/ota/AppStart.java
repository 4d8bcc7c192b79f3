/*
 * Runs the application under Robolectric and prints a text picture of its screens. It opens every
 * activity the package lists as a launcher entry, then the screen BleSdkPlugin starts when called
 * the way a Cordova page calls it, using a firmware file written for the run. Each screen is
 * built, taken through its lifecycle and printed as the visible texts of its views with their id
 * names. A screen that fails to open or close is reported, and the run goes on.
 */
package com.realsil.ota;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradelix.blesdk.BleSdkPlugin;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.dfu.image.DfuFileBuilder;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (not part of the test suite; run it with
 * {@code mvn -B -q test -Dtest=AppStart}): builds the application, opens each launcher entry and
 * prints what its screen shows, then does the Cordova host's part for the plug-in
 * (openBleSdkUpdate with a firmware file it writes) and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtaApplication.class)
public class AppStart {

    /**
     * Asserts nothing; its result is the printed text.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        // the phone: Bluetooth LE on, the permissions the screens ask for granted
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only this package's activities with MAIN and LAUNCHER, as its merged manifest declares
        // them.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        System.out.println("== " + entries.size() + " launcher entries");
        for (ResolveInfo entry : entries) {
            ActivityInfo info = entry.activityInfo;
            // For an activity-alias, targetActivity names the class to build, while the intent
            // keeps the alias name as its component, as a launcher would send it.
            String target = info.targetActivity != null ? info.targetActivity : info.name;
            Intent intent = new Intent(launcher).setComponent(new ComponentName(info.packageName, info.name));
            open(entry.loadLabel(app.getPackageManager()) + " (" + target + ")", target, intent);
        }

        // the Cordova host: a WebView page calls cordova.exec(..., "BleSdkPlugin", "openBleSdkUpdate", [{...}])
        File firmware = DfuFileBuilder.write(app.getFilesDir(), "app.bin", DfuFileBuilder.image(5, 0, 768, 0x0102, 3000));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BleSdkPlugin plugin = new BleSdkPlugin();
        // The plug-in takes its activity from this lambda, so whatever it starts is recorded on
        // host.
        plugin.cordova = () -> host;
        JSONObject args = new JSONObject().put("macAddress", "00:11:22:33:44:55").put("filePath", firmware.getPath());
        CallbackContext callback = new CallbackContext();
        // known only says whether execute handled the action; the outcome is read from the
        // callback.
        boolean known = plugin.execute("openBleSdkUpdate", new JSONArray().put(args), callback);
        System.out.println("== plug-in openBleSdkUpdate " + args + ": action known " + known
                + ", " + (callback.isSuccess() ? "success" : "error " + callback.getMessage()));
        // null when the plug-in started nothing, e.g. after an argument error.
        Intent opened = shadowOf(host).getNextStartedActivity();
        if (opened != null) {
            open("opened by the plug-in", opened.getComponent().getClassName(), opened);
        }
        // Releases the BeeProManager singleton, which holds this application.
        BeeProManager.getInstance(app).destroy();
    }

    @SuppressWarnings("unchecked")
    private static void open(String title, String className, Intent intent) {
        System.out.println();
        System.out.println("-- " + title);
        ActivityController<? extends Activity> controller = null;
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            controller = Robolectric.buildActivity(cls, intent).setup();
            // Runs the work the screen posted while starting, so the printout shows its state
            // after that work.
            ShadowLooper.idleMainLooper();
            Activity activity = controller.get();
            // A screen that called finish while starting is marked as finishing.
            System.out.println("   title: " + activity.getTitle() + (activity.isFinishing() ? " (finishing)" : ""));
            print(activity.getWindow().getDecorView(), "   ");
        } catch (Throwable e) {
            System.out.println("   could not open: " + e);
        } finally {
            if (controller != null) {
                try {
                    controller.pause().stop().destroy();
                    ShadowLooper.idleMainLooper();
                } catch (Throwable e) {
                    System.out.println("   on close: " + e);
                }
            }
        }
    }

    /** Prints the visible texts of the screen, one a line, with the view's id name. */
    private static void print(View view, String indent) {
        // A GONE or INVISIBLE view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Buttons print in brackets, e.g. "[Upload] (disabled)" for a disabled one; other
                // texts print as they are, with newlines turned into spaces so each view takes one
                // line.
                String kind = view instanceof android.widget.Button ? "[" + text + "]" + (view.isEnabled() ? "" : " (disabled)") : text.toString();
                System.out.println(indent + idName(view) + kind.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View view) {
        try {
            // A view without an id gets no prefix; an id the resources cannot name throws, which
            // also gives an empty prefix.
            return view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        } catch (Exception e) {
            return "";
        }
    }
}
