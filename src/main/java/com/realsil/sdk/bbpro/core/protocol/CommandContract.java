package com.realsil.sdk.bbpro.core.protocol;

import java.nio.charset.Charset;

/**
 * Builds the application payload of a command: opcode (2 bytes, little-endian) followed by its
 * parameters. The transport adds the framing (see SppTransportLayer).
 */
public class CommandContract {
    /** MMI key action, params [action] */
    public static final short CMD_MMI = 4;
    /** TTS, params [sub-command]...: 0 voice ready, 1 voice data, 2 TTS connected */
    public static final short CMD_TTS = 11;
    /** set the LE (0) or BR/EDR (1) name, params [type][UTF-8 name] */
    public static final short CMD_SET_CONFIGURATION = 26;
    /** set the DSP audio EQ, params [sample rate][EQ data] */
    public static final short CMD_DSP_SET_AUDIO_EQ = 516;

    public static final byte TTS_VOICE_READY = 0;
    public static final byte TTS_VOICE_DATA = 1;
    public static final byte TTS_CONNECTED = 2;

    public static byte[] buildPacket(short opcode, byte... params) {
        // Null or empty params give a 2-byte payload holding only the opcode.
        int len = params == null ? 0 : params.length;
        byte[] payload = new byte[2 + len];
        // Example: opcode 516 (0x0204) is written as 0x04 0x02.
        payload[0] = (byte) (opcode & 0xFF);
        payload[1] = (byte) ((opcode >> 8) & 0xFF);
        if (len > 0) {
            System.arraycopy(params, 0, payload, 2, len);
        }
        return payload;
    }

    /**
     * One chunk of the voice file: [1][flag][len lo][len hi][data], flag 0 single, 1 first,
     * 2 middle, 3 last.
     */
    public static byte[] prepareSendTTSEncodeDataPacket(byte flag, byte[] data, int len) {
        // len counts from the start of data. A len above data.length makes arraycopy throw, and
        // only the low 16 bits of len are written.
        byte[] params = new byte[4 + len];
        params[0] = TTS_VOICE_DATA;
        params[1] = flag;
        params[2] = (byte) (len & 0xFF);
        // Example: len 300 (0x012C) is written as 0x2C 0x01.
        params[3] = (byte) ((len >> 8) & 0xFF);
        System.arraycopy(data, 0, params, 4, len);
        return buildPacket(CMD_TTS, params);
    }

    public static byte[] prepareSetConfigurationPacket(byte type, String name) {
        // A null name sends only the type byte. UTF-8 may take several bytes per character; "é"
        // takes two.
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(Charset.forName("UTF-8"));
        byte[] params = new byte[1 + nameBytes.length];
        params[0] = type;
        System.arraycopy(nameBytes, 0, params, 1, nameBytes.length);
        return buildPacket(CMD_SET_CONFIGURATION, params);
    }

    public static byte[] builderCmdMmiPacket(byte action) {
        // The payload is 0x04 0x00 followed by action.
        return buildPacket(CMD_MMI, action);
    }

    public static byte[] builderDspSetAudioEQPacket(byte sampleRate, byte[] eq) {
        // A null eq sends only the sample rate.
        int len = eq == null ? 0 : eq.length;
        byte[] params = new byte[1 + len];
        params[0] = sampleRate;
        if (len > 0) {
            System.arraycopy(eq, 0, params, 1, len);
        }
        return buildPacket(CMD_DSP_SET_AUDIO_EQ, params);
    }
}
