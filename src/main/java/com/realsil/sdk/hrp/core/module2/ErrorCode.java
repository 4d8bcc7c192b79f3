/*
 * Byte form of the BTIF result codes, holding the same numbers that ErrCause keeps as shorts: 0
 * success, 1 accept, 2 reject, 3 to 14 failures, and -2 and -3 for not supported and unspecified.
 */
package com.realsil.sdk.hrp.core.module2;

public class ErrorCode {
    public static final byte BtifSuccess = 0;

    public static final byte BtifAccept = 1;

    public static final byte BtifErrReject = 2;

    /**
     * Read as an unsigned byte (value & 0xFF) this gives 253, so it must be compared as a signed
     * byte.
     */
    public static final byte BtifErrUnspecified = -3;

    public static final byte BtifErrNoResource = 3;

    public static final byte BtifErrInvalidParam = 4;

    public static final byte BtifErrInvalidState = 5;

    public static final byte BtifErrConnDisconnect = 6;

    public static final byte BtifErrConnLost = 7;

    public static final byte BtifErrAuthenFail = 8;

    public static final byte BtifErrNotSupported = -2;

    public static final byte BtifErrInitTout = 9;

    public static final byte BtifErrInitOutOfSync = 10;

    public static final byte BtifErrInitHardwareError = 11;

    public static final byte BtifErrLowerLayerError = 12;

    public static final byte BtifErrAddrNotResolved = 13;

    public static final byte BtifErrTout = 14;
}
