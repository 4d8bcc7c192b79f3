/*
 * Builds encoded SPP event packets by laying out payload bytes and passing them to HrpEvent.encode
 * with the fixed byte 0x45 and one of the ENTRY_* codes. Every payload after the command result
 * starts with the first six bytes of macAddress in given order. Multi-byte numbers follow, least
 * significant byte first, cut to the width each field gives them.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class SppEvent {

    public static final short ENTRY_CMD_RESULT       = 0x01;
    public static final short ENTRY_CONNECT          = 0x02;
    public static final short ENTRY_DISCONNECTED     = 0x03;
    public static final short ENTRY_TX_DATA_DONE     = 0x04;
    public static final short ENTRY_RX_DATA_DONE     = 0x05;
    public static final short ENTRY_RX_DATA_ERROR    = 0x06;

    public static byte[] prepareCmdResult(byte respData){
        byte[] entryData = new byte[]{respData};
        return HrpEvent.encode((byte) 0x45, ENTRY_CMD_RESULT, entryData);
    }

    /**
     * Indicates that the DUT is connected to SPP
     */
    public static byte[] prepareSppConnected(byte[] macAddress, int commitCreditLimit,
                                             int seqRemainCreditLimit, int connId){
        // Ten bytes: the address, commitCreditLimit as two bytes low first, then the low byte of
        // seqRemainCreditLimit and of connId; a commit limit of 300 (0x012C) is written 2C 01, and
        // a value above 65535 loses its upper bits.
        byte[] entryData = new byte[]{
                macAddress[0],
                macAddress[1],
                macAddress[2],
                macAddress[3],
                macAddress[4],
                macAddress[5],
                (byte)(commitCreditLimit & 0xFF),
                (byte)((commitCreditLimit >> 8) & 0xFF),
                (byte)seqRemainCreditLimit,
                (byte)connId
        };
        return HrpEvent.encode((byte) 0x45, ENTRY_CONNECT, entryData);
    }

    /**
     * Indicates that the DUT is disconnected SPP
     */
    public static byte[] prepareSppDisconnected(byte[] macAddress){
        // Eleven bytes: the address followed by five zero bytes.
        byte[] entryData = new byte[]{
                macAddress[0], macAddress[1], macAddress[2], macAddress[3],
                macAddress[4], macAddress[5],
                0,
                0,
                0,
                0,
                0,
        };

        return HrpEvent.encode((byte) 0x45, ENTRY_DISCONNECTED, entryData);
    }

    /**
     * TX data done
     */
    public static byte[] prepareTxDataDone(byte[] macAddress, int dataLength){
        // dataLength is written as four bytes low first, so 70000 (0x00011170) becomes 70 11 01
        // 00.
        byte[] entryData = new byte[]{
                macAddress[0], macAddress[1], macAddress[2], macAddress[3],
                macAddress[4], macAddress[5],
                (byte)(dataLength & 0xFF),
                (byte)((dataLength >> 8) & 0xFF),
                (byte)((dataLength >> 16) & 0xFF),
                (byte)((dataLength >> 24) & 0xFF)
        };
        return HrpEvent.encode((byte) 0x45, ENTRY_TX_DATA_DONE, entryData);
    }

    /**
     * RX data done
     */
    public static byte[] prepareRxDataDone(byte[] macAddress, int dataLength, boolean result){
        // The flag is inverted in the packet, so true gives 0x00 and false gives 0x01; it follows
        // the same ten address and length bytes as TX done.
        byte[] entryData = new byte[]{
                macAddress[0], macAddress[1], macAddress[2], macAddress[3],
                macAddress[4], macAddress[5], //mac
                (byte)(dataLength & 0xFF),
                (byte)((dataLength >> 8) & 0xFF),
                (byte)((dataLength >> 16) & 0xFF),
                (byte)((dataLength >> 24) & 0xFF), //data length
                (byte)((result) ? 0x00 : 0x01), //success :0 failed:1
        };
        return HrpEvent.encode((byte) 0x45, ENTRY_RX_DATA_DONE, entryData);
    }



    /**
     * RX data length error
     */
    public static byte[] prepareRxDataError(byte[] macAddress,
                                            int dataLength, int failCode,
                                            int errorIndex, int bufferId){
        // Fourteen bytes: the address, dataLength as four bytes low first, failCode as two bytes
        // low first, then the low byte of errorIndex and of bufferId; a failCode of 0x1234 is
        // written 34 12.
        byte[] entryData = new byte[]{
                macAddress[0], macAddress[1], macAddress[2], macAddress[3],
                macAddress[4], macAddress[5],
                (byte)(dataLength & 0xFF),
                (byte)((dataLength >> 8) & 0xFF),
                (byte)((dataLength >> 16) & 0xFF),
                (byte)((dataLength >> 24) & 0xFF),
                (byte)(failCode & 0xFF),
                (byte)((failCode >> 8) & 0xFF),
                (byte)(errorIndex & 0xFF),
                (byte)(bufferId & 0xFF),
        };
        return HrpEvent.encode((byte) 0x45, ENTRY_RX_DATA_ERROR, entryData);
    }
}
