package com.realsil.sdk.core.bluetooth;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Bluetooth SIG UUIDs.
 */
public final class BluetoothUuid {
    private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;

    /**
     * HID over GATT service (0x1812), of the element type of SpecScanRecord.getServiceUuids().
     */
    public static final ParcelUuid HOGP = new ParcelUuid(fromShortValue(0x1812));

    private BluetoothUuid() {
    }

    /**
     * The 16-bit (or 32-bit) value on the Bluetooth base UUID: 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static UUID fromShortValue(int value) {
        return new UUID(((value & 0xFFFFFFFFL) << 32) | 0x1000L, BASE_UUID_LSB);
    }
}
