package com.realsil.sdk.dfu.quality.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BumblebeeService;
import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.standin.HeadsetStandIn;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.quality.QualityTestSupport;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.keyassistant.RobotService;
import com.realsil.stub.gatt.GattDfuDevice;
import com.realsil.stub.gatt.ShadowDfuBluetoothGatt;
import com.realsil.stub.robot.RobotStandIn;
import com.realsil.stub.spp.SppDfuEarbud;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Pressure rounds through the screens: GATT against the GATT device stand-in, BBPro over LE with
 * the headset stand-in (BR/EDR), the same GATT stand-in at its LE address and the robot, BBPro over
 * SPP with the earbud's update side on the headset stand-in and the robot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuBluetoothGatt.class)
public class PressureActivityTest {
    private static final String TARGET = "00:11:22:33:44:55";
    private static final String EARBUD = "00:11:22:33:AA:BB";
    private static final String ROBOT = "A0:0A:00:00:00:01";

    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so the firmware file never
     * outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ActivityController<? extends BasePressureActivity<?>> controller;
    private byte[] firmware;
    private String firmwarePath;
    private HeadsetStandIn headset;
    private RobotStandIn robot;
    private ServiceController<BumblebeeService> bumblebee;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QualityTestSupport.resetSingletons();
        QualityTestSupport.enableBluetooth(app);
        // The third argument, 768, is the value that getActiveImage uses in the tests below to
        // read back the installed image.
        firmware = DfuFileBuilder.image(5, 0, 768, 0x0102, 2000);
        firmwarePath = DfuFileBuilder.write(folder.getRoot(), "app.bin", firmware).getPath();
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before building its screen.
        if (controller != null) {
            controller.destroy();
        }
        GattDfuDevice.detachAll();
        if (robot != null) {
            robot.detach();
        }
        if (headset != null) {
            SppTransportLayer.getInstance().disconnect();
            headset.detach();
            bumblebee.destroy();
        }
    }

    private static BluetoothDevice remote(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** the file the chooser would give */
    private void chooseFile(BasePressureActivity<?> activity) throws InterruptedException {
        // Writing the field directly skips the chooser; checkStatus then re-evaluates the
        // controls, and the wait confirms that upload became enabled.
        activity.mFilePath = firmwarePath;
        activity.checkStatus();
        QualityTestSupport.await("upload enabled", () -> activity.findViewById(R.id.action_upload).isEnabled());
    }

    /** the headset service as the app's start binds it, the earbud over SPP, and the robot's service */
    private RobotService headsetAndRobot() {
        // These static flags are set before BumblebeeService is created and before
        // BeeProManager.getInstance runs.
        BeeProManager.SERVER_ROLE_ENABLED = false;
        BeeProManager.MODULE_SUPPORTED = 2;
        bumblebee = Robolectric.buildService(BumblebeeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BumblebeeService.class),
                bumblebee.get().onBind(new Intent()));
        // bound at the start of the app (DfuQualitySDK)
        BeeProManager.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        headset = HeadsetStandIn.attachSpp(remote(EARBUD));
        // The robot's time scale is ten times smaller here than in the key-assistant test.
        robot = RobotStandIn.attach(remote(ROBOT)).setTimeScale(0.001);
        RobotService robotService = Robolectric.setupService(RobotService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RobotService.class),
                robotService.onBind(new Intent()));
        return robotService;
    }

    @Test
    public void gattRunOfTwoRoundsEndsWithTwoSuccessesAndItsReport() throws Exception {
        GattDfuDevice device = GattDfuDevice.attach(TARGET);
        File reports = new File(FileUtils.getSavePath(TestReport.BASE_EXPORT_PATH));
        // The folder is cleared so that the later check for exactly one file refers to this run's
        // report.
        for (File old : reports.listFiles()) {
            old.delete();
        }
        ActivityController<GattPressureActivity> gatt = Robolectric.buildActivity(GattPressureActivity.class).setup();
        controller = gatt;
        GattPressureActivity activity = gatt.get();
        activity.onBtScannerCallback(remote(TARGET), null);
        QualityTestSupport.await("the target's info", () -> activity.mOtaDeviceInfo != null);
        chooseFile(activity);

        activity.findViewById(R.id.action_upload).performClick();
        // The upload click starts the rounds; the first two run against an intact device.
        QualityTestSupport.await("two rounds", () -> activity.getTestReport().getSuccessCount() == 2);
        // round three: a packet is lost, the validation fails, and the run stops on the error
        device.losePacket(3);
        // The report file can be non-empty before the sheet is complete, so the row count is
        // awaited separately below.
        QualityTestSupport.await("the report", () -> activity.mState == 4096 && reports.list().length == 1
                && reports.listFiles()[0].length() > 0);

        // The image from the successful rounds stays active even though round three failed.
        assertArrayEquals(firmware, device.getActiveImage(768));
        assertEquals(2, activity.getTestReport().getSuccessCount());
        assertEquals(1, activity.getTestReport().getErrorCount());
        // Reading the workbook can throw while it is still being written; any exception counts as
        // not yet.
        QualityTestSupport.await("the file written", () -> {
            try {
                return Workbook.getWorkbook(reports.listFiles()[0]).getSheet("Pressure Test").getRows() == 4;
            } catch (Exception e) {
                return false;
            }
        });
        Sheet sheet = Workbook.getWorkbook(reports.listFiles()[0]).getSheet("Pressure Test");
        // Column 1 of rows 1 to 3 holds each round's result, in round order.
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "ERROR"), Arrays.asList(sheet.getCell(1, 1).getContents(),
                sheet.getCell(1, 2).getContents(), sheet.getCell(1, 3).getContents()));
    }

    @Test
    public void bbproLeRoundUpdatesPressesPairAndReconnects() throws Exception {
        RobotService robotService = headsetAndRobot();
        GattDfuDevice le = GattDfuDevice.attach(headset.leAddress);
        // The robot is connected before the screen is built, and the screen then sees state 0x305
        // through its binding.
        robotService.connectDevice(remote(ROBOT));
        QualityTestSupport.await("the robot ready", () -> robotService.getConnectState() == 0x305);

        ActivityController<BBProGattPresureActivity> bbpro = Robolectric.buildActivity(BBProGattPresureActivity.class).setup();
        controller = bbpro;
        BBProGattPresureActivity activity = bbpro.get();
        QualityTestSupport.await("the robot bound", () -> activity.getKeyAssistantConnectionState() == 0x305);
        activity.onBtScannerCallback(remote(EARBUD), null);
        QualityTestSupport.await("the LE target's info", () -> activity.mOtaDeviceInfo != null);
        assertEquals(headset.leAddress, activity.mDeviceLeAddr);
        assertTrue(headset.advertising);
        chooseFile(activity);

        activity.findViewById(R.id.action_upload).performClick();
        // success, the image's active time, the pair key, BR/EDR again, and the next round
        QualityTestSupport.await("the next round", () -> activity.getTestReport().getSuccessCount() == 1
                && activity.mState == 2048);

        assertArrayEquals(firmware, le.getActiveImage(768));
        assertEquals(Collections.singletonList(7000), robot.getPresses());
        boolean leAddressRead = false;
        synchronized (headset.commands) {
            for (byte[] command : headset.commands) {
                // The command id is read little-endian from the first two bytes: for example,
                // bytes 0x05 and 0x01 give 5 | 1 << 8 = 261.
                leAddressRead |= (command[0] & 0xFF | (command[1] & 0xFF) << 8) == 261;
            }
        }
        assertTrue(leAddressRead);
        activity.findViewById(R.id.button_stop).performClick();
        // A stop while the screen is in state 2048 leaves it in state 2053 at once, checked
        // without waiting.
        assertEquals(2053, activity.mState);
    }

    @Test
    public void sppRoundUpdatesTheEarbudAndAStopWritesTheReport() throws Exception {
        RobotService robotService = headsetAndRobot();
        SppDfuEarbud earbud = SppDfuEarbud.install(headset, 5);
        File reports = new File(FileUtils.getSavePath(TestReport.BASE_EXPORT_PATH));
        for (File old : reports.listFiles()) {
            old.delete();
        }
        ActivityController<BBproSppPresureActivity> spp = Robolectric.buildActivity(BBproSppPresureActivity.class).setup();
        controller = spp;
        BBproSppPresureActivity activity = spp.get();
        // Upload stays disabled until a device has been chosen and a file given.
        assertFalse(activity.findViewById(R.id.action_upload).isEnabled());
        // the robot connects while the screen is open: its pair key is pressed once
        shadowOf(Looper.getMainLooper()).idle();
        robotService.connectDevice(remote(ROBOT));
        // The wait also requires one more second of real time after the robot is ready, so that a
        // second pair press, if there were one, would show in getPresses.
        long settled = System.currentTimeMillis() + 1000;
        QualityTestSupport.await("the robot ready", () -> activity.getKeyAssistantConnectionState() == 0x305
                && System.currentTimeMillis() > settled);
        assertEquals(Collections.singletonList(7000), robot.getPresses());

        // the update goes over the earbud's own SPP link
        activity.onBtScannerCallback(remote(EARBUD), null);
        QualityTestSupport.await("the earbud's info", () -> activity.mOtaDeviceInfo != null);
        chooseFile(activity);
        activity.findViewById(R.id.action_upload).performClick();
        QualityTestSupport.await("the round", () -> activity.getTestReport().getSuccessCount() == 1
                && activity.mState == 2049);
        assertArrayEquals(firmware, earbud.getActiveImage(768));

        // a stop while the new image becomes active ends the run with its report
        activity.findViewById(R.id.button_stop).performClick();
        // The stop moves the screen to state 4096 synchronously, but the report file is written
        // later, hence the await.
        assertEquals(4096, activity.mState);
        QualityTestSupport.await("the report", () -> {
            try {
                Sheet sheet = Workbook.getWorkbook(reports.listFiles()[0]).getSheet("Pressure Test");
                // Two rows: row 0 plus the single successful round, which reads SUCCESS in column
                // 1.
                return sheet.getRows() == 2 && "SUCCESS".equals(sheet.getCell(1, 1).getContents());
            } catch (Exception e) {
                return false;
            }
        });
    }
}
