/*
 * Decodes the application payload carried inside a transport packet into a command group, a 16-bit
 * command entry, a declared parameter length and the parameter bytes, and offers little-endian
 * readers over those bytes. Instances come only from builder, which returns null when the header
 * is short or the declared length exceeds the data.
 */
package com.realsil.sdk.hrp.core.transportlayer;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.hrp.core.protocol.HrpCommand;

public class HrpPayload {
    private byte cmdGroup = (byte) 0xFF;
    private int cmdEntry = 0xFFFF;
    private int totalLen = 0;
    private byte[] param = null;

    public int getCmdEntry() {
        return this.cmdEntry;
    }

    public byte getCmdGroup() {
        return cmdGroup;
    }

    public int getTotalLen() {
        return this.totalLen;
    }

    public byte[] getParam() {
        return param;
    }

    public byte getPayloadByte(int start) {
        if (param != null && param.length > start) {
            return param[start];
        }
        return Byte.parseByte(null);
    }

    /**
     * Little-endian read of param[start] and param[start+1]; start must leave two bytes in range,
     * e.g. bytes 0x34 0x12 give 0x1234.
     */
    public int getPayloadShort(int start) {
        return (param[start] & 0xff) + ((param[start + 1] & 0xff) << 8);
    }

    public int getPayloadInt(int start) {
        return (param[start] & 0xff) + ((param[start + 1] & 0xff) << 8) + ((param[start + 2] & 0xff) << 16) + ((param[start + 3] & 0xff) << 24);
    }


    /*
     *  you need specify the start index of drop array
     */
    public byte[] getPayloadArray(int start, int len) {
        byte[] tmp = new byte[len];
        try {
            System.arraycopy(param, start, tmp, 0, len);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        return tmp;
    }

    public static HrpPayload builder(byte[] array) {
        HrpPayload unit = new HrpPayload();

        if (unit.parse(array)) {
            ZLogger.v(true, unit.toString());
            return unit;
        }

        return null;
    }

    /**
     * Layout: byte 0 is the group, bytes 1-2 the entry and bytes 3-4 the length, both
     * little-endian, then the parameters. Extra trailing bytes are accepted, e.g. raw 01 02 00 02
     * 00 AA BB CC gives length 2 and param AA BB.
     */
    private boolean parse(byte[] raw) {
        if (raw.length < 5) {
            ZLogger.w(true, "Invalid length:" + raw.length);
            return false;
        }

        this.cmdGroup = raw[0];
        this.cmdEntry = (raw[1] & 0xff) | ((raw[2] & 0xff) << 8);
        this.totalLen = (raw[3] & 0xff) + ((raw[4] & 0xff) << 8);

        this.param = new byte[this.totalLen];

        if (this.totalLen + 5 <= raw.length) {
            System.arraycopy(raw, 5, this.param, 0, this.totalLen);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("%02X(%s) %02X \t", this.cmdGroup,
                HrpCommand.parse(this.cmdGroup), this.cmdEntry) + ", paramLength=" + this.totalLen;
    }

}
