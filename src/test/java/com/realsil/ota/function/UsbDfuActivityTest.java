/*
 * Drives UsbDfuActivity under Robolectric against a fake USB dongle. The device is chosen in the
 * USB devices dialog and the firmware through a GET_CONTENT chooser answered by the test, then
 * upload is clicked. One test runs to success, one stops a slow transfer and uploads again, and
 * one attaches a device of another USB class and expects the connection error. A fresh screen is
 * built before each test and destroyed after it.
 */
package com.realsil.ota.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConstants;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.realsil.ota.R;
import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.DfuFileBuilder;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.realsil.stub.usb.ShadowUsbDongleConnection;
import com.realsil.stub.usb.UsbDongle;

/**
 * The shadow routes the activity's USB connection to the UsbDongle fake attached in each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbDfuActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<UsbDfuActivity> controller;
    private UsbDfuActivity activity;

    @Test
    public void pickDongleAndFileThenUploadToSuccess() throws Exception {
        // The dongle is attached before picking, so the dialog shows it in its first row.
        UsbDongle dongle = UsbDongle.attach(RuntimeEnvironment.getApplication());
        byte[] image = DfuFileBuilder.image(5, 0, 768, 0x0102, 3000);
        View upload = activity.findViewById(R.id.button_upload);
        // Upload stays disabled until a device and a file are chosen.
        assertTrue(!upload.isEnabled());

        pickDongle();
        // The device info arrives after the pick, so the test waits for it before choosing the
        // file.
        waitUntil(() -> activity.mOtaDeviceInfo != null);
        pickFile(DfuFileBuilder.write(folder.getRoot(), "app.bin", image));
        assertTrue(findText(activity.findViewById(R.id.view_file_path), "app.bin"));
        assertTrue(upload.isEnabled());
        upload.performClick();
        waitUntil(() -> activity.mState == BaseUsbActivity.STATE_OTA_SUCCESS);
        assertEquals(activity.getString(R.string.rtk_dfu_progress_state_success),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // Exactly one image was written to the dongle.
        assertEquals(1, dongle.getImages().size());
    }

    @Test
    public void uploadAgainAfterStopSucceeds() throws Exception {
        UsbDongle dongle = UsbDongle.attach(RuntimeEnvironment.getApplication());
        // A 3000 ms flash time keeps the transfer running long enough for the stop click to land
        // during the DFU process.
        dongle.setFlashTimeMs(3000);
        pickDongle();
        waitUntil(() -> activity.mOtaDeviceInfo != null);
        pickFile(DfuFileBuilder.write(folder.getRoot(), "app.bin", DfuFileBuilder.image(5, 0, 768, 1, 3000)));
        activity.findViewById(R.id.button_upload).performClick();
        waitUntil(() -> activity.mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS);
        activity.findViewById(R.id.button_stop).performClick();
        waitUntil(() -> activity.mProcessState == DfuConstants.PROGRESS_ABORTED);
        // The second run flashes without delay.
        dongle.setFlashTimeMs(0);
        // Advances the main looper by one second, so steps delayed after the abort have run before
        // upload is clicked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.button_upload).performClick();
        waitUntil(() -> activity.mState == BaseUsbActivity.STATE_OTA_SUCCESS);
        assertEquals(activity.getString(R.string.rtk_dfu_progress_state_success),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aDeviceWithoutTheDfuInterfaceShowsTheConnectionError() throws Exception {
        // A device of the vendor-specific class has no DFU interface, so connecting must fail.
        UsbDongle.attach(RuntimeEnvironment.getApplication(), UsbConstants.USB_CLASS_VENDOR_SPEC);
        pickDongle();
        String error = activity.getString(R.string.rtk_dfu_toast_connection_error_message,
                activity.getString(R.string.rtk_dfu_error_connect_failed));
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the device row falls back to the no-device text.
        assertTrue(findText(activity.findViewById(R.id.view_target_device), activity.getString(R.string.rtk_toast_no_device)));
    }

    @Before
    public void openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Settings, logging and Bluetooth are set up before the screen is built, so it starts with
        // them in place.
        SettingsHelper.initialize(app);
        WriteLog.install(app, "OTA", Log.VERBOSE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(UsbDfuActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    /** Picks the dongle in the USB device dialog. */
    private void pickDongle() {
        activity.findViewById(R.id.view_target_device).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UsbDevicesDialogFragment");
        RecyclerView list = dialog.getDialog().findViewById(R.id.devices_list);
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /** Picks the file through the chooser (a file manager app answers it). */
    private void pickFile(File file) {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo fileManager = new ResolveInfo();
        fileManager.activityInfo = new ActivityInfo();
        fileManager.activityInfo.packageName = "files";
        fileManager.activityInfo.name = "files.Chooser";
        // Registers an app for GET_CONTENT so the activity's chooser intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(getContent, fileManager);
        activity.findViewById(R.id.view_file_path).performClick();
        idle();
        ShadowActivity shadow = shadowOf((Activity) activity);
        // The intent the screen started for a result; answering it with the file's Uri acts as the
        // file manager returning a pick.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static boolean findText(View view, String expected) {
        if (view instanceof TextView) {
            // A TextView matches only when its whole text equals expected, e.g. "app.bin" does not
            // match "/tmp/app.bin".
            return expected.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), expected)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 30 s of wall time, running due main-looper tasks between 10 ms sleeps so
     * worker threads can progress. A final idle and assert fail the test if the condition never
     * held.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.call());
    }
}
