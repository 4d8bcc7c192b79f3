/*
 * Holds one shared UsbPort for the process and keeps one application-level UsbPortCallback that
 * survives port replacement. connect() builds a fresh UsbPort for the given device name unless the
 * current one is connected or connecting. Its internal portCallback forwards every port event to
 * the current callback. Transfers go to the port only while it reports STATE_CONNECTED, and the
 * length-limited overloads first trim the data to the size the device accepts.
 */
package com.realsil.sdk.dfu.core.usb;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.utils.DfuHelper;

/**
 * Singleton that manages a UsbPort connection and forwards its callbacks.
 */
public class UsbPortImpl {

    private static volatile UsbPortImpl instance;

    public static final int SUCCESS = 0x00;

    public static final int ERR_DEVICE_ALREADY_OPEN = 0x01;

    public static final int ERR_DEVICE_ALREADY_CONNECTING = 0x02;

    private UsbPort port = null;

    private UsbPortCallback callback;

    private Context mContext;

    /**
     * Constructor. Setup the member fields
     */
    private UsbPortImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Uses double-checked creation on the volatile instance. Only the first caller's context is
     * used, and it is stored as the application context, so a later call with another context gets
     * the same instance.
     */
    public static UsbPortImpl getInstance(Context context) {
        if (instance == null) {
            // The lock taken is DfuHelper.class, not this class, so creation is serialized with
            // any other code that locks on DfuHelper.class.
            synchronized (DfuHelper.class) {
                if (instance == null) {
                    instance = new UsbPortImpl(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void setPortCallback(UsbPortCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns SUCCESS once a connection attempt has started, not once it has succeeded; the
     * outcome arrives through onStateChanged. A port that is connected or connecting is left
     * alone, and its error code is returned.
     */
    public int connect(String usbDeviceName) {
        if (port != null) {
            if (port.getState() == UsbPort.STATE_CONNECTED) {
                ZLogger.w("DEVICE_ALREADY_OPEN ");
                return ERR_DEVICE_ALREADY_OPEN;
            } else if (port.getState() == UsbPort.STATE_CONNECTING) {
                ZLogger.w("UsbPort is already connecting");
                return ERR_DEVICE_ALREADY_CONNECTING;
            } else if (port.getState() == UsbPort.STATE_DISCONNECTED) {
                ZLogger.w("UsbPort is not open, try to closing port");
                // A disconnected port is stopped before it is dropped, so its permission receiver
                // is unregistered before the new port registers its own.
                port.stop();
                port = null;
            }
        }

        port = new UsbPort(mContext, 0, usbDeviceName, portCallback);
        port.connect();
        return SUCCESS;
    }

    public void disconnect() {
        if (port != null) {
            port.stop();
            port = null;
        }
    }

    /**
     * STATE_NONE (0x0100) means there is no port at all, which is different from
     * STATE_DISCONNECTED (0) for a port that exists but is not connected.
     */
    public int getState() {
        if (port != null) {
            return port.getState();
        }
        return UsbPort.STATE_NONE;
    }


    public boolean bulkTransfer(byte[] data, int maxLength) {
        if (data == null || data.length <= 0) return false;

        byte[] mData;
        // Only the first maxLength bytes are sent. Example: 100 bytes with a maxLength of 64 sends
        // bytes 0 to 63. A maxLength of 0 or less returns false without sending anything.
        int dataLength = Math.min(data.length, maxLength);
        if (dataLength > 0) {
            mData = new byte[dataLength];
            System.arraycopy(data, 0, mData, 0, dataLength);
            return bulkTransfer(mData);
        }
        return false;
    }

    public boolean bulkTransfer(byte[] data) {
        if (port == null) {
            ZLogger.w("mPort == null");
            return false;
        }
        if (port.getState() == UsbPort.STATE_CONNECTED) {
            return port.bulkTransfer(data);
        } else {
            ZLogger.d("usb not connected");
            return false;
        }

    }


    /**
     * @param requestType the control request
     * @param data        payload
     * @param maxLength   the max payload length supported by usb device
     * @return true if the transfer succeeded
     */
    public boolean controlTransfer(int requestType, byte[] data, int maxLength) {
        if (data == null || data.length <= 0) {
            return controlTransfer(requestType, data);
        }

        byte[] mData = null;
        int dataLength = Math.min(data.length, maxLength);
        // With a maxLength of 0 or less, mData stays null, and a control transfer with no payload
        // is sent instead of the data. Null or empty data skips trimming and is passed on
        // unchanged.
        if (dataLength > 0) {
            mData = new byte[dataLength];
            System.arraycopy(data, 0, mData, 0, dataLength);
        }
        return controlTransfer(requestType, mData);

    }

    public boolean controlTransfer(int requestType, byte[] data) {
        if (port == null) {
            ZLogger.w("mPort == null");
            return false;
        }
        if (port.getState() == UsbPort.STATE_CONNECTED) {
            return port.controlTransfer(requestType, data);
        } else {
            ZLogger.d("usb not connected");
            return false;
        }
    }


    /**
     * Reads the callback field on every event, so setPortCallback takes effect even for a port
     * that is already running. Data events arrive on the port's reader thread.
     */
    private UsbPortCallback portCallback = new UsbPortCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            if (callback != null) {
                callback.onStateChanged(state);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            super.onDataReceived(data);
            if (callback != null) {
                callback.onDataReceived(data);
            }
        }


    };

}
