/*
 * Empty default handlers for state and data events, so a listener overrides only what it needs.
 */
package com.realsil.sdk.hrp.core;

import android.bluetooth.BluetoothDevice;

public abstract class DataChannelCallback {

    public void onConnectionStateChanged(int newState) {

    }

    public void onConnectionStateChanged(BluetoothDevice device, int newState) {

    }

    public void onReceiveData(byte[] byteValue) {

    }
}
