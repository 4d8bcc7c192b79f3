/*
 * Builds encoded packets with HrpEvent.encode and the fixed byte 0x4A: entry 0x01 carries one
 * result byte, while entries 0x02 and 0x03 carry six address bytes from macAddress followed by a
 * caller-supplied status. SUCCESS and FAIL are the two values the command-result builder chooses
 * between.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class StereoEvent {
    /**
     * Results
     */
    public static final byte SUCCESS = 0x00;
    public static final byte FAIL    = 0x01;

    public static byte[] prepareStereoConnected(byte[] macAddress, byte status){
        byte[] entryData = new byte[]{
                macAddress[0],
                macAddress[1],
                macAddress[2],
                macAddress[3],
                macAddress[4],
                macAddress[5],
                status
        };
        return HrpEvent.encode((byte) 0x4A, 0x02, entryData);
    }

    public static byte[] prepareStereoDisconnected(byte[] macAddress, byte status){
        byte[] entryData = new byte[]{
                macAddress[0],
                macAddress[1],
                macAddress[2],
                macAddress[3],
                macAddress[4],
                macAddress[5],
                status
        };
        return HrpEvent.encode((byte) 0x4A, 0x03, entryData);
    }

    /**
     * cmd result
     */
    public static byte[] prepareStereoCmdResult(boolean success){
        // true maps to SUCCESS (0x00) and false to FAIL (0x01), filling the one-byte payload.
        byte[] entryData = new byte[1];
        if(success){
            entryData[0] = SUCCESS;
        }else {
            entryData[0] = FAIL;
        }

        return HrpEvent.encode((byte) 0x4A, 0x01, entryData);
    }
}
