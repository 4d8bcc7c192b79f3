/*
 * Tests BleSdkPlugin's Cordova action openBleSdkUpdate under Robolectric. Bad arguments must end
 * in an error callback without starting a screen. In a full run, the GattDfuActivity the plug-in
 * starts connects to a fake GATT device, refuses an update below the battery threshold, then
 * completes one. Each test gets a fresh host activity and plug-in, the SDK singletons are cleared
 * before it, and the fake devices are detached after it.
 */
package com.bradelix.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.realsil.ota.R;
import com.realsil.ota.function.GattDfuActivity;
import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.stub.gatt.GattDfuDevice;
import com.realsil.stub.gatt.ShadowDfuBluetoothGatt;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The shadow replaces the platform GATT, so connections reach the GattDfuDevice fakes attached by
 * MAC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuBluetoothGatt.class)
public class BleSdkPluginTest {
    private static final String MAC = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity host;
    private BleSdkPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // update singletons an earlier test made hold that test's application
        for (Class<?> singleton : new Class<?>[]{DfuHelper.class, GlobalGatt.class}) {
            // Reflection on the private static sInstance field; setting it to null makes the next
            // getInstance build a singleton for this test's application.
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        SettingsHelper.initialize(app);
        WriteLog.install(app, "OTA", Log.VERBOSE);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new BleSdkPlugin();
        // The plug-in takes its activity from this lambda, so the activities it starts are
        // recorded on host, where shadowOf(host) reads them.
        plugin.cordova = () -> host;
    }

    @After
    public void tearDown() {
        // Without this, a device attached in one test would still answer connections in the next.
        GattDfuDevice.detachAll();
    }

    /**
     * A null value leaves its key out, so the plug-in sees it absent rather than empty. execute
     * must return true for this action even when the arguments are wrong, because the error goes
     * to the callback instead.
     */
    private CallbackContext open(String mac, String path) throws Exception {
        JSONObject data = new JSONObject();
        if (mac != null) {
            data.put("macAddress", mac);
        }
        if (path != null) {
            data.put("filePath", path);
        }
        CallbackContext callback = new CallbackContext();
        assertTrue(plugin.execute("openBleSdkUpdate", new JSONArray().put(data), callback));
        return callback;
    }

    @Test
    public void argumentErrorsAndUnknownAction() throws Exception {
        File empty = folder.newFile("empty.bin");
        File firmware = DfuFileBuilder.write(folder.getRoot(), "app.bin", DfuFileBuilder.image(5, 0, 768, 1, 100));

        // An empty path, a path to no file and a zero-length file give the messages checked here,
        // the last two the same one.
        assertEquals("文件路径不可为空", open(MAC, "").getMessage());
        assertEquals("文件不存在", open(MAC, new File(folder.getRoot(), "none.bin").getPath()).getMessage());
        assertEquals("文件不存在", open(MAC, empty.getPath()).getMessage());
        assertEquals("Mac地址不能为空", open("", firmware.getPath()).getMessage());
        // An absent macAddress key, unlike an empty one, ends in an error whose message names the
        // key.
        CallbackContext noMac = open(null, firmware.getPath());
        assertTrue(noMac.isFinished() && !noMac.isSuccess());
        assertTrue(noMac.getMessage(), noMac.getMessage().contains("macAddress"));
        // None of these errors started an activity.
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        // An action the plug-in does not handle makes execute return false.
        assertFalse(plugin.execute("closeBleSdk", new JSONArray(), new CallbackContext()));
    }

    @Test
    public void openedScreenRefusesALowBatteryThenUpdatesTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsHelper.getInstance().set(SettingsHelper.KEY_DFU_WORK_MODE_PROMPT, false);
        // A threshold of 95 against a battery of 94 must refuse. Raising the battery to 95 later
        // must pass, which pins the check as level at or above the threshold.
        SettingsHelper.getInstance().set(SettingsHelper.KEY_DFU_LOW_BATTERY_THRESHOLD, "95");
        GattDfuDevice device = GattDfuDevice.attach(MAC).setBatteryLevel(94);
        // The 768 given here is the value getActiveImage(768) looks up on the device below.
        byte[] image = DfuFileBuilder.image(5, 0, 768, 0x0102, 3000);
        File firmware = DfuFileBuilder.write(folder.getRoot(), "app.bin", image);

        CallbackContext callback = open(MAC, firmware.getPath());
        assertTrue(callback.isSuccess());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GattDfuActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MAC, intent.getStringExtra("macAddress"));

        ActivityController<GattDfuActivity> controller = Robolectric.buildActivity(GattDfuActivity.class, intent).setup();
        GattDfuActivity activity = controller.get();
        connect(activity);
        // The sub-title of the target-device row shows the name the fake device reports.
        TextView row = activity.findViewById(R.id.view_target_device).findViewById(R.id.tv_settings_subtitle);
        assertEquals("DfuDevice", row.getText().toString());
        // the device-info sheet: the device's own address and its battery
        activity.findViewById(R.id.view_target_device).performClick();
        // Runs the main looper so the dialog fragment is added and its view built before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeviceInfoDialogFragment")).getView();
        assertEquals(MAC, ((TextView) sheet.findViewById(R.id.target_device_mac)).getText().toString());
        assertEquals("94%", ((TextView) sheet.findViewById(R.id.tv_battery_level)).getText().toString());

        // under the threshold: refused with an error on screen, nothing sent
        activity.findViewById(R.id.button_upload).performClick();
        TextView message = activity.findViewById(R.id.message);
        String lowBattery = activity.getString(R.string.rtk_dfu_error_low_battery);
        waitUntil(() -> message.getText().toString().contains(lowBattery));
        // The refused attempt never put the device into OTA mode and left no active image for 768.
        assertEquals(0, device.getEnterOtaCount());
        assertNull(device.getActiveImage(768));

        // at the threshold the update runs
        device.setBatteryLevel(95);
        // A GattDfuTask thread from the refused attempt may still be running; joining each one,
        // for up to 5 s, lets it end before the device is connected again.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("GattDfuTask".equals(thread.getName())) {
                thread.join(5000);
            }
        }
        connect(activity);
        activity.findViewById(R.id.button_upload).performClick();
        String success = activity.getString(R.string.rtk_dfu_progress_state_success);
        waitUntil(() -> success.contentEquals(message.getText()));
        assertFalse(activity.isOtaProcessing());
        assertTrue(device.getActiveImage(768) != null);
        // throughput is off: no speed row
        assertEquals(View.GONE, activity.findViewById(R.id.ll_throughput).getVisibility());
        // Takes the screen through pause, stop and destroy before tearDown detaches the device.
        controller.pause().stop().destroy();
    }

    /** the row of the target device opens the scanner filtered to the MAC; it returns the device */
    private static void connect(GattDfuActivity activity) throws Exception {
        // Clicking the row starts the scanner for a result. The test answers in its place with
        // only the device extra and no scanRecord, then waits for the upload button to be enabled
        // as the sign that the device is connected.
        activity.findViewById(R.id.view_target_device).performClick();
        ShadowActivity shadow = shadowOf((Activity) activity);
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent()
                .putExtra("device", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)));
        waitUntil(() -> activity.findViewById(R.id.button_upload).isEnabled());
    }

    /**
     * Polls for up to 40 s of wall time. Each round moves the main looper's clock 50 ms and runs
     * what falls due, so delayed update steps go on, while the 10 ms sleep lets worker threads
     * run. A final idle runs what is left, and the last assert fails the test if the time ran out.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // runs the main looper and moves its clock on, for the delayed steps of the update
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }
}
