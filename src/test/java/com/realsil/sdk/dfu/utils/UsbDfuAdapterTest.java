/*
 * Runs UsbDfuAdapter updates against a UsbDongle attached to the Robolectric application, with
 * ShadowUsbDongleConnection taking the USB connection calls. The @Before method registers a
 * callback that records states, process states and bare error codes, opens the dongle by name and
 * waits for 512. The @After method closes the adapter. Each test writes an image or a pack, starts
 * it with the config from config, waits with waitFor, and checks the process-state sequence, the
 * images the dongle stored and the request codes it received, in order. Other tests cover a CRC
 * error, an abort, an absent device, an unplug and a repeated permission grant.
 */
package com.realsil.sdk.dfu.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.stub.usb.ShadowUsbDongleConnection;
import com.realsil.stub.usb.UsbDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbDfuAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UsbDongle dongle;
    private UsbDfuAdapter adapter;
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> processStates = new CopyOnWriteArrayList<>();
    /**
     * Only the error code is kept and the type is dropped, so the tests compare plain codes such
     * as 517 and 4128.
     */
    private final List<Integer> errors = new CopyOnWriteArrayList<>();

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        dongle = UsbDongle.attach(context);
        adapter = UsbDfuAdapter.getInstance(context);
        adapter.addDfuHelperCallback(new DfuAdapter.DfuHelperCallback() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onProcessStateChanged(int state, Throughput throughput) {
                processStates.add(state);
            }

            @Override
            public void onError(int type, int code) {
                errors.add(code);
            }
        });
        // Opens the dongle by its device name. Every test starts from the connected state 512.
        assertTrue(adapter.connect(dongle.getDeviceName()));
        waitFor(states, 512);
    }

    @After
    public void close() {
        adapter.close();
    }

    @Test
    public void oneImageUpdateRunsTo258AndTheDongleHoldsTheImage() throws Exception {
        byte[] image = DfuFileBuilder.image(5, 0, 768, 0x0102, 3000);
        File file = DfuFileBuilder.write(folder.getRoot(), "app.bin", image);

        assertTrue(adapter.startOtaProcess(config(file)));

        waitFor(processStates, 258);
        // An exact list, so any extra, missing or reordered process state fails the test.
        assertEquals(Arrays.asList(514, 516, 517, 526, 521, 258), processStates);
        assertEquals(1, dongle.getImages().size());
        assertArrayEquals(image, dongle.getImages().get(0));
        // One image gives requests 1, 2, 3. Compared with twoImageFileUpdatesBoth below, 2 and 3
        // repeat for each further image.
        assertEquals(Arrays.asList(1, 2, 3), dongle.getRequests());
    }

    @Test
    public void twoImageFileUpdatesBoth() throws Exception {
        byte[] patch = DfuFileBuilder.image(5, 0, 512, 1, 1500);
        byte[] app = DfuFileBuilder.image(5, 0, 768, 2, 700);
        File file = DfuFileBuilder.write(folder.getRoot(), "pack.bin",
                DfuFileBuilder.pack(5, new int[]{4, 5}, new byte[][]{patch, app}));

        assertTrue(adapter.startOtaProcess(config(file)));

        waitFor(processStates, 258);
        assertEquals(2, dongle.getImages().size());
        assertArrayEquals(patch, dongle.getImages().get(0));
        assertArrayEquals(app, dongle.getImages().get(1));
        assertEquals(Arrays.asList(1, 2, 3, 2, 3), dongle.getRequests());
    }

    @Test
    public void crcErrorReportFailsTheUpdateWith517() throws Exception {
        File file = DfuFileBuilder.write(folder.getRoot(), "app.bin", DfuFileBuilder.image(5, 0, 768, 1, 3000));
        // Dropping bulk packet 2 makes the update fail with error 517 and state 260. The dongle
        // keeps no image, and its requests end with 0x0A after 1, 2, 3.
        dongle.dropBulkPacket(2);

        assertTrue(adapter.startOtaProcess(config(file)));

        waitFor(errors, 517);
        waitFor(processStates, 260);
        assertEquals(0, dongle.getImages().size());
        assertEquals(Arrays.asList(1, 2, 3, 0x0A), dongle.getRequests());
    }

    @Test
    public void abortSendsStopDfu() throws Exception {
        File file = DfuFileBuilder.write(folder.getRoot(), "app.bin", DfuFileBuilder.image(5, 0, 768, 1, 3000));
        // A 3000 ms flash time keeps the update busy after 521, so the abort arrives while it
        // runs. The abort adds request 4, error 4128 and states 525 and 259.
        dongle.setFlashTimeMs(3000);
        assertTrue(adapter.startOtaProcess(config(file)));
        waitFor(processStates, 521);

        assertTrue(adapter.abort());

        waitFor(processStates, 259);
        waitFor(errors, 4128);
        assertEquals(Arrays.asList(1, 2, 3, 4), dongle.getRequests());
        assertTrue(processStates.toString(), processStates.contains(525));
    }

    @Test
    public void aDeviceThatIsNotPluggedInLosesTheConnectionAndRefusesTheUpdate() throws Exception {
        File file = DfuFileBuilder.write(folder.getRoot(), "app.bin", DfuFileBuilder.image(5, 0, 768, 1, 100));

        // The connect call is accepted for a path with no dongle behind it, but the connection
        // then drops to 1026. The update is refused and the dongle sees no request.
        assertTrue(adapter.connect("/dev/bus/usb/009/009"));

        waitFor(states, 1026);
        assertFalse(adapter.startOtaProcess(config(file)));
        assertEquals(0, dongle.getRequests().size());
    }

    @Test
    public void unpluggingTheOpenDongleLosesTheConnection() {
        // Detaching the open dongle must report state 1026 and error code 256.
        dongle.detach(RuntimeEnvironment.getApplication());

        waitFor(states, 1026);
        waitFor(errors, 256);
    }

    @Test
    public void aPermissionGrantWhileOpenLeavesOneReader() throws Exception {
        // the port connects again on a grant and replaces its reader: the old one must end
        Intent grant = new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, dongle.getDevice())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        // Sends the permission broadcast for the already-open dongle. Idling the main looper
        // delivers it, and the 500 ms sleep gives a replaced reader thread time to end.
        RuntimeEnvironment.getApplication().sendBroadcast(grant);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);

        int readers = 0;
        // Counts live threads whose class name ends in UsbPort$ConnectedThread. Exactly one must
        // remain after the reconnect.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().endsWith("UsbPort$ConnectedThread")) {
                readers++;
            }
        }
        assertEquals(1, readers);
    }

    /**
     * Targets the attached dongle by name with work mode 16 and primary IC type 5, the IC type the
     * test images are built with.
     */
    private DfuConfig config(File file) {
        DfuConfig config = new DfuConfig();
        config.setAddress(dongle.getDeviceName());
        config.setFilePath(file.getPath());
        config.setOtaWorkMode(16);
        config.setPrimaryIcType(5);
        return config;
    }

    /** Runs the main looper until {@code list} holds {@code value}; at most 10 s. */
    private static void waitFor(List<Integer> list, int value) {
        // Leaves the loop when the deadline passes or the sleep is interrupted, without failing
        // there. The assert below fails with the list's contents.
        long end = System.currentTimeMillis() + 10000;
        while (!list.contains(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // One more idle, so a callback posted just before the deadline still counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list + " lacks " + value, list.contains(value));
    }
}
