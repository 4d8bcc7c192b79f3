/*
 * Builds encoded packets by packing payload bytes and passing them to HrpEvent.encode with the
 * fixed byte 0x43: entry 0x01 carries one result byte, and entry 0x05 carries six address bytes
 * plus a status.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class AvrcpEvent {

    public static byte[] prepareAvrcpCmdResult(byte result){
        byte[] entryData = new byte[]{result};
        return HrpEvent.encode((byte) 0x43, 0x01, entryData);
    }

    public static byte[] prepareAvrcpPlayStatus(byte[] macAddress, byte status){
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5], status};
        return HrpEvent.encode((byte) 0x43, 0x05, entryData);
    }
}
