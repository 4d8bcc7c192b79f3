package com.realsil.stub.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in plumbing, not a device: routes the client calls of a BluetoothGatt to the
 * {@link GattDfuDevice} attached at its address; without one, Robolectric's own behaviour.
 * Use with {@code @Config(shadows = ShadowDfuBluetoothGatt.class)}.
 */
@Implements(BluetoothGatt.class)
public class ShadowDfuBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    private GattDfuDevice device() {
        return GattDfuDevice.find(realGatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean connect() {
        GattDfuDevice device = device();
        if (device == null) {
            return super.connect();
        }
        device.onConnect(realGatt, getGattCallback());
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        GattDfuDevice device = device();
        if (device == null) {
            super.disconnect();
        } else {
            device.onDisconnect(realGatt);
        }
    }

    @Implementation
    @Override
    protected void close() {
        GattDfuDevice device = device();
        if (device == null) {
            super.close();
        } else {
            device.onClose(realGatt);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        GattDfuDevice device = device();
        return device == null ? super.discoverServices() : device.onDiscoverServices(realGatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        GattDfuDevice device = device();
        return device == null ? super.getServices() : device.getServices(realGatt);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        GattDfuDevice device = device();
        if (device == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : device.getServices(realGatt)) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // With a device attached, this returns true for any characteristic, unlike Android, which
        // returns false when the characteristic belongs to no service or device.
        return device() != null || super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        GattDfuDevice device = device();
        return device == null ? super.writeDescriptor(descriptor) : device.onWriteDescriptor(realGatt, descriptor);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        GattDfuDevice device = device();
        return device == null ? super.writeCharacteristic(characteristic) : device.onWrite(realGatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        GattDfuDevice device = device();
        return device == null ? super.readCharacteristic(characteristic) : device.onRead(realGatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        GattDfuDevice device = device();
        return device == null ? super.requestMtu(mtu) : device.onRequestMtu(realGatt, mtu);
    }

    /**
     * The hidden cache refresh.
     */
    @Implementation
    protected boolean refresh() {
        // Always true and clears nothing, unlike Android's hidden refresh, which asks the
        // Bluetooth stack to drop its cached services.
        return true;
    }
}
