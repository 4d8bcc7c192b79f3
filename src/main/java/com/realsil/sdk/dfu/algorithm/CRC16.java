package com.realsil.sdk.dfu.algorithm;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor.
 * "123456789" gives 0x29B1. A device stand-in that checks DFU buffers must use the same CRC.
 */
public final class CRC16 {
    private CRC16() {
    }

    /**
     * @return the CRC of buf[offset .. offset+len), 0..0xFFFF
     */
    public static int calcCrc16(byte[] buf, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            // The byte enters the top 8 bits, so the register shifts out the most significant bit
            // first, with no reflection.
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            // The bits shifted above bit 15 never reach the lower 16, so masking once per byte
            // keeps the register at 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
