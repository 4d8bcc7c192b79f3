package com.realsil.sdk.hrp.core.algorithm;

/**
 * CRC-16 of an HRP packet: CCITT polynomial 0x1021, initial value 0xFFFF, no reflection, no final
 * xor. The result is 0..0xFFFF.
 */
public class CRC16 {

    public static int calcCrc16(byte[] data) {
        return calcCrc16(data, 0, data.length);
    }

    public static int calcCrc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The mask keeps negative bytes from spreading sign bits into the register.
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits above 16 build up in the int but never feed back into the low 16. Empty input gives
        // 0xFFFF.
        return crc & 0xFFFF;
    }
}
