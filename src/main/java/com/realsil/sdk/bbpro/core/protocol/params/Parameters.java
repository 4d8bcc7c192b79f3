package com.realsil.sdk.bbpro.core.protocol.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the status indexes of command 24 / event 25, for logging.
 */
public class Parameters {
    /**
     * Keys are boxed Byte values, so a lookup must pass a byte: an Integer key never matches.
     */
    public static final Map<Byte, String> STATUS_INDEX_MAPS = new HashMap<>();

    static {
        STATUS_INDEX_MAPS.put((byte) 0x00, "RWS_STATE");
        STATUS_INDEX_MAPS.put((byte) 0x01, "RWS_CHANNEL");
        STATUS_INDEX_MAPS.put((byte) 0x02, "BATTERY");
        STATUS_INDEX_MAPS.put((byte) 0x03, "AUDIO_PASSTHROUGH");
    }
}
