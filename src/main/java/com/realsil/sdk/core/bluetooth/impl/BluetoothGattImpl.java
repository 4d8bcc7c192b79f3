package com.realsil.sdk.core.bluetooth.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.realsil.sdk.core.logger.ZLogger;

import java.lang.reflect.Method;

/**
 * BluetoothGatt helpers.
 */
public final class BluetoothGattImpl {
    private BluetoothGattImpl() {
    }

    /**
     * Clears the system's GATT cache of the device through the hidden BluetoothGatt.refresh().
     *
     * @return the result of refresh(), false when it cannot be called
     */
    public static boolean refresh(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            Object result = refresh.invoke(gatt);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            ZLogger.w("refresh gatt cache failed: " + e);
            return false;
        }
    }

    /**
     * Characteristic properties as log text, e.g. "properties=0x0A: READ|WRITE".
     */
    public static String parseProperty2(int properties) {
        StringBuilder sb = new StringBuilder(String.format("properties=0x%02X:", properties));
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        appendIf(sb, properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        return sb.toString();
    }

    private static void appendIf(StringBuilder sb, int properties, int flag, String name) {
        if ((properties & flag) != 0) {
            sb.append(sb.charAt(sb.length() - 1) == ':' ? " " : "|").append(name);
        }
    }
}
