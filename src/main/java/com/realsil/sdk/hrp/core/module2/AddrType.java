/*
 * Byte codes 0 to 2 for the kind of a Bluetooth device address.
 */
package com.realsil.sdk.hrp.core.module2;

public class AddrType {
    public static final byte Public = 0;
    public static final byte Random = 1;
    public static final byte PublicIdentityAddress = 2;
}
