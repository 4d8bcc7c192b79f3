/*
 * HFP held-call states 0 to 2: idle, held with an active call, and held with no active call.
 */
package com.realsil.sdk.hrp.core.module2;

public class CallHeldStatus {
    public static final byte HFP_CALL_HELD_STATUS_IDLE = 0;
    public static final byte HFP_CALL_HELD_STATUS_HOLD_AND_ACTIVE_CALL = 1;
    public static final byte HFP_CALL_HELD_STATUS_HOLD_NO_ACTIVE_CALL = 2;
}
