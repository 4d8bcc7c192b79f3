/*
 * Thread that opens one RFCOMM server socket under the SPP UUID, waits for a single incoming
 * connection, closes the listener and reports the accepted socket to the callback. It then ends,
 * so listening again needs a new thread. If the listener cannot be opened, the thread ends without
 * a callback; a failed accept reports a disconnect unless _stop caused it.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;

/**
 * SPP server role: listens for one headset that connects to the phone and hands its socket to the
 * callback; {@link #_stop()} closes the server socket.
 */
public class SppServerThread extends Thread {
    private static final String NAME = "BumblebeeSpp";
    private final SppServerThreadCallback mCallback;
    /**
     * volatile because _stop runs on another thread and closes this socket to unblock accept.
     */
    private volatile BluetoothServerSocket mServerSocket;
    private volatile boolean mStopped;

    public SppServerThread(Context context, SppServerThreadCallback callback) {
        super("bbpro-spp-server");
        mCallback = callback;
    }

    @Override
    public void run() {
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            mServerSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SppTransportLayer.SPP_UUID);
        } catch (Exception e) {
            // not reported: a restart would fail the same way (Bluetooth off)
            ZLogger.w("spp server not started: " + e);
            return;
        }
        try {
            // Covers a _stop that ran before the listener existed, when closeServer had nothing to
            // close.
            if (mStopped) {
                closeServer();
                return;
            }
            socket = mServerSocket.accept();
            closeServer();
        } catch (Exception e) {
            ZLogger.d("spp server: " + e);
            closeServer();
            if (!mStopped) {
                // socket is still null here because accept threw.
                mCallback.onConnectionStateChanged(null, false, socket);
            }
            return;
        }
        mCallback.onConnectionStateChanged(socket.getRemoteDevice(), true, socket);
    }

    public void _stop() {
        mStopped = true;
        closeServer();
    }

    private void closeServer() {
        // The field is read into a local and cleared before closing, so a later call from run or
        // _stop finds null and does nothing.
        BluetoothServerSocket serverSocket = mServerSocket;
        mServerSocket = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                ZLogger.w(e.toString());
            }
        }
    }
}
