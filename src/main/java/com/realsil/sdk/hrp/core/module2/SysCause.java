/*
 * System command results: 0 is success and 1 to 4 name the ways a command can fail or ask to be
 * tried again.
 */
package com.realsil.sdk.hrp.core.module2;

public class SysCause {
    public static final byte SUCCESS = 0;
    public static final byte CMD_FAIL = 1;
    public static final byte CMD_UNSUPPORTED = 2;
    public static final byte CMD_TRY_AGAIN = 3;
    public static final byte CMD_EXCUTE_FAIL = 4;
}
