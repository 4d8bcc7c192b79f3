/*
 * Tests GlobalGatt, which keeps one BluetoothGatt client per device address and passes that
 * client's connection events on to every callback registered for the address. The tests connect
 * through GlobalGatt, then play the device's side by calling the callback that Robolectric
 * captured for the client, and check what each Recorder hears. setUp initializes the singleton
 * with the application before calling getInstance.
 */
package com.realsil.sdk.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GlobalGattTest {
    private GlobalGatt globalGatt;

    /** Records the newState of each connection report, with the client it came with. */
    private static class Recorder extends BluetoothGattCallback {
        /**
         * states lists each newState in order of arrival, and gatt holds the client from the
         * latest report.
         */
        final List<Integer> states = new ArrayList<>();
        BluetoothGatt gatt;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            states.add(newState);
        }
    }

    @Before
    public void setUp() {
        GlobalGatt.initial(RuntimeEnvironment.getApplication());
        globalGatt = GlobalGatt.getInstance();
    }

    /** What the device's link does: drives the client's own callback. */
    private static void linkReports(BluetoothGatt gatt, int status, int newState) {
        // The shadow keeps the callback given at connectGatt, the one GlobalGatt registered, so
        // calling it here acts like a real link event.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, newState);
    }

    @Test
    public void secondCallbackOfAConnectedDeviceIsToldConnectedAtOnce() {
        String address = "00:11:22:33:44:01";
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        // Connects with the lowercase address and looks it up with the uppercase one; getting the
        // same client back shows that addresses match regardless of case.
        assertTrue(globalGatt.connect(address.toLowerCase(), first));
        BluetoothGatt gatt = globalGatt.getBluetoothGatt(address);
        assertNotNull(gatt);
        // Nothing is reported until the link reports, and a write before CONNECTED returns false.
        assertTrue(first.states.isEmpty());
        assertFalse(globalGatt.writeCharacteristic(address, tx));

        linkReports(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) first.states.get(0));

        // A second connect to an already connected device tells the new callback CONNECTED at
        // once, with the existing client, and keeps that client.
        assertTrue(globalGatt.connect(address, second));
        assertEquals(1, second.states.size());
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) second.states.get(0));
        assertSame(gatt, second.gatt);
        assertSame(gatt, globalGatt.getBluetoothGatt(address));

        // both hear the link drop; an unregistered callback does not
        globalGatt.unRegisterCallback(address, first);
        linkReports(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // first keeps only its one CONNECTED, while second now has CONNECTED then DISCONNECTED.
        assertEquals(1, first.states.size());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, (int) second.states.get(1));
        assertFalse(globalGatt.writeCharacteristic(address, tx));
        // closeGatt releases the client so no client for this address is left in the singleton.
        globalGatt.closeGatt(address);
    }

    @Test
    public void closedClientIsForgottenAndItsLateEventsAreDropped() {
        String address = "00:11:22:33:44:02";
        Recorder recorder = new Recorder();
        // A string that is not a Bluetooth address is refused with false.
        assertFalse(globalGatt.connect("not an address", recorder));

        assertTrue(globalGatt.connect(address, recorder));
        BluetoothGatt old = globalGatt.getBluetoothGatt(address);
        linkReports(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // close both drops the client from GlobalGatt and closes it, which the shadow confirms.
        globalGatt.close(address);
        assertNull(globalGatt.getBluetoothGatt(address));
        assertTrue(shadowOf(old).isClosed());

        // a new connect makes a new client and is not told CONNECTED by the closed one
        assertTrue(globalGatt.connect(address, recorder));
        BluetoothGatt fresh = globalGatt.getBluetoothGatt(address);
        assertNotSame(old, fresh);
        // The old, closed client reports CONNECTED late, yet recorder still holds only its first
        // CONNECTED, so events from a forgotten client are dropped.
        linkReports(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, recorder.states.size());
        globalGatt.closeGatt(address);
    }
}
