/*
 * Runs CaseActivity end to end against a GattDfuDevice attached at ADDRESS through the
 * ShadowDfuBluetoothGatt shadow. Two case images are written where AutomatorManager reads them,
 * the activity is handed the device as if scanned, and Upload runs both cases. The test then
 * checks the report counts, the device's active image, the PASS label, the result sheet, the
 * exported xls rows and a second run. await polls in real time because the screen's waits do, and
 * tearDown clears static state for later tests.
 */
package com.realsil.sdk.dfu.quality.automator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.stub.gatt.GattDfuDevice;
import com.realsil.stub.gatt.ShadowDfuBluetoothGatt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The OTA automator screen against the GATT device stand-in (ic 5, no bank: the IC5_B0 cases).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuBluetoothGatt.class)
public class CaseActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Each name is a case and also its file name, <case>.bin, written into the save path.
     */
    private static final String[] CASES = {"IC5_B0_F06", "IC5_B0_F07"};

    private ActivityController<CaseActivity> controller;
    /**
     * Set during the test so that tearDown can delete the case images it wrote.
     */
    private File images;

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        GattDfuDevice.detachAll();
        // These singletons outlive the test's application, so they are cleared for the next test.
        setStatic(DfuHelper.class, "sInstance", null);
        setStatic(WriteLog.class, "sInstance", null);
        for (String name : CASES) {
            new File(images, name + ".bin").delete();
        }
    }

    @Test
    public void twoCasesPassAndTheirRowsAreExportedTwice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RtkCore.initialize(app, true);
        WriteLog.install(app, "OTA", 2);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // QualityPrefHelper is rebuilt on this application rather than kept from an earlier test.
        setStatic(QualityPrefHelper.class, "instance", null);
        QualityPrefHelper.initialize(app);
        // setOtaMode(true) is applied to the attached device before the screen starts.
        GattDfuDevice device = GattDfuDevice.attach(ADDRESS).setOtaMode(true);
        // where AutomatorManager looks for the case images
        Field savePath = AutomatorManager.class.getDeclaredField("savePath");
        savePath.setAccessible(true);
        // savePath is a private static field of AutomatorManager, read through reflection. The
        // folder is created in case it does not exist yet.
        images = new File((String) savePath.get(null));
        images.mkdirs();
        byte[] last = null;
        for (int i = 0; i < CASES.length; i++) {
            // Versions 0x0102 and 0x0103, with payloads of 1500 and 2000 bytes; last keeps the
            // second image for the check after the run.
            last = DfuFileBuilder.image(5, 0, 768, 0x0102 + i, 1500 + i * 500);
            DfuFileBuilder.write(images, CASES[i] + ".bin", last);
        }

        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(CaseActivity.class).setup();
        CaseActivity activity = controller.get();
        // Hands the activity the device the way a scan result would, with no scan record.
        activity.onBtScannerCallback(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), null);
        await("the device's info", () -> activity.mOtaDeviceInfo != null
                && activity.findViewById(R.id.action_upload).isEnabled());
        assertEquals(2, activity.getTestReport().getTotalCasesCount());

        activity.findViewById(R.id.action_upload).performClick();
        // The run counts as over once aborted is set and mState is 2048.
        await("the end of the run", () -> activity.aborted && activity.mState == 2048);
        // the base's export-finished message reaches the screen and takes the progress bar down
        await("the export message", () -> !ShadowDialog.getLatestDialog().isShowing());

        CaseTestReport report = activity.getTestReport();
        assertEquals(2, report.getSuccessCount());
        assertEquals(2, report.getTotalCount());
        // The device's active image for binId 768 is the whole second case file, header included,
        // so the second case's image was the last one applied.
        assertArrayEquals(last, device.getActiveImage(768));
        // the reconnect after the last case keeps the run's config and its target
        assertEquals(ADDRESS, activity.getDfuConfig().getAddress());
        TextView pass = activity.findViewById(R.id.text_success);
        assertTrue(pass.getText().toString(), pass.getText().toString().startsWith("PASS: 2"));

        // the summary opens the bottom sheet listing both cases
        activity.findViewById(R.id.test_result_view).performClick();
        // Idling lets the fragment transaction commit before the sheet is looked up.
        ShadowLooper.idleMainLooper();
        TestResultFragment sheetFragment = (TestResultFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TestResultFragment");
        RecyclerView list = sheetFragment.getView().findViewById(R.id.test_result);
        assertEquals(2, list.getAdapter().getItemCount());

        // each record started at round 1 (device connected, Upload) opens a file named by its
        // time; the run's rows are in the last one
        String[] names = new File(FileUtils.getSavePath(CaseTestReport.BASE_EXPORT_PATH)).list();
        // The file names sort by their time, so the last name after sorting is the newest export.
        Arrays.sort(names);
        File xls = new File(FileUtils.getSavePath(CaseTestReport.BASE_EXPORT_PATH), names[names.length - 1]);
        Sheet sheet = Workbook.getWorkbook(xls).getSheet("Automator Test");
        // One header row plus one row per case; column 1 holds the case name and column 3 its
        // result.
        assertEquals(3, sheet.getRows());
        for (int i = 0; i < CASES.length; i++) {
            assertEquals(CASES[i], sheet.getCell(1, i + 1).getContents());
            assertEquals("PASS", sheet.getCell(3, i + 1).getContents());
        }

        // a second run on the same screen passes both cases again
        activity.findViewById(R.id.action_upload).performClick();
        await("the end of the second run", () -> activity.aborted && activity.mState == 2048);
        // The count is expected to be 2, not 4, so each run counts only its own cases.
        assertEquals(2, activity.getTestReport().getSuccessCount());
    }

    /**
     * Polls for up to 90 s. Each pass sleeps 50 ms and advances the main looper by the same 50 ms,
     * so the screen's posted delays keep pace with the device's real-time steps.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timeout waiting for " + what);
            }
            // the screen's delays (4 s between cases, the image's active time) pass in real time,
            // as the device's reboot does
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sets a static field through reflection; passing null as the target works because the field
     * is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
