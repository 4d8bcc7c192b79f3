/*
 * Result codes for HFP requests: 0 is success and 1 to 10 each name one failure.
 */
package com.realsil.sdk.hrp.core.module2;

public class HfpStatus {
    public static final byte SUCCESS = 0;
    public static final byte HFP_INVALID_PARA = 1;
    public static final byte HFP_INVALID_STATE = 2;
    public static final byte HFP_NO_CREDIT = 3;
    public static final byte HFP_NO_RESOURCE = 4;
    public static final byte HFP_NOT_SUPPORT = 5;
    /**
     * Causes 6 and 7 are the two tied to AT command strings and the AT command queue.
     */
    public static final byte HFP_AT_CMD_STRING_NOT_CHAR_TYPE = 6;
    public static final byte HFP_AT_CMD_EXCEED_QUEUE_SIZE = 7;
    public static final byte HFP_LINK_EXISTING = 8;
    public static final byte HFP_WAIT_TO_SEND = 9;
    public static final byte HFP_UNEXPECTED = 10;
}
