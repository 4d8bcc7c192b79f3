/*
 * Builds encoded packets with HrpEvent.encode and the fixed byte 0x4F, using the ENTRY_SYS_* codes
 * below; the command-result and reset-complete payloads are one byte each.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class SystemEvent {
    /* Events */
    public static final int ENTRY_SYS_CMD_RESULT      = 0x01;
    public static final int ENTRY_SYS_RESET_COMPLETE  = 0x02;
    public static final int ENTRY_SYS_INIT_COMPLETE   = 0x03;

    public static byte[] prepareSysCmdResultPacket(byte respond) {
        byte[] entryData = {respond};
        return HrpEvent.encode((byte) 0x4F, ENTRY_SYS_CMD_RESULT, entryData);
    }

    public static byte[] prepareSysResetCompletePacket(byte source) {
        byte[] entryData = {source};
        return HrpEvent.encode((byte) 0x4F, ENTRY_SYS_RESET_COMPLETE, entryData);
    }

    public static byte[] prepareSysInitCompletePacket(byte source, byte[] bdaddr, byte state) {
        // Eight bytes: source, the first six bytes of bdaddr in given order, then state; a bdaddr
        // shorter than six bytes throws ArrayIndexOutOfBoundsException.
        byte[] entryData = {source,
                bdaddr[0], bdaddr[1], bdaddr[2], bdaddr[3], bdaddr[4], bdaddr[5],
                state};
        return HrpEvent.encode((byte) 0x4F, ENTRY_SYS_INIT_COMPLETE,
                entryData);
    }
}
