package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Result of the SPP server: an accepted link (connected, socket) or the end of listening.
 */
public interface SppServerThreadCallback {
    /**
     * On failure, device and socket are null and isConnected is false.
     */
    void onConnectionStateChanged(BluetoothDevice device, boolean isConnected, BluetoothSocket socket);
}
