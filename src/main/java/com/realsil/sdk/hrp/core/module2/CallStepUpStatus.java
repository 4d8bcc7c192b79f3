/*
 * HFP call-setup states 0 to 3, running from idle through incoming, outgoing and alerting calls.
 */
package com.realsil.sdk.hrp.core.module2;

public class CallStepUpStatus {
    public static final byte HFP_CALL_SETUP_STATUS_IDLE = 0;
    public static final byte HFP_CALL_SETUP_STATUS_INCOMING_CALL = 1;
    public static final byte HFP_CALL_SETUP_STATUS_OUTGOING_CALL = 2;
    public static final byte HFP_CALL_SETUP_STATUS_ALERTING = 3;

}
