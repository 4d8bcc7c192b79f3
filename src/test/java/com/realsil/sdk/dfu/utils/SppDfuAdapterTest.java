/*
 * Drives the SppDfuAdapter singleton over SPP against a HeadsetStandIn attached at ADDRESS,
 * recording state, process-state and error codes from one callback. setUp clears the adapter's
 * sInstance before getInstance, enables Bluetooth and attaches the headset. Tests install an
 * SppDfuEarbud on the headset, connect with connectDevice(ADDRESS, false, 4), wait for 512 through
 * QualityTestSupport.await and start the update with startUpdate. Other tests make the headset
 * refuse or drop the link and check the 1026 state and error codes. tearDown aborts and closes the
 * adapter, disconnects the SppTransportLayer singleton and detaches the headset, so no link
 * carries over to the next test.
 */
package com.realsil.sdk.dfu.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.standin.HeadsetStandIn;
import com.realsil.sdk.dfu.image.DfuFileBuilder;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.QualityTestSupport;
import com.realsil.stub.spp.SppDfuEarbud;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The update over SPP through SppDfuAdapter, against the earbud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SppDfuAdapterTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> processStates = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private SppDfuAdapter adapter;
    private HeadsetStandIn headset;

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
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing sInstance before getInstance gives each test a fresh adapter with no callbacks
        // or link from an earlier test.
        QualityTestSupport.reset(SppDfuAdapter.class, "sInstance");
        QualityTestSupport.enableBluetooth(app);
        headset = HeadsetStandIn.attachSpp(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        adapter = SppDfuAdapter.getInstance(app);
        adapter.addDfuHelperCallback(callback);
    }

    @After
    public void tearDown() {
        adapter.abort();
        adapter.close();
        // The transport layer is its own singleton, so it is disconnected here as well. Otherwise
        // the link that linkToAnotherEarbudIsNotUsed opens would still be up in the next test.
        SppTransportLayer.getInstance().disconnect();
        headset.detach();
    }

    @Test
    public void updateWritesTheImageToTheEarbud() throws Exception {
        // The earbud is installed with 4, the icType the test then expects from getOtaDeviceInfo.
        SppDfuEarbud earbud = SppDfuEarbud.install(headset, 4);
        byte[] firmware = DfuFileBuilder.image(4, 0, 768, 0x0102, 3000);
        assertTrue(adapter.connectDevice(ADDRESS, false, 4));
        QualityTestSupport.await("state 512", () -> states.contains(512));
        assertEquals(4, adapter.getOtaDeviceInfo().icType);

        startUpdate(firmware);
        QualityTestSupport.await("the end of the update", () -> processStates.contains(258) || processStates.contains(260));

        assertEquals("[]", errors.toString());
        // Requires 521 to be recorded before 258.
        assertTrue(processStates.toString(), processStates.indexOf(521) < processStates.indexOf(258));
        assertArrayEquals(firmware, earbud.getActiveImage(768));
    }

    /**
     * Writes the firmware to earbud.bin and starts the update on ADDRESS with channel type 1 and
     * 256-byte packets. The start must be accepted.
     */
    private void startUpdate(byte[] firmware) throws Exception {
        DfuConfig config = new DfuConfig();
        config.setAddress(ADDRESS);
        config.setFilePath(DfuFileBuilder.write(folder.getRoot(), "earbud.bin", firmware).getPath());
        config.setChannelType(1);
        config.setMaxPacketSize(256);
        assertTrue(adapter.startOtaProcess(config));
    }

    @Test
    public void linkDropDuringTheUpdateIsReported() throws Exception {
        SppDfuEarbud.install(headset, 4);
        // A handler that does nothing for opcode 1538 leaves the update stuck after 521, so the
        // link can be dropped in mid-update.
        headset.setCommandHandler(1538, (h, opcode, params) -> { });   // the image data is never acked
        assertTrue(adapter.connectDevice(ADDRESS, false, 4));
        QualityTestSupport.await("state 512", () -> states.contains(512));
        startUpdate(DfuFileBuilder.image(4, 0, 768, 0x0102, 3000));
        QualityTestSupport.await("the image sent", () -> processStates.contains(521));

        // The drop must surface both as state 1026 and as error 1/2048.
        headset.dropLink();
        QualityTestSupport.await("connection lost", () -> states.contains(1026));
        QualityTestSupport.await("the update failed", () -> errors.contains("1/2048"));
    }

    @Test
    public void linkToAnotherEarbudIsNotUsed() throws Exception {
        // The shared transport is connected to ADDRESS by hand first. A connectDevice to another
        // address must then fail with 1026, never reach 512, and leave that link connected.
        SppTransportLayer link = SppTransportLayer.getInstance();
        assertTrue(link.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), null));
        QualityTestSupport.await("the link up", () -> link.getState() == SppTransportLayer.STATE_CONNECTED);

        assertTrue(adapter.connectDevice("11:22:33:44:55:66", false, 4));
        QualityTestSupport.await("connection lost", () -> states.contains(1026));
        assertFalse(states.contains(512));
        assertEquals(SppTransportLayer.STATE_CONNECTED, link.getState());
    }

    @Test
    public void earbudWithoutUpdateOverSppFailsTheConnect() throws Exception {
        // With status 2 in the ack to 1536, the connect ends in 1026 with error 0/2048. No device
        // info is kept, and a later start is refused.
        headset.setAckStatus(1536, (byte) 2);
        assertTrue(adapter.connectDevice(ADDRESS, false, 4));
        QualityTestSupport.await("connection lost", () -> states.contains(1026));

        assertFalse(states.contains(512));
        assertEquals("[0/2048]", errors.toString());
        assertNull(adapter.getOtaDeviceInfo());
        assertFalse(adapter.startOtaProcess(new DfuConfig()));
    }
}
