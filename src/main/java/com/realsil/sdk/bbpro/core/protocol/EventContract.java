/*
 * Turns raw event bytes from the headset into small value objects by reading fixed offsets.
 * CallerId and ReqTtsData read the parameters, where offset 0 is the first parameter. Resume,
 * ReportPromptLan, ReportName and AudioEqSettingIndex read the whole payload, so they start at
 * offset 2, after the opcode. When the array is null or too short, Resume returns false and every
 * other builder returns null, so callers must check the result before using it.
 */
package com.realsil.sdk.bbpro.core.protocol;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * Parsers of event contents. Builders given the event payload skip its 2-byte opcode; builders
 * given the event parameters do not.
 */
public class EventContract {

    /** event 5, params [type: 0 number, otherwise name][UTF-8 caller id] */
    public static class CallerId {
        private int type;
        private String callerId;

        public static CallerId builderPacket(byte[] params) {
            if (params == null || params.length < 2) {
                return null;
            }
            CallerId packet = new CallerId();
            // Masked to 0..255 so a type byte above 0x7F does not become negative.
            packet.type = params[0] & 0xFF;
            // The caller id is every byte after the type byte; the length check guarantees at
            // least one byte. For example, {0x00, '1', '2'} gives type 0 and callerId "12".
            packet.callerId = new String(params, 1, params.length - 1, Charset.forName("UTF-8"));
            return packet;
        }

        public int getType() {
            return type;
        }

        public String getCallerId() {
            return callerId;
        }
    }

    /** event 14, params [type: 0 send the voice now, 1 abort] */
    public static class ReqTtsData {
        private byte type;

        public static ReqTtsData builderPacket(byte[] params) {
            if (params == null || params.length < 1) {
                return null;
            }
            ReqTtsData packet = new ReqTtsData();
            // Kept signed, unlike CallerId.type, so a raw 0xFF reads back as -1.
            packet.type = params[0];
            return packet;
        }

        public byte getType() {
            return type;
        }
    }

    /** event 15, params [status]: status 0 resumes the voice data */
    public static class Resume {
        public static boolean parse(byte[] payload) {
            // payload[2] is the first parameter after the 2-byte opcode. A payload holding only
            // the opcode returns false, the same as a non-zero status.
            return payload != null && payload.length > 2 && payload[2] == 0;
        }
    }

    /** event 23, params [current language][supported languages] */
    public static class ReportPromptLan {
        private byte currentLanguage;
        private byte supportedLanguage;

        public static ReportPromptLan builder(byte[] payload) {
            if (payload == null || payload.length < 4) {
                return null;
            }
            ReportPromptLan packet = new ReportPromptLan();
            // Offsets 2 and 3 follow the opcode, which is why at least 4 bytes are required.
            packet.currentLanguage = payload[2];
            packet.supportedLanguage = payload[3];
            return packet;
        }

        public byte getCurrentLanuage() {
            return currentLanguage;
        }

        public byte getSupportedLanguage() {
            return supportedLanguage;
        }

        @Override
        public String toString() {
            // For a negative Byte, %02x prints the unsigned value, so 0xFF shows as "0xff", not
            // "-1".
            return String.format(Locale.US, "ReportPromptLan{current=0x%02x, supported=0x%02x}",
                    currentLanguage, supportedLanguage);
        }
    }

    /** event 24, params [type: 0 LE, 1 BR/EDR][UTF-8 name] */
    public static class ReportName {
        public byte[] name;

        public static ReportName builder(byte[] payload) {
            if (payload == null || payload.length < 3) {
                return null;
            }
            ReportName packet = new ReportName();
            // Starts at offset 3, past the opcode and the type byte, and the type is not kept. A
            // 3-byte payload yields an empty name.
            packet.name = Arrays.copyOfRange(payload, 3, payload.length);
            return packet;
        }
    }

    /** event 517, params [current index LE16][supported index bitmap LE16] */
    public static class AudioEqSettingIndex {
        public int currentIndex;
        public int supportedIndex;

        public static AudioEqSettingIndex builder(byte[] payload) {
            if (payload == null || payload.length < 6) {
                return null;
            }
            AudioEqSettingIndex packet = new AudioEqSettingIndex();
            // Both fields are little-endian. For example, bytes 03 00 0F 00 at offsets 2..5 give
            // currentIndex 3 and supportedIndex 0x000F, with bitmap bits 0 to 3 set.
            packet.currentIndex = (payload[2] & 0xFF) | ((payload[3] & 0xFF) << 8);
            packet.supportedIndex = (payload[4] & 0xFF) | ((payload[5] & 0xFF) << 8);
            return packet;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "AudioEqSettingIndex{current=%d, supported=0x%04x}",
                    currentIndex, supportedIndex);
        }
    }
}
