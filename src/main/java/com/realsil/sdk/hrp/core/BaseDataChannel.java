/*
 * Base for a data channel: holds a connection state and the callback for events, while subclasses
 * supply sending and disconnecting.
 */
package com.realsil.sdk.hrp.core;

import com.realsil.sdk.core.logger.ZLogger;

public abstract class BaseDataChannel {
    /**
     * STATE_INIT and both disconnected constants are 0, so a channel that never connected reads
     * the same as a disconnected one.
     */
    public static final int STATE_INIT = 0x0000;
    public static final int STATE_DISCONNECTED = 0x0000;
    public static final int STATE_DISCOONNECTED = 0x0000;
    public static final int STATE_CONNECTING = 0x0001;
    public static final int STATE_CONNECTED = 0x0002;
    public static final int STATE_DISCONNECTING = 0x0003;

    protected int mState = STATE_INIT;
    public DataChannelCallback mCallback;

    public BaseDataChannel(DataChannelCallback callback) {
        mCallback = callback;
    }

    public abstract boolean sendData(byte[] data);

    public abstract void disconnect();

    /**
     * Only logs and stores; the base class does not notify the callback.
     */
    public void changeState(int state) {
        ZLogger.d(String.format("0x%04X > 0x%04X", mState, state));
        mState = state;
    }

    public boolean isConnected() {
        if (mState == STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    public void logD(String msg) {
        ZLogger.d(msg);
    }
}
