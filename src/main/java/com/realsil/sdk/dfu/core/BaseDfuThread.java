package com.realsil.sdk.dfu.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.algorithm.CRC16;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.util.List;

/**
 * Base of the GATT update task: state, locks and flags shared with the GATT callbacks, scanning
 * for the device in OTA mode, image loading, progress, speed control, abort and the activation
 * gate.
 * <p>
 * The constructor does not call {@link #initialize()}: a subclass's field initialisers run after
 * it and would overwrite what its initialize() sets. {@link #run()} initialises instead. Build the
 * task on a Looper thread; the scanner is made here.
 */
public abstract class BaseDfuThread extends Thread {
    protected Context mContext;
    protected BluetoothAdapter mBluetoothAdapter;
    protected boolean initialized;
    protected volatile boolean mAborted;

    protected final Object mConnectionLock = new Object();
    protected final Object mNotificationLock = new Object();
    protected final Object mWriteLock = new Object();
    protected final Object mCharacteristicReadCalledLock = new Object();
    protected final Object mRemoteBusyLock = new Object();
    private final Object mScanLock = new Object();

    protected volatile boolean mConnectionCallbackReceived;
    protected volatile boolean mWriteCallbackReceived;
    protected volatile boolean mReadCallbackReceived;
    protected volatile boolean mWriteRetryRequired;
    protected volatile boolean mRemoteBusy;

    protected volatile int mConnectionState;
    protected volatile int mErrorState;
    protected volatile int mProcessState;

    protected int mOtaWorkMode;
    protected String mDeviceAddress;
    protected volatile String mOtaDeviceAddress;
    protected boolean mOtaModeEntered;
    protected boolean mOtaEnvironmentPrepared;
    protected boolean mImageFileLoaded;
    protected volatile boolean mImageSendOver;
    protected boolean mAutoActiveEnabled;

    protected int mImageUpdateOffset;
    protected int mBytesSentBuffer;
    protected volatile int mCurrentMaxPacketSize;
    protected int mCurrentMaxBufferSize;
    protected int mBufferCheckMtuSize;
    protected int mRemoteOtaFunctionInfo;
    protected int mOriginalFwVersion;
    protected int[] mUpdatedImageIds;

    protected volatile byte[] mReadValue;
    protected byte[] mSecretKey;
    protected AesCrypto mAesCrypto;

    protected OtaDeviceInfo mOtaDeviceInfo;
    protected List<BaseBinInputStream> mBinInputStreams;
    protected BaseBinInputStream mCurBinInputStream;
    protected BaseBinInputStream mNextBinInputStream;

    protected DfuThreadCallback mThreadCallback;
    protected ScannerPresenter mScannerPresenter;

    private final DfuConfig mDfuConfig;
    private final DfuProgressInfo mProgressInfo = new DfuProgressInfo();
    private volatile String mScannedAddress;
    private long mSpeedControlStartTime;
    private int mSpeedControlStartBytes;

    private final ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            // Only the first match counts. Later results are ignored until scanOtaDevice clears
            // mScannedAddress.
            if (device == null || device.getDevice() == null || mScannedAddress != null) {
                return;
            }
            String address = device.getDevice().getAddress();
            if (isOtaDevice(address)) {
                ZLogger.d("found the device in OTA mode: " + address);
                // The address is set under the lock the scan waits on, so the wake-up cannot fall
                // between its null check and wait().
                synchronized (mScanLock) {
                    mScannedAddress = address;
                    mScanLock.notifyAll();
                }
            }
        }
    };

    /**
     * The context must not be null, because getSystemService is called on it.
     */
    public BaseDfuThread(Context context, DfuConfig config, DfuThreadCallback callback) {
        mContext = context;
        mDfuConfig = config;
        mThreadCallback = callback;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // This falls back to the default adapter when the system returns no BluetoothManager.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        // This starts as an LE device; setOtaDeviceInfo() can replace it with info the adapter
        // read.
        mOtaDeviceInfo = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
        mAesCrypto = new AesCrypto();
        // made here, on the caller's Looper thread, as the scanner may post to it
        mScannerPresenter = new ScannerPresenter(context, getScannerParams(), mScannerCallback);
    }

    /**
     * Copies the config. Subclasses call super and set {@link #initialized}.
     */
    protected void initialize() {
        mDeviceAddress = mDfuConfig.getAddress();
        mOtaWorkMode = mDfuConfig.getOtaWorkMode();
        mAutoActiveEnabled = mDfuConfig.isAutomaticActiveEnabled();
        // Sizes of 12 or less fall back to 20. For example, 0 or 12 give 20, and 244 stays 244.
        mCurrentMaxPacketSize = mDfuConfig.getMaxPacketSize() > 12 ? mDfuConfig.getMaxPacketSize() : 20;
        mSecretKey = mDfuConfig.getSecretKey();
        // The per-run counters go back to zero, so a second run does not start from the last
        // offset.
        mConnectionState = 0;
        mErrorState = 0;
        mImageUpdateOffset = 0;
        mBytesSentBuffer = 0;
    }

    protected ScannerParams getScannerParams() {
        return new ScannerParams(ScannerParams.SCAN_MECHANISM_LE);
    }

    @Override
    public void run() {
        if (!initialized) {
            initialize();
        }
    }

    public DfuConfig getDfuConfig() {
        return mDfuConfig;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    /**
     * The info an adapter already read from the device, so the task knows the ic type before its
     * own read.
     */
    public void setOtaDeviceInfo(OtaDeviceInfo otaDeviceInfo) {
        // On null the current info is kept.
        if (otaDeviceInfo != null) {
            mOtaDeviceInfo = otaDeviceInfo;
        }
    }

    public DfuProgressInfo getProgressInfo() {
        return mProgressInfo;
    }

    /**
     * Not started, ended, or aborted; waiting for activation (523) is not idle.
     */
    private boolean isIdle() {
        // A thread that has ended is idle, except while it waits for activation (523), which
        // outlasts run().
        return mProcessState == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS || mProcessState == DfuConstants.PROGRESS_ABORTED
                || mProcessState == DfuConstants.PROGRESS_PROCESSING_ERROR || mAborted
                || (!isAlive() && mProcessState != DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE);
    }

    /**
     * Stops the task: every wait returns at once and run() ends with 259 and error 4128.
     * Ignored when idle.
     */
    public boolean abort() {
        // When already idle, this returns true without changing any state.
        if (isIdle()) {
            ZLogger.d("already in idle state: " + mProcessState);
            return true;
        }
        ZLogger.v("wait to abort");
        // The flag is set before the waits are woken, so each loop sees it on waking and leaves
        // instead of waiting again.
        mAborted = true;
        notifyProcessStateChanged(DfuConstants.PROGRESS_ABORT_PROCESSING, true);
        // Every lock a wait uses must be listed here, or that wait sits out its full timeout after
        // an abort.
        Object[] locks = {mConnectionLock, mNotificationLock, mWriteLock, mCharacteristicReadCalledLock,
                mRemoteBusyLock, mScanLock};
        for (Object lock : locks) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        // waiting for activation: run() has ended and will not report the end
        if (!isAlive()) {
            notifyStateChanged(DfuConstants.PROGRESS_ABORTED);
        }
        return true;
    }

    /**
     * Gate of the activation: true only while waiting for it (state 523). Blocks in the
     * subclass, so never call it on the Looper thread the task was built on.
     */
    public boolean activeImage(boolean needReset) {
        if (mAborted || mProcessState != DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
            ZLogger.w("not waiting for activation, state: " + mProcessState);
            return false;
        }
        // a second call is refused while this one runs
        mProcessState = DfuConstants.PROGRESS_ACTIVE_IMAGE_AND_RESET;
        return true;
    }

    /**
     * This returns the code of the first failing check, or 0 when the path names an existing file
     * with the image suffix.
     */
    protected int checkEnvironment() {
        if (!initialized) {
            ZLogger.w("DfuThread not initialized");
            return DfuConstants.ERROR_NOT_INITIALIZED;
        }
        String filePath = mDfuConfig.getFilePath();
        // A null or an empty path both give 4098.
        if (TextUtils.isEmpty(filePath)) {
            ZLogger.w("the file path string is null");
            return DfuConstants.ERROR_EMPTY_PATH;
        }
        // The suffix is compared without regard to case.
        if (!BinFactory.FILE_SUFFIX.equalsIgnoreCase(FileUtils.getSuffix(filePath))) {
            ZLogger.w("the file suffix is not right");
            return DfuConstants.ERROR_INVALID_SUFFIX;
        }
        if (!FileUtils.exists(filePath)) {
            ZLogger.w("the bin file not exist, path: " + filePath);
            return DfuConstants.ERROR_FILE_NOT_EXIST;
        }
        return 0;
    }

    protected boolean isRunning() {
        // Either an abort or an interrupt stops the loops that check this.
        return !mAborted && !isInterrupted();
    }

    /**
     * Only connection-level errors (0x800) are worth a retry.
     */
    protected boolean isNonRetryableError(int errorCode) {
        // For example, 0x0801 has the 0x800 bit and may be retried; 0x0101 does not and may not.
        return (errorCode & DfuConstants.ERROR_MASK_CONNECTION) == 0;
    }

    protected void notifyStateChanged(int state) {
        notifyProcessStateChanged(state, true);
    }

    protected void notifyProcessStateChanged(int state, boolean notify) {
        ZLogger.v(String.format("processState: 0x%04X >> 0x%04X", mProcessState, state));
        mProcessState = state;
        if (notify && mThreadCallback != null) {
            mThreadCallback.onStateChanged(state, mProgressInfo.getThroughput());
        }
    }

    protected void notifyProgressChanged() {
        // This is refreshed with every progress report, so the send loop sees the end from the
        // progress counters.
        mImageSendOver = mProgressInfo.isFileSendOver();
        if (mThreadCallback != null) {
            mThreadCallback.onProgressChanged(mProgressInfo);
        }
    }

    /**
     * Called on the GATT thread after each acknowledged data packet.
     */
    protected void notifyPacketSent() {
        // The field is volatile, so the task thread sees the value set here on the GATT thread.
        mImageSendOver = mProgressInfo.isFileSendOver();
    }

    protected void checkSendOver() {
        // This only ever sets true; resetForNextImage() clears it.
        if (mProgressInfo.isFileSendOver()) {
            mImageSendOver = true;
        }
    }

    protected void setConnectionState(int state) {
        ZLogger.v(String.format("connectionState: 0x%04X >> 0x%04X", mConnectionState, state));
        mConnectionState = state;
    }

    protected void releaseNotificationLock() {
        synchronized (mNotificationLock) {
            mNotificationLock.notifyAll();
        }
    }

    protected boolean shouldSkipDisconnectWait() {
        // In state 0 (disconnected) or 1280 (closed) the link is already down.
        return mConnectionState == 0 || mConnectionState == 1280;
    }

    /**
     * Waits up to 5 s for the link to drop.
     */
    protected void waitForDisconnect() {
        // The deadline is fixed once, so wake-ups do not stretch the 5 s.
        long end = System.currentTimeMillis() + 5000;
        synchronized (mConnectionLock) {
            while (!shouldSkipDisconnectWait() && !mAborted) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    ZLogger.w("wait for disconnect timeout, state: " + mConnectionState);
                    break;
                }
                try {
                    mConnectionLock.wait(left);
                } catch (InterruptedException e) {
                    ZLogger.e(e.toString());
                    break;
                }
            }
        }
    }

    protected int getBondState(String address) {
        try {
            // An invalid address makes getRemoteDevice throw. That and any other failure read as
            // not bonded.
            return mBluetoothAdapter.getRemoteDevice(address).getBondState();
        } catch (Exception e) {
            ZLogger.e(e.toString());
            return BluetoothDevice.BOND_NONE;
        }
    }

    /**
     * The device in OTA mode advertises under the MAC it reported (most significant byte first)
     * or under the configured address.
     */
    private boolean isOtaDevice(String address) {
        String mac = BluetoothHelper.formatAddressPositive(getOtaDeviceInfo().getDeviceMac());
        return address.equalsIgnoreCase(mac) || address.equalsIgnoreCase(mDeviceAddress);
    }

    /**
     * Scans for the device in OTA mode and sets {@link #mOtaDeviceAddress}. Throws 4128 on abort,
     * 265 when it is not found in time.
     */
    protected void scanOtaDevice(long timeoutMs) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }
        notifyStateChanged(DfuConstants.PROGRESS_SCAN_OTA_REMOTE);
        // This is cleared before the scan starts, so an earlier result is not taken and the
        // callback accepts a new one.
        mScannedAddress = null;
        mScannerPresenter.scanDevice(true);
        // With a timeoutMs of 0 or less, the wait ends at once and 265 is thrown.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mScanLock) {
            while (mScannedAddress == null && !mAborted) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    mScanLock.wait(left);
                } catch (InterruptedException e) {
                    ZLogger.e(e.toString());
                    break;
                }
            }
        }
        // The scan is stopped on every path out of the wait, before any exception is thrown.
        mScannerPresenter.scanDevice(false);
        // The abort is checked before the result, so an abort wins even when a device was also
        // found.
        if (mAborted) {
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
        }
        if (mScannedAddress == null) {
            throw new DfuException("device in OTA mode not found", 265);
        }
        mOtaDeviceAddress = mScannedAddress;
    }

    /**
     * Pause between two rounds of connection attempts.
     */
    protected void prepareReconnect() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * (Re)opens the images and selects the one at the current file index.
     */
    protected void loadImageFiles() throws DfuException {
        // Streams from an earlier load are closed before they are replaced.
        if (mBinInputStreams != null) {
            for (BaseBinInputStream is : mBinInputStreams) {
                closeInputStream(is);
            }
        }
        mBinInputStreams = BinFactory.loadImageBinFile(mDfuConfig.getFilePath(), mDfuConfig.getFileIndicator(),
                getOtaDeviceInfo(), mDfuConfig.isVersionCheckEnabled());
        if (mBinInputStreams == null || mBinInputStreams.isEmpty()) {
            ZLogger.w("no image to upload");
            mCurBinInputStream = null;
            mNextBinInputStream = null;
            throw new DfuException("load image file error", DfuConstants.ERROR_NO_IMAGE);
        }
        // The array is reused when it is long enough, so ids from a previous load stay.
        if (mUpdatedImageIds == null || mUpdatedImageIds.length < mBinInputStreams.size()) {
            mUpdatedImageIds = new int[mBinInputStreams.size()];
        }
        mProgressInfo.setMaxFileCount(mBinInputStreams.size());
        selectCurrentImage();
        // This is set only after an image is selected; a throw above leaves it unchanged.
        mImageFileLoaded = true;
    }

    private void selectCurrentImage() {
        int size = mBinInputStreams.size();
        int index = mProgressInfo.getCurrentFileIndex();
        // An index out of range, for example 3 with 3 images, restarts at the first image.
        if (index < 0 || index >= size) {
            ZLogger.d("invalid file index: " + index + ", reset to 0");
            index = 0;
        }
        mProgressInfo.setCurrentFileIndex(index);
        mCurBinInputStream = mBinInputStreams.get(index);
        // null marks the last image.
        mNextBinInputStream = index + 1 < size ? mBinInputStreams.get(index + 1) : null;
        // Progress restarts from this image's remaining size.
        mProgressInfo.initialize(mCurBinInputStream.getImageId(), mCurBinInputStream.getImageVersion(),
                mCurBinInputStream.remainSizeInBytes(), mDfuConfig.isThroughputEnabled());
    }

    /**
     * Selects the image at the current file index, already advanced by sendOver(); the streams
     * are reopened, as the previous one may have been closed.
     */
    protected void loadNextImageFile() throws DfuException {
        loadImageFiles();
    }

    /**
     * Skips the payload before the device offset (which counts the 12-byte header).
     */
    protected void seekImageOffset(int offset, boolean roundFlag) {
        int skipped = 0;
        try {
            // For example, offset 1036 skips 1024 payload bytes; offsets up to 12 skip nothing.
            int bytesToSkip = Math.max(offset - 12, 0);
            if (bytesToSkip > 0 && mCurBinInputStream != null) {
                byte[] buffer = new byte[bytesToSkip];
                skipped = roundFlag ? mCurBinInputStream.read(buffer, bytesToSkip)
                        : mCurBinInputStream.read(buffer, 0, bytesToSkip);
            }
            // Progress takes the bytes actually read, which may be fewer than asked for. A
            // negative read counts as 0.
            mProgressInfo.setBytesSent(Math.max(skipped, 0));
        } catch (IOException e) {
            // On a read error the progress is left unchanged.
            ZLogger.e(e.toString());
        }
    }

    protected void closeInputStream(BaseBinInputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            ZLogger.e(e.toString());
        }
    }

    protected void checkInputStream(BaseBinInputStream is) throws DfuException {
        if (is == null) {
            throw new DfuException("no image stream", DfuConstants.ERROR_NO_IMAGE);
        }
    }

    /**
     * Per-image state back to the start, after the device activated or reset.
     */
    protected void resetForNextImage() {
        mImageUpdateOffset = 0;
        mRemoteOtaFunctionInfo = 0;
        mImageSendOver = false;
    }

    protected void resetSpeedControl() {
        mSpeedControlStartTime = System.currentTimeMillis();
        // This is the baseline for speedControl(); the rate is measured from this time and byte
        // count.
        mSpeedControlStartBytes = mProgressInfo.getBytesSent();
    }

    /**
     * Waits while the device reports busy (opcode 8), then keeps the rate at
     * DfuConfig.getControlSpeed() KB/s when speed control is on.
     */
    protected void speedControl() {
        synchronized (mRemoteBusyLock) {
            // The busy wait is capped at 10 s in all. Each wait wakes at least once a second to
            // recheck.
            long end = System.currentTimeMillis() + 10000;
            while (mRemoteBusy && !mAborted && System.currentTimeMillis() < end) {
                try {
                    mRemoteBusyLock.wait(1000);
                } catch (InterruptedException e) {
                    ZLogger.e(e.toString());
                    break;
                }
            }
        }
        int speed = mDfuConfig.getControlSpeed();
        if (!mDfuConfig.isSpeedControlEnabled() || speed <= 0) {
            return;
        }
        // KB/s is about bytes per ms
        long due = mSpeedControlStartTime + (mProgressInfo.getBytesSent() - mSpeedControlStartBytes) / speed;
        // For example, 20480 bytes sent at speed 20 are due 1024 ms after resetSpeedControl(). If
        // 900 ms have passed, the sleep is 124 ms.
        long delay = due - System.currentTimeMillis();
        if (delay > 0) {
            try {
                // abort() does not wake this sleep, so each pause is capped at 1 s.
                Thread.sleep(Math.min(delay, 1000));
            } catch (InterruptedException e) {
                ZLogger.e(e.toString());
            }
        }
    }

    protected void setMaxBufferCheckSize(int size) {
        mCurrentMaxBufferSize = size;
    }

    protected void setBufferCheckMtuSize(int size) {
        mBufferCheckMtuSize = size;
    }

    protected short calculateCrc(byte[] buffer, int length) {
        // The short cast keeps the 16 bits, so values above 0x7FFF become negative. For example,
        // 0x29B1 stays 10673, but 0xFFFF becomes -1.
        return (short) CRC16.calcCrc16(buffer, 0, length);
    }
}
