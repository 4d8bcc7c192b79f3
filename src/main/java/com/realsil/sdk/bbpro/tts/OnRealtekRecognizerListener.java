/*
 * Listener for recognizer start, failure with code and message, and the result text.
 */
package com.realsil.sdk.bbpro.tts;

public interface OnRealtekRecognizerListener {
    public void onStart();

    public void onError(int errorCode, String errorMessage);

    public void onSuccess(String result);
}
