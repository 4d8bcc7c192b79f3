/*
 * Stand-in for the key-assistant robot: a BLE peripheral ("BLE_PERIPHERAL") with the robot service
 * of RobotProfile, whose finger presses a key of the board under test. It takes the press length
 * (2 bytes, little-endian ms) written to TX 0xB002, records it, and notifies RX 0xB003 (key-up)
 * when the press ends. Built on Robolectric's BluetoothGatt shadow.
 */
package com.realsil.stub.robot;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.realsil.sdk.dfu.quality.keyassistant.RobotProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * {@link #attach(BluetoothDevice)} before the phone connects, {@link #detach()} at the end. A press
 * lasts its length times {@link #setTimeScale(double)} (default 1). {@link #setOnPress(Runnable)}
 * runs when a press ends, before the key-up, e.g. to act on the board the finger presses.
 */
public class RobotStandIn {
    private final BluetoothDevice mDevice;
    private final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "robot-stand-in"));
    private final List<Integer> mPresses = new CopyOnWriteArrayList<>();
    private volatile double mTimeScale = 1;
    private volatile Runnable mOnPress;

    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mPhoneCallback;
    private volatile BluetoothGattCharacteristic mRx;

    private RobotStandIn(BluetoothDevice device) {
        mDevice = device;
    }

    public static RobotStandIn attach(BluetoothDevice device) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final RobotStandIn robot = new RobotStandIn(device);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                robot.onNewGatt(gatt);
            }
        });
        return robot;
    }

    public void detach() {
        mRadio.shutdownNow();
    }

    public RobotStandIn setTimeScale(double scale) {
        mTimeScale = scale;
        return this;
    }

    public RobotStandIn setOnPress(Runnable onPress) {
        mOnPress = onPress;
        return this;
    }

    /** length in ms of every press, in order */
    public List<Integer> getPresses() {
        return mPresses;
    }

    private void onNewGatt(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(RobotProfile.ROBOT_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(RobotProfile.ROBOT_TX_CTRL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RobotProfile.ROBOT_RX_CTRL,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(RobotProfile.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        mRx = rx;
        mPhoneCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        mGatt = gatt;
        mRadio.execute(() -> shadowOf(gatt).notifyConnection(mDevice.getAddress()));
    }

    /**
     * Drops the link as the radio does on a supervision timeout or error 133: the phone's client is
     * told the status and STATE_DISCONNECTED. Returns once the phone has taken the callback.
     */
    public void dropLink(final int status) throws Exception {
        mRadio.submit(() -> mPhoneCallback.onConnectionStateChange(mGatt, status,
                BluetoothProfile.STATE_DISCONNECTED)).get();
    }

    /** whether the phone closed its client of the robot */
    public boolean isClientClosed() {
        BluetoothGatt gatt = mGatt;
        return gatt != null && shadowOf(gatt).isClosed();
    }

    private void press(byte[] value) {
        if (value == null || value.length < 2) {
            return;
        }
        final int ms = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        mPresses.add(ms);
        mRadio.schedule(() -> {
            Runnable onPress = mOnPress;
            if (onPress != null) {
                onPress.run();
            }
            BluetoothGattCharacteristic rx = mRx;
            rx.setValue(new byte[]{0x01});
            mPhoneCallback.onCharacteristicChanged(mGatt, rx);
        }, (long) (ms * mTimeScale), TimeUnit.MILLISECONDS);
    }

    /** passes the shadow's callbacks on to the phone and takes the key presses */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhoneCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhoneCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhoneCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (RobotProfile.ROBOT_TX_CTRL.equals(characteristic.getUuid())) {
                press(characteristic.getValue());
            }
            mPhoneCallback.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
