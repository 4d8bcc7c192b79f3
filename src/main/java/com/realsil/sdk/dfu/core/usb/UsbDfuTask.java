/*
 * Runs a USB firmware upgrade on its own thread. It checks preconditions, connects, reads the bulk
 * buffer size and loads the images. It then sends START_DOWNLOAD, streams the current image in
 * bulk-buffer-sized packets, sends START_DFU and waits for the device's completion report. Control
 * commands go out through controlTransfer; the inherited port callback matches the replies and
 * wakes the waits here through readLock, connectLock and otaLock. performOtaFlow repeats the
 * connect, download and start cycle until the last image has completed or an error ends it, and
 * every error passes through terminateWithError.
 */
package com.realsil.sdk.dfu.core.usb;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * DFU task that upgrades a device over USB.
 * Elements:
 * DfuConfig
 * DfuThreadCallback
 * image bin file absolute path
 */
public class UsbDfuTask extends BaseUsbDfuTask implements UsbDfuProfile{

    private volatile byte[] pendingResponse = null;
    private volatile boolean sendInProgress = false;
    private volatile boolean transferDone = false;

    public UsbDfuTask(Context context, DfuThreadCallback callback, DfuConfig config){
        super(context,config,callback);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // checkPreconditions rejects a run until this is set.
        initialized = true;

        ZLogger.d("initialize success");
    }
    /**
     * Connects, then prepares the environment on the first pass or only re-selects the current
     * image on later passes. Returns false, after reporting ERROR_NO_IMAGE, when no stream is
     * current.
     */
    private boolean connectAndPrepare() throws DfuException {

        connectDevice(deviceAddress);

        // connect() returns early for an already-open device without going through the callback,
        // so the ready state is set here for both paths.
        setState(514);

        if (!environmentPrepared) {
            prepareOtaEnvironment();
        } else {
            //需要在ota开始前 选择现在开始升级的bin文件
            selectCurrentImage();
        }

        if (mCurBinInputStream == null) {
            notifyError(DfuConstants.ERROR_NO_IMAGE);
            return false;
        }

        return true;
    }

    /**
     * Any unexpected exception is reported as error 0. If the state is still abort-processing when
     * the flow ends, the aborted state is reported last.
     */
    @Override
    public void run() {
        super.run();
        try {
            setName("UsbDfuTask");
            ZLogger.i("UsbDfuTask running...");

            int errorCode = checkPreconditions();

            if (errorCode != 0) {
                notifyError(errorCode);
                return;
            }

            notifyState(DfuConstants.PROGRESS_STARTED);

            deviceAddress = savedAddress;
            // workModeFlag is true for every mode other than normal function.
            workModeFlag = otaWorkMode != DfuConstants.OTA_MODE_NORMAL_FUNCTION;

            performOtaFlow();

            closeStream(mCurBinInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            notifyError(0);
        }

        ZLogger.d(true, "DfuThread stopped");

        if (otaState == DfuConstants.PROGRESS_ABORT_PROCESSING) {
            notifyState(DfuConstants.PROGRESS_ABORTED);
        }
    }

    /**
     * Ends with true only after the last image completes. ERROR_ABORTED and ERROR_NO_IMAGE end the
     * flow at once. Any other error is retried after 1 s only when it is the first failure, the
     * mode is normal function and the error carries the connection mask bit. Every other failure
     * sends an exception reset and ends the task.
     */
    private boolean performOtaFlow() {
        int failureNumber = 0;
        boolean result = false;

        do {

            if (isNotAborted()) {
                // do nothing
            } else {
                terminateWithError(DfuConstants.ERROR_ABORTED, true);
                return false;
            }

            try {

                if(!connectAndPrepare()) return result;

                if(!prepareDownload()) {
                    return result;
                }

                // After the last image this sum becomes the active image size; the branch for
                // further images clears it.
                totalBytesSent += getOtaProgress().getBytesSent();

                if (getOtaProgress().isLastImageFile()) {
                    ZLogger.d("no pendding image file to upload.");

                    getOtaProgress().setActiveImageSize(totalBytesSent);
                    //handle start dfu
                    startDfuAndWait();

                    notifyState(DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS);

                    result = true;
                } else {
                    ZLogger.d("has pendding image file to upload");
                    totalBytesSent = 0;
                    // Need to upload  more than one image for this ic type, so treat it as another ota processing
                    deviceAddress = savedAddress;
                    workModeFlag = otaWorkMode != DfuConstants.OTA_MODE_NORMAL_FUNCTION;

                    // send startDFU
                    startDfuAndWait();
                }
            } catch (DfuException e) {
                ZLogger.e(DfuConstants.parseOtaState(otaState) + ", " + e.toString());
                int errorNumber = e.getErrorNumber();
                // An abort also sends an exception reset to the device; a missing image does not.
                if (errorNumber == DfuConstants.ERROR_ABORTED) {
                    terminateWithError(errorNumber, true);
                    return result;
                } else if (errorNumber == DfuConstants.ERROR_NO_IMAGE) {
                    terminateWithError(errorNumber, false);
                    return result;
                }

                // A second failure, a non-normal mode or an error without the connection bit ends
                // the task. Only a first failure with that bit, in normal mode, drops the
                // connection and loops again.
                failureNumber++;
                if (otaWorkMode != DfuConstants.OTA_MODE_NORMAL_FUNCTION
                        || failureNumber >= 2
                        || isRecoverable(errorNumber)) {
                    sendExceptionReset();
                    // break directly
                    if (otaWorkMode == DfuConstants.OTA_MODE_NORMAL_FUNCTION) {
                        // In normal mode the disconnect hook runs before the error is reported.
                        onDisconnected();
                    }
                    terminateWithError(errorNumber, false);
                    return result;
                } else {
                    terminateConnection(errorNumber);
                }
            }

            // One-second pause before the next cycle, whether a further image is pending or the
            // connection was dropped for a retry.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } while (!result);

        return result;
    }

    /**
     * Sends start dfu and waits until the device reports the ota result.
     */
    private void startDfuAndWait() throws DfuException {
        notifyState(DfuConstants.PROGRESS_START_DFU_PROCESS);

        // Cleared before the send so that only a completion reported after this START_DFU counts.
        otaFinished = false;
        sendStartDfu();

        try {
            synchronized (otaLock) {
                // Skipped when the result (or an abort) came first; otherwise the port callback
                // or abort() wakes it, or it ends after 15 min.
                if (!otaFinished && errorCode == 0 && !aborted) otaLock.wait(900000L);//15min
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (otaFinished) {
            ZLogger.d("usb ota finished");
        } else {
            if (errorCode != 0) {
                throw new DfuException("start dfu failed", errorCode);
            }

            ZLogger.w("wait usb ota timeout");
            throw new DfuException("start dfu failed", DfuConstants.ERROR_ABORTED);
        }
    }

    @Override
    public boolean activeImage(boolean autoReset) {
        ZLogger.d("not support");
        return false;
    }

    /**
     * Waits 1.5 s, reads the bulk buffer size, then loads the images. environmentPrepared turns
     * true only when every step succeeds, so a failure here repeats the full preparation on the
     * next cycle.
     */
    private void prepareOtaEnvironment() throws DfuException {
        environmentPrepared = false;

        notifyState(DfuConstants.PROGRESS_PREPARE_OTA_ENVIRONMENT);

        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        deviceInfo = new OtaDeviceInfo(2);

        readBulkBufferSize();

        prepareImages();

        if (pendingImageInputStreams != null && pendingImageInputStreams.size() > 0) {
            for (BaseBinInputStream inputStream : pendingImageInputStreams) {
                inputStream.getImageSize();
            }
        }

        environmentPrepared = true;

        ZLogger.d("Ota Environment prepared.");
    }

    /**
     * Runs up to two rounds of three tries each, so at most six connect attempts. ERROR_ABORTED
     * from either round is rethrown unchanged; any other code is thrown only after the second
     * round fails.
     */
    private void connectDevice(String address) throws DfuException {
        // Connect to device
        if (aborted)
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);

        notifyState(DfuConstants.PROGRESS_REMOTE_CONNECTING);

        final int MAX_CONNECTION_TRY_NUMBER = 3;
        int errorNumber = connectWithRetry(address, MAX_CONNECTION_TRY_NUMBER);
        if (errorNumber != 0) {
            if (errorNumber == DfuConstants.ERROR_ABORTED) {
                throw new DfuException("aborted, connectRemoteDevice failed", errorNumber);
            }

            errorNumber = connectWithRetry(address, MAX_CONNECTION_TRY_NUMBER);
            if (errorNumber != 0) {
                if (errorNumber == DfuConstants.ERROR_ABORTED) {
                    throw new DfuException("aborted, connectRemoteDevice failed", errorNumber);
                } else {
                    throw new DfuException("connectRemoteDevice failed", errorNumber);
                }
            }
        }
    }

    /**
     * Returns 0 on the first success, or the last error after maxRetries failures, each followed
     * by a 1.6 s pause. It returns ERROR_ABORTED once aborted is set, even before the first
     * attempt.
     */
    private int connectWithRetry(String address, int maxRetries) {
        int tryNumber = 0;
        int errorNumber = 0;
        while (isNotAborted()) {
            errorNumber = connect(address);
            if (errorNumber != 0) {
                // An error whose bits outside the connection mask equal 0x85 skips disconnect();
                // every other error closes the port first.
                if ((errorNumber & ~DfuConstants.ERROR_MASK_CONNECTION) == 0x85) {
                    ZLogger.w(true, "connect fail with GATT_ERROR, do not need disconnect");
                } else {
                    disconnect();
                }
                // The state is set to 1280 after every failed attempt, and disconnect() treats
                // that state as already disconnected.
                setState(1280);

                // wait a few seconds for reconnection
                try {
                    Thread.sleep(1600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                tryNumber++;
                if (tryNumber >= maxRetries) {
                    return errorNumber;
                }
            } else {
                return 0;
            }
        }
        return DfuConstants.ERROR_ABORTED;
    }

    /**
     * Sends START_DOWNLOAD, reloads and skips ahead when the progress and the resume offset
     * disagree, then streams the current image. Returns false only when the task is already
     * aborted; every other failure throws.
     */
    private boolean prepareDownload() throws DfuException {
        if (!isNotAborted()) {
            terminateWithError(DfuConstants.ERROR_ABORTED, true);
            return false;
        }

        notifyState(DfuConstants.PROGRESS_USB_START_DOWNLOAD);

        ZLogger.v(true, String.format("mOtaWorkMode=%s, ICType=%s",
                DfuConstants.parseOtaMode(otaWorkMode),
                DfuConstants.parseIcType(getOtaDeviceInfo().icType)));

        ZLogger.v(getOtaProgress().toString());

        sendStartDownload();

        // E.g. 0 bytes sent with an imageUpdateOffset of 1036 reloads the images and skips 1024
        // bytes of the current one.
        if (getOtaProgress().getBytesSent() != imageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            prepared = false;
            prepareImages();
            resumeImageAt(imageUpdateOffset, false);
        }

        getOtaProgress().start();

        uploadFirmwareImage(mCurBinInputStream);

        getOtaProgress().sendOver();
        return true;
    }

    /**
     * The reply is the whole packet. The first four payload bytes, little-endian, give
     * bulkBufferSize, e.g. 00 02 00 00 gives 512. A short or unparsable reply keeps the previous
     * value and still returns true.
     */
    private boolean readBulkBufferSize() throws DfuException {
        if (aborted)
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);

        byte opcode;
        opcode = Dfu.OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE;

        ZLogger.d(true, String.format(Locale.US, "<< OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE (0x%02X)", opcode));
        byte[] rep = requestResponse(opcode);

        if (rep == null) {
            ZLogger.e("readBulkBufferSize failed");
            throw new DfuException("readBulkBufferSize failed", DfuConstants.ERROR_READ_DEVICE_INFO);
        } else {
            //byteArray2Int
            UsbRxPacket rxPacket = UsbRxPacket.parse(rep);
            if (rxPacket != null){
                ByteBuffer bb = ByteBuffer.wrap(rxPacket.payload != null ? rxPacket.payload : new byte[0]);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                if(bb.remaining() >= 4){
                    bulkBufferSize = bb.getInt(0);
                    ZLogger.d("MAX_PACKET_SIZE="+bulkBufferSize);
                }
            }
        }

        return true;
    }

    @Override
    protected void onAbortRequested() {
        super.onAbortRequested();
        sendStopDfu();
    }

    private void sendStopDfu() {
        try {
            ZLogger.v(true, String.format("<< OPCODE_DFU_CMD_STOP_DFU(0x%04X)", Dfu.OPCODE_DFU_CMD_STOP_DFU));
            ZLogger.d(String.format("stop dfu : %b", sendControlCommand(Dfu.OPCODE_DFU_CMD_STOP_DFU, null)));

        } catch (DfuException e) {
            // just ignore this error
            ZLogger.e("Send OPCODE_DFU_CMD_STOP_DFU failed, ignore it, errorcode= " + e.getErrorNumber());
            // A failed stop is logged and errorCode cleared, so it does not become the task's
            // error.
            errorCode = 0;
        }
    }

    /**
     * Best-effort, because it runs inside error handling, where a second exception would replace
     * the error being reported.
     */
    private void sendExceptionReset() {
        try {
            ZLogger.v(true, String.format("<< OPCODE_DFU_CMD_EXCEPTION(0x%04X)", Dfu.OPCODE_DFU_CMD_EXCEPTION));
            ZLogger.d(String.format("reset system : %b", sendControlCommand(Dfu.OPCODE_DFU_CMD_EXCEPTION, null)));
        } catch (DfuException e) {
            // just ignore this error
            ZLogger.e("Send OPCODE_DFU_CMD_EXCEPTION failed, ignore it, errorcode= " + e.getErrorNumber());
            errorCode = 0;
        }
    }

    private void sendStartDownload() throws DfuException {
        ZLogger.v(true, String.format("<< OPCODE_DFU_CMD_START_DOWNLOAD(0x%04X)", Dfu.OPCODE_DFU_CMD_START_DOWNLOAD));
        boolean result = sendControlCommand(Dfu.OPCODE_DFU_CMD_START_DOWNLOAD, null);
        ZLogger.d(String.format("start download : %b", result));
        if (!result) {
            throw new DfuException("start download failed", DfuConstants.ERROR_COMMAND_NOT_STARTED);
        }
    }

    private void sendStartDfu() throws DfuException {
        ZLogger.d(true, String.format(Locale.US, "<< OPCODE_DFU_CMD_START_DFU(0x%04X)", Dfu.OPCODE_DFU_CMD_START_DFU));
        boolean result = sendControlCommand(Dfu.OPCODE_DFU_CMD_START_DFU, null);
        ZLogger.v(String.format("start dfu : %b", result));
        if (!result) {
            throw new DfuException("start dfu failed", DfuConstants.ERROR_COMMAND_NOT_STARTED);
        }
    }

    /**
     * Streams the image in packets of bulkBufferSize bytes. The first packet is the 12-byte header
     * followed by image data, and later packets are read straight into the buffer. The loop
     * returns once a read yields no bytes and the progress says the file has been sent over; a
     * non-positive count before that throws ERROR_READ_FILE.
     */
    private void uploadFirmwareImage(BaseBinInputStream srcStream) throws DfuException {

        ZLogger.d(String.format(Locale.US, "uploadFirmwareImage: %s", DfuConstants.parseOtaMode(otaWorkMode)));

        errorCode = 0;
        uploadDone = false;

        // bulkBufferSize must already come from readBulkBufferSize and be at least 12, or the
        // first packet's data array has a negative size and its construction throws.
        final byte[] firmwareBuffer = new byte[bulkBufferSize];
        int bytesRead = 0;

        boolean first = true;
        while (!uploadDone) {
            // in case of abort dfu
            if (aborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            } else {
                // start caculate the uploading speed
                if (throttle != null) {
                    throttle.start();
                }
            }
            ZLogger.v(getOtaProgress().toString());
            try {
                if (first) {
                    first = false;
                    // With bulkBufferSize 512, the header fills bytes 0 to 11 and up to 500 image
                    // bytes follow, so a full first packet is 512 bytes. An empty read still sends
                    // the 12 header bytes.
                    System.arraycopy(srcStream.getHeaderBuf(), 0, firmwareBuffer, 0, 12);
                    byte[] buf = new byte[firmwareBuffer.length - 12];

                    bytesRead = srcStream.read(buf, buf.length);
                    if(bytesRead > 0){
                        System.arraycopy(buf, 0, firmwareBuffer, 12, bytesRead);
                        bytesRead += 12;

                    }else{
                        bytesRead = 12;
                    }

                    ZLogger.v("buffer 2:"+ DataConverter.bytes2Hex(firmwareBuffer));

                    // count the 12 header bytes and reset the sent counter
                    getOtaProgress().addImageSizeInBytes(12);
                    getOtaProgress().setBytesSent(0);

                } else {
                    bytesRead = srcStream.read(firmwareBuffer, firmwareBuffer.length);
                }

                // Near the end the packet is cut to what the progress says remains, e.g. 300 bytes
                // left with a 512-byte buffer sends 300 bytes. When nothing remains this gives 0,
                // which ends the loop below.
                if (getOtaProgress().getRemainSizeInBytes() < bulkBufferSize) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    bytesRead = getOtaProgress().getRemainSizeInBytes();
                }

                if (bytesRead <= 0) {
                    if (getOtaProgress().isFileSendOver()) {
                        ZLogger.i("image file has already been send over");
                        return;
                    } else {
                        // Something is wrong
                        ZLogger.e("Error while reading file with size: " + bytesRead);
                        throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
                    }
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
            }
            //send packet
            if (writeBulkPacket(firmwareBuffer, bytesRead, false)) {
                // Calculate the new total progress
                getOtaProgress().addBytesSent(bytesRead);
                onPacketSent();
            }

            if (throttle != null) {
                throttle.block();
            }
        }
    }

    private void notifyError(int error) {
        terminateWithError(error, false);
    }

    /**
     * An abort overrides any other code, and the processing-error state is set only for non-abort
     * errors. The stream is closed and the port disconnected before the callback hears the code.
     * aborted is set last, so every later step in this run stops.
     */
    private void terminateWithError(int error, boolean sendReset) {
        if (aborted) {
            error = DfuConstants.ERROR_ABORTED;
        }

        if (error != DfuConstants.ERROR_ABORTED)
            setState(DfuConstants.PROGRESS_PROCESSING_ERROR, true);

        ZLogger.d(true, String.format("error = 0x%04X", error));

        if (sendReset) {
            sendExceptionReset();
        }

        closeStream(mCurBinInputStream);

        terminateConnection(error);

        if (threadCallback != null)
            threadCallback.onError(error);

        aborted = true;
    }

    /**
     * errorCode is only logged; the port is disconnected in every case.
     */
    private void terminateConnection(int errorCode) {
        ZLogger.d(true, String.format("terminateConnection, error = 0x%04X", errorCode));
        getUsbPort().disconnect();
    }

    /**
     * Returns early when the connection state is 0 or 1280. Otherwise it sets 1024, closes the
     * port and runs the disconnect hook.
     */
    private void disconnect() {
        if (connectionState == 0
                || connectionState == 1280) {
            ZLogger.d(true, "already disconnect");
            return;
        }

        if (usbPort != null) {
            setState(1024);
            ZLogger.d(true, "disconnect()");

            usbPort.disconnect();

            onDisconnected();
        } else {
            ZLogger.d(true, "gatt == null");
            setState(0);
        }
    }

    /**
     * Clears connected and errorCode, starts the port connect and waits at most 32 s on
     * connectLock, which the port callback can end early. Returns 0, ERROR_INTERRUPTED,
     * ERROR_CONNECTION_TIMEOUT when no state callback came, or ERROR_CONNECTED_NOT_READY when the
     * wake left a state other than 514.
     */
    private int connect(String deviceAddress) {
        setState(256);
        errorCode = 0;
        connected = false;
        ZLogger.d(true, "Connecting to device..." + deviceAddress);

        // An already-open device counts as connected with no wait.
        if(getUsbPort().connect(deviceAddress) == UsbPortImpl.ERR_DEVICE_ALREADY_OPEN){
            ZLogger.d("already connected");
            return 0;
        }else {
            try {
                synchronized (connectLock) {
                    while (!connected && errorCode == 0) {
                        ZLogger.d(true, "wait for connect gatt for 32000 ms");

                        // The break makes this a single wait. A wake from abort() with no state
                        // change therefore leaves connected false and is reported as a timeout.
                        connectLock.wait(32000L);
                        break;
                    }
                }
            } catch (final InterruptedException e) {
                ZLogger.e("Sleeping interrupted : " + e.toString());
                errorCode = DfuConstants.ERROR_INTERRUPTED;
            }

            // if user abort, do not return with connect_error
            if (errorCode == 0) {
                if (!connected) {
                    ZLogger.w("wait for connect, but can not connect with no callback");
                    // connect time out
                    errorCode = DfuConstants.ERROR_CONNECTION_TIMEOUT;
                } else if (connectionState != 514) {
                    ZLogger.w("connect with some error, please check. mConnectionState=" + connectionState);
                    // connect with some error
                    errorCode = DfuConstants.ERROR_CONNECTED_NOT_READY;
                }
            }
        }

        if (errorCode == 0) {
            ZLogger.v(true, "connected the RCU which going to upgrade");
        }
        return errorCode;
    }

    /**
     * Sends a control request with no data and waits at most 15 s on readLock for the port
     * callback's reply. Returns null when the request is not sent and otherwise the raw packet
     * bytes. Throws on interrupt or when no reply arrived; the wait is skipped unless the state is
     * 514, which ends in ERROR_NO_CALLBACK unless the reply is already in.
     */
    private byte[] requestResponse(int type) throws DfuException {
        errorCode = 0;
        receivedBytes = null;
        readDone = false;
        if (!getUsbPort().controlTransfer(type, null)) {
            return null;
        }

        synchronized (readLock) {
            try {
                while (errorCode == 0
                        && !readDone
                        && connectionState == 514) {
                    readLock.wait(15000L);
                    break;
                }
            } catch (InterruptedException e) {
                // Sleeping interrupted
                ZLogger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                errorCode = DfuConstants.ERROR_INTERRUPTED;
            }
        }

        if (errorCode == 0 && !readDone) {
            // no read callback received
            ZLogger.d(true, "read value but no callback");
            errorCode = DfuConstants.ERROR_NO_CALLBACK;
        }

        if (errorCode != 0) {
            throw new DfuException("Error while send command", errorCode);
        }

        return receivedBytes;
    }

    /**
     * Sends size bytes of value by bulk transfer and returns true on success. A nonzero errorCode
     * at the end of a pass makes it throw, whether a failed transfer set it or the port callback
     * set it earlier. With noResponse true, the first pass skips the abort check.
     */
    private boolean writeBulkPacket(byte[] value, int size, boolean noResponse) throws DfuException {

        if (!noResponse && aborted)
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);

        if (value == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return false;
        }

        pendingResponse = null;
        resend = true;
        int triedNumber = 0;
        boolean result = false;

        while (resend) {
            // commandSent is true only after the last transfer succeeded.
            commandSent = false;

            if (triedNumber > 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (aborted)
                    throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);

            }

            // send data to target ic
            result = getUsbPort().bulkTransfer(value, size);
            if (!result) {
                ZLogger.w("writePacket failed");
                errorCode = DfuConstants.ERROR_WRITE_NOT_STARTED;
                resend = true;

                result = false;
            } else {
                commandSent = true;
                resend = false;
            }

            if (errorCode == 0
                    && triedNumber > 3) {
                ZLogger.e("send command reach max try time");
                errorCode = DfuConstants.ERROR_TOO_MANY_RETRIES;
            } else {
                triedNumber++;
            }

            if (errorCode != 0) {
                throw new DfuException("Error while send command", errorCode);
            }
        }

        return result;
    }

    /**
     * Follows the same pass structure as writeBulkPacket, but uses controlTransfer with the opcode
     * and optional data. It returns true once a transfer succeeds and errorCode is still 0, and it
     * refuses to send once aborted is set.
     */
    private boolean sendControlCommand(int opcode, byte[] value) throws DfuException {

        if (aborted)
            throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);

        pendingResponse = null;
        commandSent = false;
        int triedNumber = 0;
        boolean result = false;

        while (!commandSent) {
            commandSent = false;

            if (triedNumber > 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (aborted)
                    throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }

            result = getUsbPort().controlTransfer(opcode, value);
            if (!result) {
                ZLogger.w("writePacket failed");
                errorCode = DfuConstants.ERROR_WRITE_NOT_STARTED;
                resend = true;

                result = false;
            } else {
                commandSent = true;
                resend = false;
            }

            if (errorCode == 0
                    && triedNumber > 3) {
                ZLogger.e("send command reach max try time");
                errorCode = DfuConstants.ERROR_TOO_MANY_RETRIES;
            } else {
                triedNumber++;
            }

            if (errorCode != 0) {
                throw new DfuException("Error while send command", errorCode);
            }
        }
        return result;
    }

}
