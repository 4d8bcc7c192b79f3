/*
 * Callbacks for initializing OTA, starting it, connecting a Bluetooth device and handling a
 * pending image activation.
 */
package com.realsil.sdk.dfu.support;

import android.bluetooth.BluetoothDevice;

public interface IOtaListener {
    /**
     * init Ota
     */
    void initialize();

    /**
     * Do OTA
     */
    void startOtaProcess();

    void connectRemoteDevice(BluetoothDevice device, boolean connectOta);

    void onPendingActiveImage();
}
