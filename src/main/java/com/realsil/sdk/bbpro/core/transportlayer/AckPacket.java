package com.realsil.sdk.bbpro.core.transportlayer;

import java.util.Locale;

/**
 * Ack frame from the headset: the opcode of the acknowledged command and a status (0 success,
 * 1/2 not supported, 4 busy, 5 error).
 */
public class AckPacket {
    /**
     * toAckId is the unsigned LE16 opcode, 0 to 65535. The status stays a signed byte, so toString
     * prints values above 127 as negative.
     */
    private int toAckId;
    private byte status;

    public AckPacket(int toAckId, byte status) {
        this.toAckId = toAckId;
        this.status = status;
    }

    public int getToAckId() {
        return toAckId;
    }

    public byte getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "AckPacket{toAckId=%d, status=%d}", toAckId, status);
    }
}
