/*
 * Runs a firmware update of a Bluetooth LE device over GATT on a worker thread. run calls
 * performUpdate, which loops over the image files. Each pass runs prepareRemoteDevice (connect,
 * optionally switch the device into OTA mode and reconnect, read device info, load images) and
 * then transferImage (control-point commands plus data-characteristic writes). The Android GATT
 * callback thread and the worker thread share volatile flags, mErrorState and several lock
 * objects. Each blocking helper clears a flag, starts a request, then waits on a lock with a
 * timeout until the callback sets the flag or error state and notifies; a non-success mErrorState
 * is then thrown as a DfuException. Connection progress is tracked as numeric states: 256 while
 * connecting, 513 once connected, 514 once services are discovered, 1024 while disconnecting, 1280
 * after close and 0 when disconnected.
 */
package com.realsil.sdk.dfu.core.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.impl.BluetoothGattImpl;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.algorithm.CRC16;
import com.realsil.sdk.dfu.core.BaseDfuThread;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The lock objects, progress info, error state, image streams and many other m-prefixed fields
 * used below are inherited from BaseDfuThread rather than declared here. This class adds the GATT
 * plumbing and the control-point command sequence.
 */
public class GattDfuTask extends BaseDfuThread implements GattDfuProfile {
    /**
     * Set in initialize. When non-null, connect and closeGatt go through this shared instance
     * instead of calling connectGatt or close on the device directly.
     */
    private GlobalGatt mGlobalGatt;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Starts true and is not changed in this class; it only decides whether the detailed ZLogger
     * calls that take it as their first argument are logged.
     */
    private boolean mVerboseEnabled = true;
    /**
     * Defaults that initialize replaces with the UUID strings from DfuConfig. UUID.fromString
     * throws on the first bad string, so the UUIDs parsed before it keep the config value and the
     * rest keep these defaults.
     */
    private UUID mDfuServiceUuid = Dfu.DFU_SERVICE;
    private UUID mDfuDataUuid = Dfu.DFU_DATA_CHARACTERISTIC;
    private UUID mDfuControlPointUuid = Dfu.DFU_CONTROL_POINT_CHARACTERISTIC;

    private BluetoothGattCharacteristic mPnpIdCharacteristic;

    /**
     * Cached by discoverOtaCharacteristics after each successful service discovery. Any of these
     * can be null when the device does not expose it, and every reader below checks for null
     * before use.
     */
    private BluetoothGattService mOtaService;
    private BluetoothGattCharacteristic mEnterOtaModeCharacteristic;
    private BluetoothGattCharacteristic mRemoteMacCharacteristic;
    private BluetoothGattCharacteristic mRemoteAppVersionCharacteristic;
    private BluetoothGattCharacteristic mRemotePatchVersionCharacteristic;
    private BluetoothGattCharacteristic mRemotePatchExtVersionCharacteristic;
    private BluetoothGattCharacteristic mDeviceInfoCharacteristic;
    /**
     * Filled by the consecutive short-UUID scan in discoverOtaCharacteristics and read in list
     * order by readRemoteVersions when the device reports a nonzero otaVersion.
     */
    private List<BluetoothGattCharacteristic> mImageVersionCharacteristics;

    private BluetoothGattService mDfuService;

    /**
     * The control point carries every command and its notifications and is written with response;
     * the data characteristic carries image bytes and is written without response (both write
     * types are set in discoverDfuCharacteristics).
     */
    private BluetoothGattCharacteristic mControlPointCharacteristic;
    private BluetoothGattCharacteristic mDataCharacteristic;

    /**
     * Holds the last control-point notification. writeCommandWithRetry sets it to null before
     * every write, so waitForNotificationWithTimeout only waits when no reply has arrived since
     * the latest command, and a reply that lands before the wait starts is not lost.
     */
    private volatile byte[] mNotificationResponse = null;
    /**
     * Written by the GATT callback thread and read by the worker thread, hence volatile. Each is
     * cleared by the method that is about to wait for it.
     */
    private volatile boolean mDescriptorWritten = false;
    private volatile boolean mNotificationReceived = false;
    private volatile boolean mMtuChanged = false;

    /**
     * Handler() binds to the Looper of the thread that constructs this task, so construction has
     * to happen on a thread that has a Looper. It is only used to delay service discovery.
     */
    private Handler mHandler = new Handler();
    private Runnable mDiscoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs discovery only while the state is still 513, which means connected but not yet
            // discovered. If the link dropped in the 1600 ms delay the state has already moved on,
            // so nothing is started.
            if (mConnectionState == 513) {
                ZLogger.v(">> mBondState: " + getBondState(mOtaDeviceAddress));
                startServiceDiscovery();
            }
        }
    };

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, writes, reads and notifications.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // A successful connect does not wake the thread waiting in connect: it sets 513, schedules
        // discovery and returns. The waiter is woken later by onServicesDiscovered or by a failure
        // in startServiceDiscovery. Disconnects and failed statuses fall through to the notify at
        // the end.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Returning here skips the notify, so a connect that races an abort only ends
                    // when the 32 s wait in connect times out.
                    if (mAborted) {
                        ZLogger.w("task already aborted, ignore");
                        return;
                    }

                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    }

                    // A second connected event while already at 513 skips this block and falls
                    // through to the notify below.
                    if (mConnectionState != 513) {
                        setConnectionState(513);
                        // service discovery is started after a delay, the waiting thread is notified later
                        ZLogger.d("delay to discover service for : " + 1600);
                        if (mHandler != null) {
                            // Removing first keeps a repeated connected event from queuing two
                            // discoveries; the 1600 ms delay is applied again from the latest
                            // event.
                            mHandler.removeCallbacks(mDiscoverServicesRunnable);
                            mHandler.postDelayed(mDiscoverServicesRunnable, 1600);
                        } else {
                            startServiceDiscovery();
                        }
                        return;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect while the image is being sent is recorded as an error even
                    // though status is GATT_SUCCESS. With status 0 the stored code is just
                    // ERROR_MASK_CONNECTION, which later makes the pending write or wait fail.
                    if (mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                        mErrorState = status | DfuConstants.ERROR_MASK_CONNECTION;
                        ZLogger.i(mVerboseEnabled, "disconnect in OTA process, mErrorState: " + mErrorState);
                    }

                    setConnectionState(0);
                }
            } else {
                // Any non-success status is stored with the connection mask, whatever the new
                // state. For example, status 133 becomes 133 | ERROR_MASK_CONNECTION, and
                // connectWithRetry strips the mask again to recognise it.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setConnectionState(0);
                }

                mErrorState = status | DfuConstants.ERROR_MASK_CONNECTION;
            }
            // Notify waiting thread
            synchronized (mConnectionLock) {
                mConnectionCallbackReceived = true;
                mConnectionLock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (mAborted) {
                ZLogger.w("task already aborted, ignore");
                return;
            }
            // The three lookups only cache what exists; their return codes are not checked here.
            // State 514 is set even when the DFU service is missing, and prepareRemoteDevice
            // catches that afterwards through checkDfuService.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                discoverOtaCharacteristics(gatt);
                discoverDfuCharacteristics(gatt);
                discoverDeviceInfoCharacteristics(gatt);
                setConnectionState(514);
            } else {
                mErrorState = status | DfuConstants.ERROR_MASK_CONNECTION;
            }
            // This notify is the normal end of a successful connect: connect treats the call as
            // successful only when it finds state 514 after waking.
            synchronized (mConnectionLock) {
                mConnectionCallbackReceived = true;
                mConnectionLock.notifyAll();
            }
        }

        // Both this and onMtuChanged end with releaseNotificationLock, while enableNotification
        // and requestMtu are the methods waiting on mNotificationLock for their outcome.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Called when notifications are enabled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful write of the CCCD sets the flag. A successful write to any
                // other descriptor leaves it false, so enableNotification would still report
                // failure.
                if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    mDescriptorWritten = true;
                }
            } else {
                mErrorState = status | DfuConstants.ERROR_MASK_GATT;
            }
            // Notify waiting thread
            releaseNotificationLock();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is read from the characteristic object, which writePacket filled just
            // before the write. For data packets its length is the number of bytes counted as
            // sent.
            final byte[] data = characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The value has been sent
                mWriteRetryRequired = false;
                // Progress is counted here on the callback thread, not in the upload loops, so
                // bytes only count once the stack reports the packet written.
                if (mDfuDataUuid != null && mDfuDataUuid.equals(characteristic.getUuid())) {
                    if (data != null) {
                        getProgressInfo().addBytesSent(data.length);
                        notifyPacketSent();
                    } else {
                        ZLogger.w("characteristic'value is null, exception");
                    }
                }
            } else if (status != BluetoothGatt.GATT_FAILURE && status != BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                mErrorState = status | DfuConstants.ERROR_MASK_GATT;
                ZLogger.w(mVerboseEnabled, String.format("Characteristic write error: 0x%04X", mErrorState));
            } else if (mDfuDataUuid != null && mDfuDataUuid.equals(characteristic.getUuid())) {
                // On the data characteristic a congested status is treated as sent and counted,
                // while GATT_FAILURE requests a resend. For the control point, neither status
                // changes mWriteRetryRequired, which stays true, so writeCommandWithRetry sends
                // the command again.
                if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                    mWriteRetryRequired = false;
                    if (data != null) {
                        getProgressInfo().addBytesSent(data.length);
                        notifyPacketSent();
                    } else {
                        ZLogger.w("characteristic'value is null, exception");
                    }
                } else {
                    mWriteRetryRequired = true;
                    ZLogger.d(mVerboseEnabled, "write image packet error, status=" + status + ", please retry.");
                }
            }
            // Notify waiting thread
            synchronized (mWriteLock) {
                mWriteCallbackReceived = true;
                mWriteLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // mReadValue is what readCharacteristic returns. A failed status leaves it null
                // and stores the error, so readCharacteristic throws instead of returning.
                mReadValue = characteristic.getValue();
            } else {
                mErrorState = status | DfuConstants.ERROR_MASK_GATT;
                ZLogger.e(String.format(Locale.US, "read Characteristic error:0x%04X", mErrorState));
            }
            // Notify waiting thread
            synchronized (mCharacteristicReadCalledLock) {
                mReadCallbackReceived = true;
                mCharacteristicReadCalledLock.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ZLogger.v("mtu=" + mtu);
                // The negotiated MTU less the 3-byte ATT header becomes the packet size only
                // when the config allows it; otherwise the packet size is unchanged.
                if (getDfuConfig().isMtuUpdateEnabled()) {
                    // The negotiated MTU minus the 3-byte ATT header becomes the packet size only
                    // when the config enables it. For example, an MTU of 256 gives packets of 253
                    // bytes. Otherwise the packet size stays unchanged.
                    mCurrentMaxPacketSize = mtu - 3;
                    if (mVerboseEnabled) {
                        ZLogger.d("onMtuChanged MAX_PACKET_SIZE: " + mCurrentMaxPacketSize);
                    }
                }
            }
            // Set even for a failed status, so requestMtu returns true and the transfer proceeds
            // with the old packet size.
            mMtuChanged = true;
            releaseNotificationLock();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // This method is only called after enabling notification
            final byte[] data = characteristic.getValue();
            // Every notification from any characteristic with notifications enabled goes through
            // handleNotification; in this class only the control point is enabled.
            handleNotification(data);
        }

        // Synchronized on the callback object, so notifications are handled one at a time. Byte 0
        // is the response type and byte 1 the request opcode. Only notifications with type 16 are
        // acted on, and any other type is dropped without waking anyone.
        private synchronized void handleNotification(byte[] data) {
            if (data == null || data.length < 2) {
                ZLogger.w("notification data invalid");
                return;
            }
            int responseType = data[0] & 0xFF;

            /*
             * The second byte of a notification from the
             * target indicates the request OpCode
             */
            int requestOpCode = data[1] & 0xFF;
            ZLogger.v(mVerboseEnabled, String.format("responseType = %02X , requestOpCode = %02X", responseType,
                    requestOpCode));

            byte busyMode;
            if (responseType == 16) {
                switch (requestOpCode) {
                    // Opcode 7 is stored and wakes the waiter like any other reply;
                    // updateConnectionParameters is the method that waits for it.
                    case 7: {
                        synchronized (mNotificationLock) {
                            ZLogger.i("ignore connection parameters notification");
                            mNotificationResponse = data;
                            mNotificationReceived = true;
                            mNotificationLock.notifyAll();
                        }
                        break;
                    }
                    // Opcode 8 never touches mNotificationResponse, so it cannot be mistaken for a
                    // command reply. Only a third byte of exactly 1 sets busy: {16, 8, 1} sets
                    // mRemoteBusy to true, while {16, 8} or {16, 8, 0} sets it to false.
                    case 8: {
                        busyMode = 0;
                        if (data.length >= 3) {
                            busyMode = data[2];
                        }
                        ZLogger.d("remote state changed, busyMode=" + busyMode);

                        synchronized (mRemoteBusyLock) {
                            mRemoteBusy = busyMode == 1;
                            mRemoteBusyLock.notifyAll();
                        }
                        break;
                    }
                    // All other opcodes are command replies. The whole array, including the type
                    // and opcode bytes, is kept, so callers read the status at index 2 and any
                    // payload after it.
                    default: {
                        synchronized (mNotificationLock) {
                            mNotificationResponse = data;
                            mNotificationReceived = true;
                            mNotificationLock.notifyAll();
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Only stores the arguments through the superclass; GATT state is set up in initialize, which
     * is separate from construction.
     */
    public GattDfuTask(final Context context, final DfuThreadCallback callback, final DfuConfig config) {
        super(context, config, callback);
    }

    @Override
    protected void initialize() {
        // The superclass part runs first; then the shared GlobalGatt and the configured UUIDs are
        // set up.
        super.initialize();

        mGlobalGatt = GlobalGatt.getInstance();

        try {
            mDfuServiceUuid = UUID.fromString(getDfuConfig().getDfuServiceUuid());
            mDfuDataUuid = UUID.fromString(getDfuConfig().getDfuDataUuid());
            mDfuControlPointUuid = UUID.fromString(getDfuConfig().getDfuControlPointUuid());
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }

        // Set even when UUID parsing failed, so the task still runs with whichever UUIDs were
        // assigned.
        initialized = true;
    }

    @Override
    protected ScannerParams getScannerParams() {
        // LE-only scan with a 31000 ms period, the same window scanOtaDevice is given below.
        ScannerParams params = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE);
        params.setScanPeriod(31000L);
        return params;
    }

    /**
     * Brings the device to a state where images can be sent and returns false only after an error
     * has been reported. In normal-function mode, if OTA mode is not entered yet, it connects,
     * reads info, writes the enter-OTA command, scans and reconnects; otherwise it connects
     * straight to the OTA device. Silent modes connect once. It throws DfuException when the DFU
     * service or its characteristics are missing.
     */
    private boolean prepareRemoteDevice() throws DfuException {
        if (mOtaWorkMode == DfuConstants.OTA_MODE_NORMAL_FUNCTION) {
            if (mOtaModeEntered) {
                // The address is empty after performUpdate clears it to make the device
                // re-advertise, so a scan is needed before connecting.
                if (TextUtils.isEmpty(mOtaDeviceAddress)) {
                    scanOtaDevice(31000L);
                }

                connectOtaRemoteDevice(mOtaDeviceAddress);
                // The environment (device info, battery check, image list) is built once; later
                // passes only advance to the next image file.
                if (!mOtaEnvironmentPrepared) {
                    prepareOtaEnvironment();
                } else {
                    loadNextImageFile();
                }
                // A null stream means no image file was selected for this device. notifyError
                // reports it through handleError, which also sets mAborted.
                if (mCurBinInputStream == null) {
                    notifyError(DfuConstants.ERROR_NO_IMAGE);
                    return false;
                }
            } else {
                connectRemoteDevice(mOtaDeviceAddress);
                if (!mOtaEnvironmentPrepared) {
                    prepareOtaEnvironment();
                } else {
                    loadNextImageFile();
                }
                if (mCurBinInputStream == null) {
                    notifyError(DfuConstants.ERROR_NO_IMAGE);
                    return false;
                }

                // enterOtaMode returns false only when the enter-OTA characteristic is absent. A
                // failed write is still reported as entered, and the scan and reconnect go ahead.
                if (!enterOtaMode()) {
                    notifyError(DfuConstants.ERROR_NO_ENTER_OTA_CHARACTERISTIC);
                    return false;
                }

                scanOtaDevice(31000L);

                connectOtaRemoteDevice(mOtaDeviceAddress);
            }

            // Checks the characteristics cached by the discovery of the connection just made; a
            // missing one becomes a DfuException that performUpdate may retry.
            int result = checkDfuService();
            if (result != 0) {
                throw new DfuException("load dfu service failed", result);
            }

            // Later passes in this run skip enterOtaMode and connect straight to the OTA device.
            mOtaModeEntered = true;
        } else {
            connectRemoteDevice(mOtaDeviceAddress);
            int result = checkDfuService();
            if (result != 0) {
                throw new DfuException("load dfu service failed", result);
            }

            // For icType 3 or below, there is a pause after connecting: 5000 ms before the first
            // file and 10000 ms before any later file.
            if (getOtaDeviceInfo().icType <= 3) {
                if (getProgressInfo().getCurrentFileIndex() == 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!mOtaEnvironmentPrepared) {
                prepareOtaEnvironment();
            } else {
                loadNextImageFile();
            }

            if (mCurBinInputStream == null) {
                notifyError(DfuConstants.ERROR_NO_IMAGE);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean abort() {
        // Cancels a pending delayed discovery so it cannot start on a task that is being aborted;
        // the superclass then handles the abort itself.
        if (mHandler != null) {
            mHandler.removeCallbacks(mDiscoverServicesRunnable);
        }
        return super.abort();
    }

    /**
     * 实现 Runnable 接口的主体函数
     */
    @Override
    public void run() {
        // The thread entry point: checks the environment, reports the start, runs performUpdate,
        // then reports an abort if the process ended in the abort state.
        super.run();
        try {
            setName("GattDfuTask");
            ZLogger.i("GattDfuTask running.");
            // A nonzero result is an error code that is reported before any connection is made.
            int result = checkEnvironment();
            if (result != 0) {
                notifyError(result);
                return;
            }

            notifyStateChanged(DfuConstants.PROGRESS_STARTED);

            // The OTA target starts as the configured device. In silent modes the device is
            // treated as already in OTA mode, so prepareRemoteDevice never sends the enter-OTA
            // command.
            mOtaDeviceAddress = mDeviceAddress;
            mOtaModeEntered = mOtaWorkMode != DfuConstants.OTA_MODE_NORMAL_FUNCTION;
            performUpdate();

            // Closes the stream only on normal return; on the failure paths handleError has
            // already closed it.
            closeInputStream(mCurBinInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            // Any unexpected exception is reported with code 0 and no reset.
            notifyError(0);
        }

        ZLogger.d(mVerboseEnabled, "DfuThread stopped");
        if (mProcessState == DfuConstants.PROGRESS_ABORT_PROCESSING) {
            notifyStateChanged(DfuConstants.PROGRESS_ABORTED);
        }
    }

    /**
     * Transfers the image files, retrying once on recoverable errors.
     *
     * @return true if the last image file has been handled, false otherwise
     */
    private boolean performUpdate() {
        boolean needPerformUpdate = false;
        int retryTime = 0;
        do {
            // An abort between passes is reported with a device reset, so the device does not stay
            // in update mode.
            if (!isRunning()) {
                handleError(DfuConstants.ERROR_ABORTED, true);

                return false;
            }

            try {
                if (!prepareRemoteDevice()) {
                    return false;
                }

                if (!transferImage()) {
                    return false;
                }
                // mBytesSentBuffer totals the bytes of every image sent since the last device
                // reset. It becomes the active image size and feeds the mechanism-3 buffer limit
                // below.
                mBytesSentBuffer += getProgressInfo().getBytesSent();

                if (getProgressInfo().isLastImageFile()) {
                    ZLogger.d("no pendding image file to upload.");

                    getProgressInfo().setActiveImageSize(mBytesSentBuffer);

                    // Without auto-activation the images stay pending until activeImage is called;
                    // otherwise they are activated and the device is reset here.
                    if (!mAutoActiveEnabled) {
                        notifyStateChanged(DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE);
                    } else {
                        sendActiveImageReset();
                        notifyStateChanged(DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS);
                    }

                    // Ends the loop; a true return means the last image file was handled.
                    needPerformUpdate = true;
                } else {
                    ZLogger.d("has pendding image file to upload");
                    // Update mechanism 1 activates and resets after every image. The next pass
                    // then starts over from the original address, as run does, and device-info
                    // silent mode also rebuilds the environment.
                    if (getOtaDeviceInfo().getUpdateMechanism() == 1) {
                        mOtaDeviceAddress = mDeviceAddress;
                        mOtaModeEntered = mOtaWorkMode != DfuConstants.OTA_MODE_NORMAL_FUNCTION;
                        mBytesSentBuffer = 0;
                        if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_DEVICE_INFO) {
                            mOtaEnvironmentPrepared = false;
                        }

                        sendActiveImageReset();
                        resetForNextImage();
                    } else if (getOtaDeviceInfo().getUpdateMechanism() == 3 && mNextBinInputStream != null) {
                        ZLogger.v(String.format(Locale.US, "nextBinSize=%d, mBytesSentBuffer=%d, otaTempBufferSize=%d",
                                mNextBinInputStream.remainSizeInBytes(), mBytesSentBuffer,
                                getOtaDeviceInfo().otaTempBufferSize * 4096));

                        if (mNextBinInputStream.remainSizeInBytes() + mBytesSentBuffer >
                                getOtaDeviceInfo().otaTempBufferSize * 4096) {
                            ZLogger.i("make device to enter the ota advertiser mode, and let the app continue update image");
                            // A null address makes prepareRemoteDevice scan before the next
                            // connect, and mOtaModeEntered skips the enter-OTA command.
                            mOtaDeviceAddress = null;
                            mOtaModeEntered = true;
                            mBytesSentBuffer = 0;
                            if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_DEVICE_INFO) {
                                mOtaEnvironmentPrepared = false;
                            }

                            sendActiveImageResetWithFlag((byte) 0x01);
                            resetForNextImage();
                        }
                    }
                }
            } catch (DfuException e) {
                ZLogger.e(DfuConstants.parseOtaState(mProcessState) + ", " + e.toString());
                int errorCode = e.getErrorNumber();
                // An abort resets the device before reporting; 4097 (no image) and 4104 (low
                // battery) report without a reset.
                if (errorCode == DfuConstants.ERROR_ABORTED) {
                    handleError(errorCode, true);
                    return needPerformUpdate;
                } else if (errorCode == DfuConstants.ERROR_NO_IMAGE || errorCode == DfuConstants.ERROR_LOW_BATTERY) {
                    handleError(errorCode, false);
                    return needPerformUpdate;
                } else {
                    retryTime++;

                    // Gives up when running a silent mode, on the second failure, or when
                    // isNonRetryableError accepts the code. It resets the remote first and, in
                    // normal-function mode, waits for the resulting disconnect before reporting.
                    if (mOtaWorkMode != DfuConstants.OTA_MODE_NORMAL_FUNCTION || retryTime >= 2 || isNonRetryableError(errorCode)) {
                        resetSystem();

                        if (mOtaWorkMode == DfuConstants.OTA_MODE_NORMAL_FUNCTION) {
                            waitForDisconnect();
                        }

                        handleError(errorCode, false);
                        return needPerformUpdate;
                    }
                    // Drops the link so the next pass starts from a fresh connection; the OTA
                    // state flags are kept, so it reconnects in the same mode.
                    terminateConnection(errorCode);
                }
            }

            try {
                // A 1 s pause before every next pass, whether the pass ended in a retry or moved
                // on to the next image.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!needPerformUpdate);

        return needPerformUpdate;
    }

    /**
     * Reconnects the device if necessary, then either sends OPCODE_DFU_ACTIVE_IMAGE_RESET
     * to activate the image or resets the system.
     */
    @Override
    public boolean activeImage(boolean needReset) {
        if (!super.activeImage(needReset)) {
            return false;
        }

        if (mConnectionState != 514) {
            ZLogger.d(mVerboseEnabled, "start to re-connect the RCU which going to active image, current state is: " + mConnectionState);
            int result = connectWithRetry(mOtaDeviceAddress, 3);
            if (result != 0) {
                ZLogger.e("Something error in OTA process, errorCode: " + result + "mProcessState" + mProcessState);
                handleError(result, true);
                return false;
            }
        }

        if (needReset) {
            try {
                sendActiveImageReset();
            } catch (DfuException e) {
                e.printStackTrace();
            }
            notifyStateChanged(DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS);
        } else {
            resetSystem();
            if (!shouldSkipDisconnectWait()) {
                waitForDisconnect();
            }

            handleError(DfuConstants.ERROR_RESET_WITHOUT_ACTIVE, false);
        }
        return true;
    }

    /** =========================== Actions for connection ================================ */
    private void prepareOtaEnvironment() throws DfuException {
        mOtaEnvironmentPrepared = false;

        notifyStateChanged(DfuConstants.PROGRESS_PREPARE_OTA_ENVIRONMENT);

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A fresh OtaDeviceInfo for every preparation, so values from an earlier device or
        // connection do not carry over.
        mOtaDeviceInfo = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
        readRemoteDeviceInfo();

        // The MAC address is read only for icType 4 to 9; for these types the readRemoteMacAddress
        // result is not checked.
        if (getOtaDeviceInfo().icType == 5
                || getOtaDeviceInfo().icType == 9
                || getOtaDeviceInfo().icType == 4
                || getOtaDeviceInfo().icType == 6
                || getOtaDeviceInfo().icType == 7
                || getOtaDeviceInfo().icType == 8) {
            readRemoteMacAddress();
        }

        readRemoteVersions();
        readBatteryLevel();

        ZLogger.d(getOtaDeviceInfo().toString());
        // The callback sees the device info before the battery check, so it is reported even when
        // the update is then refused.
        if (mThreadCallback != null) {
            mThreadCallback.onDeviceInfoChanged(mOtaDeviceInfo);
        }

        // Refused before anything is sent to the device.
        if (getDfuConfig().isBatteryCheckEnabled() && getOtaDeviceInfo().isBasSupported()
                && getOtaDeviceInfo().getBatteryLevel() < getDfuConfig().getLowBatteryThreshold()) {
            throw new DfuException("battery level under the threshold", DfuConstants.ERROR_LOW_BATTERY);
        }

        loadImageFiles();

        if (mBinInputStreams != null && mBinInputStreams.size() > 0) {
            for (BaseBinInputStream is : mBinInputStreams) {
                is.getImageSize();
            }
        }

        mOtaEnvironmentPrepared = true;
        ZLogger.d("Ota Environment prepared.");
    }

    /**
     * Writes the enter-OTA opcode without response, then waits for the device to drop the link and
     * closes the GATT object. It returns false only when the characteristic is absent. The write
     * result decides the rest: an exception other than ERROR_WRITE_NOT_STARTED still returns true,
     * and the error state is cleared so it does not fail the later steps.
     */
    private boolean enterOtaMode() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        if (mEnterOtaModeCharacteristic == null) {
            return false;
        }

        notifyStateChanged(DfuConstants.PROGRESS_ENTER_OTA_MODE);

        ZLogger.d(mVerboseEnabled, "<< OPCODE_ENTER_OTA_MODE(0x01), enable device to enter OTA mode");
        boolean status;
        try {
            status = writeCommand(mEnterOtaModeCharacteristic, Ota.OPCODE_ENTER_OTA_MODE, false);
        } catch (DfuException e) {
            status = e.getErrorNumber() != DfuConstants.ERROR_WRITE_NOT_STARTED;

            ZLogger.e("<< OPCODE_ENTER_OTA_MODE(0x01) failed, ignore it :" + e.getMessage());
            mErrorState = BluetoothGatt.GATT_SUCCESS;
        }

        try {
            // A 1 s pause after the write, before waiting for the disconnect.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // waiting for device to enter the OTA_MODE
        waitForDisconnect();

        closeGatt(mBluetoothGatt);

        return status;
    }

    /**
     * Up to three connects; if all fail for a reason other than abort, prepareReconnect runs and
     * three more are tried. That makes at most six attempts before the last error code is thrown.
     */
    private void connectRemoteDevice(String addr) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        notifyStateChanged(DfuConstants.PROGRESS_REMOTE_CONNECTING);

        int result = connectWithRetry(addr, 3);
        if (result != BluetoothGatt.GATT_SUCCESS) {
            if (result == DfuConstants.ERROR_ABORTED) {
                throw new DfuException("aborted, connectRemoteDevice failed", result);
            } else {
                prepareReconnect();

                result = connectWithRetry(addr, 3);

                if (result != BluetoothGatt.GATT_SUCCESS) {
                    if (result == DfuConstants.ERROR_ABORTED) {
                        throw new DfuException("aborted, connectRemoteDevice failed", result);
                    } else {
                        throw new DfuException("connectRemoteDevice failed", result);
                    }
                }
            }
        }
    }

    /**
     * Unlike connectRemoteDevice there is no second round: three failed attempts throw at once.
     */
    private void connectOtaRemoteDevice(String addr) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        notifyStateChanged(DfuConstants.PROGRESS_CONNECT_OTA_REMOTE);

        int result = connectWithRetry(addr, 3);

        if (result != BluetoothGatt.GATT_SUCCESS) {
            if (result == DfuConstants.ERROR_ABORTED) {
                throw new DfuException("aborted, connectRemoteDevice failed", result);
            } else {
                throw new DfuException("connectOtaRemoteDevice failed", result);
            }
        }
    }

    /**
     * Tries connect until it succeeds, retryTimes attempts have failed, or the task stops running.
     * Each failure disconnects if needed, closes the GATT object and waits 1600 ms. The return is
     * the last error code, or ERROR_ABORTED when isRunning turns false first.
     */
    private int connectWithRetry(String addr, int retryTimes) {
        int result;

        int retryConnectTimes = 0;
        while (isRunning()) {
            result = connect(addr);
            if (result == BluetoothGatt.GATT_SUCCESS) {
                return result;
            }

            // 133: GATT_ERROR, the connection was not established
            if ((result & ~DfuConstants.ERROR_MASK_CONNECTION) != 133) {
                // For example, a status of 133 is stored as 133 | ERROR_MASK_CONNECTION, which
                // strips back to 133 and skips disconnecting; any other error disconnects first.
                disconnectGatt(mBluetoothGatt);
            } else {
                ZLogger.w(mVerboseEnabled, "connect fail with GATT_ERROR, do not need disconnect");
            }

            // Closed on every failed attempt, so the next connect always creates a new GATT
            // object.
            closeGatt(mBluetoothGatt);

            try {
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            retryConnectTimes++;
            if (retryConnectTimes >= retryTimes) {
                return result;
            }
        }

        return DfuConstants.ERROR_ABORTED;
    }

    /** =========================== Actions for OTA ====================================== */
    private boolean transferImage() throws DfuException {
        if (!isRunning()) {
            handleError(DfuConstants.ERROR_ABORTED, true);
            return false;
        }

        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            // A missing key or a failed AES init is reported as ERROR_AES and the image is not
            // sent.
            if (mSecretKey == null || !mAesCrypto.aesInit(3, mSecretKey)) {
                ZLogger.w(mVerboseEnabled, "encrpt initial error");
                notifyError(DfuConstants.ERROR_AES);
                return false;
            }
        }

        notifyStateChanged(DfuConstants.PROGRESS_START_DFU_PROCESS);

        ZLogger.v(mVerboseEnabled, String.format("mOtaWorkMode=%s, ICType=%s", DfuConstants.parseOtaMode(mOtaWorkMode),
                DfuConstants.parseIcType(getOtaDeviceInfo().icType)));
        ZLogger.d(mVerboseEnabled, String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)", mImageUpdateOffset, mImageUpdateOffset));
        ZLogger.v(getProgressInfo().toString());

        // Throws exception if cannot enable notification
        enableNotification(mBluetoothGatt, mControlPointCharacteristic, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for an MTU of 256 on Android M and later; the result is ignored, so without a
            // callback the previous packet size is kept.
            requestMtu(mBluetoothGatt, 256);
        }

        // For icType 3 or below, the function-version query decides buffer checking, and a value
        // of 1 is followed by reading the buffer size. For other types, buffer checking is
        // negotiated only when the device info enables it.
        if (getOtaDeviceInfo().icType <= 3) {
            mRemoteOtaFunctionInfo = reportOtaFunctionVersion();
            ZLogger.v(mVerboseEnabled, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);

            if (mRemoteOtaFunctionInfo == 1) {
                reportCurrentBufferSize();
            }
        } else {
            ZLogger.v(mVerboseEnabled, "isBufferCheckEnabled=" + getOtaDeviceInfo().isBufferCheckEnabled());
            if (!getOtaDeviceInfo().isBufferCheckEnabled()) {
                mRemoteOtaFunctionInfo = 0;
            } else {
                mRemoteOtaFunctionInfo = enableBufferCheckMode();
            }

            ZLogger.v(mVerboseEnabled, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
        }

        if (mOtaWorkMode == DfuConstants.OTA_MODE_NORMAL_FUNCTION) {
            updateConnectionParameters();
        }

        getProgressInfo().start();

        // With breakpoint resume the device reports how far it already got; without it the
        // transfer always starts at offset 0.
        if (getDfuConfig().isBreakpointResumeEnabled()) {
            reportTargetImageInfo(getProgressInfo().getCurImageId());
        } else {
            mImageUpdateOffset = 0;
        }

        // 0: the image transfer starts from the beginning
        if (mImageUpdateOffset == 0) {
            startDfu();
        }

        // The offset counts the 12-byte header, so offset minus 12 at or past the image size means
        // the device already has the whole image; sending is skipped and only validation runs. For
        // example, for a 4096-byte image, an offset of 4108 gives 4096 and is skipped.
        if (mImageUpdateOffset - 12 >= getProgressInfo().getImageSizeInBytes()) {
            ZLogger.i(mVerboseEnabled, "Last send reach the bottom");
        } else if (getOtaDeviceInfo().icType <= 3) {
            if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_PACKET) {
                resumeImageTransferWithHeader(getProgressInfo().getCurImageId());
            } else {
                resumeImageTransfer(getProgressInfo().getCurImageId());
            }

            // For icType 3 or below, a function version of 1 selects the CRC-checked buffer
            // upload; otherwise packets are streamed.
            if (mRemoteOtaFunctionInfo == 1) {
                uploadImageWithBufferCheck(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
            } else {
                uploadFirmwareImage(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
            }
        } else {
            // For any icType above 3, the image goes through prepareImageTransfer and one of the
            // two upload paths, chosen by mRemoteOtaFunctionInfo.
            if (getOtaDeviceInfo().icType != 4
                    && getOtaDeviceInfo().icType != 6
                    && getOtaDeviceInfo().icType != 7
                    && getOtaDeviceInfo().icType != 8
                    && getOtaDeviceInfo().icType != 5
                    && getOtaDeviceInfo().icType != 9
            ) {
                prepareImageTransfer(getProgressInfo().getCurImageId());

                if (mRemoteOtaFunctionInfo == 1) {
                    uploadImageWithBufferCheckBeeUpdate(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                } else {
                    uploadFirmwareImageBeeUpdate(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                }
            } else {
                prepareImageTransfer(getProgressInfo().getCurImageId());

                if (mRemoteOtaFunctionInfo == 1) {
                    uploadImageWithBufferCheckBeeUpdate(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                } else {
                    uploadFirmwareImageBeeUpdate(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                }
            }
        }

        if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_DEVICE_INFO) {
            // Records which image id filled this file slot, indexed by the current file index.
            mUpdatedImageIds[getProgressInfo().getCurrentFileIndex()] = mCurBinInputStream.getImageId();
        }

        getProgressInfo().sendOver();

        if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_PACKET) {
            try {
                // In silent packet mode there is a 30 ms pause between the last data packet and
                // the validate command.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        validateFwImage(getProgressInfo().getCurImageId());
        return true;
    }

    /**
     * The active-image-reset command is a single opcode byte, 4; the flagged variant adds one byte
     * after it.
     */
    private void sendActiveImageReset() throws DfuException {
        byte[] value = new byte[1];
        value[0] = (byte) 4;

        sendActiveImageCommand(value);
    }

    private void sendActiveImageResetWithFlag(byte flag) throws DfuException {
        byte[] value = new byte[2];
        value[0] = (byte) 4;
        value[1] = flag;

        sendActiveImageCommand(value);
    }

    /**
     * Sends the activate command and tears the link down whether or not the write succeeded. Only
     * an abort changes the path: it reports with a reset and skips the teardown and stream close
     * here, since handleError does both. Other write errors are logged and cleared.
     */
    private void sendActiveImageCommand(byte[] value) throws DfuException {
        notifyStateChanged(DfuConstants.PROGRESS_ACTIVE_IMAGE_AND_RESET);

        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        try {
            ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04)");
            // awaitForComplete is false, so an abort that lands before this write throws instead
            // of sending.
            writeCommand(mControlPointCharacteristic, value, false);
        } catch (DfuException e) {
            if (e.getErrorNumber() == DfuConstants.ERROR_ABORTED) {
                handleError(DfuConstants.ERROR_ABORTED, true);
                return;
            }
            ZLogger.d("Send the last command have some error, ignore it, errorCode=" + e.getErrorNumber());
            mErrorState = BluetoothGatt.GATT_SUCCESS;
        }

        terminateConnection(BluetoothGatt.GATT_SUCCESS);

        closeInputStream(mCurBinInputStream);

        ZLogger.i(mVerboseEnabled, "image active success");
    }

    /**
     * upload firmware image for old device
     *
     * @throws DfuException
     */
    private void uploadFirmwareImage(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final BaseBinInputStream bis) throws DfuException {
        ZLogger.d(String.format(Locale.US, "uploadFirmwareImage: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));

        resetSpeedControl();
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mImageSendOver = false;

        final byte[] buffer = new byte[mCurrentMaxPacketSize];
        int size;

        while (!mImageSendOver) {
            if (mAborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }

            if (mOtaWorkMode != DfuConstants.OTA_MODE_SILENT_PACKET) {
                checkInputStream(bis);
            }

            ZLogger.v(getProgressInfo().toString());
            speedControl();
            try {
                // Silent packet mode frames its own reads. The first packet is the 12-byte header
                // followed by max minus 12 image bytes. After that, whenever bytes sent modulo 256
                // is nonzero and a multiple of 240, only 16 bytes are read. For example, 240 and
                // 496 give a 16-byte read, while 256 and 512 use readPacket.
                if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_PACKET) {
                    int bytesSent = getProgressInfo().getBytesSent();
                    if (bytesSent == 0) {
                        // the first packet starts with the 12-byte image header
                        byte[] data = new byte[mCurrentMaxPacketSize];
                        // The count returned by this read is not used; the first packet is always
                        // sent at full packet size.
                        bis.read(data, mCurrentMaxPacketSize - 12);
                        System.arraycopy(bis.getHeaderBuf(), 0, buffer, 0, 12);
                        System.arraycopy(data, 0, buffer, 12, mCurrentMaxPacketSize - 12);

                        size = mCurrentMaxPacketSize;
                    } else if (bytesSent % 256 != 0 && (bytesSent % 256 % 240) == 0) {
                        size = bis.read(buffer, 16);
                    } else {
                        size = bis.readPacket(buffer);
                    }
                } else {
                    size = bis.read(buffer, buffer.length);
                }

                // Near the end, size is cut to the bytes still owed. For example, with 100 bytes
                // remaining and a 253-byte packet, only 100 bytes are written whatever the read
                // returned.
                if (getProgressInfo().getRemainSizeInBytes() < mCurrentMaxPacketSize) {
                    ZLogger.i(mVerboseEnabled, "reach the end of the file, only read some");
                    size = getProgressInfo().getRemainSizeInBytes();
                }
            } catch (final IOException e) {
                throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
            }

            // Zero or a negative size ends the loop only when the file already counts as fully
            // sent; otherwise it is a read error.
            if (size <= 0) {
                if (!getProgressInfo().isFileSendOver()) {
                    ZLogger.e("Error while reading file with size: " + size);
                    throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
                } else {
                    ZLogger.i("image file has already been send over");
                    break;
                }
            }

            if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                // Encrypts each whole 16-byte block in place; a trailing part shorter than 16
                // stays plain. For example, a 40-byte packet has bytes 0 to 31 encrypted and the
                // last 8 sent plain.
                for (int restSize = size; restSize > 0; restSize -= 16) {
                    if (restSize >= 16) {
                        int offset = size - restSize;
                        System.arraycopy(mAesCrypto.aesEncrypt(buffer, offset, 16), 0, buffer, offset, 16);
                        // encrypt mode 0 only encrypts the first 16 bytes
                        if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                            break;
                        }
                    }
                }
            }
            writeCommandWithRetry(gatt, characteristic, buffer, size, false);

            notifyProgressChanged();
            checkSendOver();
        }
    }

    /**
     * Sends the image in buffers of mCurrentMaxBufferSize bytes, each split into packets, then
     * asks the device for the CRC of what it received. A mismatch rolls progress back by the
     * buffer and resends the same buffer; the third failed check for one buffer throws
     * ERROR_BUFFER_CHECK.
     */
    private void uploadImageWithBufferCheck(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final BaseBinInputStream bis) throws DfuException {
        ZLogger.d(mVerboseEnabled, String.format(Locale.US, "updateImageWithCheckBufferForBee1, packetSize=%d, mCurrentMaxBufferSize=%d",
                mCurrentMaxPacketSize, mCurrentMaxBufferSize));

        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mImageSendOver = false;

        final byte[] packet = new byte[mCurrentMaxPacketSize];
        final byte[] imageBuffer = new byte[mCurrentMaxBufferSize];
        int checkImageBufferSize;

        while (!mImageSendOver) {
            if (mAborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }

            if (mOtaWorkMode != DfuConstants.OTA_MODE_SILENT_PACKET) {
                checkInputStream(bis);
            }

            ZLogger.v(getProgressInfo().toString());
            try {
                checkImageBufferSize = bis.read(imageBuffer);
                // The last buffer is cut to the bytes still owed, so the CRC covers exactly what
                // is sent.
                if (getProgressInfo().getRemainSizeInBytes() < checkImageBufferSize) {
                    ZLogger.i(mVerboseEnabled, "File in the middle, only read some,  checkImageBufferSize: " + checkImageBufferSize);
                    checkImageBufferSize = getProgressInfo().getRemainSizeInBytes();
                }

                if (checkImageBufferSize != imageBuffer.length) {
                    ZLogger.i(mVerboseEnabled, "Reach the bottom of the image, checkImageBufferSize: "
                            + checkImageBufferSize + "<" + imageBuffer.length);
                }
            } catch (final IOException e) {
                throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
            }

            boolean sentSuccess;
            int retransBufferCheckTimes = 0;
            do {
                int bufferPos = 0;
                while (bufferPos < checkImageBufferSize) {
                    int bufferSize = java.lang.Math.min(packet.length, checkImageBufferSize - bufferPos);
                    System.arraycopy(imageBuffer, bufferPos, packet, 0, bufferSize);
                    bufferPos += bufferSize;

                    // Only the first 16 bytes of each packet of at least 16 bytes are encrypted.
                    // Since packet is refilled from imageBuffer on every pass, a resend encrypts
                    // the same plain bytes again.
                    if (getOtaDeviceInfo().isAesEncryptEnabled() && bufferSize >= 16) {
                        System.arraycopy(mAesCrypto.aesEncrypt(packet, 0, 16), 0, packet, 0, 16);
                    } else if (bufferSize <= 0) {
                        ZLogger.e("Error while reading file with bufferSize= " + bufferSize);
                        throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
                    }

                    writeCommandWithRetry(gatt, characteristic, packet, bufferSize, false);

                    notifyProgressChanged();
                }

                ZLogger.v(mVerboseEnabled, "pos: " + bufferPos + ", checkImageBufferSize: " + checkImageBufferSize);
                // The local CRC16 covers the first checkImageBufferSize bytes of imageBuffer.
                // checkCurrentBuffer compares it with the CRC the device reports.
                sentSuccess = checkCurrentBuffer(CRC16.calcCrc16(imageBuffer, 0, checkImageBufferSize));
                if (!sentSuccess) {
                    // Subtracts the rejected buffer, which onCharacteristicWrite already counted,
                    // so the resend does not count twice.
                    getProgressInfo().addBytesSent(0 - checkImageBufferSize);

                    retransBufferCheckTimes++;
                    ZLogger.w(mVerboseEnabled, "check failed, retransBufferCheckTimes: " + retransBufferCheckTimes);
                }

                // The device is told the outcome of every check, 0x00 for a match and 0x01 for a
                // mismatch. This happens before the retry limit is tested, so it learns of the
                // third failure too.
                ensureCurrentBuffer(sentSuccess);
                if (retransBufferCheckTimes >= 3) {
                    ZLogger.e("Error while buffer check, reach max try times: "
                            + retransBufferCheckTimes + ", MAX_BUFFER_CHECK_RETRANS_TIME: 3");
                    throw new DfuException("Error while buffer check", DfuConstants.ERROR_BUFFER_CHECK);
                }
            } while (!sentSuccess);
        }
    }

    /**
     * Sends the image in buffers with a CRC check per buffer, using the device-reported offset to
     * stay aligned. Each buffer is read fresh, split into packets of mBufferCheckMtuSize,
     * encrypted once, written, and then checked by checkBuffer. checkBuffer also refreshes
     * mImageUpdateOffset. Three rejections of one buffer throw ERROR_BUFFER_CHECK.
     */
    private void uploadImageWithBufferCheckBeeUpdate(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final BaseBinInputStream bis) throws DfuException {
        ZLogger.v(mVerboseEnabled, "updateImageWithCheckBufferForBeeUpdate");

        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mImageSendOver = false;

        int imageBufferSize;

        while (!mImageSendOver) {
            if (mAborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }

            final byte[] imageBuffer = new byte[mCurrentMaxBufferSize];
            ZLogger.v(String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)", mImageUpdateOffset, mImageUpdateOffset));

            try {
                // if the offset reported by the remote does not match the bytes sent, reload the image
                if (mImageUpdateOffset != -1 && mImageUpdateOffset != getProgressInfo().getBytesSent() + 12) {
                    ZLogger.w("the last sent to remote may not alignment, reinstall input stream");
                    loadImageFiles();
                    seekImageOffset(mImageUpdateOffset, true);
                }

                // At offset 0 the buffer starts with the 12-byte header. For example, a 2048-byte
                // buffer holds the header plus up to 2036 image bytes. The image size grows by 12
                // so progress covers the header, and bytes sent restarts at 0.
                if (mImageUpdateOffset == 0) {
                    System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, imageBuffer, 0, 12);

                    int dataLength = imageBuffer.length - 12;
                    byte[] data = new byte[dataLength];
                    imageBufferSize = mCurBinInputStream.read(data, dataLength);
                    if (imageBufferSize > 0) {
                        System.arraycopy(data, 0, imageBuffer, 12, imageBufferSize);

                        imageBufferSize += 12;
                    } else {
                        imageBufferSize = 12;
                    }
                    getProgressInfo().addImageSizeInBytes(12);
                    getProgressInfo().setBytesSent(0);
                } else if (mImageUpdateOffset == 12) {
                    int dataLength = imageBuffer.length - 12;
                    imageBufferSize = mCurBinInputStream.read(imageBuffer, dataLength);
                    getProgressInfo().setBytesSent(0);
                } else {
                    // Mid-image reads take a full buffer or whatever the stream has left,
                    // whichever is smaller.
                    int checkImageBufferSize = java.lang.Math.min(mCurrentMaxBufferSize, mCurBinInputStream.remainSizeInBytes());
                    imageBufferSize = mCurBinInputStream.read(imageBuffer, checkImageBufferSize);
                }

                ZLogger.v(mVerboseEnabled, String.format(Locale.US, "checkImageBufferSize=%d", imageBufferSize));
                // The buffer is cut to the bytes progress still expects, so the CRC and size sent
                // in checkBuffer match what is written.
                if (getProgressInfo().getRemainSizeInBytes() < imageBufferSize) {
                    imageBufferSize = getProgressInfo().getRemainSizeInBytes();
                    ZLogger.d(mVerboseEnabled, "File in the middle, only read some,  checkImageBufferSize: " + imageBufferSize);
                }

                if (imageBufferSize != imageBuffer.length) {
                    ZLogger.i(mVerboseEnabled, "Reach the bottom of the image: " + imageBufferSize);
                }
            } catch (final IOException e) {
                throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
            }

            boolean sentSuccess;
            int retrans = 0;
            do {
                int bufferPos = 0;
                int bufferSize;

                ZLogger.v(getProgressInfo().toString());
                // Packets here use mBufferCheckMtuSize, which enableBufferCheckMode sets from the
                // device reply, not the MTU-derived packet size.
                final byte[] packet = new byte[mBufferCheckMtuSize];
                while (bufferPos < imageBufferSize) {
                    bufferSize = java.lang.Math.min(packet.length, imageBufferSize - bufferPos);
                    System.arraycopy(imageBuffer, bufferPos, packet, 0, bufferSize);

                    // Same 16-byte block rule as the plain upload: a part shorter than 16 stays
                    // plain, and mode 0 stops after the first block. A resend takes the bytes
                    // already encrypted in imageBuffer as they are.
                    if (retrans == 0 && getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int encryptSize;
                        int restSize = bufferSize;
                        while (restSize > 0) {
                            encryptSize = java.lang.Math.min(restSize, 16);
                            if (encryptSize < 16) {
                                ZLogger.d("encryptSize < 16, no need to encrypt:" + encryptSize);
                                break;
                            }

                            int offset = bufferSize - restSize;
                            System.arraycopy(mAesCrypto.aesEncrypt(packet, offset, 16), 0, packet, offset, 16);
                            restSize -= 16;

                            // encrypt mode 0 only encrypts the first 16 bytes
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    }

                    // The encrypted packet is copied back into imageBuffer, so checkBuffer's CRC
                    // covers the bytes actually sent. On a resend (retrans above 0) those bytes
                    // are sent again without encrypting twice.
                    System.arraycopy(packet, 0, imageBuffer, bufferPos, bufferSize);
                    bufferPos += bufferSize;
                    writeCommandWithRetry(gatt, characteristic, packet, bufferSize, false);

                    notifyProgressChanged();
                }

                // Also updates mImageUpdateOffset from the reply, which the realignment check at
                // the top of the next buffer relies on.
                sentSuccess = checkBuffer(imageBuffer, imageBufferSize);
                if (!sentSuccess) {
                    // Rolls progress back by the rejected buffer so the resend does not count
                    // twice and end the image early.
                    getProgressInfo().addBytesSent(0 - imageBufferSize);
                    retrans++;
                    ZLogger.w("check failed, retransTimes: " + retrans);
                }

                if (retrans >= 3) {
                    ZLogger.e("Error while buffer check, reach max try times: " + retrans
                            + ", MAX_BUFFER_CHECK_RETRANS_TIME: 3");
                    throw new DfuException("Error while buffer check", DfuConstants.ERROR_BUFFER_CHECK);
                }
            } while (!sentSuccess);
        }
    }

    /**
     * Sends the image packet by packet without buffer check.
     *
     * @param gatt           The GATT device
     * @param characteristic The characteristic to write to, the DFU data characteristic
     * @param bis            the image stream
     * @throws DfuException
     */
    private void uploadFirmwareImageBeeUpdate(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final BaseBinInputStream bis) throws DfuException {
        ZLogger.d(String.format(Locale.US, "uploadFirmwareImageForBeeUpdate: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));

        resetSpeedControl();
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mImageSendOver = false;

        final byte[] buffer = new byte[mCurrentMaxPacketSize];
        int size;

        while (!mImageSendOver) {
            if (mAborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }

            speedControl();
            ZLogger.v(getProgressInfo().toString());
            try {
                if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_PACKET) {
                    int bytesSent = getProgressInfo().getBytesSent();
                    if (bytesSent == 0) {
                        byte[] data = new byte[mCurrentMaxPacketSize];
                        bis.read(data, mCurrentMaxPacketSize - 12);
                        System.arraycopy(bis.getHeaderBuf(), 0, buffer, 0, 12);
                        System.arraycopy(data, 0, buffer, 12, mCurrentMaxPacketSize - 12);

                        size = mCurrentMaxPacketSize;
                    } else if (bytesSent % 256 != 0 && (bytesSent % 256 % 240) == 0) {
                        size = bis.read(buffer, 16);
                    } else {
                        size = bis.readPacket(buffer);
                    }
                } else if (mImageUpdateOffset == 0) {
                    byte[] data = new byte[mCurrentMaxPacketSize];
                    bis.read(data, mCurrentMaxPacketSize - 12);
                    System.arraycopy(bis.getHeaderBuf(), 0, buffer, 0, 12);
                    System.arraycopy(data, 0, buffer, 12, mCurrentMaxPacketSize - 12);

                    size = mCurrentMaxPacketSize;
                } else {
                    size = bis.read(buffer, buffer.length);
                }

                // The packet is cut to the bytes still owed, exactly as in uploadFirmwareImage.
                if (getProgressInfo().getRemainSizeInBytes() < mCurrentMaxPacketSize) {
                    ZLogger.i(mVerboseEnabled, "reach the end of the file, only read some");
                    size = getProgressInfo().getRemainSizeInBytes();
                }
            } catch (final IOException e) {
                throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
            }

            if (size <= 0) {
                if (!getProgressInfo().isFileSendOver()) {
                    ZLogger.e("Error while reading file with size: " + size);
                    throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
                } else {
                    ZLogger.i("image file has already been send over");
                    break;
                }
            }

            if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                for (int restSize = size; restSize > 0; restSize -= 16) {
                    if (restSize >= 16) {
                        int offset = size - restSize;
                        System.arraycopy(mAesCrypto.aesEncrypt(buffer, offset, 16), 0, buffer, offset, 16);
                        // encrypt mode 0 only encrypts the first 16 bytes
                        if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                            break;
                        }
                    }
                }
            }
            writeCommandWithRetry(gatt, characteristic, buffer, size, false);

            notifyProgressChanged();
            checkSendOver();
        }
    }

    /**
     * Asks the device to confirm a buffer. The command is opcode 10, the size as 16 bits
     * little-endian, then the CRC as 16 bits little-endian; for example, size 2048 is sent as
     * 0x00, 0x08. The reply needs at least 7 bytes: status at index 2 and the device's next offset
     * as a little-endian int at 3 to 6. Status 1 accepts, 5 to 7 ask for a resend, 8 throws an
     * erase error and anything else is unsupported.
     */
    private boolean checkBuffer(byte[] checkBuffer, int checkSize) throws DfuException {
        ZLogger.v(mVerboseEnabled, "bufferCheck >>" + DataConverter.bytes2Hex(checkBuffer));
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        short crcCheck = calculateCrc(checkBuffer, checkSize);

        ZLogger.v(mVerboseEnabled, "<< OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
        byte[] value = new byte[5];
        value[0] = (byte) 10;

        // Only the low 16 bits of checkSize fit in the command, so buffer sizes have to stay at or
        // below 65535.
        value[1] = (byte) (checkSize & 0xFF);
        value[2] = (byte) (checkSize >> 8);

        value[3] = (byte) (crcCheck & 0xFF);
        value[4] = (byte) ((crcCheck >> 8) & 0xFF);

        writeCommand(mControlPointCharacteristic, value, false);

        ZLogger.v(mVerboseEnabled, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        final byte[] response = waitForNotification();
        checkResponseLength(response, 7);

        final byte error = response[2];
        final ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The offset is stored before the status is checked, so even a rejected buffer updates the
        // value the upload loop realigns to.
        mImageUpdateOffset = buffer.getInt(3);
        ZLogger.d(mVerboseEnabled, String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)", mImageUpdateOffset, mImageUpdateOffset));
        switch (error) {
            case 1:
                return true;
            case 5:
            case 6:
            case 7:
                return false;
            case 8:
                throw new DfuException("DFU_STATUS_FLASH_ERASE_ERROR", error | DfuConstants.ERROR_MASK_DFU_STATUS);
            default:
                throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
        }
    }

    /**
     * Reports without resetting the device.
     */
    private void notifyError(final int error) {
        handleError(error, false);
    }

    /**
     * @param error     the error code, replaced by the abort code if the task was aborted
     * @param needReset whether the remote system should be reset
     */
    private void handleError(int error, final boolean needReset) {
        if (mAborted) {
            error = DfuConstants.ERROR_ABORTED;
        }

        if (error != DfuConstants.ERROR_ABORTED) {
            notifyProcessStateChanged(DfuConstants.PROGRESS_PROCESSING_ERROR, true);
        }

        ZLogger.d(mVerboseEnabled, String.format("error = 0x%04X, needReset=%b", error, needReset));

        if (needReset) {
            resetSystem();
        }

        mScannerPresenter.scanDevice(false);
        closeInputStream(mCurBinInputStream);
        terminateConnection(error);

        if (mThreadCallback != null) {
            mThreadCallback.onError(error);
        }

        mAborted = true;
    }

    /**
     * Pauses 1 s, then disconnects, force-refreshes the GATT cache and closes. The error code is
     * only logged.
     */
    private void terminateConnection(final int error) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ZLogger.d(mVerboseEnabled, String.format("terminateConnection, error = 0x%04X", error));

        if (mBluetoothGatt != null) {
            disconnectGatt(mBluetoothGatt);
            refreshDeviceCache(mBluetoothGatt, true);
            closeGatt(mBluetoothGatt);
        }
    }

    /**
     * Does nothing when the state is already 0 or 1280. Otherwise it sets 1024, asks the stack to
     * disconnect and blocks in waitForDisconnect; with no GATT object it just records 0.
     */
    private void disconnectGatt(BluetoothGatt gatt) {
        if (mConnectionState == 0 || mConnectionState == 1280) {
            ZLogger.d(mVerboseEnabled, "already disconnect");
        } else {
            if (gatt != null) {
                setConnectionState(1024);
                ZLogger.d(mVerboseEnabled, "disconnect()");
                gatt.disconnect();

                waitForDisconnect();
            } else {
                ZLogger.d(mVerboseEnabled, "gatt == null");
                setConnectionState(0);
            }
        }
    }

    /**
     * Clears the Gatt cache of the device.
     *
     * @param gatt the connection to refresh
     */
    private void refreshDeviceCache(final BluetoothGatt gatt, boolean force) {
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            BluetoothGattImpl.refresh(gatt);
        }
    }

    /**
     * Sets the state to 1280 even when gatt is null, so disconnectGatt afterwards treats the link
     * as already gone.
     */
    private void closeGatt(final BluetoothGatt gatt) {
        if (gatt != null) {
            final BluetoothDevice device = gatt.getDevice();
            ZLogger.d(mVerboseEnabled, "close gatt connection: " + device.getAddress());
            if (mGlobalGatt != null) {
                mGlobalGatt.closeGatt(device.getAddress());
            } else {
                gatt.close();
            }
        }
        setConnectionState(1280);
    }

    /**
     * Waits for a command reply with the default 10000 ms timeout.
     */
    private byte[] waitForNotification() throws DfuException {
        return waitForNotificationWithTimeout(10000);
    }

    /**
     * mNotificationReceived starts true, so when no wait happens (a reply is already stored, or
     * the state is not 514) the timeout check passes and the stored reply is returned, possibly
     * null. The wait runs only while connected with no reply yet. A callback error, a timeout or
     * an interrupt is thrown.
     */
    private byte[] waitForNotificationWithTimeout(int timeoutMillis) throws DfuException {
        // Clearing here discards any error a callback stored since the last check.
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mNotificationReceived = true;

        try {
            synchronized (mNotificationLock) {
                if (mErrorState == BluetoothGatt.GATT_SUCCESS && mNotificationResponse == null
                        && mConnectionState == 514) {
                    mNotificationReceived = false;
                    ZLogger.v(mVerboseEnabled, "wait for notification, wait for " + timeoutMillis + "ms");
                    mNotificationLock.wait(timeoutMillis);
                }

                if (mErrorState == BluetoothGatt.GATT_SUCCESS && !mNotificationReceived) {
                    ZLogger.e("wait for notification, but not come");
                    mErrorState = DfuConstants.ERROR_NOTIFICATION_TIMEOUT;
                }
            }
        } catch (final InterruptedException e) {
            ZLogger.e("readNotificationResponse interrupted, " + e.toString());
            mErrorState = DfuConstants.ERROR_INTERRUPTED;
        }

        if (mErrorState != BluetoothGatt.GATT_SUCCESS) {
            throw new DfuException("Unable to receive notification", mErrorState);
        }
        return mNotificationResponse;
    }

    /**
     * A null or short reply is treated as an unsupported response, so callers can index the status
     * and payload bytes safely.
     */
    private void checkResponseLength(byte[] response, int minLength) throws DfuException {
        if (response == null || response.length < minLength) {
            ZLogger.e("invalid notification response length: " + (response != null ? response.length : -1));
            throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
        }
    }

    /**
     * Starts a connection and blocks up to 32 s for the outcome. A bare connected event does not
     * end the wait: only discovery reaching state 514, a failure or a disconnect does. Success
     * therefore needs the 1600 ms discovery delay and discovery itself to finish inside the 32 s.
     */
    private int connect(final String mac) {
        setConnectionState(256);
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mConnectionCallbackReceived = false;

        ZLogger.d(mVerboseEnabled, "Connecting to device..." + mac);
        BluetoothGatt gatt = null;
        BluetoothDevice device;
        try {
            // An invalid address makes getRemoteDevice throw; device stays null, and without
            // GlobalGatt the call ends as a connection timeout.
            device = mBluetoothAdapter.getRemoteDevice(mac);
        } catch (Exception e) {
            ZLogger.e(e.toString());
            device = null;
        }

        if (mGlobalGatt != null) {
            // Unregistering first keeps the same callback from being registered twice on the
            // shared GATT for this address.
            mGlobalGatt.unRegisterCallback(mac, mGattCallback);
            mGlobalGatt.connect(mac, mGattCallback);
            gatt = mGlobalGatt.getBluetoothGatt(mac);
            mBluetoothGatt = gatt;

            try {
                synchronized (mConnectionLock) {
                    if (!mConnectionCallbackReceived && mErrorState == BluetoothGatt.GATT_SUCCESS) {
                        ZLogger.d(mVerboseEnabled, "wait for connect gatt for 32000 ms");
                        mConnectionLock.wait(32000L);
                    }
                }
            } catch (final InterruptedException e) {
                ZLogger.e("Sleeping interrupted : " + e.toString());
                mErrorState = DfuConstants.ERROR_INTERRUPTED;
            }
        } else if (device != null) {
            gatt = device.connectGatt(mContext, false, mGattCallback);
            mBluetoothGatt = gatt;
            try {
                synchronized (mConnectionLock) {
                    if (!mConnectionCallbackReceived && mErrorState == BluetoothGatt.GATT_SUCCESS) {
                        ZLogger.d(mVerboseEnabled, "wait for connect gatt for 32000 ms");
                        mConnectionLock.wait(32000L);
                    }
                }
            } catch (final InterruptedException e) {
                ZLogger.e("Sleeping interrupted : " + e.toString());
                mErrorState = DfuConstants.ERROR_INTERRUPTED;
            }
        } else {
            mBluetoothGatt = null;
        }

        // the error state and connection state are also changed by the callback
        if (mErrorState == BluetoothGatt.GATT_SUCCESS) {
            // No callback within 32 s is a timeout. A callback without state 514 means the link
            // came up but discovery did not finish, or it came up and dropped.
            if (!mConnectionCallbackReceived) {
                ZLogger.w("wait for connect, but can not connect with no callback");
                mErrorState = DfuConstants.ERROR_CONNECTION_TIMEOUT;
            } else if (gatt == null || mConnectionState != 514) {
                ZLogger.w("connect with some error, please check. mConnectionState=" + mConnectionState);
                mErrorState = DfuConstants.ERROR_CONNECTED_NOT_READY;
            }
        }

        if (mErrorState == BluetoothGatt.GATT_SUCCESS) {
            ZLogger.v(mVerboseEnabled, "connected the RCU which going to upgrade");
        }

        return mErrorState;
    }

    /**
     * Discovers services offered by a remote device as well as their characteristics and descriptors.
     */
    private boolean startServiceDiscovery() {
        if (mBluetoothGatt == null) {
            ZLogger.w("mBluetoothGatt == null");
            mErrorState = DfuConstants.ERROR_DISCOVER_SERVICE;
            try {
                synchronized (mConnectionLock) {
                    mConnectionCallbackReceived = true;
                    mConnectionLock.notifyAll();
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
            return false;
        }

        if (mAborted) {
            ZLogger.w("task already aborted, ignore");
            return false;
        }

        ZLogger.d(mVerboseEnabled, "Attempting to start service discovery...");
        boolean result = mBluetoothGatt.discoverServices();
        ZLogger.d(mVerboseEnabled, "discoverServices " + (result ? "succeed" : "failed"));
        if (!result) {
            mErrorState = DfuConstants.ERROR_DISCOVER_SERVICE;
            try {
                synchronized (mConnectionLock) {
                    mConnectionCallbackReceived = true;
                    mConnectionLock.notifyAll();
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
        return result;
    }

    // Get the OTA service and its characteristics
    private void discoverOtaCharacteristics(final BluetoothGatt gatt) {
        mOtaService = gatt.getService(Ota.OTA_SERVICE);
        if (mOtaService == null) {
            ZLogger.w(mVerboseEnabled, "OTA_SERVICE not found");
            return;
        }
        ZLogger.d("find OTA_SERVICE: " + Ota.OTA_SERVICE.toString());

        mEnterOtaModeCharacteristic = mOtaService.getCharacteristic(Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        if (mEnterOtaModeCharacteristic == null) {
            if (mOtaWorkMode == DfuConstants.OTA_MODE_NORMAL_FUNCTION) {
                ZLogger.w(mVerboseEnabled, "OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found");
            }
        } else {
            ZLogger.d("find OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = "
                    + Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
            ZLogger.d(BluetoothGattImpl.parseProperty2(mEnterOtaModeCharacteristic.getProperties()));
            // The enter-OTA command is written without response.
            mEnterOtaModeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        mRemoteMacCharacteristic = mOtaService.getCharacteristic(Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        if (mRemoteMacCharacteristic == null) {
            ZLogger.w(mVerboseEnabled, "OTA_MAC_ADDR_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d(mVerboseEnabled, "find OTA_MAC_ADDR_CHARACTERISTIC_UUID = " + Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);

            ZLogger.d(BluetoothGattImpl.parseProperty2(mRemoteMacCharacteristic.getProperties()));
        }

        mRemotePatchVersionCharacteristic = mOtaService.getCharacteristic(Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID);
        if (mRemotePatchVersionCharacteristic == null) {
            ZLogger.w(mVerboseEnabled, "OTA_READ_PATCH_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_VERSION_CHARACTERISTIC_UUID: "
                    + Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.toString());

            ZLogger.d(BluetoothGattImpl.parseProperty2(mRemotePatchVersionCharacteristic.getProperties()));
        }

        mRemoteAppVersionCharacteristic = mOtaService.getCharacteristic(Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID);
        if (mRemoteAppVersionCharacteristic == null) {
            ZLogger.w(mVerboseEnabled, "OTA_READ_APP_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_APP_VERSION_CHARACTERISTIC_UUID: "
                    + Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID.toString());

            ZLogger.d(BluetoothGattImpl.parseProperty2(mRemoteAppVersionCharacteristic.getProperties()));
        }

        mRemotePatchExtVersionCharacteristic = mOtaService.getCharacteristic(Ota.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
        if (mRemotePatchExtVersionCharacteristic == null) {
            ZLogger.w(mVerboseEnabled, "OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID: "
                    + Ota.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.toString());

            ZLogger.d(BluetoothGattImpl.parseProperty2(mRemotePatchExtVersionCharacteristic.getProperties()));
        }

        mDeviceInfoCharacteristic = mOtaService.getCharacteristic(Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        if (mDeviceInfoCharacteristic == null) {
            ZLogger.w(mVerboseEnabled, "OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_DEVICE_INFO_CHARACTERISTIC_UUID: "
                    + Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);

            ZLogger.d(BluetoothGattImpl.parseProperty2(mDeviceInfoCharacteristic.getProperties()));
        }

        // image version characteristics use consecutive short uuids, stop at the first missing one
        mImageVersionCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        UUID uuid;
        BluetoothGattCharacteristic characteristic;
        // Short UUIDs 65504 to 65518 (0xFFE0 to 0xFFEE) are tried in order, 15 at most, and the
        // scan stops at the first one the service lacks.
        int uuidValue = 65504;
        while (uuidValue < 65519) {
            uuid = BluetoothUuid.fromShortValue(uuidValue);
            characteristic = mOtaService.getCharacteristic(uuid);
            if (characteristic == null) {
                ZLogger.w(mVerboseEnabled, "not found image version characteristic:" + uuid.toString());
                break;
            } else {
                ZLogger.d("find image version characteristic: " + uuid.toString());
                mImageVersionCharacteristics.add(characteristic);
            }
            uuidValue++;
        }
    }

    // Get the DFU_SERVICE service
    private int discoverDfuCharacteristics(final BluetoothGatt gatt) {
        mDfuService = gatt.getService(mDfuServiceUuid);
        if (mDfuService == null) {
            ZLogger.w("DFU_SERVICE not found");
            return DfuConstants.ERROR_SERVICE_NOT_FOUND;
        }
        ZLogger.d("find DFU_SERVICE: " + mDfuServiceUuid.toString());

        mControlPointCharacteristic = mDfuService.getCharacteristic(mDfuControlPointUuid);
        if (mControlPointCharacteristic == null) {
            ZLogger.w("not found DFU_CONTROL_POINT_UUID: " + mDfuControlPointUuid.toString());
            return DfuConstants.ERROR_CHARACTERISTIC_NOT_FOUND;
        }
        ZLogger.d("find DFU_CONTROL_POINT_UUID: " + mDfuControlPointUuid.toString());
        mControlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        mDataCharacteristic = mDfuService.getCharacteristic(mDfuDataUuid);
        if (mDataCharacteristic == null) {
            ZLogger.w("not found DFU_DATA_UUID: " + mDfuDataUuid.toString());
            return DfuConstants.ERROR_CHARACTERISTIC_NOT_FOUND;
        }
        ZLogger.d("find DFU_DATA_UUID: " + mDfuDataUuid.toString());
        mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        return 0;
    }

    /**
     * Runs the same presence checks on the cached fields, without a GATT lookup; 0 means both
     * characteristics are usable.
     */
    private int checkDfuService() {
        if (mDfuService == null) {
            ZLogger.w("DFU_SERVICE not found");
            return DfuConstants.ERROR_SERVICE_NOT_FOUND;
        }

        if (mControlPointCharacteristic == null) {
            ZLogger.w("not found DFU_CONTROL_POINT_UUID : " + mDfuControlPointUuid.toString());
            return DfuConstants.ERROR_CHARACTERISTIC_NOT_FOUND;
        }
        ZLogger.d("find DFU_CONTROL_POINT_UUID: " + mDfuControlPointUuid.toString());

        if (mDataCharacteristic == null) {
            ZLogger.w("not found DFU_DATA_UUID : " + mDfuDataUuid.toString());
            return DfuConstants.ERROR_CHARACTERISTIC_NOT_FOUND;
        }
        ZLogger.d("find DFU_DATA_UUID: " + mDfuDataUuid.toString());

        return 0;
    }

    // Get the DEVICE_INFORMATION_SERVICE service
    private int discoverDeviceInfoCharacteristics(final BluetoothGatt gatt) {
        final BluetoothGattService diService = gatt.getService(Dis.DEVICE_INFORMATION_SERVICE);
        if (diService == null) {
            ZLogger.w("DEVICE_INFORMATION_SERVICE not found");
            return DfuConstants.ERROR_SERVICE_NOT_FOUND;
        }
        ZLogger.d("find DEVICE_INFORMATION_SERVICE: " + Dis.DEVICE_INFORMATION_SERVICE.toString());

        mPnpIdCharacteristic = diService.getCharacteristic(Dis.DIS_PNP_ID_CHARACTERISTIC);
        if (mPnpIdCharacteristic == null) {
            ZLogger.w("DIS_PNP_ID_CHARACTERISTIC not found");
            return DfuConstants.ERROR_CHARACTERISTIC_NOT_FOUND;
        }
        ZLogger.d("find DIS_PNP_ID_CHARACTERISTIC: " + Dis.DIS_PNP_ID_CHARACTERISTIC.toString());

        return 0;
    }

    /** Reads the remote MAC address from the OTA MAC characteristic */
    private boolean readRemoteMacAddress() throws DfuException {
        if (mRemoteMacCharacteristic == null) {
            return false;
        }

        ZLogger.v(mVerboseEnabled, "start to read remote dev Mac Addr info");
        final byte[] value = readCharacteristic(mBluetoothGatt, mRemoteMacCharacteristic);

        // the first 6 bytes are the mac address
        if (value == null || value.length < 6) {
            ZLogger.e("Get remote dev Mac Addr info failed, do nothing.");
            throw new DfuException("remote dev Mac Addr info error", DfuConstants.ERROR_INVALID_MAC);
        }

        final byte[] macAddr = new byte[6];
        System.arraycopy(value, 0, macAddr, 0, 6);
        getOtaDeviceInfo().setDeviceMac(macAddr);

        return true;
    }

    /** The Battery Service level, when the device has the service. */
    private void readBatteryLevel() throws DfuException {
        BluetoothGattService service = mBluetoothGatt.getService(Bas.BATTERY_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(Bas.BATTERY_LEVEL_CHARACTERISTIC);
        if (characteristic == null) {
            return;
        }
        final byte[] value = readCharacteristic(mBluetoothGatt, characteristic);
        if (value != null && value.length >= 1) {
            getOtaDeviceInfo().setBatteryLevel(value[0] & 0xFF);
        }
    }

    /**
     * For an otaVersion of 0, reads three separate version characteristics as little-endian
     * values: 32-bit for icType 5 and 9, otherwise 16-bit unsigned. A value too short for its
     * width makes ByteBuffer throw; that is logged and the version stays unset. Otherwise it
     * concatenates the image version characteristics in list order, skipping null reads, and
     * stores null when every read returned null.
     */
    private void readRemoteVersions() throws DfuException {
        if (getOtaDeviceInfo().otaVersion == 0) {
            BluetoothGattCharacteristic characteristic;
            byte[] value;

            ZLogger.v("read patch version");
            characteristic = mRemotePatchVersionCharacteristic;
            if (characteristic != null) {
                value = readCharacteristic(mBluetoothGatt, characteristic);
                if (value != null) {
                    int patchVersion;
                    try {
                        final ByteBuffer buffer = ByteBuffer.wrap(value);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        if (getOtaDeviceInfo().icType <= 3) {
                            patchVersion = buffer.getShort(0) & 0xFFFF;
                        } else if (getOtaDeviceInfo().icType == 5
                                || getOtaDeviceInfo().icType == 9) {
                            patchVersion = buffer.getInt(0);
                        } else {
                            patchVersion = buffer.getShort(0) & 0xFFFF;
                        }
                        getOtaDeviceInfo().setPatchVersion(patchVersion);
                    } catch (Exception e) {
                        ZLogger.e(e.toString());
                    }
                }
            }

            characteristic = mRemoteAppVersionCharacteristic;
            if (characteristic != null) {
                ZLogger.v("read app version");
                value = readCharacteristic(mBluetoothGatt, characteristic);
                if (value != null) {
                    int appVersion;
                    try {
                        final ByteBuffer buffer = ByteBuffer.wrap(value);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        if (getOtaDeviceInfo().icType <= 3) {
                            appVersion = buffer.getShort(0) & 0xFFFF;
                        } else if (getOtaDeviceInfo().icType == 5
                                || getOtaDeviceInfo().icType == 9) {
                            appVersion = buffer.getInt(0);
                        } else {
                            appVersion = buffer.getShort(0) & 0xFFFF;
                        }
                        getOtaDeviceInfo().setAppVersion(appVersion);
                    } catch (Exception e) {
                        ZLogger.e(e.toString());
                    }
                }
            }

            characteristic = mRemotePatchExtVersionCharacteristic;
            if (characteristic != null) {
                ZLogger.v("read patch extension version");
                value = readCharacteristic(mBluetoothGatt, characteristic);
                if (value != null && value.length >= 2) {
                    int patchExtVersion;
                    final ByteBuffer buffer = ByteBuffer.wrap(value);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    patchExtVersion = buffer.getShort(0) & 0xFFFF;
                    getOtaDeviceInfo().setPatchExtensionVersion(patchExtVersion);
                }
            }
        } else {
            if (mImageVersionCharacteristics != null && mImageVersionCharacteristics.size() > 0) {
                byte[] sumValues = null;
                for (BluetoothGattCharacteristic characteristic : mImageVersionCharacteristics) {
                    ZLogger.v(mVerboseEnabled, "read image version : " + characteristic.getUuid().toString());
                    byte[] value = readCharacteristic(mBluetoothGatt, characteristic);
                    if (value != null) {
                        if (sumValues == null) {
                            sumValues = value;
                        } else {
                            byte[] tmpValue = new byte[sumValues.length + value.length];
                            System.arraycopy(sumValues, 0, tmpValue, 0, sumValues.length);
                            System.arraycopy(value, 0, tmpValue, sumValues.length, value.length);
                            sumValues = tmpValue;
                        }
                    }
                }

                getOtaDeviceInfo().setImageVersionValues(sumValues);
            } else {
                getOtaDeviceInfo().setImageVersionValues(null);
                ZLogger.w("no ImageVersionCharacteristics to read");
            }
        }
    }

    private void updateConnectionParameters() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        // opcode, min interval, max interval, latency, supervision timeout (little endian)
        byte[] updateParameterParam = {7, 6, 0, 17, 0, 0, 0, -12, 1};

        writeCommand(mControlPointCharacteristic, updateParameterParam, false);

        try {
            ZLogger.d(mVerboseEnabled, "... waiting OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07) response");
            // The reply is consumed so it cannot be taken as the answer to the next command. A
            // missing or failed reply is ignored and the error state cleared.
            waitForNotification();
        } catch (DfuException e) {
            // just ignore exception
            ZLogger.w("ignore connection parameters update exception: " + e.getMessage());
            mErrorState = BluetoothGatt.GATT_SUCCESS;
        }
    }

    /**
     * awaitForComplete is true so the reset is sent even after an abort, which handleError relies
     * on. Any failure is logged and cleared.
     */
    private void resetSystem() {
        try {
            ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_RESET_SYSTEM (0x05)");
            writeCommand(mControlPointCharacteristic, new byte[]{5}, true);
        } catch (DfuException e) {
            ZLogger.e("Send OPCODE_DFU_RESET_SYSTEM failed, ignore it, errorcode= " + e.getErrorNumber());
            mErrorState = BluetoothGatt.GATT_SUCCESS;
        }
    }

    /**
     * Opcode 12 followed by 0x00 when the buffer matched or 0x01 when it did not; no reply is
     * awaited.
     */
    private void ensureCurrentBuffer(boolean success) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_ENSURE_CURRENT_BUFFER(0x0C)");
        byte[] value = new byte[2];
        value[0] = (byte) 12;
        value[1] = (byte) (success ? 0x00 : 0x01);

        writeCommand(mControlPointCharacteristic, value, false);
    }

    /**
     * In device-info silent mode the info comes from control-point opcode 13: the reply status at
     * index 2 must be 1 and parsing starts at index 3. Other modes read the device-info
     * characteristic and take the buffer-check size from it. Returns false only when that
     * characteristic is absent, which leaves the device info at its defaults.
     */
    private boolean readRemoteDeviceInfo() throws DfuException {
        if (mOtaWorkMode == DfuConstants.OTA_MODE_SILENT_DEVICE_INFO) {
            if (mAborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }

            ZLogger.d(mVerboseEnabled, String.format(Locale.US, "<< OPCODE_DFU_DEVICE_INFO (0x%02X)", (byte) 13));
            writeCommand(mControlPointCharacteristic, new byte[]{13}, false);

            ZLogger.d(mVerboseEnabled, "... waiting OPCODE_DFU_DEVICE_INFO response");
            final byte[] response = waitForNotification();
            checkResponseLength(response, 3);
            // parse response status
            if (response[2] != 1) {
                ZLogger.e("Get dev info failed");
                throw new DfuException("get remote dev info failed", DfuConstants.ERROR_READ_DEVICE_INFO);
            } else {
                getOtaDeviceInfo().parse(response, 3);
            }
        } else {
            if (mDeviceInfoCharacteristic == null) {
                return false;
            }
            ZLogger.v(mVerboseEnabled, "start to read remote dev info");
            final byte[] value = readCharacteristic(mBluetoothGatt, mDeviceInfoCharacteristic);
            if (value == null) {
                ZLogger.e("Get dev info failed");
                throw new DfuException("get remote dev info failed", DfuConstants.ERROR_READ_DEVICE_INFO);
            } else {
                getOtaDeviceInfo().parse(value);

                setMaxBufferCheckSize(getOtaDeviceInfo().maxBufferchecksize);
            }
        }

        return true;
    }

    /**
     * Returns 1 only when the reply has status 1 within 1600 ms. A timeout, a short reply or any
     * other status yields 0, with the error cleared so the transfer continues unchecked.
     */
    private int reportOtaFunctionVersion() throws DfuException {
        if (mControlPointCharacteristic == null) {
            ZLogger.w(mVerboseEnabled, "no mControlPointCharacteristic found");
            return 0;
        }

        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        writeCommand(mControlPointCharacteristic, new byte[]{9}, false);

        try {
            ZLogger.d(mVerboseEnabled, "Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            final byte[] response = waitForNotificationWithTimeout(1600);
            checkResponseLength(response, 3);

            // parse response status
            final byte status = response[2];
            if (status == 1) {
                return 1;
            } else {
                ZLogger.w(mVerboseEnabled, "reportOtaFunctionVersion failed, status: " + status);
            }
        } catch (DfuException e) {
            ZLogger.e("Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification failed, just think remote is normal function.");
            mErrorState = BluetoothGatt.GATT_SUCCESS;
        }

        return 0;
    }

    /**
     * Enables the buffer check mode and reads the buffer settings from the remote.
     *
     * @return 1 if buffer check mode is supported, 0 otherwise
     * @throws DfuException
     */
    private int enableBufferCheckMode() throws DfuException {
        if (mControlPointCharacteristic == null) {
            ZLogger.w("no mControlPointCharacteristic found");
            return 0;
        }

        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_ENABLE_BUFFER_CHECK_MODE(0x09)");
        writeCommand(mControlPointCharacteristic, new byte[]{9}, false);

        try {
            ZLogger.d(mVerboseEnabled, "... Reading OPCODE_DFU_ENABLE_BUFFER_CHECK_MODE notification");
            final byte[] response = waitForNotificationWithTimeout(1600);

            checkResponseLength(response, 3);
            // parse response status
            if (response[2] == 1) {
                checkResponseLength(response, 7);
                final ByteBuffer buffer = ByteBuffer.wrap(response);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int maxBufferSize = (buffer.get(4) & 0xff) << 8 | (buffer.get(3) & 0xff);
                int bufferCheckMtuSize = (buffer.get(6) & 0xff) << 8 | (buffer.get(5) & 0xff);
                ZLogger.v(mVerboseEnabled, "maxBufferSize=" + maxBufferSize + ", bufferCheckMtuSize=" + bufferCheckMtuSize);
                setMaxBufferCheckSize(maxBufferSize);
                setBufferCheckMtuSize(bufferCheckMtuSize);

                return 1;
            }
        } catch (DfuException e) {
            ZLogger.e("Read DFU_REPORT_OTA_FUNCTION_VERSION failed, just think remote is normal function.");
            mErrorState = BluetoothGatt.GATT_SUCCESS;
        }

        return 0;
    }

    /**
     * Reads the maximum buffer check size from the remote.
     *
     * @throws DfuException
     */
    private void reportCurrentBufferSize() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, "<<  OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE(0x0A)");
        writeCommand(mControlPointCharacteristic, new byte[]{10}, false);

        ZLogger.d(mVerboseEnabled, "... Reading OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE notification");
        final byte[] response = waitForNotification();

        checkResponseLength(response, 3);
        // parse response status
        final byte status = response[2];
        if (status == 1) {
            checkResponseLength(response, 7);
            final ByteBuffer buffer = ByteBuffer.wrap(response);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int maxBufferCheckSize = buffer.getInt(3);
            ZLogger.v(mVerboseEnabled, String.format(Locale.US, "maxBufferCheckSize=(0x%04X, %d)", maxBufferCheckSize, maxBufferCheckSize));
            setMaxBufferCheckSize(maxBufferCheckSize);
        } else {
            ZLogger.e("Get remote buffer size info failed, status: " + status);
            throw new DfuException("Get remote buffer size info failed", status | DfuConstants.ERROR_MASK_DFU_STATUS);
        }
    }

    /**
     * Reads the original firmware version and the update offset of the target image.
     *
     * @param imageId
     * @throws DfuException
     */
    private void reportTargetImageInfo(int imageId) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06)");
        byte[] value = new byte[3];
        value[0] = (byte) 6;
        value[1] = (byte) (imageId & 0xFF);
        value[2] = (byte) ((imageId >> 8) & 0xFF);

        writeCommand(mControlPointCharacteristic, value, false);

        ZLogger.d(mVerboseEnabled, "... Reading OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06) notification");
        byte[] response = waitForNotification();

        // parse response status
        final int length = response != null ? response.length : 0;
        byte status = -2;
        if (length > 2) {
            status = response[2];
        }

        if (status != 1) {
            ZLogger.e(String.format("0x%02X, Get target image info failed", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED));
            throw new DfuException("Get target image info failed", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
        }

        final ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        if (length >= 11) {
            mOriginalFwVersion = buffer.getShort(3) & 0xFFFF;
            mImageUpdateOffset = buffer.getInt(7);
        } else if (length >= 9) {
            mOriginalFwVersion = buffer.getShort(3) & 0xFFFF;
            mImageUpdateOffset = buffer.getInt(5);
        }

        ZLogger.d(mVerboseEnabled, String.format(Locale.US, "mOriginalFwVersion=%d, mImageUpdateOffset=0x%08X(%d)",
                mOriginalFwVersion, mImageUpdateOffset, mImageUpdateOffset));
    }

    /**
     * The 12-byte header is zero-padded to 16 bytes, one AES block, and encrypted when AES is on.
     * The command is opcode 1 plus those 16 bytes, 17 bytes in total. A reply status other than 1
     * throws.
     */
    private void startDfu() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.v(mVerboseEnabled, "<< OPCODE_DFU_START_DFU(0x01)");
        byte[] sourceBuffer = new byte[16];
        System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, sourceBuffer, 0, 12);

        byte[] value = new byte[17];
        value[0] = (byte) 1;

        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            System.arraycopy(mAesCrypto.aesEncrypt(sourceBuffer, 0, 16), 0, value, 1, 16);
        } else {
            System.arraycopy(sourceBuffer, 0, value, 1, 16);
        }

        writeCommand(mControlPointCharacteristic, value, false);

        ZLogger.v(mVerboseEnabled, "... Reading OPCODE_DFU_START_DFU(0x01) notification");
        final byte[] response = waitForNotification();
        checkResponseLength(response, 3);
        final byte status = response[2];
        if (status != 1) {
            ZLogger.e(String.format("0x%02X(not supported), start dfu failed", status));
            throw new DfuException("start dfu failed", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
        }
    }

    /**
     * An offset of 0 is sent as 12, but the comparison below uses the raw offset: when the device
     * offset differs from bytes sent, the images are reloaded and the stream sought to that
     * offset.
     */
    private void resumeImageTransfer(int imageId) throws DfuException {
        if (mImageUpdateOffset == 0) {
            sendReceiveFwImageCommand(imageId, 12);
        } else {
            sendReceiveFwImageCommand(imageId, mImageUpdateOffset);
        }

        if (getProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            mImageFileLoaded = false;
            loadImageFiles();

            seekImageOffset(mImageUpdateOffset, false);
        }

        ZLogger.d(getProgressInfo().toString());
    }

    /**
     * In silent packet mode the header travels inside the first packet. The image size grows by
     * 12, and a nonzero bytes-sent count grows by 12 too, so progress includes the header.
     */
    private void resumeImageTransferWithHeader(int imageId) throws DfuException {
        sendReceiveFwImageCommand(imageId, mImageUpdateOffset);
        if (getProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            loadImageFiles();

            seekImageOffset(mImageUpdateOffset, false);
        }

        if (getProgressInfo().getBytesSent() != 0) {
            getProgressInfo().addBytesSent(12);
        }
        getProgressInfo().addImageSizeInBytes(12);

        ZLogger.d(getProgressInfo().toString());
    }

    /**
     * An offset of 0 becomes 12 because the device expects the header to be in place. For example,
     * with bytes sent 0 and offset 12 the check passes and nothing is reloaded, while offset -1
     * always skips the reload.
     */
    private void prepareImageTransfer(int imageId) throws DfuException {
        if (mImageUpdateOffset == 0) {
            mImageUpdateOffset = 12;
            ZLogger.d(mVerboseEnabled, String.format(Locale.US, "Fisrt Packet, mImageUpdateOffset=0x%08X(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));
        } else {
            ZLogger.d(mVerboseEnabled, String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));
        }

        sendReceiveFwImageCommand(imageId, mImageUpdateOffset);

        // if the remote offset (which counts the header) differs from the bytes sent, reload the image
        if (getProgressInfo().getBytesSent() + 12 != mImageUpdateOffset && mImageUpdateOffset != -1) {
            ZLogger.d("mBytesSent != mImageUpdateOffset, reload image bin file");
            mImageFileLoaded = false;
            loadImageFiles();

            seekImageOffset(mImageUpdateOffset, false);
        }
    }

    /**
     * Opcode 2, the image id as 16 bits little-endian and the offset as 32 bits little-endian,
     * with no reply awaited. For example, id 1 at offset 12 gives {2, 1, 0, 12, 0, 0, 0}.
     */
    private void sendReceiveFwImageCommand(int imageId, int imgOffset) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        byte[] value = new byte[7];
        value[0] = (byte) 2;

        value[1] = (byte) (imageId & 0xFF);
        value[2] = (byte) ((imageId >> 8) & 0xFF);

        value[3] = (byte) (imgOffset & 0xFF);
        value[4] = (byte) ((imgOffset >> 8) & 0xFF);
        value[5] = (byte) ((imgOffset >> 16) & 0xFF);
        value[6] = (byte) ((imgOffset >> 24) & 0xFF);

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_RECEIVE_FW_IMAGE (0x02)");

        writeCommand(mControlPointCharacteristic, value, false);
    }

    /**
     * Status 1 passes, 5 is a validation failure, and any other status is an unsupported response.
     */
    private void validateFwImage(int imageId) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        byte[] value = new byte[3];
        value[0] = (byte) 3;
        value[1] = (byte) (imageId & 0xFF);
        value[2] = (byte) ((imageId >> 8) & 0xFF);

        ZLogger.d(mVerboseEnabled, "<< OPCODE_DFU_VALIDATE_FW_IMAGE (0x03)");
        writeCommand(mControlPointCharacteristic, value, false);

        ZLogger.d(mVerboseEnabled, "... waiting DFU_VALIDATE_FW_IMAGE response");
        final byte[] response = waitForNotification();
        checkResponseLength(response, 3);
        final byte status = response[2];
        if (status == 1) {
            return;
        } else if (status == 5) {
            ZLogger.e(String.format("0x%02X, Validate FW failed", status));
            throw new DfuException("Validate FW failed", DfuConstants.ERROR_VALIDATE_FAILED);
        } else {
            ZLogger.e(String.format("0x%02X(not supported), Validate FW failed", status));
            throw new DfuException("Validate FW failed", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
        }
    }

    /**
     * Sends only opcode 11; the CRC is not sent but compared locally with bytes 3 and 4 of a
     * status-1 reply, read little-endian. For example, 0x34 then 0x12 gives 0x1234. A non-1 status
     * or a mismatch returns false instead of throwing.
     */
    private boolean checkCurrentBuffer(int crcCheck) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        ZLogger.d(mVerboseEnabled, String.format("<< OPCODE_DFU_CHECK_CURRENT_BUFFER(0x0B) , crc=0x%04X", crcCheck));
        writeCommand(mControlPointCharacteristic, new byte[]{11}, false);

        ZLogger.d(mVerboseEnabled, "... waiting CHECK_CURRENT_BUFFER response");
        final byte[] response = waitForNotification();
        // Response: type - 1, opcode - 1, status - 1, CRC - 2
        checkResponseLength(response, 3);
        byte status = response[2];
        if (status == 1) {
            checkResponseLength(response, 5);
            int bLow = response[3] & 0xFF;
            // The shift sign-extends a negative byte, and the mask keeps only bits 8 to 15. For
            // example, 0xFF becomes 0xFFFFFF00 and then 0xFF00.
            int bHigh = (response[4] << 8) & 0xFF00;

            int crc = bHigh | bLow;
            if (crc == crcCheck) {
                return true;
            } else {
                ZLogger.w("CRC check error, local: " + crcCheck + ", remote : " + crc);
            }
        } else {
            ZLogger.w("check current buffer failed, status: " + status);
        }

        return false;
    }

    /**
     * Waits up to 15 s on mNotificationLock for onMtuChanged. It returns false when the request
     * cannot start or no callback came. An interrupt is only logged.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestMtu(BluetoothGatt gatt, final int mtu) {
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mMtuChanged = false;
        ZLogger.d(mVerboseEnabled, "requestMtu: " + mtu);
        if (!gatt.requestMtu(mtu)) {
            ZLogger.w("requestMtu failed");
            return false;
        }

        try {
            //wait for callback
            synchronized (mNotificationLock) {
                if (!mMtuChanged && mErrorState == BluetoothGatt.GATT_SUCCESS) {
                    ZLogger.i(mVerboseEnabled, "wait mtu request callback for 15000ms");
                    mNotificationLock.wait(15000L);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("requestMtu: Sleeping interrupted, e = " + e);
        }

        if (!mMtuChanged && mErrorState == BluetoothGatt.GATT_SUCCESS) {
            ZLogger.d(mVerboseEnabled, "requestMtu No CallBack");
            return false;
        }
        return true;
    }

    /**
     * Returns without error when the characteristic has no notify property. It also returns early
     * when the locally cached CCCD value already matches: {nonzero, 0} counts as enabled.
     * Otherwise it writes the CCCD and waits up to 15 s. A missing descriptor, a write that cannot
     * start or no confirmation all end in ERROR_CCCD_FAILED.
     */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) throws DfuException {

        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            ZLogger.w("check properties failed: " + properties);
            return;
        }

        ZLogger.v(mVerboseEnabled, "setCharacteristicNotification() - uuid: " + characteristic.getUuid() + " enabled: " + enable);
        boolean currentNotifyState = false;
        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mDescriptorWritten = false;
        // Enable local notifications
        gatt.setCharacteristicNotification(characteristic, enable);

        // Enable remote notifications by writing the CCCD
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            if (descriptor.getValue() != null && descriptor.getValue().length == 2) {
                if (descriptor.getValue()[0] > 0 && descriptor.getValue()[1] == 0) {
                    currentNotifyState = true;
                }
            }
            ZLogger.d("current cccd state: " + currentNotifyState);

            if (enable && currentNotifyState) {
                ZLogger.w("cccd already enabled");
                return;
            } else if (!enable && !currentNotifyState) {
                ZLogger.w("cccd already disable");
                return;
            }

            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            if (gatt.writeDescriptor(descriptor)) {
                synchronized (mNotificationLock) {
                    if (mErrorState == BluetoothGatt.GATT_SUCCESS && !mDescriptorWritten) {
                        ZLogger.d(mVerboseEnabled, "wait write Characteristic Notification 15000ms");
                        try {
                            mNotificationLock.wait(15000L);
                        } catch (InterruptedException e) {
                            ZLogger.e("wait writeDescriptor interrupted: " + e.toString());
                        }
                    }
                }
            }
        }

        if (mErrorState == BluetoothGatt.GATT_SUCCESS && !mDescriptorWritten) {
            ZLogger.e((enable ? "Enabling " : "Disabling") + " notifications failed");
            mErrorState = DfuConstants.ERROR_CCCD_FAILED;
        }

        if (mErrorState != BluetoothGatt.GATT_SUCCESS) {
            throw new DfuException("Unable to set notifications state", mErrorState);
        } else {
            ZLogger.v(mVerboseEnabled, (enable ? "Enabe" : "Disable") + " notifications success");
        }
    }

    /**
     * Writes the given command using the current connection.
     *
     * @param characteristic   the characteristic to write to
     * @param data             the data to send
     * @param awaitForComplete true to send even if the task was aborted
     * @return true if the data were sent
     */
    private boolean writeCommand(BluetoothGattCharacteristic characteristic, byte[] data, boolean awaitForComplete) throws DfuException {
        return writeCommandWithDefaultLength(mBluetoothGatt, characteristic, data, awaitForComplete);
    }

    private boolean writeCommandWithDefaultLength(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean awaitForComplete) throws DfuException {
        return writeCommandWithRetry(gatt, characteristic, data, data != null ? data.length : -1, awaitForComplete);
    }

    /**
     * Writes one value and blocks for its callback, resending while onCharacteristicWrite leaves
     * mWriteRetryRequired set. Clearing mNotificationResponse first means a following
     * waitForNotification sees only the reply to this write. Resends wait 1 s, and each wait for
     * the callback lasts up to 15 s, but only while the state is 514. When a fifth attempt is
     * reached the call fails with ERROR_TOO_MANY_RETRIES. A write that cannot start fails
     * immediately.
     */
    private boolean writeCommandWithRetry(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final byte[] data, final int packetLength, boolean awaitForComplete)
            throws DfuException {
        if (!awaitForComplete && mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        if (data == null || packetLength < 0) {
            ZLogger.w("value == null || size < 0");
            return false;
        }

        int tryCounter = 0;
        boolean result = false;

        mNotificationResponse = null; // clear the previous response
        mWriteRetryRequired = true;
        while (mWriteRetryRequired) {
            mWriteCallbackReceived = false;

            if (tryCounter > 0) {
                try {
                    ZLogger.d(mVerboseEnabled, "re-send command just wait a while");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // awaitForComplete lets a command such as the system reset go out even after an
                // abort; every other write stops between retries.
                if (!awaitForComplete && mAborted) {
                    throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
                }
            }

            result = writePacket(gatt, characteristic, data, packetLength);
            if (result) {
                // Wait until the write callback notifies that data has been sent
                synchronized (mWriteLock) {
                    try {
                        if (!mWriteCallbackReceived && mConnectionState == 514) {
                            mWriteLock.wait(15000L);
                        }
                    } catch (final InterruptedException e) {
                        ZLogger.e("mWriteLock Sleeping interrupted,e:" + e);
                        if (mErrorState == BluetoothGatt.GATT_SUCCESS) {
                            mErrorState = DfuConstants.ERROR_INTERRUPTED;
                        }
                    }
                }

                if (mErrorState == BluetoothGatt.GATT_SUCCESS && !mWriteCallbackReceived) {
                    ZLogger.e("send command but no callback");
                    mErrorState = DfuConstants.ERROR_NO_CALLBACK;
                }
            } else {
                ZLogger.w("writePacket failed");
                mErrorState = DfuConstants.ERROR_WRITE_NOT_STARTED;
                result = false;
            }

            if (mErrorState == BluetoothGatt.GATT_SUCCESS && tryCounter > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = DfuConstants.ERROR_TOO_MANY_RETRIES;
            } else {
                tryCounter++;
            }

            if (mErrorState != BluetoothGatt.GATT_SUCCESS) {
                throw new DfuException("Error while send command", mErrorState);
            }
        }
        return result;
    }

    /**
     * Writes the first packetLength bytes of data to the characteristic.
     *
     * @param gatt
     * @param characteristic
     * @param data
     * @return true if the write operation was initiated
     */
    private boolean writePacket(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                final byte[] data, final int packetLength) {
        if (gatt == null) {
            ZLogger.w("gatt == null");
            return false;
        } else if (characteristic == null) {
            ZLogger.w("characteristic == null");
            return false;
        }

        byte[] finalData = data;
        if (data.length > packetLength) {
            finalData = new byte[packetLength];
            System.arraycopy(data, 0, finalData, 0, packetLength);
        }

        if (mVerboseEnabled) {
            ZLogger.v(String.format(Locale.US, "[TX]%s >> (%d)%s", characteristic.getUuid(), finalData.length, DataConverter.bytes2Hex(finalData)));
        }

        characteristic.setValue(finalData);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads the Characteristic and waits until the
     * onCharacteristicRead event is received.
     * If the read request was initiated the data
     * is returned, or null if the request failed or
     * reading is not permitted.
     *
     * @return byte array returned by the remote or null
     * @throws DfuException
     */
    private byte[] readCharacteristic(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }

        if (gatt == null) {
            ZLogger.w("gatt == null");
            return null;
        } else if (characteristic == null) {
            ZLogger.w("characteristic == null");
            return null;
        }

        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            ZLogger.w("characteristic not support PROPERTY_READ");
            return null;
        }

        mErrorState = BluetoothGatt.GATT_SUCCESS;
        mReadValue = null;
        mReadCallbackReceived = false;

        if (gatt.readCharacteristic(characteristic)) {
            // Wait until the read callback delivers the value
            synchronized (mCharacteristicReadCalledLock) {
                try {
                    if (mErrorState == BluetoothGatt.GATT_SUCCESS && !mReadCallbackReceived
                            && mConnectionState == 514) {
                        mCharacteristicReadCalledLock.wait(15000L);
                    }
                } catch (final InterruptedException e) {
                    ZLogger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                    mErrorState = DfuConstants.ERROR_INTERRUPTED;
                }
            }

            if (mErrorState == BluetoothGatt.GATT_SUCCESS && !mReadCallbackReceived) {
                ZLogger.w(mVerboseEnabled, "read value but no callback");
                mErrorState = DfuConstants.ERROR_NO_CALLBACK;
            }
        } else {
            ZLogger.w("readCharacteristic failed");
            mErrorState = DfuConstants.ERROR_COMMAND_NOT_STARTED;
        }

        if (mErrorState != BluetoothGatt.GATT_SUCCESS) {
            throw new DfuException("Error while send command", mErrorState);
        }

        return mReadValue;
    }
}
