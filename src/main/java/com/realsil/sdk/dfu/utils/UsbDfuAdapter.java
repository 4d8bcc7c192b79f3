package com.realsil.sdk.dfu.utils;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.core.usb.UsbDfuTask;
import com.realsil.sdk.dfu.core.usb.UsbPort;
import com.realsil.sdk.dfu.core.usb.UsbPortCallback;
import com.realsil.sdk.dfu.core.usb.UsbPortImpl;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

/**
 * Update adapter of a USB DFU device: {@link #connect(String)} opens the device's port (state
 * 512 once it is open), {@link #startOtaProcess(DfuConfig)} runs a {@link UsbDfuTask}, which opens
 * the port again itself when an earlier update closed it.
 */
public class UsbDfuAdapter extends DfuAdapter {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built adapter.
     */
    private static volatile UsbDfuAdapter instance;

    private final UsbPortImpl mUsbPort;
    private volatile String mUsbDeviceName;
    private UsbDfuTask mDfuTask;

    private final UsbPortCallback mPortCallback = new UsbPortCallback() {
        @Override
        public void onStateChanged(int state) {
            if (state == UsbPort.STATE_CONNECTED) {
                // Set before state 512 is notified, so the device info is in place when the state
                // arrives.
                mOtaDeviceInfo = new OtaDeviceInfo(2);
                notifyStateChanged(STATE_PREPARED);
            } else if (state == UsbPort.STATE_DISCONNECTED && mUsbDeviceName != null) {
                // the device is gone, or it could not be opened
                mUsbDeviceName = null;
                notifyError(ERROR_TYPE_CONNECTION, 256);
                notifyStateChanged(STATE_CONNECTION_LOST);
            }
        }
    };

    private UsbDfuAdapter(Context context) {
        super(context);
        mUsbPort = UsbPortImpl.getInstance(mContext);
    }

    /**
     * Only the context of the first call is used; later calls return the same adapter and ignore
     * their context.
     */
    public static UsbDfuAdapter getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbDfuAdapter.class) {
                if (instance == null) {
                    instance = new UsbDfuAdapter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Opens the USB device with this name (UsbDevice.getDeviceName()); the permission must be
     * granted. State 260, then 512 when the port is open or 1026 when it fails.
     *
     * @return false when the name is empty or an update is running
     */
    public boolean connect(String usbDeviceName) {
        if (TextUtils.isEmpty(usbDeviceName) || isOtaRunning()) {
            ZLogger.w("connect refused: " + usbDeviceName);
            return false;
        }
        // Switching to another device closes the previous port first. Clearing the name beforehand
        // keeps that close silent in the callback.
        if (!usbDeviceName.equals(mUsbDeviceName)) {
            mUsbDeviceName = null;
            mUsbPort.disconnect();
        }
        mUsbDeviceName = usbDeviceName;
        mUsbPort.setPortCallback(mPortCallback);
        notifyStateChanged(STATE_CONNECTING);
        // An already-open device counts as prepared at once, without waiting for the callback.
        if (mUsbPort.connect(usbDeviceName) == UsbPortImpl.ERR_DEVICE_ALREADY_OPEN) {
            mOtaDeviceInfo = new OtaDeviceInfo(2);
            notifyStateChanged(STATE_PREPARED);
        }
        // True means the attempt started. The outcome arrives later as a state change.
        return true;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // Read before the port is closed, so 0 is notified only when a port was open or opening.
        int portState = mUsbPort.getState();
        // Cleared before the port closes, so the callback does not report the close as a lost
        // connection.
        mUsbDeviceName = null;
        mUsbPort.setPortCallback(mPortCallback);
        mUsbPort.disconnect();
        if (portState == UsbPort.STATE_CONNECTED || portState == UsbPort.STATE_CONNECTING) {
            notifyStateChanged(STATE_DISCONNECTED);
        }
    }

    /**
     * Runs the update on the chosen device; false when no device is chosen or an update runs.
     */
    @Override
    public boolean startOtaProcess(DfuConfig config) {
        if (config == null || isOtaRunning()) {
            ZLogger.w("startOtaProcess refused");
            return false;
        }
        // Null when connect was never called, or after disconnect or a lost connection.
        if (mUsbDeviceName == null) {
            ZLogger.w("no usb device, connect first");
            return false;
        }
        mDfuTask = new UsbDfuTask(mContext, mThreadCallback, config);
        mDfuTask.start();
        notifyStateChanged(STATE_OTA_PROCESSING);
        return true;
    }

    /**
     * Stops a running update: the device gets STOP_DFU, the task ends with 259 and error 4128.
     */
    @Override
    public boolean abort() {
        // Also covers a null task, so abort before any update returns false.
        if (!isOtaRunning()) {
            return false;
        }
        return mDfuTask.abort();
    }

    private boolean isOtaRunning() {
        // A task that has finished and gone idle does not block a new connect or update.
        return mDfuTask != null && !mDfuTask.isIdle();
    }
}
