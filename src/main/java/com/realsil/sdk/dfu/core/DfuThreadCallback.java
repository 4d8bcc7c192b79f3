package com.realsil.sdk.dfu.core;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.Throughput;

/**
 * Callback from a DFU task (GATT or USB) to its adapter. Called on the task's threads; the
 * adapter moves the events to the UI.
 */
public abstract class DfuThreadCallback {

    /**
     * The process state changed (514 started ... 258 done, 259 aborted, 260 failed).
     */
    public void onStateChanged(int processState, Throughput throughput) {

    }

    /**
     * Called once when the task ends with an error (4128 for an abort).
     */
    public void onError(int errorCode) {

    }

    /**
     * Progress of the running task; USB devices report through onUsbProgressChanged instead. Every
     * method here has an empty body, so a subclass overrides only the events it handles.
     */
    public void onProgressChanged(DfuProgressInfo progressInfo) {

    }

    /**
     * Progress reported by a USB device.
     */
    public void onUsbProgressChanged(DfuProgressInfo progressInfo) {

    }

    /**
     * The task read the device info and versions.
     */
    public void onDeviceInfoChanged(OtaDeviceInfo otaDeviceInfo) {

    }
}
