package com.realsil.sdk.bbpro.applicationlayer;

/**
 * One segment of event 516 (DSP audio EQ report): [sample rate][flag][EQ data...], flag 1 first,
 * 2 middle, 3 last segment, 0xFF the whole EQ in one segment.
 */
public class AudioEqPacket {
    private byte eqSampleRate;
    private byte flag;
    private byte[] payload;

    public static AudioEqPacket builder(byte[] eventParams) {
        // Fewer than two bytes gives null, and exactly two gives an empty payload.
        if (eventParams == null || eventParams.length < 2) {
            return null;
        }
        AudioEqPacket packet = new AudioEqPacket();
        packet.eqSampleRate = eventParams[0];
        packet.flag = eventParams[1];
        packet.payload = new byte[eventParams.length - 2];
        // Copied, so later changes to eventParams do not reach the packet.
        System.arraycopy(eventParams, 2, packet.payload, 0, packet.payload.length);
        return packet;
    }

    public byte getFlag() {
        return flag;
    }

    public byte getEqSampleRate() {
        return eqSampleRate;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * previous (may be null) followed by this segment's data.
     */
    public byte[] wrapper(byte[] previous) {
        if (previous == null) {
            // Returns the payload array itself, not a copy.
            return payload;
        }
        // Example: 10 earlier bytes and a 6-byte segment give 16 bytes, with the earlier bytes
        // first.
        byte[] data = new byte[previous.length + payload.length];
        System.arraycopy(previous, 0, data, 0, previous.length);
        System.arraycopy(payload, 0, data, previous.length, payload.length);
        return data;
    }
}
