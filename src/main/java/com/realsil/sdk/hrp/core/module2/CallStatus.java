/*
 * HFP call state as a byte: 0 for no call, 1 for an active call.
 */
package com.realsil.sdk.hrp.core.module2;

public class CallStatus {
    public static final byte HFP_CALL_STATUS_IDLE = 0;
    public static final byte HFP_CALL_STATUS_ACTIVE = 1;
}
