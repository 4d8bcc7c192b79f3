/*
 * Byte codes telling which HFP indicator a value belongs to (call, call setup or call held), with
 * -1 when unknown.
 */
package com.realsil.sdk.hrp.core.module2;

public class CallType {
    public static final byte AG_INDICATOR_TYPE_UNKNOWN_STATE = -1;
    public static final byte AG_INDICATOR_TYPE_CALL_STATE = 1;
    public static final byte AG_INDICATOR_TYPE_CALLSETUP_STATE = 2;
    public static final byte AG_INDICATOR_TYPE_CALLHELD_STATE = 3;
}
