package com.realsil.sdk.dfu.core.usb;

/**
 * Base class for UsbPort callback
 */
public abstract class UsbPortCallback {

    /**
     * Callback indicating when the connection state has been changed.
     *
     * @param state the new connection state
     *              {@link UsbPort#STATE_CONNECTED},
     *              {@link UsbPort#STATE_CONNECTING},
     *              {@link UsbPort#STATE_DISCONNECTED},
     *              {@link UsbPort#STATE_NONE}
     */
    public void onStateChanged(int state) {

    }


    /**
     * Receive data from USB device.
     *
     * @param data received data
     */
    public void onDataReceived(byte[] data) {

    }
}
