/*
 * Wraps a single response byte with HrpEvent.encode and the fixed byte 0x82, using entry 0x01 for
 * the start result and 0x02 for the final result.
 */
package com.realsil.sdk.hrp.core.module.profile;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class OtaEvent {

    public static byte[] prepareStartResult(byte respond) {
        byte[] entryData = new byte[]{respond};
        return HrpEvent.encode((byte) 0x82, 0x01, entryData);
    }

    public static byte[] prepareOtaResult(byte respond) {
        byte[] entryData = new byte[]{respond};
        return HrpEvent.encode((byte) 0x82, 0x02, entryData);
    }
}
