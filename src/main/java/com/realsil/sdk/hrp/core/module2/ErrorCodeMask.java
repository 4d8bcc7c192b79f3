/*
 * Short group offsets, one per protocol layer name, each a multiple of 0x100 that leaves the low
 * eight bits zero.
 */
package com.realsil.sdk.hrp.core.module2;

public class ErrorCodeMask {
    public static final short BtifErr = 0;
    public static final short HciErr = 1<<8;//0x100
    public static final short L2cErr = HciErr + (1<<8);//0x200
    public static final short AttErr = HciErr + (3<<8);//0x400
    public static final short SdpErr = HciErr + (2<<8);//0x300
    /**
     * Worked: 0x100 + (11 << 8) = 0x100 + 0xB00 = 0xC00.
     */
    public static final short GattErr = HciErr + (11<<8);//0xC00
    public static final short AppErr = HciErr + (12<<8);//0xD00
    public static final short SmErr = HciErr + (4<<8);//0x500
}
