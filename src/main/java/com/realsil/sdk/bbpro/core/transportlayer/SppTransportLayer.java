package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The SPP (RFCOMM) link to the headset, shared by every ApplicationLayer of connect type 1.
 * <p>
 * RFCOMM service UUID: the Serial Port Profile {@link #SPP_UUID}. The byte stream carries the
 * frames of {@link BaseTransportLayer}:
 * <pre>
 *   0xAA | type (1 command, 2 event, 3 ack) | length LE16 | body
 *   command / event body = opcode LE16 + parameters, ack body = acked opcode LE16 + status
 * </pre>
 * connect opens the socket on its own thread (or adopts the socket the SPP server accepted); a
 * reader thread splits the stream into frames until the link drops.
 */
public class SppTransportLayer extends BaseTransportLayer {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * One instance is shared by every SPP user. It is volatile for the double-checked creation
     * below.
     */
    private static volatile SppTransportLayer mInstance;

    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;

    public static SppTransportLayer getInstance() {
        if (mInstance == null) {
            synchronized (SppTransportLayer.class) {
                if (mInstance == null) {
                    mInstance = new SppTransportLayer();
                }
            }
        }
        return mInstance;
    }

    private SppTransportLayer() {
    }

    public void register(TransportLayerCallback callback) {
        // Duplicates are ignored, so each callback hears an event once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregister(TransportLayerCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Starts a connect; with a socket (accepted by the SPP server) that socket is used. The result
     * arrives through onConnectionStateChanged. False when nothing was started.
     */
    public boolean connect(final BluetoothDevice device, final BluetoothSocket socket) {
        if (device == null) {
            return false;
        }
        synchronized (this) {
            // A second connect is refused until the first has gone down, so only one connect
            // thread exists.
            if (mState != STATE_DISCONNECTED) {
                ZLogger.w("busy, state=" + mState);
                return false;
            }
            mState = STATE_CONNECTING;
            mDevice = device;
            // Stored before the thread starts so a disconnect meanwhile closes an accepted socket.
            mSocket = socket;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                openLink(device, socket);
            }
        }, "bbpro-spp-connect").start();
        return true;
    }

    private void openLink(BluetoothDevice device, BluetoothSocket socket) {
        InputStream inputStream;
        try {
            if (socket == null) {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Published before the blocking connect so disconnect can close the socket and
                // abort the connect.
                synchronized (this) {
                    mSocket = socket;
                }
                socket.connect();
            }
            inputStream = socket.getInputStream();
            synchronized (this) {
                // A disconnect during the connect changed the state or the socket. That was
                // already reported, so this attempt ends quietly.
                if (mState != STATE_CONNECTING || mSocket != socket) {
                    return;
                }
                mOutputStream = socket.getOutputStream();
            }
        } catch (Exception e) {
            ZLogger.w("connect failed: " + e);
            // Reports the failure once. It does nothing if a disconnect already reported.
            onLinkDown();
            return;
        }
        onLinkUp();
        readLoop(socket, inputStream);
    }

    private void readLoop(BluetoothSocket socket, InputStream inputStream) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int length = inputStream.read(buffer);
                // -1 means the remote side closed the stream.
                if (length < 0) {
                    break;
                }
                if (length > 0) {
                    receiveData(buffer, length);
                }
            }
        } catch (IOException e) {
            ZLogger.d("read stopped: " + e);
        }
        synchronized (this) {
            // A reader of an older socket must not take down a newer link.
            if (mSocket != socket) {
                return;
            }
        }
        onLinkDown();
    }

    /**
     * Closes the link; does nothing when it is already closed.
     */
    public void disconnect() {
        onLinkDown();
    }

    @Override
    protected boolean writeFrame(byte[] frame) {
        // Local copy, because closeLink may null the field while the sender writes.
        OutputStream outputStream = mOutputStream;
        if (outputStream == null) {
            return false;
        }
        try {
            outputStream.write(frame);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            ZLogger.w("write failed: " + e);
            return false;
        }
    }

    @Override
    protected void closeLink() {
        // Runs under the lock from onLinkDown. Closing the socket makes the reader's blocked read
        // throw.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                ZLogger.w(e.toString());
            }
        }
        mSocket = null;
        mOutputStream = null;
    }
}
