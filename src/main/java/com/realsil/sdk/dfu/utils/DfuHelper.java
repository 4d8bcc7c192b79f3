/*
 * Connects to a device over Bluetooth LE, reads its OTA info, and then hands the device to an
 * update task. connectDevice opens a link, either through the shared GlobalGatt when one exists or
 * directly. The GATT callback then discovers services, records whether the DFU service and the
 * enter-OTA characteristic exist, and drives a queue of characteristic reads one at a time. Each
 * read can add further reads, depending on the parsed device info. When the queue is empty, the
 * collected info is published, followed by state 512. startOtaProcess requires that info: it drops
 * this class's own link and starts a GattDfuTask with the info.
 */
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.gatt.GattDfuProfile;
import com.realsil.sdk.dfu.core.gatt.GattDfuTask;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Update over Bluetooth LE. {@link #connectDevice} opens a connection of its own that reads the
 * OTA info (state 512, then {@link #getOtaDeviceInfo()}); {@link #startOtaProcess} hands the
 * device to a {@link GattDfuTask}.
 */
public class DfuHelper extends TaskDfuAdapter<GattDfuTask> implements GattDfuProfile {
    /**
     * Volatile, so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile DfuHelper sInstance;

    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * The link used to read the OTA info; null once closed, and set to null by startOtaProcess
     * before the task takes over.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * The last address passed to connectDevice; closeGatt does nothing until it is set.
     */
    private String mAddress;
    /**
     * Attempts left, decremented before each try: with retryTimes 3, the first connect leaves 2,
     * and two failed retries leave 0, so the third failure is reported.
     */
    private int mRetryTimes;
    /**
     * Set by service discovery and read by getPriorityWorkMode; both flags are reset on each new
     * connection so values from an earlier device do not carry over.
     */
    private volatile boolean mDfuServiceFound;
    private volatile boolean mEnterOtaFound;
    /**
     * Characteristics waiting to be read; each read is started from the previous read's callback,
     * and every access locks on the list.
     */
    private final LinkedList<BluetoothGattCharacteristic> mReadQueue = new LinkedList<>();
    /**
     * Filled while reads run, and copied to mOtaDeviceInfo only when the queue drains, so
     * getOtaDeviceInfo never returns a half-read info.
     */
    private OtaDeviceInfo mReadingInfo;
    /**
     * Values of the image-version characteristics joined in read order; null until the first one
     * arrives.
     */
    private byte[] mImageVersionValues;

    /**
     * The context is used only on the first call; contexts passed later are ignored.
     */
    public static DfuHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DfuHelper.class) {
                if (sInstance == null) {
                    sInstance = new DfuHelper(context);
                }
            }
        }
        return sInstance;
    }

    private DfuHelper(Context context) {
        super(context);
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system service is unavailable.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean connectDevice(BluetoothDevice device, boolean hid) {
        // A null device returns false without attempting a connection.
        return device != null && connectDevice(device.getAddress(), hid);
    }

    public boolean connectDevice(String address, boolean hid) {
        return connectDevice(address, hid, 1);
    }

    /**
     * @param bond       create a bond first (HID devices) when there is none
     * @param retryTimes connection attempts
     * @return false when an update is running or the address is invalid
     */
    public boolean connectDevice(String address, boolean bond, int retryTimes) {
        // Refused while a task owns the device, so an update's link is never disturbed.
        if (isOtaProcessing()) {
            ZLogger.w("update in progress, connect refused");
            return false;
        }
        BluetoothDevice device;
        try {
            // getRemoteDevice throws on a malformed address, which is reported as false.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            ZLogger.e(e.toString());
            return false;
        }
        // Must run before mAddress is replaced, because closeGatt releases the link of the
        // previous address.
        closeGatt();
        if (bond && device.getBondState() == BluetoothDevice.BOND_NONE) {
            // The bond result is only logged; the connection goes ahead either way.
            ZLogger.d("createBond: " + device.createBond());
        }
        mAddress = address;
        // Values below 1 become 1, so at least one attempt is made.
        mRetryTimes = Math.max(retryTimes, 1);
        mOtaDeviceInfo = null;
        // The GATT callback checks for this state to decide between retrying and failing.
        notifyStateChanged(STATE_CONNECTING);
        if (!connectGatt()) {
            // If the connect call cannot even start, the state goes back to idle and no error is
            // reported.
            notifyStateChanged(STATE_IDLE);
            return false;
        }
        return true;
    }

    private boolean connectGatt() {
        ZLogger.d("connect " + mAddress + ", attempts left: " + mRetryTimes);
        mRetryTimes--;
        GlobalGatt globalGatt = GlobalGatt.getInstance();
        if (globalGatt != null) {
            // Unregistering first keeps the callback from being registered twice for the address.
            globalGatt.unRegisterCallback(mAddress, mGattCallback);
            boolean started = globalGatt.connect(mAddress, mGattCallback);
            // The Gatt is taken from GlobalGatt so that the instance filter in
            // onConnectionStateChange matches its events.
            mBluetoothGatt = globalGatt.getBluetoothGatt(mAddress);
            return started;
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(mAddress).connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * With GlobalGatt, only this callback is unregistered and the shared link stays open;
     * otherwise the link is closed.
     */
    private synchronized void closeGatt() {
        if (mAddress == null) {
            return;
        }
        GlobalGatt globalGatt = GlobalGatt.getInstance();
        if (globalGatt != null) {
            globalGatt.unRegisterCallback(mAddress, mGattCallback);
        } else if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ZLogger.d(String.format("status=%d, newState=%d", status, newState));
            // Events from another Gatt are ignored, except while mBluetoothGatt is null, when
            // events from any Gatt pass.
            if (gatt != mBluetoothGatt && mBluetoothGatt != null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mDfuServiceFound = false;
                mEnterOtaFound = false;
                if (!gatt.discoverServices()) {
                    onConnectionFailed(DfuConstants.ERROR_DISCOVER_SERVICE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Retries only while connecting, on a failure status, and with attempts left.
                if (mState == STATE_CONNECTING && status != BluetoothGatt.GATT_SUCCESS && mRetryTimes > 0) {
                    closeGatt();
                    connectGatt();
                } else if (mState == STATE_CONNECTING) {
                    // The GATT status goes into the low byte with the mask above it; for example
                    // status 8 becomes 8 | ERROR_MASK_CONNECTION, which parseErrorCode splits back
                    // into the mask and 8.
                    onConnectionFailed(status | DfuConstants.ERROR_MASK_CONNECTION);
                } else if (mState == STATE_PREPARED) {
                    closeGatt();
                    notifyStateChanged(STATE_CONNECTION_LOST);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onConnectionFailed(status | DfuConstants.ERROR_MASK_CONNECTION);
                return;
            }
            // Read by getPriorityWorkMode once the connection is prepared.
            mDfuServiceFound = gatt.getService(Dfu.DFU_SERVICE) != null;
            mReadingInfo = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
            mImageVersionValues = null;
            synchronized (mReadQueue) {
                mReadQueue.clear();
                BluetoothGattService otaService = gatt.getService(Ota.OTA_SERVICE);
                if (otaService != null) {
                    mEnterOtaFound = otaService.getCharacteristic(Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC) != null;
                    // Device info is queued first, so its ic type and OTA version are known before
                    // the reads that depend on them.
                    addRead(otaService, Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
                }
                BluetoothGattService batteryService = gatt.getService(Bas.BATTERY_SERVICE);
                if (batteryService != null) {
                    addRead(batteryService, Bas.BATTERY_LEVEL_CHARACTERISTIC);
                }
            }
            // Starts the read chain; with nothing queued, an empty info is published at once.
            readNext(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is logged and skipped, and the chain continues, so one bad
            // characteristic does not stop preparation.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
                onValueRead(gatt, characteristic.getUuid(), characteristic.getValue());
            } else {
                ZLogger.w(String.format("read %s failed: %d", characteristic.getUuid(), status));
            }
            readNext(gatt);
        }
    };

    private void addRead(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        // Characteristics that are missing or not readable are skipped without an error.
        if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            mReadQueue.add(characteristic);
        }
    }

    /**
     * The same values the task reads: device info and battery level first, then by its ic type and
     * OTA version the MAC and the versions.
     */
    private void onValueRead(BluetoothGatt gatt, UUID uuid, byte[] value) {
        OtaDeviceInfo info = mReadingInfo;
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // Taken from the info parsed so far; the device-info read comes first, so later version
        // reads see its ic type and read 4 bytes for types 5 and 9, 2 bytes otherwise.
        boolean wideVersion = info.icType == 5 || info.icType == 9;
        if (Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID.equals(uuid)) {
            info.parse(value);
            BluetoothGattService otaService = gatt.getService(Ota.OTA_SERVICE);
            synchronized (mReadQueue) {
                // The MAC is read only for ic types 4 to 9.
                if (info.icType >= 4 && info.icType <= 9) {
                    addRead(otaService, Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
                }
                if (info.otaVersion == 0) {
                    addRead(otaService, Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID);
                    addRead(otaService, Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID);
                    addRead(otaService, Ota.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
                } else {
                    // Short UUIDs 0xFFE0 up to 0xFFEE are queued in order, stopping at the first
                    // one missing; for example, with 0xFFE0 to 0xFFE2 present and 0xFFE3 absent,
                    // three reads are queued. These go into the queue directly, without addRead's
                    // property check.
                    for (int uuidValue = 0xFFE0; uuidValue < 0xFFEF; uuidValue++) {
                        BluetoothGattCharacteristic c = otaService.getCharacteristic(BluetoothUuid.fromShortValue(uuidValue));
                        if (c == null) {
                            break;
                        }
                        mReadQueue.add(c);
                    }
                }
            }
        } else if (Bas.BATTERY_LEVEL_CHARACTERISTIC.equals(uuid) && value.length >= 1) {
            // Read as unsigned, so a byte of 0x64 gives 100.
            info.setBatteryLevel(value[0] & 0xFF);
        } else if (Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID.equals(uuid) && value.length >= 6) {
            byte[] mac = new byte[6];
            // Only the first 6 bytes are kept; any extra bytes are ignored.
            System.arraycopy(value, 0, mac, 0, 6);
            info.setDeviceMac(mac);
        } else if (Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.equals(uuid) && value.length >= (wideVersion ? 4 : 2)) {
            // Little-endian: the bytes 0x34 0x12 give 0x1234 = 4660, and & 0xFFFF keeps a short
            // unsigned. Values that are too short are skipped.
            info.setPatchVersion(wideVersion ? buffer.getInt(0) : buffer.getShort(0) & 0xFFFF);
        } else if (Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID.equals(uuid) && value.length >= (wideVersion ? 4 : 2)) {
            info.setAppVersion(wideVersion ? buffer.getInt(0) : buffer.getShort(0) & 0xFFFF);
        } else if (Ota.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.equals(uuid) && value.length >= 2) {
            info.setPatchExtensionVersion(buffer.getShort(0) & 0xFFFF);
        } else {
            // image version values are concatenated in UUID order
            byte[] sum = mImageVersionValues == null ? new byte[0] : mImageVersionValues;
            // Grows by copying; reads of 4 and then 4 bytes leave 8 bytes.
            byte[] values = new byte[sum.length + value.length];
            System.arraycopy(sum, 0, values, 0, sum.length);
            System.arraycopy(value, 0, values, sum.length, value.length);
            mImageVersionValues = values;
        }
    }

    private void readNext(BluetoothGatt gatt) {
        BluetoothGattCharacteristic next;
        synchronized (mReadQueue) {
            next = mReadQueue.poll();
        }
        if (next != null) {
            // A read that cannot start is skipped by recursing to the next characteristic.
            if (!gatt.readCharacteristic(next)) {
                ZLogger.w("read not started: " + next.getUuid());
                readNext(gatt);
            }
            return;
        }
        // Image version values are applied only for a nonzero OTA version.
        if (mReadingInfo.otaVersion != 0) {
            mReadingInfo.setImageVersionValues(mImageVersionValues);
        }
        // Info, then target info, then state 512 are posted in this order, so a listener handling
        // 512 can already call getOtaDeviceInfo.
        mOtaDeviceInfo = mReadingInfo;
        ZLogger.d(mOtaDeviceInfo.toString());
        notifyTargetInfoChanged(mOtaDeviceInfo);
        notifyStateChanged(STATE_PREPARED);
    }

    private void onConnectionFailed(int error) {
        // The error and the state 1026 are posted in this order to the main handler, so listeners
        // see the error first.
        closeGatt();
        notifyError(ERROR_TYPE_CONNECTION, error);
        notifyStateChanged(STATE_CONNECTION_LOST);
    }

    /**
     * Silent mode (16) needs the DFU service on the connected device, normal mode (0) the
     * enter-OTA characteristic; each falls back to the other.
     */
    @Override
    public OtaModeInfo getPriorityWorkMode(int type) {
        // A request for normal mode becomes silent only if enter-OTA is missing and the DFU
        // service is present. Any other type is treated as silent, which becomes normal only in
        // the reverse case. Before a connection, both flags are false, so 0 gives 0 and any other
        // value gives 16.
        if (type == DfuConstants.OTA_MODE_NORMAL_FUNCTION) {
            return new OtaModeInfo(!mEnterOtaFound && mDfuServiceFound
                    ? DfuConstants.OTA_MODE_SILENT_FUNCTION : DfuConstants.OTA_MODE_NORMAL_FUNCTION);
        }
        return new OtaModeInfo(!mDfuServiceFound && mEnterOtaFound
                ? DfuConstants.OTA_MODE_NORMAL_FUNCTION : DfuConstants.OTA_MODE_SILENT_FUNCTION);
    }

    /**
     * Hands the connected device to a new {@link GattDfuTask}. The task is built on this thread if
     * it has a Looper, otherwise on the main thread.
     */
    @Override
    public boolean startOtaProcess(final DfuConfig config) {
        if (config == null || mOtaDeviceInfo == null || isOtaProcessing()) {
            ZLogger.w("start refused: no device info or an update is running");
            return false;
        }
        // Releases this class's link so the task can connect itself.
        closeGatt();
        // Set directly, without notifyStateChanged, so no onStateChanged(513) is posted.
        mState = STATE_OTA_PROCESSING;
        mTaskProcessState = 0;
        if (Looper.myLooper() != null) {
            mDfuTask = new GattDfuTask(mContext, mThreadCallback, config);
        } else {
            // Without a Looper on this thread, the task is built on the main thread, and this call
            // waits up to 5 seconds, returning false on timeout or interrupt.
            final CountDownLatch latch = new CountDownLatch(1);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDfuTask = new GattDfuTask(mContext, mThreadCallback, config);
                    latch.countDown();
                }
            });
            try {
                if (!latch.await(5, TimeUnit.SECONDS)) {
                    return false;
                }
            } catch (InterruptedException e) {
                return false;
            }
        }
        // The task gets the info read by connectDevice, so the device does not need to be read
        // again.
        mDfuTask.setOtaDeviceInfo(mOtaDeviceInfo);
        mDfuTask.start();
        return true;
    }

    @Override
    public void disconnect() {
        // The state is read before anything changes, so the notification below reflects where the
        // disconnect started.
        int state = mState;
        ZLogger.d("disconnect, state: " + state);
        BluetoothGatt gatt = mBluetoothGatt;
        // null while an update runs: the task owns the link then
        if (gatt != null) {
            // Disconnects before closeGatt, so the remote side is told of the disconnect before
            // the link is released.
            gatt.disconnect();
        }
        closeGatt();
        // Clears mOtaDeviceInfo, so getOtaDeviceInfo returns null until the next connection is
        // prepared.
        super.disconnect();
        // Only prepared gives 1025 and only connecting gives 2; other states post nothing.
        if (state == STATE_PREPARED) {
            notifyStateChanged(STATE_DISCONNECTED);
        } else if (state == STATE_CONNECTING) {
            notifyStateChanged(STATE_IDLE);
        }
    }
}
