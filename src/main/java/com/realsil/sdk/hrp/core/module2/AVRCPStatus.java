/*
 * Result codes for AVRCP requests: zero is success and 1 to 5 each name one kind of failure.
 */
package com.realsil.sdk.hrp.core.module2;

public class AVRCPStatus {
    public static final byte SUCCESS = 0;
    public static final byte AVRCP_INVALID_PARA = 1;
    public static final byte AVRCP_INVALID_STATE = 2;
    public static final byte AVRCP_NO_CREDIT = 3;
    public static final byte AVRCP_NO_RESOURCE = 4;
    public static final byte AVRCP_UNEXPECTED = 5;
}
