package com.realsil.sdk.hrp.core.algorithm;

/**
 * CRC-8 of the HRP header: polynomial 0x07, initial value 0, no reflection, no final xor.
 */
public class CRC8 {

    public static byte calcCrc8(byte[] data) {
        return calcCrc8(data, 0, data.length);
    }

    public static byte calcCrc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            // The mask keeps negative bytes from setting high bits.
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        // Empty input gives 0. Example: {0x01} gives 0x07. Results of 0x80 and above come back as
        // negative bytes.
        return (byte) crc;
    }
}
