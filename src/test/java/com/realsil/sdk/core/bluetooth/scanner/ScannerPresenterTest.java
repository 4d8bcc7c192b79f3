/*
 * Exercises ScannerPresenter under Robolectric, with the shadow adapter switched on in setUp. One
 * test feeds three LE results and expects only the one passing both the name and the address
 * filter to be reported, and the scan to end after its 5000 ms period. The other asks for a scan
 * while Bluetooth is off and expects it to start once STATE_ON is broadcast. The anonymous
 * callback only records what the presenter reports, into found, states and autoScans, which the
 * assertions then read.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerPresenterTest {
    /**
     * Filled by onNewDevice, onScanStateChanged and onAutoScanTrigger in call order. JUnit builds
     * a new instance for each test, so these start empty every time.
     */
    private final List<ExtendedBluetoothDevice> found = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private int autoScans;
    private final ScannerCallback callback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            found.add(device);
        }

        @Override
        public void onScanStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onAutoScanTrigger() {
            autoScans++;
        }
    };
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Each test starts with Bluetooth on; the second test turns it off again before building
        // its presenter.
        shadowOf(adapter).setEnabled(true);
    }

    /** Advertising data: complete local name and the HID service 0x1812. */
    private static ScanResult result(String address, String name) {
        // Builds two AD structures, each a length byte counting its type byte plus data. For
        // "Robot" (5 bytes) adv is 2 + 5 + 4 = 11 bytes: 6, 0x09 (complete local name), the name,
        // then 3, 0x03 (complete 16-bit UUID list), 0x12, 0x18, which is UUID 0x1812
        // little-endian.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[2 + nameBytes.length + 4];
        adv[0] = (byte) (1 + nameBytes.length);
        adv[1] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 2, nameBytes.length);
        int p = 2 + nameBytes.length;
        adv[p] = 3;
        adv[p + 1] = 0x03;
        adv[p + 2] = 0x12;
        adv[p + 3] = 0x18;
        // parseFromBytes is a hidden API, so it is reached through Robolectric's reflection
        // helper.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // RSSI -60 and timestamp 0; the first test reads the RSSI back from the reported device.
        return new ScanResult(device, record, -60, 0L);
    }

    @Test
    public void leScanReportsOnlyDevicesPassingNameAndAddressFilters() {
        ScannerParams params = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE);
        params.setScanPeriod(5000);
        params.setNameFilter("Robot");
        params.setAddressFilter("aa:bb:cc:dd:ee:01");
        ScannerPresenter presenter = new ScannerPresenter(app, params, callback);
        presenter.init();

        // the shadow scanner hands its results to each scan as it starts
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Only this first result matches both filters: the second has another address and the
        // third another name. The filter was given in lower case, so the test expects the address
        // comparison to ignore case.
        scanner.addScanResult(result("AA:BB:CC:DD:EE:01", "Robot"));
        scanner.addScanResult(result("AA:BB:CC:DD:EE:02", "Robot"));
        scanner.addScanResult(result("AA:BB:CC:DD:EE:01", "Other"));
        assertTrue(presenter.scanDevice(true));
        assertTrue(presenter.isScanning());

        // The main looper has not been idled yet, so the match must have been reported while
        // scanDevice ran.
        assertEquals(1, found.size());
        ExtendedBluetoothDevice device = found.get(0);
        assertEquals("AA:BB:CC:DD:EE:01", device.getDevice().getAddress());
        assertEquals("Robot", device.name);
        assertEquals(-60, device.getRssi());
        // The stored raw record is parsed again, and the 0x1812 entry built by result() is
        // expected back as BluetoothUuid.HOGP.
        SpecScanRecord record = SpecScanRecord.parse(device.scanRecord);
        assertEquals("Robot", record.getDeviceName());
        assertTrue(record.getServiceUuids().contains(BluetoothUuid.HOGP));

        // the scan period ends the scan and its LE scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Advancing the main looper by exactly the scan period is enough to stop the scan, and its
        // LE callback is unregistered along with it.
        assertFalse(presenter.isScanning());
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // Exactly two state changes are expected, scanning then idle, with no repeats.
        assertEquals(2, states.size());
        assertEquals(ScannerPresenter.STATE_SCANNING, (int) states.get(0));
        assertEquals(ScannerPresenter.STATE_IDLE, (int) states.get(1));
        presenter.onDestroy();
    }

    @Test
    public void scanAskedWhileBluetoothIsOffStartsWhenItComesOn() {
        shadowOf(adapter).setEnabled(false);
        // The adapter is already off when init runs, and no params are passed.
        ScannerPresenter presenter = new ScannerPresenter(app, null, callback);
        presenter.init();

        // While Bluetooth is off, the request returns false and no scan runs.
        assertFalse(presenter.scanDevice(true));
        assertFalse(presenter.isScanning());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Idling delivers the broadcast. The presenter is then expected to fire one auto-scan
        // trigger and start scanning by itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, autoScans);
        assertTrue(presenter.isScanning());
        // onDestroy also ends a scan that is still running.
        presenter.onDestroy();
        assertFalse(presenter.isScanning());
    }
}
