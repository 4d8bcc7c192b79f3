package com.realsil.sdk.dfu.quality.hrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.QualityTestSupport;
import com.realsil.stub.gatt.GattDfuDevice;
import com.realsil.stub.gatt.ShadowDfuBluetoothGatt;
import com.realsil.stub.hrp.HrpHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The HRP remote test as the screen drives it: HrpActivity binds HrpService and listens on UDP at
 * the HRP address setting (this machine's own address), the host stand-in starts a run there that
 * updates the GATT device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuBluetoothGatt.class)
public class HrpManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Events are compared byte for byte; READY and NOT_READY differ only in their last byte, and
     * ALL_DONE differs from READY only in its second byte.
     */
    private static final byte[] READY = {(byte) 0x82, 1, 0, 1, 0, 0};
    private static final byte[] NOT_READY = {(byte) 0x82, 1, 0, 1, 0, 1};
    private static final byte[] ALL_DONE = {(byte) 0x82, 2, 0, 1, 0, 0};

    private ServiceController<HrpService> service;
    private ActivityController<HrpActivity> screen;
    private HrpManager manager;
    private HrpHost host;
    private GattDfuDevice device;
    private File images;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QualityTestSupport.resetSingletons();
        QualityTestSupport.enableBluetooth(app);
        device = GattDfuDevice.attach(ADDRESS).setOtaMode(true);
        // The run reads images from this folder and tearDown empties it, so a test that writes no
        // images sees none left over from an earlier test.
        images = new File(FileUtils.getSavePath(HrpManager.BASE_IMAGE_PATH));

        int port;
        // Binding port 0 makes the system pick a free port; the socket closes at the end of the
        // try block so the phone can bind the same port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        QualityPrefHelper.getInstance().setHrpUdpPort(String.valueOf(port));

        service = Robolectric.buildService(HrpService.class).create();
        // Robolectric hands this binder to any bindService call for that component, so the
        // activity gets the real service without a running service host.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HrpService.class),
                service.get().onBind(new Intent(app, HrpService.class)));
        // the screen binds the service and, once HRP is ready, starts UDP on the settings' address
        screen = Robolectric.buildActivity(HrpActivity.class).setup();
        manager = HrpManager.getInstance();
        // The host is created only after this wait, so its first request cannot arrive before the
        // phone is listening.
        await("UDP up", () -> manager.getConnectionState() == 2);
        host = new HrpHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        screen.destroy();
        service.destroy();
        GattDfuDevice.detachAll();
        // The field name must match HrpManager's private static field, or setStatic throws
        // NoSuchFieldException and the tearDown fails.
        setStatic(HrpManager.class, "instance", null);
        File[] files = images.listFiles();
        // listFiles returns null when the folder is missing or unreadable; the empty array turns
        // the loop into a no-op in that case.
        for (File file : files != null ? files : new File[0]) {
            file.delete();
        }
    }

    @Test
    public void hostStartsARunThatUpdatesTheDeviceExportsAndReportsDone() throws Exception {
        // The two images differ in their third argument, 512 and 768, and getActiveImage reads
        // each image back by that same value.
        byte[] patch = DfuFileBuilder.image(5, 0, 512, 0x0102, 1500);
        byte[] app = DfuFileBuilder.image(5, 0, 768, 0x0102, 2000);
        DfuFileBuilder.write(images, "app.bin", app);
        DfuFileBuilder.write(images, "patch.bin", patch);

        assertTrue(host.startOta(ADDRESS, 1));
        assertArrayEquals(READY, nextEvent());
        // Exactly two events are expected: READY once the run is accepted, then ALL_DONE after
        // both images are installed.
        assertArrayEquals(ALL_DONE, nextEvent());

        assertArrayEquals(app, device.getActiveImage(768));
        assertArrayEquals(patch, device.getActiveImage(512));
        // The report is named after today's date in yyyy_MM_dd form with Locale.US, so the test
        // reads the same file the run has just written.
        File report = new File(FileUtils.getSavePath(HrpTestReport.BASE_EXPORT_PATH),
                new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date()) + ".xls");
        Sheet sheet = Workbook.getWorkbook(report).getSheet("Automator Test");
        // Three rows: row 0 plus one row for each of the two images, and rows 1 and 2 must both
        // read PASS in column 3.
        assertEquals(3, sheet.getRows());
        assertEquals("PASS", sheet.getCell(3, 1).getContents());
        assertEquals("PASS", sheet.getCell(3, 2).getContents());
        assertEquals(2, manager.getTestReport().getSuccessCount());
        // the reconnect after the last image keeps the run's config and its target
        assertEquals(ADDRESS, manager.getDfuConfig().getAddress());
    }

    @Test
    public void startWithoutImagesAnswersNotReady() throws Exception {
        assertTrue(host.startOta(ADDRESS, 1));
        assertArrayEquals(NOT_READY, nextEvent());
        assertEquals(0, device.getConnectCount());
    }

    /** the host's next event, idling the main looper (DfuHelper's callbacks) meanwhile */
    private byte[] nextEvent() throws InterruptedException {
        // This gives a 40 s real-time budget. Each pass waits up to 20 ms on the host and then
        // idles the main looper for 20 ms, so there are at most about 1000 passes.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            byte[] event = host.nextEvent(20);
            if (event != null) {
                return event;
            }
            // the device's restart time passes in real time
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The manager's state is printed in hex to show where the run stopped; the return that
        // follows only satisfies the compiler, because fail throws.
        fail("no event from the phone; manager state " + Integer.toHexString(manager.getState()));
        return null;
    }

    /**
     * Polls the condition and fails after 10 s. Each pass idles the main looper for 50 ms and then
     * sleeps 10 ms of real time, so work on other threads can also move forward.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timeout waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * A null target is passed because the field is static; setAccessible lets a private field be
     * written.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
