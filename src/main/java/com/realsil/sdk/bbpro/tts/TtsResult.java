package com.realsil.sdk.bbpro.tts;

/**
 * Outcome of a synthesis: code 0 success (filename = base name of the voice file, without
 * extension), 4 PCM to AAC conversion failed.
 */
public class TtsResult {
    public int code;
    public String message;
    /**
     * Null unless set after construction. The constructor sets only code and message.
     */
    public String filename;

    public TtsResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TtsResult{code=" + code + ", message=" + message + ", filename=" + filename + "}";
    }
}
