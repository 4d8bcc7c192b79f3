/*
 * Turns each byte into two upper-case hex digits, joined with nothing or with a single space;
 * {0x0A, 0xFF} gives "0AFF" or "0A FF", and null gives an empty string.
 */
package com.realsil.sdk.core.utility;

import java.util.Locale;

/**
 * Byte arrays as hex text for logs and views.
 */
public final class DataConverter {
    private DataConverter() {
    }

    public static String bytes2Hex(byte[] data) {
        return bytes2HexWithSeparate(data, "");
    }

    public static String bytes2HexWithSeparate(byte[] data) {
        return bytes2HexWithSeparate(data, " ");
    }

    private static String bytes2HexWithSeparate(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Masking with 0xFF keeps negative bytes from printing as eight digits.
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
