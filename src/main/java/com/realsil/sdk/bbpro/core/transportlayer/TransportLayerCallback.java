package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;

/**
 * Reports of a transport: link state (512 connected, 0 disconnected or failed), acks and events.
 * Called on the transport's own threads.
 */
public class TransportLayerCallback {
    /**
     * Every method has an empty default, so a subclass overrides only what it needs. newState is
     * 512 or 0.
     */
    public void onConnectionStateChanged(BluetoothDevice device, boolean connected, int newState) {
    }

    public void onAckReceive(AckPacket packet) {
    }

    public void onDataReceive(TransportLayerPacket packet) {
    }

    public void onError(int errCode) {
    }
}
