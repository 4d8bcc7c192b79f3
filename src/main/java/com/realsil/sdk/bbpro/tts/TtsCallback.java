/*
 * Every method has an empty default body, so a subclass overrides only the speech events it
 * handles.
 */
package com.realsil.sdk.bbpro.tts;

public class TtsCallback {

    public void onVoiceReady() {
    }
    public void onPacketReady(byte format, byte[] packets) {
    }

    public void onAbort() {
    }

    public void onError(int errorCode) {
    }
}
