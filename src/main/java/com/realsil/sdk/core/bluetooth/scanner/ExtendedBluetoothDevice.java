package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A found or paired device with what the scan saw of it. Two entries are equal when their
 * devices have the same address, so lists of them hold each device once.
 */
public class ExtendedBluetoothDevice {
    /** rssi of an entry without a reading (paired devices). */
    public static final int NO_RSSI = -1000;

    public BluetoothDevice device;
    public String name;
    public int rssi;
    public byte[] scanRecord;
    public boolean isBonded;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, int rssi, boolean isBonded, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.isBonded = isBonded;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    private String address() {
        return device != null ? device.getAddress() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtendedBluetoothDevice)) {
            return false;
        }
        String address = address();
        String other = ((ExtendedBluetoothDevice) o).address();
        return address != null ? address.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        String address = address();
        return address != null ? address.hashCode() : 0;
    }
}
