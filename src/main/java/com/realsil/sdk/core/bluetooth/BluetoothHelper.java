package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

/**
 * Bluetooth address and state text.
 */
public final class BluetoothHelper {
    /** What BluetoothAdapter.getAddress returns to apps since Android 6. */
    private static final String HIDDEN_ADDRESS = "02:00:00:00:00:00";

    private BluetoothHelper() {
    }

    /**
     * A 6-byte address as sent by the devices, least significant byte first, as "AA:BB:CC:DD:EE:FF";
     * null when it is not 6 bytes.
     */
    public static String convertMac(byte[] mac) {
        if (mac == null || mac.length != 6) {
            return null;
        }
        byte[] reversed = new byte[6];
        for (int i = 0; i < 6; i++) {
            reversed[i] = mac[5 - i];
        }
        return formatAddressPositive(reversed);
    }

    /**
     * The bytes in their own order as "AA:BB:…"; "" for null.
     */
    public static String formatAddressPositive(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", mac[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The local adapter's address; where the system hides it, the secure setting
     * "bluetooth_address" when readable. Null without an adapter.
     */
    public static String getBluetoothAddress(Context context, BluetoothAdapter adapter) {
        if (adapter == null) {
            return null;
        }
        String address = null;
        try {
            address = adapter.getAddress();
        } catch (SecurityException e) {
            address = null;
        }
        if ((address == null || HIDDEN_ADDRESS.equals(address)) && context != null) {
            String secure = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            if (secure != null) {
                address = secure;
            }
        }
        return address;
    }

    public static String parseProfileState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }
}
