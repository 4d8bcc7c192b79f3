/*
 * Runs the whole GATT firmware update through the DfuHelper singleton under Robolectric, with
 * ShadowDfuBluetoothGatt routing GATT calls to a GattDfuDevice attached at ADDRESS. setUp clears
 * the DfuHelper and GlobalGatt singletons by reflection, writes a firmware image to a temporary
 * file and registers one callback that records state, process-state and error codes in lists. Each
 * test calls connect, which waits for state 512 and builds a DfuConfig, then starts the update and
 * polls with await or awaitEnd while idling the main looper. Finally it asserts on the recorded
 * codes and on the image the device holds. tearDown aborts, closes, detaches all devices and
 * clears the singletons again.
 */
package com.realsil.sdk.dfu.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.stub.gatt.GattDfuDevice;
import com.realsil.stub.gatt.ShadowDfuBluetoothGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * GATT update through DfuHelper as the screens drive it, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDfuBluetoothGatt.class)
public class DfuHelperGattTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final int APP_IMAGE_ID = 768;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The callbacks append to these lists while the test thread polls them in await. Copy-on-write
     * lists let both sides add and iterate without extra locking.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> processStates = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Set by a test and read and cleared inside onProgressChanged, which may run on a thread other
     * than the test's, so writes must be visible across threads.
     */
    private volatile boolean abortOnProgress;
    private DfuHelper helper;
    private GattDfuDevice device;
    private byte[] firmware;
    private String firmwarePath;

    private final DfuAdapter.DfuHelperCallback callback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onError(int type, int code) {
            errors.add(type + "/" + code);
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            processStates.add(state);
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            // Aborts once, and only after some bytes have gone out, so the abort lands in the
            // middle of the transfer. The flag is cleared first so later progress events do not
            // abort again, and the abort must be accepted.
            if (abortOnProgress && progressInfo.getBytesSent() > 0) {
                abortOnProgress = false;
                assertTrue(helper.abort());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth permissions and turns the shadow adapter on, so the helper's
        // connect and scan calls are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device is attached and the old singletons are cleared before getInstance, so the
        // helper built for this test starts with no state from an earlier one.
        device = GattDfuDevice.attach(ADDRESS);
        resetSingletons();
        helper = DfuHelper.getInstance(app);
        helper.addDfuHelperCallback(callback);
        // Uses 5, the same value connect asserts as the device's icType, and APP_IMAGE_ID, under
        // which the tests look up the active image.
        firmware = DfuFileBuilder.image(5, 0, APP_IMAGE_ID, 0x0102, 3000);
        firmwarePath = DfuFileBuilder.write(folder.getRoot(), "app.bin", firmware).getPath();
    }

    @After
    public void tearDown() throws Exception {
        // Abort comes before close so that any update still running is stopped before the link is
        // released.
        helper.abort();
        helper.close();
        GattDfuDevice.detachAll();
        resetSingletons();
    }

    /** the singletons outlive a test (and other test classes may leave them set) */
    private static void resetSingletons() throws ReflectiveOperationException {
        // Nulling each static sInstance makes the next getInstance build a new object. GlobalGatt
        // is included because silentModeUpdateOverTheSharedGlobalGatt initialises it.
        for (Class<?> singleton : new Class<?>[]{DfuHelper.class, GlobalGatt.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Gives up after 40 s and reports the recorded process states and errors. Each round runs 50
     * ms of the main looper so posted callbacks are delivered, then sleeps 10 ms so worker threads
     * can advance.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timeout waiting for " + what + "; process states " + processStates + ", errors " + errors);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * The connect request must be accepted and reach state 512. The device must report icType 5,
     * and getPriorityWorkMode must return the requested mode unchanged. The returned config points
     * at ADDRESS and the default firmware file, so tests can adjust it before starting.
     */
    private DfuConfig connect(int workMode) throws InterruptedException {
        assertTrue(helper.connectDevice(ADDRESS, false));
        await("state 512", () -> states.contains(512));
        assertEquals(5, helper.getOtaDeviceInfo().icType);
        assertEquals(workMode, helper.getPriorityWorkMode(workMode).getWorkmode());
        DfuConfig config = new DfuConfig();
        config.setAddress(ADDRESS);
        config.setFilePath(firmwarePath);
        config.setOtaWorkMode(workMode);
        return config;
    }

    private void awaitEnd() throws InterruptedException {
        // Waits for 258, 259 or 260, the last states of the done, aborted and failed cases tested
        // below, then for the task thread to die. A final idle of the looper delivers callbacks
        // posted at the very end before the test asserts.
        await("the end of the update", () -> processStates.contains(258) || processStates.contains(259)
                || processStates.contains(260));
        // the task's last steps (reset, close) finish before the test tears down
        await("the task to stop", () -> !isTaskAlive());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the private mDfuTask thread field of TaskDfuAdapter on the helper. A reflection
     * failure becomes an AssertionError so the test fails instead of hanging.
     */
    private boolean isTaskAlive() {
        try {
            Field task = TaskDfuAdapter.class.getDeclaredField("mDfuTask");
            task.setAccessible(true);
            Thread thread = (Thread) task.get(helper);
            return thread != null && thread.isAlive();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void silentModeUpdateEndsDoneWithTheImageOnTheDevice() throws Exception {
        // The device starts in OTA mode, so work mode 16 runs without entering OTA first. The run
        // must end in 258 with 521 on the way, no errors, and the file's bytes as the active
        // image.
        device.setOtaMode(true);
        assertTrue(helper.startOtaProcess(connect(16)));
        awaitEnd();

        assertEquals(Integer.valueOf(258), processStates.get(processStates.size() - 1));
        assertTrue(processStates.contains(521));
        assertTrue(errors.isEmpty());
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void packetsFromTheNegotiatedMtuFitIt() throws Exception {
        device.setOtaMode(true);
        DfuConfig config = connect(16);
        // MTU negotiation is enabled only after connect, on the config. The run passes only if
        // every packet sized from the negotiated MTU is taken and the image arrives intact.
        config.setMtuUpdateEnabled(true);
        assertTrue(helper.startOtaProcess(config));
        awaitEnd();

        assertEquals(Integer.valueOf(258), processStates.get(processStates.size() - 1));
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void bufferFailingItsCrcIsSentAgain() throws Exception {
        // 1000-byte buffers of 200-byte packets; packet 12 (third of four buffers) is lost once
        device.setOtaMode(true).setBufferCheck(1000, 200).losePacket(12);
        assertTrue(helper.startOtaProcess(connect(16)));
        awaitEnd();

        // The lost packet must not fail the run. It still ends in 258 with the exact image, and
        // the message carries the states and errors for diagnosis.
        assertEquals(processStates + " " + errors, Integer.valueOf(258), processStates.get(processStates.size() - 1));
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void encryptedBufferFailingItsCrcIsSentAgainAsFirstEncrypted() throws Exception {
        // The device and the config get the same 32-byte key, so the device can decrypt what the
        // helper sends.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
        device.setOtaMode(true).setBufferCheck(1000, 200).losePacket(12).setAesKey(key);
        DfuConfig config = connect(16);
        config.setSecretKey(key);
        assertTrue(helper.startOtaProcess(config));
        awaitEnd();

        assertEquals(processStates + " " + errors, Integer.valueOf(258), processStates.get(processStates.size() - 1));
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void silentModeUpdateOverTheSharedGlobalGatt() throws Exception {
        // the helper's link is handed to the task
        GlobalGatt.initial(RuntimeEnvironment.getApplication());
        device.setOtaMode(true);
        assertTrue(helper.startOtaProcess(connect(16)));
        awaitEnd();

        assertEquals(Integer.valueOf(258), processStates.get(processStates.size() - 1));
        // A single connection on the device shows the task reused the helper's link rather than
        // opening its own.
        assertEquals(1, device.getConnectCount());
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void packOfTwoImagesIsActivatedImageByImage() throws Exception {
        // mechanism 1: activation and reset after each image, then a new connection
        byte[] patch = DfuFileBuilder.image(5, 0, 512, 0x0201, 1000);
        // Packs the 1000-byte patch image, stored under id 512, with the default firmware. Both
        // must end up active under their own ids.
        String pack = DfuFileBuilder.write(folder.getRoot(), "pack.bin",
                DfuFileBuilder.pack(5, new int[]{4, 5}, new byte[][]{patch, firmware})).getPath();
        device.setOtaMode(true);
        DfuConfig config = connect(16);
        config.setFilePath(pack);
        assertTrue(helper.startOtaProcess(config));
        awaitEnd();

        assertEquals(Integer.valueOf(258), processStates.get(processStates.size() - 1));
        assertArrayEquals(patch, device.getActiveImage(512));
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
        // Three connections in all, counting the first one made by connect.
        assertEquals(3, device.getConnectCount());
    }

    @Test
    public void normalModeEntersOtaRescansAndReconnects() throws Exception {
        // Without setOtaMode the device starts in normal mode, so work mode 0 must lead the helper
        // through 518, 519 and 520.
        assertTrue(helper.startOtaProcess(connect(0)));
        awaitEnd();

        assertTrue(errors.isEmpty());
        int enter = processStates.indexOf(518);
        int scan = processStates.indexOf(519);
        int reconnect = processStates.indexOf(520);
        // indexOf returns -1 for a missing state, so enter >= 0 together with the strict order
        // also proves that 519 and 520 were recorded.
        assertTrue(processStates.toString(), enter >= 0 && enter < scan && scan < reconnect);
        assertEquals(1, device.getEnterOtaCount());
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void manualActivationWaitsAt523AndFinishesOnActiveImage() throws Exception {
        device.setOtaMode(true);
        DfuConfig config = connect(16);
        // With automatic activation off, the run stops at 523 with the image validated but not
        // active. Before the update starts, activeImage is refused because nothing is waiting.
        config.setAutomaticActiveEnabled(false);
        assertFalse(helper.activeImage(true));
        assertTrue(helper.startOtaProcess(config));
        await("state 523", () -> processStates.contains(523));
        assertArrayEquals(firmware, device.getValidatedImage(APP_IMAGE_ID));
        assertNull(device.getActiveImage(APP_IMAGE_ID));

        // The first activation is accepted and a second one, sent while it runs, is refused. The
        // run then finishes at 258 with the image active.
        assertTrue(helper.activeImage(true));
        assertFalse("a second activation while the first runs", helper.activeImage(true));
        await("state 258", () -> processStates.contains(258));
        assertArrayEquals(firmware, device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void abortDuringTransferEndsAborted() throws Exception {
        // A 5 ms delay per packet keeps the transfer running long enough for the abort in
        // onProgressChanged to land mid-transfer.
        device.setOtaMode(true).setPacketDelayMs(5);
        abortOnProgress = true;
        assertTrue(helper.startOtaProcess(connect(16)));
        awaitEnd();

        assertTrue(processStates.toString(), processStates.contains(525));
        // The aborted run passes 525, ends in 259, never reports 260, raises exactly one error
        // 1/4128, and leaves no active image.
        assertEquals(Integer.valueOf(259), processStates.get(processStates.size() - 1));
        assertFalse(processStates.contains(260));
        assertEquals("[1/4128]", errors.toString());
        assertNull(device.getActiveImage(APP_IMAGE_ID));
    }

    @Test
    public void validationFailureEndsWithTheDeviceError() throws Exception {
        // a packet lost on the air: the device finds the image short
        device.setOtaMode(true).losePacket(3);
        assertTrue(helper.startOtaProcess(connect(16)));
        awaitEnd();

        // The run ends in 260 with the single error 1/517 and no image is activated.
        assertEquals(Integer.valueOf(260), processStates.get(processStates.size() - 1));
        assertEquals("[1/517]", errors.toString());
        assertNull(device.getActiveImage(APP_IMAGE_ID));
    }
}
