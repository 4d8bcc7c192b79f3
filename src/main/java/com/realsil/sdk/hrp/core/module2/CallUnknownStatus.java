/*
 * Holds a single HFP call state for an unknown status, valued 0.
 */
package com.realsil.sdk.hrp.core.module2;

public class CallUnknownStatus {
    public static final byte HFP_CALL_STATUS_UNKNOWN = 0;

}
