package com.realsil.sdk.hrp.core.protocol;

/**
 * Builds an HRP event payload as HrpPayload parses it:
 * [group u8][entry u16 LE][param length u16 LE][params].
 */
public class HrpEvent {

    public static byte[] encode(byte group, int entry, byte[] params) {
        // Null params are encoded like an empty array.
        int paramLength = params == null ? 0 : params.length;
        // Only the low 16 bits of entry and length are written. Example: entry 0x0102 with 3
        // params gives [group, 02, 01, 03, 00, p0, p1, p2].
        byte[] payload = new byte[5 + paramLength];
        payload[0] = group;
        payload[1] = (byte) entry;
        payload[2] = (byte) (entry >> 8);
        payload[3] = (byte) paramLength;
        payload[4] = (byte) (paramLength >> 8);
        if (paramLength > 0) {
            System.arraycopy(params, 0, payload, 5, paramLength);
        }
        return payload;
    }
}
