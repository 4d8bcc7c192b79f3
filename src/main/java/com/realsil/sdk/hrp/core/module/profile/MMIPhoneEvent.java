/*
 * Builds encoded packets via HrpEvent.encode with the fixed byte 0x12: entries 0x01 and 0x02 carry
 * one response byte, while 0x03 and 0x04 carry six address bytes from macAddress followed by the
 * response byte.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class MMIPhoneEvent {

    public static byte[] prepareMMIPhoneResult(byte respond) {
        byte[] entryData = new byte[]{respond};
        return HrpEvent.encode((byte) 0x12, 0x01, entryData);
    }

    public static byte[] prepareMMIInquiryRsp(byte respond) {
        byte[] entryData = new byte[]{respond};
        return HrpEvent.encode((byte) 0x12, 0x02, entryData);
    }

    public static byte[] prepareMMIPairRsp(byte[] macAddress, byte respond) {
        // macAddress must hold at least six bytes or the indexing throws; only its first six are
        // copied.
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5], respond};
        return HrpEvent.encode((byte) 0x12, 0x03, entryData);
    }

    public static byte[] prepareMMIConnectRsp(byte[] macAddress, byte respond) {
        byte[] entryData = new byte[]{macAddress[0], macAddress[1], macAddress[2],
                macAddress[3], macAddress[4], macAddress[5], respond};
        return HrpEvent.encode((byte) 0x12, 0x04, entryData);
    }
}
