package com.realsil.sdk.bbpro.core.transportlayer;

import java.util.Arrays;

/**
 * Event frame from the headset. The payload is the event id (2 bytes, little-endian) followed by
 * the parameters.
 */
public class TransportLayerPacket {
    private int opcode;
    private byte[] payload;
    private byte[] parameters;

    /**
     * The payload needs at least 2 bytes or this throws. The parameters are a copy, while the
     * payload is kept as given.
     */
    public TransportLayerPacket(byte[] payload) {
        this.payload = payload;
        this.opcode = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
        this.parameters = Arrays.copyOfRange(payload, 2, payload.length);
    }

    public int getOpcode() {
        return opcode;
    }

    public byte[] getParameters() {
        return parameters;
    }

    public byte[] getPayload() {
        return payload;
    }
}
