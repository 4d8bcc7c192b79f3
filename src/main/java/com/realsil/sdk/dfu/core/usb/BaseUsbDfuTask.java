/*
 * Base for USB firmware-upgrade tasks. It owns the shared USB port and turns the port's state and
 * data callbacks into flag-and-lock pairs that the worker thread waits on. Connect waits are
 * released through connectLock and connected, command replies through readLock, readDone and
 * receivedBytes, and the final result through otaLock and otaFinished. Image loading picks the
 * current and next bin stream from the loaded list and sets up both the inherited progress record
 * and a separate USB progress record from it. abort() marks the task aborted, releases resources
 * and wakes the connect and OTA waiters so a blocked worker can return.
 */
package com.realsil.sdk.dfu.core.usb;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.core.BaseDfuTask;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseUsbDfuTask extends BaseDfuTask {

    /**
     * Progress sent to the USB progress callback. It is replaced on each initialize() and created
     * lazily if it is read earlier.
     */
    protected DfuProgressInfo mProgressInfo;
    /**
     * Set true only by the completion event and false by the CRC-error event. The waiter reads it
     * under otaLock.
     */
    protected boolean otaFinished;

    protected Object otaLock = new Object();

    protected UsbPortImpl usbPort;

    /**
     * One callback instance installed on the port. It runs on the port's thread and passes results
     * to the worker by setting a flag and then notifying the matching lock.
     */
    private UsbPortCallback portCallback = new UsbPortCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            // wake up a pending connect on both of these states; 768 makes the link ready (514)
            if (state == UsbPort.STATE_CONNECTED) {
                setState(514);
                synchronized (connectLock) {
                    connected = true;
                    connectLock.notifyAll();
                }
            } else if (state == UsbPort.STATE_DISCONNECTED) {
                // A disconnect also sets connected, so a connect() blocked on connectLock wakes at
                // once instead of waiting out its timeout.
                setState(0);
                synchronized (connectLock) {
                    connected = true;
                    connectLock.notifyAll();
                }
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            super.onDataReceived(data);
            // Packets that fail to parse are dropped, so any pending read keeps waiting until its
            // timeout.
            UsbRxPacket packet = UsbRxPacket.parse(data);
            if (packet == null) {
                return;
            }
            switch (packet.type) {
                // This reply and any unrecognised packet type are both stored whole, not just
                // their payload, as the answer to the pending requestResponse.
                case UsbDfuProfile.Event.REPORT_BULK_BUFFER_SIZE: {
                    receivedBytes = data;
                    synchronized (readLock) {
                        readDone = true;
                        readLock.notifyAll();
                    }
                    break;
                }
                // A good CRC changes no state here; only REPORT_DFU_COMPLETE sets otaFinished.
                case UsbDfuProfile.Event.REPORT_CRC_RESULT_OK:
                    break;
                case UsbDfuProfile.Event.REPORT_CRC_RESULT_ERROR: {
                    // errorCode is set before the notify so the woken waiter throws
                    // ERROR_VALIDATE_FAILED instead of treating the wake as a timeout.
                    errorCode = DfuConstants.ERROR_VALIDATE_FAILED;
                    synchronized (otaLock) {
                        otaFinished = false;
                        otaLock.notifyAll();
                    }
                    break;
                }
                case UsbDfuProfile.Event.REPORT_IMAGE_TRANS_LEN: {
                    // The payload holds the running byte count as a little-endian 32-bit int, e.g.
                    // bytes 00 10 00 00 give 4096. Payloads shorter than four bytes are ignored.
                    ByteBuffer buffer = ByteBuffer.wrap(packet.payload != null ? packet.payload : new byte[0]);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (buffer.remaining() >= 4) {
                        int bytesSent = buffer.getInt(0);
                        getUsbDfuProgressInfo().setBytesSent(bytesSent);
                        notifyProgress();
                    }
                    break;
                }
                case UsbDfuProfile.Event.REPORT_DFU_COMPLETE: {
                    // The USB progress is closed before the waiter is woken.
                    getUsbDfuProgressInfo().sendOver();
                    synchronized (otaLock) {
                        otaFinished = true;
                        otaLock.notifyAll();
                    }
                    break;
                }
                default: {
                    receivedBytes = data;
                    synchronized (readLock) {
                        readDone = true;
                        readLock.notifyAll();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Field initialisers of this class, portCallback and otaLock among them, have run before this
     * body, so getUsbPort() inside initialize() attaches a non-null callback.
     */
    public BaseUsbDfuTask(Context context, DfuConfig config, DfuThreadCallback callback) {
        super(context, config, callback);
        initialize();
    }

    /**
     * Never returns null, even when a port callback arrives before initialize() has created the
     * record.
     */
    public DfuProgressInfo getUsbDfuProgressInfo() {
        if (mProgressInfo == null) {
            mProgressInfo = new DfuProgressInfo();
        }
        return mProgressInfo;
    }

    @Override
    protected void initialize() {
        super.initialize();
        mProgressInfo = new DfuProgressInfo();
        otaFinished = false;
        deviceInfo = new OtaDeviceInfo(2);
        getUsbPort();
    }

    /**
     * The port comes from UsbPortImpl.getInstance, and the callback is attached only on the first
     * fetch. checkPreconditions attaches it again for that reason.
     */
    public UsbPortImpl getUsbPort(){
        if(usbPort == null){
            usbPort = UsbPortImpl.getInstance(mContext);
            usbPort.setPortCallback(portCallback);
        }
        return usbPort;
    }

    /**
     * Returns true in every case. When already idle it skips the abort-processing state and the
     * stop hook, but it still releases resources and wakes both waiters.
     */
    public boolean abort() {
        if (isIdle()) {
            ZLogger.d("already in idle state");
        } else {
            ZLogger.v("wait to abort");
            setState(DfuConstants.PROGRESS_ABORT_PROCESSING, true);
            // STOP_DFU goes out before the flag is set: once set, no command is sent.
            onAbortRequested();
            aborted = true;
        }

        releaseResources();

        // Waking both locks lets a worker blocked in connect() or startDfuAndWait re-check its
        // flags instead of sitting out the 32 s or 15 min timeout.
        synchronized (connectLock) {
            connectLock.notifyAll();
        }

        synchronized (otaLock) {
            otaLock.notifyAll();
        }

        onAborted();
        return true;
    }

    /**
     * Hook that runs before aborted is set; a subclass sends its stop command here.
     */
    protected void onAbortRequested() {

    }

    /**
     * Loads every image, sizes both progress records to the image count, then selects the current
     * image. Throws ERROR_NO_IMAGE when nothing loads.
     */
    protected void prepareImages() throws DfuException {

        // Release previous one
        closeStream(mCurBinInputStream);

        pendingImageInputStreams = BinFactory.loadImages(mFilePath,
                mSupportedImages, getConfig().getPrimaryIcType());

        if (pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0) {
            // There is no image bin file to be processed
            ZLogger.w("pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
            throw new DfuException("laod image file error", DfuConstants.ERROR_NO_IMAGE);
        }
        getOtaProgress().setMaxFileCount(pendingImageInputStreams.size());
        getUsbDfuProgressInfo().setMaxFileCount(pendingImageInputStreams.size());
        selectCurrentImage();
        prepared = true;
    }

    /**
     * An out-of-range index, e.g. 3 with 2 images, falls back to 0. The next stream is kept for
     * look-ahead and is null when the current image is the last.
     */
    protected void selectCurrentImage() {
        int size = getOtaProgress().getMaxFileCount();
        int index = getOtaProgress().getCurrentFileIndex();
        if (index < 0 || index >= size) {
            ZLogger.d("invalid mCurrentUploadImageFileIndex: " + index + ", reset to 0");
            index = 0;
        }

        getOtaProgress().setCurrentFileIndex(index);
        getUsbDfuProgressInfo().setCurrentFileIndex(index);

        mCurBinInputStream = pendingImageInputStreams.get(index);
        if (mCurBinInputStream != null) {
            ZLogger.d(String.format("mCurBinInputStream's binId=0x%04X", mCurBinInputStream.getBinId()));

            getOtaProgress().initialize(mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(),
                    mCurBinInputStream.remainSizeInBytes(),
                    getConfig().isThroughputEnabled());
            getUsbDfuProgressInfo().initialize(mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(),
                    mCurBinInputStream.remainSizeInBytes(),
                    getConfig().isThroughputEnabled());
        } else {
            ZLogger.w("mCurBinInputStream == null");
        }

        if ((index + 1) < size) {
            mNextBinInputStream = pendingImageInputStreams.get(index + 1);
        } else {
            mNextBinInputStream = null;
        }
    }

    /**
     * Skips the offset minus the 12 header bytes, floored at 0: an offset of 1036 skips 1024
     * bytes, and an offset of 8 skips 0. roundFlag picks between the two read overloads. Only the
     * inherited progress receives the skipped count, and an IOException leaves it unchanged.
     */
    protected void resumeImageAt(int offset, boolean roundFlag) {
        int bytesSkipped = 0;
        try {
            if (offset != 0) {
                int bytesToSkip = Math.max(offset - 12, 0);
                int imageSize = getOtaProgress().getImageSizeInBytes();
                if (roundFlag)
                    bytesSkipped = mCurBinInputStream.read(new byte[imageSize], bytesToSkip);
                else
                    bytesSkipped = mCurBinInputStream.read(new byte[imageSize], 0, bytesToSkip);
            }
            getOtaProgress().setBytesSent(bytesSkipped);
        } catch (IOException e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * Reports the USB progress record, not the inherited one.
     */
    protected void notifyProgress() {
        if (threadCallback != null) {
            threadCallback.onUsbProgressChanged(getUsbDfuProgressInfo());
        } else {
            ZLogger.d("no ThreadCallback registed ");
        }
    }

    // true when the error code does not carry the 0x800 mask bit
    protected boolean isRecoverable(int errorCode) {
        return (errorCode & DfuConstants.ERROR_MASK_CONNECTION) == 0;
    }

    /**
     * Returns 0 when ready. Otherwise it returns the code of the first failing check, tried in
     * this order: not initialised, empty path, wrong suffix, file missing. The port callback is
     * attached again first because the port instance is shared.
     */
    protected int checkPreconditions() {
        getUsbPort().setPortCallback(portCallback);
        if (!initialized) {
            ZLogger.w("DfuThread not initialized");
            return DfuConstants.ERROR_NOT_INITIALIZED;
        }

        if (TextUtils.isEmpty(mFilePath)) {
            ZLogger.w(true, "the file path string is null");
            return DfuConstants.ERROR_EMPTY_PATH;
        }

        final String suffix = FileUtils.getSuffix(mFilePath);

        if (!BinFactory.FILE_SUFFIX.equalsIgnoreCase(suffix)) {
            ZLogger.w(true, "the file suffix is not right");
            return DfuConstants.ERROR_INVALID_SUFFIX;
        }

        if (!FileUtils.exists(mFilePath)) {
            ZLogger.w(true, "the bin file not exist, path: " + mFilePath);
            return DfuConstants.ERROR_FILE_NOT_EXIST;
        }

        return 0;
    }

    protected boolean isNotAborted() {
        return !aborted;
    }

}
