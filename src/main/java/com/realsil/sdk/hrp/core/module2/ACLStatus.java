/*
 * Byte constants naming states of an ACL link, from connection mode through authentication,
 * encryption and device role to the connection outcome. The states run 1 to 14 with no gaps, and
 * one negative value stands apart.
 */
package com.realsil.sdk.hrp.core.module2;

public class ACLStatus {

    /**
     * Holds -1, the same value as GapCause.ERROR_UNKNOWN and outside the 1 to 14 state range.
     */
    public static final byte GapCauseErrorUnknown = -1;

    public static final byte blueAPI_ACLConnectedActive = 1;
    public static final byte blueAPI_ACLConnectedSniff = 2;
    public static final byte blueAPI_ACLAuthenticationStarted = 3;
    public static final byte blueAPI_ACLAuthenticationSuccess = 4;
    public static final byte blueAPI_ACLAuthenticationFailure= 5;

    public static final byte blueAPI_ACLConnectionEncrypted = 6;
    public static final byte blueAPI_ACLConnectionDisconnected = 7;
    public static final byte blueAPI_ACLConnectionNotEncrypted = 8;
    public static final byte blueAPI_ACLAddressResolved = 9;

    public static final byte blueAPI_ACLDeviceRoleMaster = 10;
    public static final byte blueAPI_ACLDeviceRoleSlave = 11;

    public static final byte blueAPI_ACLConnectedSniffSubrate = 12;
    public static final byte blueAPI_ACLConnectionFail = 13;
    public static final byte blueAPI_ACLConnectionSuccess = 14;
}
