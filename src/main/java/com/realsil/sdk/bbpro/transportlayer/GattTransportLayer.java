/*
 * Carries the frames over BLE GATT. Each GATT callback on the connect path starts the next step,
 * and any failed step ends in onLinkDown. Outgoing frames are written by the sender thread piece
 * by piece, and each piece waits on a semaphore that the write callback releases. Incoming
 * notifications go to receiveData, which joins the pieces into frames. The piece size starts at 20
 * for each connect and grows to MTU - 3 once a larger MTU is agreed.
 */
package com.realsil.sdk.bbpro.transportlayer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.realsil.sdk.bbpro.core.transportlayer.BaseTransportLayer;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.core.logger.ZLogger;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The GATT link to the headset (connect type 2). The frames of {@link BaseTransportLayer}
 * (0xAA | type | length LE16 | body) are written to {@link #TX_UUID} in pieces of at most
 * MTU - 3 bytes, and the headset notifies its frames on {@link #RX_UUID}, also in pieces.
 * <p>
 * Connect: connectGatt, discover {@link #SERVICE_UUID}, enable notifications on RX through the
 * client configuration descriptor, request an MTU of {@link #MTU}; then the link is up (512).
 */
public class GattTransportLayer extends BaseTransportLayer {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fd00-5245-414c-5445-4b4242505230");
    /** phone to headset, write */
    public static final UUID TX_UUID = UUID.fromString("0000fd01-5245-414c-5445-4b4242505230");
    /** headset to phone, notify */
    public static final UUID RX_UUID = UUID.fromString("0000fd02-5245-414c-5445-4b4242505230");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * If the headset grants 247, pieces can be up to 244 bytes.
     */
    private static final int MTU = 247;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mTxCharacteristic;
    /**
     * 20 is the default ATT MTU of 23 minus the 3-byte write header. The field is volatile because
     * the GATT callback thread writes it and the sender thread reads it.
     */
    private volatile int mPieceSize = 20;
    /**
     * Starts with no permits; each write confirmation releases one.
     */
    private final Semaphore mWriteDone = new Semaphore(0);

    public GattTransportLayer(TransportLayerCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    /**
     * The socket is not used. False when nothing was started.
     */
    public boolean connect(BluetoothDevice device, BluetoothSocket socket) {
        if (device == null) {
            return false;
        }
        synchronized (this) {
            if (mState != STATE_DISCONNECTED) {
                return false;
            }
            mState = STATE_CONNECTING;
            mDevice = device;
            // Reset on every connect so that a larger MTU from an earlier link is not reused
            // before the new MTU exchange.
            mPieceSize = 20;
        }
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, the LE transport is forced so the connection does not go over
            // BR/EDR.
            gatt = device.connectGatt(null, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(null, false, mGattCallback);
        }
        synchronized (this) {
            mGatt = gatt;
            // A null gatt means no callback will follow, so the state goes straight back to
            // disconnected and nothing is reported.
            if (gatt == null) {
                mState = STATE_DISCONNECTED;
                return false;
            }
        }
        return true;
    }

    public void disconnect() {
        onLinkDown();
    }

    /**
     * Callbacks are cleared only after disconnect, so the final (false, 0) report still reaches
     * them.
     */
    public void destory() {
        disconnect();
        mCallbacks.clear();
    }

    @Override
    protected boolean writeFrame(byte[] frame) {
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic tx = mTxCharacteristic;
        if (gatt == null || tx == null) {
            return false;
        }
        // For example, a 50-byte frame with a piece size of 20 is sent as three writes: bytes
        // 0-19, 20-39 and 40-49.
        for (int pos = 0; pos < frame.length; pos += mPieceSize) {
            byte[] piece = Arrays.copyOfRange(frame, pos, Math.min(frame.length, pos + mPieceSize));
            // Drains stale permits so that a late confirmation of an earlier piece is not counted
            // for this one.
            mWriteDone.drainPermits();
            tx.setValue(piece);
            tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(tx)) {
                return false;
            }
            try {
                // Waits up to ACK_TIMEOUT (2000 ms) per piece. Returning false makes the sender
                // log a failed write and move on to the next queued command.
                if (!mWriteDone.tryAcquire(ACK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void closeLink() {
        // Runs inside onLinkDown while it holds the lock; close after disconnect releases the
        // client, so mGatt is cleared afterwards.
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        mGatt = null;
        mTxCharacteristic = null;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ZLogger.d("status=" + status + ", newState=" + newState);
            // Only a successful connection moves on to service discovery. Other non-disconnected
            // states are ignored, and a disconnect with any status ends the link.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    onLinkDown();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onLinkDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_UUID);
            BluetoothGattDescriptor cccd = rx == null ? null : rx.getDescriptor(CLIENT_CONFIG_UUID);
            // Needs the service, TX, and RX with its client configuration descriptor. Local
            // notification routing for RX must also be enabled, or the link is taken down.
            if (status != BluetoothGatt.GATT_SUCCESS || tx == null || cccd == null
                    || !gatt.setCharacteristicNotification(rx, true)) {
                ZLogger.w("headset service not found, status=" + status);
                onLinkDown();
                return;
            }
            // TX is stored before the descriptor write, but the sender thread only starts at
            // onLinkUp, so no frame is written this early.
            mTxCharacteristic = tx;
            // Notifications need both the local setCharacteristicNotification call and this
            // descriptor write to the headset.
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(cccd)) {
                onLinkDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onLinkDown();
            } else if (!gatt.requestMtu(MTU)) {
                onLinkUp();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The piece size only ever grows: an MTU of 247 gives 244, while a failed exchange
            // keeps 20. onLinkUp acts only while CONNECTING, so a later MTU change does not start
            // a second sender.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                mPieceSize = mtu - 3;
            }
            onLinkUp();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Released whatever the status, so a failed write still lets writeFrame go on to its
            // next piece.
            mWriteDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each RX value may be only part of a frame; receiveData buffers it until the whole
            // frame has arrived.
            if (RX_UUID.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if (value != null) {
                    receiveData(value, value.length);
                }
            }
        }
    };
}
