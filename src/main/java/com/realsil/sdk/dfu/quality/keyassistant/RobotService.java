/*
 * An Android bound service that links one BLE device, through the shared GlobalGatt helper, to a
 * Robot GATT service, receives its notifications and writes key-press data to it. connectDevice
 * hands gattCallback to GlobalGatt, and the callback then walks the setup: connect, discover
 * services, find the TX and RX characteristics, then enable RX notifications by writing its CCCD.
 * Each step goes through updateConnectState, which stores connectState and calls every registered
 * OnRobotListener. pressKey and sendData write to TX only while bluetoothGatt and txCharacteristic
 * are non-null. RobotBinder forwards client calls to the service, and release, run from onDestroy,
 * disconnects, closes the gatt and drops all listeners.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.realsil.sdk.core.base.BaseService;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RobotService extends BaseService {

    public static final boolean D = true;

    /**
     * The upper hex digit is the link phase. isConnected masks with 0x300, so of these five only
     * STATE_CONNECTED counts as connected: 0x100, 0x200 and 0x400 all fail the mask.
     */
    public static final int STATE_INITIAL = 0x000;
    public static final int STATE_DISCONNECTED = 0x100;
    public static final int STATE_CONNECTING = 0x200;
    public static final int STATE_CONNECTED = 0x300;
    public static final int STATE_DISCONNECTING = 0x400;

    /**
     * Setup sub-states keep the 0x300 bits, so every one of them passes isConnected, including the
     * two failure states 0x306 and 0x307.
     */
    public static final int STATE_SET_PHY_PROCESSING = 0x301;
    public static final int STATE_REQUEST_MTU_PROCESSING = 0x302;
    public static final int STATE_DISCOVER_SERVICE_PROCESSING = 0x303;
    public static final int STATE_ENABLE_CCCD_PROCESSING = 0x304;
    public static final int STATE_CONFIGURE_OK = 0x305;
    public static final int STATE_CHARACTERISTIC_NOT_FOUND = 0x306;
    public static final int STATE_CCCD_DISABLED = 0x307;

    private RobotBinder binder;
    protected Context mContext;
    protected BluetoothDevice mDevice;

    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothManager bluetoothManager;

    private GlobalGatt globalGatt;
    /**
     * Taken from GlobalGatt once the link is up and set to null by closeGatt. disconnect, pressKey
     * and sendData all test it before acting.
     */
    private BluetoothGatt bluetoothGatt;

    /* state of connection */
    protected int connectState = STATE_INITIAL;
    /**
     * Set to true by any state that passes isConnected, and to false only by STATE_DISCONNECTED or
     * STATE_INITIAL. CONNECTING and DISCONNECTING leave it unchanged.
     */
    protected boolean connected = false;

    /* cache the gatt instance until disconnect */
    private String deviceAddress;
    private BluetoothGattService gattService;
    /**
     * Notification source: the characteristic whose CCCD is enabled after discovery.
     */
    private BluetoothGattCharacteristic rxCharacteristic;
    /**
     * Write target for pressKey and sendData, switched to write-without-response at discovery.
     */
    private BluetoothGattCharacteristic txCharacteristic;

    /**
     * Created lazily by addRobotListener and set back to null by removeAllRobotListeners. Readers
     * copy the reference before iterating so that a concurrent null does not break the loop.
     */
    private List<OnRobotListener> listeners;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status, whatever newState is, counts as a disconnect: the state
            // becomes DISCONNECTED and the gatt is closed.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Looked up by the cached deviceAddress rather than taken from the callback
                    // argument. The null check below tests the argument, so bluetoothGatt itself
                    // may still be null here.
                    bluetoothGatt = globalGatt.getBluetoothGatt(deviceAddress);
                    if (gatt != null) {
                        updateConnectState(STATE_DISCOVER_SERVICE_PROCESSING);

                        ZLogger.v(D, "Start to Discovery service");
                        // If discovery cannot be started, the link stays open but setup stops at
                        // STATE_CHARACTERISTIC_NOT_FOUND.
                        if (!gatt.discoverServices()) {
                            ZLogger.w(D, "discover Services failed");
                            updateConnectState(STATE_CHARACTERISTIC_NOT_FOUND);
                        } else {
                            ZLogger.d("discover Services success");
                        }
                    } else {
                        updateConnectState(STATE_DISCONNECTED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    updateConnectState(STATE_DISCONNECTED);
                    closeGatt();
                }
            } else {
                updateConnectState(STATE_DISCONNECTED);
                closeGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothGattService service = gatt.getService(RobotProfile.ROBOT_SERVICE);
                ZLogger.d("ROBOT >  " + (service != null ? "supported" : "not supported"));

                if (service != null) {
                    // A missing TX is only logged and does not change the state. Setup can
                    // therefore reach STATE_CONFIGURE_OK with no TX, and pressKey would then
                    // return false.
                    txCharacteristic = service.getCharacteristic(RobotProfile.ROBOT_TX_CTRL);
                    if (txCharacteristic != null) {
                        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        ZLogger.d(D, "find ROBOT_TX_CTRL = " + RobotProfile.ROBOT_TX_CTRL);
                    } else {
                        ZLogger.w(D, "ROBOT_TX_CTRL not found");
                    }

                    // RX is required: without it, setup ends at STATE_CHARACTERISTIC_NOT_FOUND and
                    // the CCCD step is skipped.
                    rxCharacteristic = service.getCharacteristic(RobotProfile.ROBOT_RX_CTRL);
                    if (rxCharacteristic != null) {
                        ZLogger.d(D, "find ROBOT_RX_CTRL = " + RobotProfile.ROBOT_RX_CTRL);
                        enableRxNotification();
                    } else {
                        ZLogger.w(D, "ROBOT_RX_CTRL not found");
                        updateConnectState(STATE_CHARACTERISTIC_NOT_FOUND);
                    }

                } else {
                    // robot service missing on the remote device
                    updateConnectState(STATE_CHARACTERISTIC_NOT_FOUND);
                }
            } else {
                ZLogger.w(D, "service discovery failed !!!");
                updateConnectState(STATE_CHARACTERISTIC_NOT_FOUND);
            }
        }

        // Ends at CONFIGURE_OK when the CCCD write was started or the cached value already shows
        // it enabled, and at CCCD_DISABLED otherwise. The result rests on starting the write,
        // because no descriptor-write callback is handled here.
        private void enableRxNotification() {
            updateConnectState(STATE_ENABLE_CCCD_PROCESSING);
            UUID uuid = rxCharacteristic.getUuid();
            ZLogger.d("attempt to enable " + uuid);

            if (bluetoothGatt == null) {
                ZLogger.w("mBluetoothGatt == null ");
            }
            if (rxCharacteristic == null) {
                ZLogger.w("mRobotCharRx == null");
            }

            // A null bluetoothGatt makes this return false, so setup ends at STATE_CCCD_DISABLED.
            final boolean result = setCharacteristicNotification(bluetoothGatt, rxCharacteristic, true);
            ZLogger.d("writeDescriptor: " + uuid + ", result=" + result);

            if (result) {
                updateConnectState(STATE_CONFIGURE_OK);
            } else {
                updateConnectState(STATE_CCCD_DISABLED);
            }
        }

        private boolean setCharacteristicNotification(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean enable) {
            if (gatt == null || characteristic == null) {
                ZLogger.w("gatt == null || characteristic == null");
                return false;
            }

            final int charaProp = characteristic.getProperties();
            // Only the NOTIFY bit is accepted. A characteristic that offers indications alone is
            // rejected here.
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                ZLogger.d("check properties failed: " + charaProp);
                return false;
            }

            // Turns on local delivery to onCharacteristicChanged. The descriptor write below is
            // what asks the remote side to send.
            gatt.setCharacteristicNotification(characteristic, enable);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(RobotProfile.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            if (descriptor != null) {
                // Reads only the locally cached value. For example, {0x01, 0x00} gives true, and
                // so does {0x02, 0x00}, since only the first byte being positive is checked. A
                // null value, from a descriptor never read or written, gives false, so the write
                // goes ahead.
                boolean isEnabled = descriptor.getValue() != null
                        && descriptor.getValue().length == 2
                        && descriptor.getValue()[0] > 0
                        && descriptor.getValue()[1] == 0;

                ZLogger.d("current cccd state: " + isEnabled);

                // Skips the write when the cache already matches the request, and reports success.
                if (enable && isEnabled) {
                    ZLogger.w("cccd already enabled");
                    return true;
                } else if (!enable && !isEnabled) {
                    ZLogger.w("cccd already disable");
                    return true;
                }

                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return writeDescriptor(gatt, descriptor);
            }

            ZLogger.w("can not find descriptor: " + RobotProfile.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            return false;
        }

        // Switches the parent characteristic to WRITE_TYPE_DEFAULT only for the descriptor write,
        // then restores the previous type. This way the characteristic keeps its own setting for
        // later writes.
        private boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {

            if (gatt == null || descriptor == null) {
                ZLogger.d("gatt == null || descriptor == null");
                return false;
            }

            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            final int writeType = characteristic.getWriteType();
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            final boolean result = gatt.writeDescriptor(descriptor);
            characteristic.setWriteType(writeType);
            return result;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write failures are only logged. The state and the listeners are left untouched.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                ZLogger.w("Characteristic write error: ");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Every characteristic change is reported as a key-up, whatever the characteristic or
            // its value. The list is read once: release() may drop it meanwhile.
            List<OnRobotListener> current = listeners;
            if (current != null) {
                for (OnRobotListener listener : current) {
                    listener.onKeyUp();
                }
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        binder = new RobotBinder(this);
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // GlobalGatt is a shared singleton, created here if absent. connectDevice, closeGatt and
        // the write methods all rely on globalGatt being set by this point.
        globalGatt = GlobalGatt.getInstance();
        if (globalGatt == null) {
            GlobalGatt.initial(mContext);
            globalGatt = GlobalGatt.getInstance();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ZLogger.v("onStartCommand");
        try {
            // Failure to show the notification is caught and logged, so the start command still
            // completes.
            showNotification("Key Assistant", "Key Assistant running",
                    PendingIntent.getActivity(this, 0, new Intent(mContext, RobotActivity.class), 0),
                    R.mipmap.ic_launcher, R.mipmap.ic_launcher);

        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
        // Each start command makes listeners refresh from the current connectState, even when it
        // has not changed.
        if (listeners != null) {
            for (OnRobotListener listener : listeners) {
                listener.onConnectionStateChanged();
            }
        }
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
        release();
    }

    /**
     * Caches the device and its address, which closeGatt, pressKey and sendData later use to reach
     * GlobalGatt. The return value only says whether the connect request was accepted; the outcome
     * arrives through gattCallback. connectState is not moved to CONNECTING here.
     */
    public boolean connectDevice(BluetoothDevice device) {
        if (device == null) {
            ZLogger.w("Device not found.  Unable to connect.");
            return false;
        }
        mDevice = device;
        deviceAddress = device.getAddress();
        return globalGatt.connect(device.getAddress(), gattCallback);
    }

    /**
     * Reuses the last device given to connectDevice. Before any connect, mDevice is null and this
     * returns false.
     */
    public boolean reconnectDevice() {
        return connectDevice(mDevice);
    }

    public void disconnect() {
        if (mDevice != null) {
            // Branches on the system's GATT link state, not on connectState. When connected, it
            // only moves to DISCONNECTING; the DISCONNECTED state and the gatt close follow in
            // onConnectionStateChange. Any other system state leaves connectState unchanged.
            int cur_state = bluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
            ZLogger.d("cur_state = " + cur_state + " : " + BluetoothHelper.parseProfileState(cur_state));
            if (BluetoothProfile.STATE_CONNECTED == cur_state) {
                if (bluetoothGatt != null) {
                    updateConnectState(STATE_DISCONNECTING);
                    ZLogger.v("Trying to disconnect the gatt server.");
                    bluetoothGatt.disconnect();
                } else {
                    ZLogger.w("bluetoothGatt is null ");
                    updateConnectState(STATE_DISCONNECTED);
                }
            } else if (cur_state == BluetoothProfile.STATE_DISCONNECTED) {
                updateConnectState(STATE_DISCONNECTED);
            } else if (BluetoothProfile.STATE_CONNECTING == cur_state) {
                updateConnectState(STATE_CONNECTING);
            }
        } else {
            ZLogger.w("no device to disconnect");
            updateConnectState(STATE_INITIAL);
        }
    }

    /**
     * Order matters. disconnect runs while bluetoothGatt is still set, so it can issue the
     * disconnect. Listeners are removed last, so they still receive the DISCONNECTING or
     * DISCONNECTED update.
     */
    public void release() {
        ZLogger.d("release");
        disconnect();
        closeGatt();
        txCharacteristic = null;
        rxCharacteristic = null;
        gattService = null;
        bluetoothGatt = null;
        removeAllRobotListeners();
    }

    /**
     * Closes by the cached address and does not change connectState. Callers that need listeners
     * to see a state change must call updateConnectState themselves.
     */
    public void closeGatt() {
        if (globalGatt != null) {
            ZLogger.v("closeGatt");
            globalGatt.close(deviceAddress);
        }
        bluetoothGatt = null;
    }

    public boolean isConnected() {
        // For example, 0x305 & 0x300 = 0x300 gives true. 0x400 & 0x300 = 0 and 0x100 & 0x300 =
        // 0x100 both give false.
        return (connectState & STATE_CONNECTED) == STATE_CONNECTED;
    }

    public void setConnectState(int status) {
        this.connectState = status;
        ZLogger.v(String.format("mConnectState=0x%04X", connectState));
        if (isConnected()) {
            // Logs the sub-state number, e.g. 5 for STATE_CONFIGURE_OK (0x305).
            ZLogger.v("connectionMask=" + (connectState & 0xff));
            connected = true;
        } else if (status == STATE_DISCONNECTED || status == STATE_INITIAL) {
            connected = false;
        }
    }

    /**
     * Every state change comes through here, and listeners are called even when the state repeats.
     * They run on the caller's thread, which includes gattCallback.
     */
    protected void updateConnectState(int newState) {
        setConnectState(newState);
        List<OnRobotListener> current = listeners;
        if (current != null && current.size() > 0) {
            for (OnRobotListener listener : current) {
                listener.onConnectionStateChanged();
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored. After removeAllRobotListeners the list is simply
     * created again.
     */
    public void addRobotListener(OnRobotListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        ZLogger.v("listener's size :" + listeners.size());
    }

    public void removeRobotListener(OnRobotListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void removeAllRobotListeners() {
        if (listeners != null) {
            ZLogger.d("removeAllRobotListeners");
            listeners.clear();
            listeners = null;
        }
    }

    public int getConnectState() {
        return connectState;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public boolean pressKey(long pressTime) {
        if ((bluetoothGatt != null) && (txCharacteristic != null)) {
            byte[] dataValue = new byte[2];
            // Little-endian, low byte first: 0x0102 ms is sent as 02 01. Only the low 16 bits
            // are sent.
            dataValue[0] = (byte) (pressTime & 0xFF);
            dataValue[1] = (byte) (pressTime >> 8);
            txCharacteristic.setValue(dataValue);
            // Goes through GlobalGatt by address rather than through bluetoothGatt directly, and
            // returns its result.
            return globalGatt.writeCharacteristic(deviceAddress, txCharacteristic);
        }
        ZLogger.w(D, "connection is null maybe disconnected just now");
        return false;
    }

    /**
     * Sends the bytes as given, with no length or content check.
     */
    public boolean sendData(byte[] data) {
        if ((bluetoothGatt != null) && (txCharacteristic != null)) {
            txCharacteristic.setValue(data);
            return globalGatt.writeCharacteristic(deviceAddress, txCharacteristic);
        }
        ZLogger.w(D, "connection is null maybe disconnected just now");
        return false;
    }

    /**
     * Hands bound clients a narrow view of the service. Every method falls back to a default when
     * the stored service is null: STATE_INITIAL, null, false, or no action.
     */
    public class RobotBinder extends Binder {
        private RobotService robotService;

        private RobotService getService() {
            if (robotService != null) {
                return robotService;
            }
            return null;
        }

        RobotBinder(RobotService service) {
            this.robotService = service;
        }

        public int getConnectState() {
            RobotService service = getService();
            if (service != null) {
                return service.getConnectState();
            }
            return STATE_INITIAL;
        }

        public BluetoothDevice getDevice() {
            RobotService service = getService();
            if (service != null) {
                return service.getDevice();
            }
            return null;
        }

        public boolean connectDevice(BluetoothDevice device) {
            final RobotService service = getService();
            if (service != null) {
                return service.connectDevice(device);
            }
            return false;
        }

        public boolean reconnectDevice(){
            final RobotService service = getService();
            if (service != null) {
                return service.reconnectDevice();
            }
            return false;
        }

        public void disconnect() {
            final RobotService service = getService();
            if (service != null) {
                service.disconnect();
            }
        }

        public boolean pressKey(long pressTime) {
            RobotService service = getService();
            if (service != null) {
                return service.pressKey(pressTime);
            }
            return false;
        }

        /**
         * Unlike pressKey, this drops the write result, so callers cannot tell whether the data
         * was sent.
         */
        public void sendData(byte[] data) {
            RobotService service = getService();
            if (service != null) {
                service.sendData(data);
            }
        }

        public void closeGatt() {
            final RobotService service = getService();
            if (service != null) {
                service.closeGatt();
            }
        }

        public void addRobotListener(OnRobotListener l) {
            final RobotService service = getService();
            if (service != null) {
                service.addRobotListener(l);
            }
        }

        public void removeRobotListener(OnRobotListener l) {
            final RobotService service = getService();
            if (service != null) {
                service.removeRobotListener(l);
            }
        }
    }

    /**
     * onConnectionStateChanged carries no value, so listeners read the new state via
     * getConnectState. onKeyUp fires for every characteristic change, whatever its content.
     */
    public interface OnRobotListener {
        void onConnectionStateChanged();

        void onKeyUp();
    }
}
