/*
 * Builds encoded event packets with HrpEvent.encode, the fixed byte 0x44 and the ENTRY_HFP_* codes
 * below. Every payload except the command result starts with the first six bytes of macAddress in
 * given order, so the array must hold at least six bytes; voice status then adds one status byte,
 * and AG indicator status adds the indicator id followed by its status.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class HfpEvent {

    public static final int ENTRY_HFP_CMD_RESULT = 0x01;

    public static final int ENTRY_HFP_CONNECTED     = 0x02;
    public static final int ENTRY_HFP_DISCONNECTED  = 0x03;

    public static final int ENTRY_HFP_AG_INDICATOR_STATUS = 0x09;
    public static final int ENTRY_HFP_VOICE_STATUS        = 0x14;

    public static byte[] prepareHfpCmdResult(byte result){
        byte[] entryData = new byte[]{result};
        return HrpEvent.encode((byte) 0x44, ENTRY_HFP_CMD_RESULT, entryData);
    }

    public static byte[] prepareHfpConnected(byte[] macAddress){
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5]};
        return HrpEvent.encode((byte) 0x44, ENTRY_HFP_CONNECTED, entryData);
    }

    public static byte[] prepareHfpDisconnected(byte[] macAddress){
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5]};
        return HrpEvent.encode((byte) 0x44, ENTRY_HFP_DISCONNECTED, entryData);
    }

    public static byte[] prepareHfpVoiceStatus(byte[] macAddress, byte status){
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5], status};
        return HrpEvent.encode((byte) 0x44, ENTRY_HFP_VOICE_STATUS, entryData);
    }

    public static byte[] prepareHfpAgIndicatorStatus(byte[] macAddress, byte indicatorId, byte status){
        // Eight bytes: the address, then indicatorId at index 6 and status at index 7, so swapping
        // the two arguments swaps their positions in the packet.
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5], indicatorId, status};
        return HrpEvent.encode((byte) 0x44, ENTRY_HFP_AG_INDICATOR_STATUS, entryData);
    }
}
