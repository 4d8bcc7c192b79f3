package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One GATT client per device address, shared by several users: each registers its own
 * BluetoothGattCallback, and every event of the client goes to all callbacks of its address.
 * A callback that connects to an address already connected is told CONNECTED at once.
 */
public final class GlobalGatt {
    private static volatile GlobalGatt sInstance;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();
    private final Map<String, List<BluetoothGattCallback>> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, Integer> mConnectionStates = new ConcurrentHashMap<>();

    private GlobalGatt(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static void initial(Context context) {
        if (sInstance == null) {
            synchronized (GlobalGatt.class) {
                if (sInstance == null) {
                    sInstance = new GlobalGatt(context);
                }
            }
        }
    }

    /**
     * The shared instance, or null until {@link #initial(Context)}.
     */
    public static GlobalGatt getInstance() {
        return sInstance;
    }

    private static String key(String address) {
        return address == null ? null : address.toUpperCase(Locale.US);
    }

    /**
     * Registers the callback for the address and connects the address's client (creating it on
     * first use). When the client is connected already, the callback gets
     * onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED) before this returns.
     *
     * @return false for an invalid address or when no client can be made
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        String key = key(address);
        if (key == null || mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(key)) {
            ZLogger.w("invalid address: " + address);
            return false;
        }
        BluetoothGatt gatt;
        boolean connected;
        synchronized (this) {
            registerCallback(key, callback);
            gatt = mGatts.get(key);
            connected = gatt != null && getConnectionState(key) == BluetoothProfile.STATE_CONNECTED;
            if (gatt == null) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(key);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gatt = device.connectGatt(mContext, false, mDispatcher, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = device.connectGatt(mContext, false, mDispatcher);
                }
                if (gatt == null) {
                    ZLogger.w("connectGatt failed: " + key);
                    return false;
                }
                mGatts.put(key, gatt);
                mConnectionStates.put(key, BluetoothProfile.STATE_CONNECTING);
                ZLogger.d("connect gatt: " + key);
                return true;
            }
            if (!connected) {
                mConnectionStates.put(key, BluetoothProfile.STATE_CONNECTING);
                ZLogger.d("reconnect gatt: " + key);
                return gatt.connect();
            }
        }
        ZLogger.d("already connected: " + key);
        if (callback != null) {
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
        return true;
    }

    private void registerCallback(String key, BluetoothGattCallback callback) {
        if (callback == null) {
            return;
        }
        List<BluetoothGattCallback> callbacks = mCallbacks.get(key);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
            mCallbacks.put(key, callbacks);
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unRegisterCallback(String address, BluetoothGattCallback callback) {
        String key = key(address);
        if (key == null) {
            return;
        }
        List<BluetoothGattCallback> callbacks = mCallbacks.get(key);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * The address's client, or null when there is none.
     */
    public BluetoothGatt getBluetoothGatt(String address) {
        String key = key(address);
        return key == null ? null : mGatts.get(key);
    }

    private int getConnectionState(String key) {
        Integer state = mConnectionStates.get(key);
        return state != null ? state : BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Writes through the address's client; false when it is missing or not connected.
     */
    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        String key = key(address);
        BluetoothGatt gatt = key == null ? null : mGatts.get(key);
        if (gatt == null || characteristic == null || getConnectionState(key) != BluetoothProfile.STATE_CONNECTED) {
            ZLogger.w("no connected gatt: " + address);
            return false;
        }
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Closes the address's client and forgets it and its callbacks.
     */
    public void closeGatt(String address) {
        String key = key(address);
        if (key == null) {
            return;
        }
        BluetoothGatt gatt;
        // closed outside the lock: the client's callback thread may be waiting for it
        synchronized (this) {
            gatt = mGatts.remove(key);
            mCallbacks.remove(key);
            mConnectionStates.remove(key);
        }
        if (gatt != null) {
            ZLogger.d("close gatt: " + key);
            gatt.close();
        }
    }

    /**
     * Same as {@link #closeGatt(String)}.
     */
    public void close(String address) {
        closeGatt(address);
    }

    private List<BluetoothGattCallback> callbacksOf(BluetoothGatt gatt) {
        String key = key(gatt.getDevice().getAddress());
        // only the current client of the address reports: a closed one must not. connect() records
        // a new client once connectGatt returned; a callback coming sooner waits for that.
        synchronized (GlobalGatt.this) {
            if (mGatts.get(key) != gatt) {
                return null;
            }
            return mCallbacks.get(key);
        }
    }

    /**
     * The one callback of every client: records the connection state and hands each event to
     * the callbacks registered for the client's address.
     */
    private final BluetoothGattCallback mDispatcher = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String key = key(gatt.getDevice().getAddress());
            ZLogger.d(String.format(Locale.US, "%s status=%d newState=%d", key, status, newState));
            synchronized (GlobalGatt.this) {
                if (mGatts.get(key) == gatt) {
                    mConnectionStates.put(key, status == BluetoothGatt.GATT_SUCCESS
                            ? newState : BluetoothProfile.STATE_DISCONNECTED);
                }
            }
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onConnectionStateChange(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onServicesDiscovered(gatt, status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onCharacteristicRead(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onCharacteristicWrite(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onCharacteristicChanged(gatt, characteristic);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onDescriptorRead(gatt, descriptor, status);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onDescriptorWrite(gatt, descriptor, status);
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onReliableWriteCompleted(gatt, status);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onReadRemoteRssi(gatt, rssi, status);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            List<BluetoothGattCallback> callbacks = callbacksOf(gatt);
            if (callbacks != null) {
                for (BluetoothGattCallback callback : callbacks) {
                    callback.onMtuChanged(gatt, mtu, status);
                }
            }
        }
    };
}
