/*
 * Packs one bit per Bluetooth profile into a byte, so a set of profiles is the OR of their bits;
 * for example, A2DP | HFP gives 0x05.
 */
package com.realsil.sdk.hrp.core.module2;

public class ProfileMask {
    public static final byte NONE = (byte)(0x0);
    public static final byte A2DP = (byte)(0x1);
    public static final byte AVRCP = (byte)(0x1 << 1);
    public static final byte HFP = (byte)(0x1 << 2);
    public static final byte VENDOR = (byte)(0x1 << 3);
    public static final byte SPP = (byte)(0x1 << 4);
    public static final byte IAP = (byte)(0x1 << 5);
    public static final byte PBAP = (byte)(0x1 << 6);
    /**
     * Bit 7 cast to a byte is -128, not 128.
     */
    public static final byte RESERVED = (byte)(0x1 << 7);


}
