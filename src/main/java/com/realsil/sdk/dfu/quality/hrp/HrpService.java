/*
 * Runs as an Android service that owns one HrpApplicationLayer, passes connect, disconnect and
 * send requests to it, and relays the layer's connection-state and start-OTA events to registered
 * OnHrpListener objects. Bound clients get an HrpBinder whose methods call the matching service
 * method, or return a default when it holds no service. Connection state is kept as a raw int: 2
 * counts as connected, 0 clears the connected flag, and any other value leaves that flag as it
 * was. Listeners live in a list that is created on first registration and thrown away by release,
 * which also runs when the service is destroyed.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.realsil.sdk.core.base.BaseService;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HrpService extends BaseService {
    public static final boolean D = true;

    private HrpBinder binder;

    protected BluetoothManager bluetoothManager;

    protected BluetoothAdapter mBluetoothAdapter;

    private HrpApplicationLayer mApplicationLayer = null;

    protected Context mContext;

    protected BluetoothDevice mDevice;

    /**
     * Raw state last reported by the layer, starting at 0; isConnected treats only 2 as connected.
     */
    protected int connectState = 0x0000;

    /**
     * Stays as it was across states other than 2 and 0, so a move from 2 to 1 keeps it true until
     * a 0 arrives.
     */
    protected boolean connected = false;

    /**
     * A CopyOnWriteArrayList, so a listener can add or remove listeners from inside a callback
     * without breaking the loop that is calling it.
     */
    private List<OnHrpListener> listeners;

    @Override
    public void onCreate() {
        super.onCreate();
        ZLogger.v("HrpService is running ...");

        mContext = this;
        binder = new HrpBinder(this);
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // mLayerCallback is set by a field initializer, which runs before onCreate, so the layer
        // never receives a null callback here.
        mApplicationLayer = new HrpApplicationLayer(this, mLayerCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ZLogger.v("onStartCommand");

        try {
            Intent i = new Intent(mContext, HrpActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

            int smallIcon = R.mipmap.ic_launcher;
            int largeIcon = R.mipmap.ic_launcher;

            // Any failure while building the notification is caught and logged, so the state
            // broadcast below still runs.
            showNotification("HRP", "HRP is running ...",
                    pi, smallIcon, largeIcon);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }

        // Sends the current state again without changing it, so listeners already registered learn
        // it on every start command.
        notifyConnectionStateChanged(connectState);

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        ZLogger.d("onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and closes the layer, then drops every listener.
        release();
    }

    public boolean connect(String ip, String port) {
        if (mApplicationLayer != null) {
            return mApplicationLayer.connect(ip, port);
        }
        return false;
    }

    /**
     * Returns true whenever a layer exists, whatever disconnect and close do; the layer field is
     * kept, not set to null.
     */
    public boolean disconnect() {
        if (mApplicationLayer != null) {
            mApplicationLayer.disconnect();
            mApplicationLayer.close();
            return true;
        }
        return false;
    }

    public void release() {
        ZLogger.d("release");
        disconnect();
        removeAllHrpListeners();
    }

    public boolean isConnected() {
        return connectState == 2;
    }

    public void notifyConnectionStateChanged(int state) {
        // Logs old and new state as four hex digits, for example 0x0000 > 0x0002.
        ZLogger.v(String.format("mConnectState=0x%04X > 0x%04X", connectState, state));
        connectState = state;
        // Worked trace: 2 sets connected to true, 1 leaves it unchanged, and 0 sets it to false.
        if (isConnected()) {
            connected = true;
        } else if (state == 0) {
            connected = false;
        }

        // listeners is null until the first addHrpListener call and again after
        // removeAllHrpListeners.
        if (listeners != null && listeners.size() > 0) {
            for (OnHrpListener listener : listeners) {
                listener.onConnectionStateChanged(connectState);
            }
        } else {
            ZLogger.w("no callback registed");
        }
    }

    public void addHrpListener(OnHrpListener listener) {
        if (listeners == null) {
            // The list is created even when the listener is null, so the size log below never sees
            // a null list.
            listeners = new CopyOnWriteArrayList<OnHrpListener>();
        }

        if (listener != null) {
            // Duplicates are found with equals and skipped, so each listener is called once per
            // event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        if (D) {
            ZLogger.v("listener's size :" + listeners.size());
        }
    }

    public void removeHrpListener(OnHrpListener listener) {
        if (listeners != null) {
            // Removing a listener that was never added, or one already removed, changes nothing.
            listeners.remove(listener);
        }
    }

    public void removeAllHrpListeners() {
        if (listeners != null) {
            ZLogger.d("removeAllHrpListeners");
            listeners.clear();
            // The list is dropped, not just emptied; the next addHrpListener creates a fresh
            // one.
            listeners = null;
        }
    }

    public int getConnectState() {
        return connectState;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * True only when a layer exists and its sendData reports success; otherwise false.
     */
    public boolean sendData(byte[] data) {
        if (mApplicationLayer != null) {
            if (mApplicationLayer.sendData(data)) {
                return true;
            }
        }
        return false;
    }

    private HrpApplicationLayer.LayerCallback mLayerCallback = new HrpApplicationLayer.LayerCallback() {
        @Override
        public void onConnectionStateChanged(int state) {
            notifyConnectionStateChanged(state);
        }

        @Override
        public void onStartOta(byte[] advAddr, int testTimes) {
            // The advAddr array is passed as it is to each listener, so all of them share the same
            // array object.
            if (listeners != null && listeners.size() > 0) {
                for (OnHrpListener listener : listeners) {
                    listener.onStartOta(advAddr, testTimes);
                }
            } else {
                ZLogger.w("no callback registed");
            }
        }
    };

    public interface OnHrpListener {
        void onConnectionStateChanged(int state);

        void onStartOta(byte[] advAddr, int testTimes);
    }

    /**
     * Binder for local clients; every method looks up the service through getService and does
     * nothing, or returns a default, when it gets null.
     */
    public class HrpBinder extends Binder {
        private HrpService hrpService;

        private HrpService getService() {
            if (hrpService != null) {
                return hrpService;
            } else {
                return null;
            }
        }

        HrpBinder(HrpService service) {
            this.hrpService = service;
        }

        public int getConnectState() {
            HrpService service = getService();
            if (service != null) {
                return service.getConnectState();
            } else {
                ZLogger.w("hrpService is null");
                // With no service, reports the platform's disconnected state instead of throwing.
                return BluetoothProfile.STATE_DISCONNECTED;
            }
        }

        public BluetoothDevice getDevice() {
            HrpService service = getService();
            if (service != null) {
                return service.getDevice();
            }

            return null;
        }

        public boolean connect(String ip, String port) {
            HrpService service = getService();
            if (service != null) {
                return service.connect(ip, port);
            }

            return false;
        }

        public void disconnect() {
            HrpService service = getService();
            if (service != null) {
                service.disconnect();
            }
        }

        /**
         * The boolean from the service's sendData is dropped, so callers cannot tell whether the
         * send succeeded.
         */
        public void sendData(byte[] data) {
            HrpService service = getService();
            if (service != null) {
                service.sendData(data);
            }
        }

        public void addHrpListener(OnHrpListener listener) {
            HrpService service = getService();
            if (service != null) {
                service.addHrpListener(listener);
            }
        }

        public void removeHrpListener(OnHrpListener listener) {
            HrpService service = getService();
            if (service != null) {
                service.removeHrpListener(listener);
            }
        }
    }
}
