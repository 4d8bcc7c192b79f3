/*
 * Numeric result codes for transport packet parsing, plus a lookup that turns a parse error into a
 * log-friendly message. The first four codes report success or acknowledgement outcomes; the
 * 0x01xx codes are parse failures.
 */
package com.realsil.sdk.hrp.core.transportlayer;

public class HrpError {
    public static final int LT_SUCCESS = 0x0000;
    public static final int LT_ERROR_ACK = 0x0001;
    public static final int LT_SUCCESS_ACK = 0x0002;
    public static final int LT_FULL_PACKET = 0x0003;

    // packet parse errors
    public static final int LT_ERROR_MASK = 0x0100;
    public static final int LT_LENGTH_ERROR = 0x0100;
    public static final int LT_SYNC_ERROR = 0x0101;
    public static final int LT_HEADER_CRC_ERROR = 0x0102;
    public static final int LT_PACKET_CRC_ERROR = 0x0103;

    public static final String UNKNOWN = "Unknown";

    /**
     * Only the four 0x01xx parse errors have text; success and ack codes, like any other value,
     * fall through to UNKNOWN.
     */
    public static String parsePacketError(int errorCode) {
        switch (errorCode) {
            case LT_LENGTH_ERROR:
                return "header length is not complete";
            case LT_SYNC_ERROR:
                return "sync byte error";
            case LT_HEADER_CRC_ERROR:
                return "header crc8 error";
            case LT_PACKET_CRC_ERROR:
                return "packet crc8 error";
        }

        return UNKNOWN;
    }
}
