package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.SppTransportLayer;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.core.BaseDfuThread;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;

/**
 * Update over SPP (RFCOMM) to a BBPro headset. The update rides on the headset's SPP link (the
 * bbpro {@link SppTransportLayer}, shared with BeeProManager) as commands of the headset
 * protocol's OTA module, each acked by the headset:
 * <pre>
 *   1536 OTA device info  -> event 1536: device-info bytes (OtaDeviceInfo layout)
 *   1537 control point    params = the command of the GATT control point (01 START_DFU + header,
 *                         02 RECEIVE_FW_IMAGE id offset, 03 VALIDATE_FW_IMAGE id, 04 ACTIVE_IMAGE_RESET)
 *                         -> event 1537: the notification 10 opcode status (for 01 and 03)
 *   1538 image data       params = the next packet of the image payload
 * </pre>
 * {@link #connectDevice(String, boolean, int)} opens the link and reads the device info (state
 * 512); {@link #startOtaProcess(DfuConfig)} sends every image of the file, validates each, and
 * activates them with one ACTIVE_IMAGE_RESET.
 */
public class SppDfuAdapter extends TaskDfuAdapter<SppDfuAdapter.SppDfuTask> {
    /**
     * The opcodes go little-endian in the first two payload bytes: 1536 is sent as 00 06, 1538 as
     * 02 06.
     */
    public static final int OPCODE_OTA_DEVICE_INFO = 1536;
    public static final int OPCODE_OTA_CONTROL_POINT = 1537;
    public static final int OPCODE_OTA_DATA = 1538;
    /** the link could not be opened or dropped */
    public static final int ERROR_CONNECTION = 0x800;

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile SppDfuAdapter sInstance;

    private final BluetoothAdapter mBluetoothAdapter;
    private final SppTransportLayer mTransport = SppTransportLayer.getInstance();
    private volatile String mAddress;
    private volatile int mRetryTimes;

    public static SppDfuAdapter getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SppDfuAdapter.class) {
                if (sInstance == null) {
                    sInstance = new SppDfuAdapter(context);
                }
            }
        }
        return sInstance;
    }

    private SppDfuAdapter(Context context) {
        super(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @param bond       create a bond first when there is none
     * @param retryTimes attempts to open the link
     * @return false when an update is running or the address is invalid
     */
    public boolean connectDevice(String address, boolean bond, int retryTimes) {
        if (isOtaProcessing()) {
            ZLogger.w("update in progress, connect refused");
            return false;
        }
        BluetoothDevice device;
        try {
            // An address that is not a valid Bluetooth address throws, and that case returns false
            // here.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            ZLogger.e(e.toString());
            return false;
        }
        if (bond && device.getBondState() == BluetoothDevice.BOND_NONE) {
            ZLogger.d("createBond: " + device.createBond());
        }
        mAddress = address;
        mRetryTimes = Math.max(retryTimes, 1);
        mOtaDeviceInfo = null;
        // Registered before the attempt so that its state events reach this adapter.
        mTransport.register(mTransportCallback);
        notifyStateChanged(STATE_CONNECTING);
        // Returns true even when the first attempt fails at once. That failure arrives as an error
        // and STATE_CONNECTION_LOST.
        openLink();
        return true;
    }

    /**
     * One attempt; an open link (the headset's one SPP link) is used as it is when it is to this
     * device, a link to another device fails the attempt.
     */
    private void openLink() {
        // The count drops before each attempt, as in DfuHelper.
        mRetryTimes--;
        int linkState = mTransport.getState();
        // Checked first, so a link to another device is never replaced.
        if (isLinkToOther(mTransport, mAddress)) {
            ZLogger.w("the SPP link is to another device: " + mTransport.getDevice());
            onConnectionFailed();
        } else if (linkState == SppTransportLayer.STATE_CONNECTED) {
            requestDeviceInfo();
        } else if (linkState == SppTransportLayer.STATE_DISCONNECTED
                && !mTransport.connect(mBluetoothAdapter.getRemoteDevice(mAddress), null)) {
            onConnectionFailed();
        }
    }

    /**
     * The one SPP link is up or opening to another device than address.
     */
    static boolean isLinkToOther(SppTransportLayer transport, String address) {
        BluetoothDevice device = transport.getDevice();
        // A link that is up with no known device also counts as another device.
        return transport.getState() != SppTransportLayer.STATE_DISCONNECTED
                && (device == null || !device.getAddress().equalsIgnoreCase(address));
    }

    private void requestDeviceInfo() {
        // Only the opcode is sent, as 00 06, with no parameters.
        if (!mTransport.sendCmd(new byte[]{(byte) OPCODE_OTA_DEVICE_INFO, (byte) (OPCODE_OTA_DEVICE_INFO >> 8)})) {
            onConnectionFailed();
        }
    }

    private void onConnectionFailed() {
        notifyError(ERROR_TYPE_CONNECTION, ERROR_CONNECTION);
        notifyStateChanged(STATE_CONNECTION_LOST);
    }

    private final TransportLayerCallback mTransportCallback = new TransportLayerCallback() {
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, boolean connected, int newState) {
            // read before the task hears of it: a failing task sets the state back to idle
            int state = mState;
            // Local copy, so a task replaced or cleared meanwhile is not used halfway.
            SppDfuTask task = mDfuTask;
            if (task != null) {
                task.onLinkChanged(connected);
            }
            // These branches use the live state. The last one uses the state read before the task
            // reacted.
            if (connected && mState == STATE_CONNECTING) {
                requestDeviceInfo();
            } else if (!connected && mState == STATE_CONNECTING) {
                if (mRetryTimes > 0) {
                    openLink();
                } else {
                    onConnectionFailed();
                }
            } else if (!connected && (state == STATE_PREPARED || state == STATE_OTA_PROCESSING)) {
                notifyStateChanged(STATE_CONNECTION_LOST);
            }
        }

        @Override
        public void onAckReceive(AckPacket packet) {
            SppDfuTask task = mDfuTask;
            if (task != null) {
                task.onAck(packet);
            }
            // A refused device-info command while connecting means this device takes no update
            // over SPP.
            if (packet.getToAckId() == OPCODE_OTA_DEVICE_INFO && packet.getStatus() != 0
                    && mState == STATE_CONNECTING) {
                ZLogger.w("no update over SPP on this device, status=" + packet.getStatus());
                onConnectionFailed();
            }
        }

        @Override
        public void onDataReceive(TransportLayerPacket packet) {
            SppDfuTask task = mDfuTask;
            if (task != null) {
                task.onEvent(packet);
            }
            // Only while connecting. The task's own device-info reads happen in
            // STATE_OTA_PROCESSING and are left to the task.
            if (packet.getOpcode() == OPCODE_OTA_DEVICE_INFO && mState == STATE_CONNECTING) {
                OtaDeviceInfo info = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_CLASSIC);
                info.parse(packet.getParameters());
                mOtaDeviceInfo = info;
                ZLogger.d(info.toString());
                notifyTargetInfoChanged(info);
                notifyStateChanged(STATE_PREPARED);
            }
        }
    };

    @Override
    public boolean startOtaProcess(DfuConfig config) {
        if (config == null || mOtaDeviceInfo == null || isOtaProcessing()) {
            ZLogger.w("start refused: no device info or an update is running");
            return false;
        }
        // Registered again because disconnect may have removed the callback, and the task only
        // hears the link through it.
        mTransport.register(mTransportCallback);
        mState = STATE_OTA_PROCESSING;
        mTaskProcessState = 0;
        SppDfuTask task = new SppDfuTask(mContext, config, mThreadCallback, mTransport);
        // This is only the first info; the task reads it again before sending.
        task.setOtaDeviceInfo(mOtaDeviceInfo);
        mDfuTask = task;
        task.start();
        return true;
    }

    /**
     * Forgets the device; the SPP link belongs to the headset connection and stays.
     */
    @Override
    public void disconnect() {
        int state = mState;
        // The link itself is not closed.
        mTransport.unregister(mTransportCallback);
        super.disconnect();
        if (state == STATE_PREPARED) {
            notifyStateChanged(STATE_DISCONNECTED);
        } else if (state == STATE_CONNECTING) {
            notifyStateChanged(STATE_IDLE);
        }
    }

    /**
     * The update task: the GATT task's command set and image streams over the SPP link.
     */
    static class SppDfuTask extends BaseDfuThread {
        private final SppTransportLayer mTransport;
        /**
         * -1 means no command is waiting. Opcodes are never negative, so no ack matches it.
         */
        private volatile int mAwaitedOpcode = -1;
        private volatile int mAckStatus;

        SppDfuTask(Context context, DfuConfig config, DfuThreadCallback callback, SppTransportLayer transport) {
            super(context, config, callback);
            mTransport = transport;
        }

        @Override
        protected void initialize() {
            super.initialize();
            // The task starts as connected only when the link is up and to this device.
            mConnectionState = mTransport.getState() == SppTransportLayer.STATE_CONNECTED
                    && !isLinkToOther(mTransport, mDeviceAddress) ? 514 : 0;
            initialized = true;
        }

        @Override
        public void run() {
            super.run();
            setName("SppDfuTask");
            int result = checkEnvironment();
            if (result != 0) {
                fail(result);
                return;
            }
            notifyStateChanged(DfuConstants.PROGRESS_STARTED);
            try {
                openLink();
                readDeviceInfo();
                loadImageFiles();
                notifyStateChanged(DfuConstants.PROGRESS_START_DFU_PROCESS);
                int activeImageSize = 0;
                // Each image is sent and validated in turn. The active size is the sum of all
                // image sizes: images of 10240 and 4096 bytes give 14336.
                while (true) {
                    sendImage();
                    activeImageSize += getProgressInfo().getImageSizeInBytes();
                    if (getProgressInfo().isLastImageFile()) {
                        break;
                    }
                    loadNextImageFile();
                }
                getProgressInfo().setActiveImageSize(activeImageSize);
                // One reset after all images, and only with auto-activation.
                if (mAutoActiveEnabled) {
                    sendActiveImageReset();
                    notifyStateChanged(DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS);
                } else {
                    notifyStateChanged(DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE);
                }
            } catch (DfuException e) {
                ZLogger.e(e.toString());
                fail(e.getErrorNumber());
            }
            // The stream is closed on success and on failure alike.
            closeInputStream(mCurBinInputStream);
            if (mProcessState == DfuConstants.PROGRESS_ABORT_PROCESSING) {
                notifyStateChanged(DfuConstants.PROGRESS_ABORTED);
            }
        }

        @Override
        public boolean activeImage(boolean needReset) {
            if (!super.activeImage(needReset)) {
                return false;
            }
            try {
                if (needReset) {
                    sendActiveImageReset();
                    notifyStateChanged(DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS);
                } else {
                    send(OPCODE_OTA_CONTROL_POINT, new byte[]{0x05});
                    fail(DfuConstants.ERROR_RESET_WITHOUT_ACTIVE);
                }
            } catch (DfuException e) {
                fail(e.getErrorNumber());
            }
            return true;
        }

        private void fail(int error) {
            // Once aborted, any error is reported as ERROR_ABORTED, without the processing-error
            // state.
            if (mAborted) {
                error = DfuConstants.ERROR_ABORTED;
            }
            if (error != DfuConstants.ERROR_ABORTED) {
                notifyProcessStateChanged(DfuConstants.PROGRESS_PROCESSING_ERROR, true);
            }
            closeInputStream(mCurBinInputStream);
            if (mThreadCallback != null) {
                mThreadCallback.onError(error);
            }
            // Set so that running waits end and later checks throw.
            mAborted = true;
        }

        private void checkAborted() throws DfuException {
            if (mAborted) {
                throw new DfuException("user aborted", DfuConstants.ERROR_ABORTED);
            }
        }

        /**
         * Opens the link unless it is up (state 516), waiting up to 32 s; never a link to another
         * device.
         */
        private void openLink() throws DfuException {
            // 514 is the value onLinkChanged sets while the link is up.
            if (mConnectionState == 514) {
                return;
            }
            if (isLinkToOther(mTransport, mDeviceAddress)) {
                throw new DfuException("the SPP link is to another device", ERROR_CONNECTION);
            }
            notifyStateChanged(DfuConstants.PROGRESS_REMOTE_CONNECTING);
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
            // A link that is already opening is waited for, not opened again.
            if (mTransport.getState() == SppTransportLayer.STATE_DISCONNECTED && !mTransport.connect(device, null)) {
                throw new DfuException("connect not started", ERROR_CONNECTION);
            }
            // Every wait uses the time left to one deadline, so early wake-ups never extend it.
            long end = System.currentTimeMillis() + 32000;
            synchronized (mConnectionLock) {
                while (mConnectionState != 514 && !mAborted && System.currentTimeMillis() < end) {
                    try {
                        mConnectionLock.wait(end - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait, and the checks below decide the outcome.
                        break;
                    }
                }
            }
            checkAborted();
            if (mConnectionState != 514) {
                throw new DfuException("connect timeout", DfuConstants.ERROR_CONNECTION_TIMEOUT);
            }
        }

        /**
         * The device info as the device reports it now (state 517).
         */
        private void readDeviceInfo() throws DfuException {
            notifyStateChanged(DfuConstants.PROGRESS_PREPARE_OTA_ENVIRONMENT);
            // Cleared before sending so that an earlier event is not taken as the reply.
            mReadValue = null;
            send(OPCODE_OTA_DEVICE_INFO, new byte[0]);
            byte[] value = waitForEvent();
            OtaDeviceInfo info = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            info.parse(value);
            mOtaDeviceInfo = info;
            if (mThreadCallback != null) {
                mThreadCallback.onDeviceInfoChanged(info);
            }
            if (info.isAesEncryptEnabled() && (mSecretKey == null || !mAesCrypto.aesInit(3, mSecretKey))) {
                throw new DfuException("aes key", DfuConstants.ERROR_AES);
            }
        }

        /**
         * START_DFU with the header, RECEIVE_FW_IMAGE from offset 12, the payload, VALIDATE.
         */
        private void sendImage() throws DfuException {
            checkInputStream(mCurBinInputStream);
            int imageId = getProgressInfo().getCurImageId();
            // The 12 header bytes fill one 16-byte block, with the last 4 bytes zero. START_DFU is
            // 1 + 16 = 17 bytes.
            byte[] header = new byte[16];
            System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, header, 0, 12);
            byte[] start = new byte[17];
            start[0] = 0x01;
            System.arraycopy(encrypt(header, 16), 0, start, 1, 16);
            controlPoint(start, true);

            // Image id and a 32-bit offset of 12, both little-endian: id 0x1234 gives 02 34 12 0C
            // 00 00 00. No reply is awaited.
            controlPoint(new byte[]{0x02, (byte) imageId, (byte) (imageId >> 8), 12, 0, 0, 0}, false);

            getProgressInfo().start();
            resetSpeedControl();
            byte[] buffer = new byte[mCurrentMaxPacketSize];
            while (!getProgressInfo().isFileSendOver()) {
                checkAborted();
                speedControl();
                int size;
                try {
                    // The last read is limited to the bytes left: 100 left with a 256-byte buffer
                    // reads 100.
                    size = mCurBinInputStream.read(buffer, Math.min(buffer.length, getProgressInfo().getRemainSizeInBytes()));
                } catch (IOException e) {
                    throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
                }
                // A read of 0 or -1 before the image is complete ends the update instead of
                // looping.
                if (size <= 0) {
                    throw new DfuException("Error while reading file", DfuConstants.ERROR_READ_FILE);
                }
                // Sized to exactly the bytes read, so the command carries no stale tail of the
                // reused buffer.
                byte[] packet = new byte[size];
                System.arraycopy(buffer, 0, packet, 0, size);
                // send waits for the ack of each packet before the next is read.
                send(OPCODE_OTA_DATA, encrypt(packet, size));
                getProgressInfo().addBytesSent(size);
                notifyProgressChanged();
            }
            getProgressInfo().sendOver();

            controlPoint(new byte[]{0x03, (byte) imageId, (byte) (imageId >> 8)}, true);
        }

        private void sendActiveImageReset() throws DfuException {
            notifyStateChanged(DfuConstants.PROGRESS_ACTIVE_IMAGE_AND_RESET);
            checkAborted();
            // Only the ack is awaited; no control-point reply is expected for 04.
            send(OPCODE_OTA_CONTROL_POINT, new byte[]{0x04});
        }

        /**
         * Full 16-byte blocks as the device's AES settings want them (mode 0: the first only).
         */
        private byte[] encrypt(byte[] data, int size) {
            if (!getOtaDeviceInfo().isAesEncryptEnabled()) {
                return data;
            }
            // Only whole blocks, encrypted in place. With 40 bytes, the blocks at 0 and 16 are
            // encrypted and the last 8 bytes stay plain.
            for (int offset = 0; offset + 16 <= size; offset += 16) {
                System.arraycopy(mAesCrypto.aesEncrypt(data, offset, 16), 0, data, offset, 16);
                if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                    break;
                }
            }
            return data;
        }

        /**
         * A control-point command; with a reply its status must be 1 (else 766, 517 for a failed
         * validation).
         */
        private byte[] controlPoint(byte[] command, boolean awaitReply) throws DfuException {
            mReadValue = null;
            send(OPCODE_OTA_CONTROL_POINT, command);
            if (!awaitReply) {
                return null;
            }
            byte[] reply = waitForEvent();
            // A reply is 10, the command's opcode, then a status.
            if (reply.length < 3 || reply[0] != 0x10 || reply[1] != command[0]) {
                throw new DfuException("bad response", DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
            }
            // Status 5 on VALIDATE is reported as a failed validation. Any other status but 1 is
            // reported as 766.
            if (command[0] == 0x03 && reply[2] == 5) {
                throw new DfuException("Validate FW failed", DfuConstants.ERROR_VALIDATE_FAILED);
            }
            if (reply[2] != 1) {
                throw new DfuException(String.format("opcode 0x%02X failed: %d", command[0], reply[2]),
                        DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED);
            }
            return reply;
        }

        /**
         * Queues a command and waits up to 15 s for its ack: 261 without one, 0x400|status for a
         * refused one, 0x800 when the link dropped.
         */
        private void send(int opcode, byte[] params) throws DfuException {
            checkAborted();
            byte[] payload = new byte[2 + params.length];
            payload[0] = (byte) opcode;
            payload[1] = (byte) (opcode >> 8);
            System.arraycopy(params, 0, payload, 2, params.length);
            // Set before sending so that an ack arriving before the wait begins is still caught.
            synchronized (mWriteLock) {
                mAwaitedOpcode = opcode;
                mWriteCallbackReceived = false;
            }
            if (!mTransport.sendCmd(payload)) {
                // With the link up the error is ERROR_WRITE_NOT_STARTED, otherwise
                // ERROR_CONNECTION.
                throw new DfuException("command not sent", mConnectionState == 514 ? DfuConstants.ERROR_WRITE_NOT_STARTED : ERROR_CONNECTION);
            }
            long end = System.currentTimeMillis() + 15000;
            synchronized (mWriteLock) {
                while (!mWriteCallbackReceived && !mAborted && mConnectionState == 514
                        && System.currentTimeMillis() < end) {
                    try {
                        mWriteLock.wait(end - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Cleared so that a late ack for this command is ignored.
                mAwaitedOpcode = -1;
            }
            checkAborted();
            if (mConnectionState != 514) {
                throw new DfuException("link lost", ERROR_CONNECTION);
            }
            if (!mWriteCallbackReceived) {
                throw new DfuException("no ack", DfuConstants.ERROR_NO_CALLBACK);
            }
            // onAck masks the status to 0..255, so the error stays between 0x400 and 0x4FF, apart
            // from 0x800.
            if (mAckStatus != 0) {
                throw new DfuException("command refused: " + mAckStatus, 0x400 | mAckStatus);
            }
        }

        /**
         * The next event of the OTA module, within 10 s (else 767).
         */
        private byte[] waitForEvent() throws DfuException {
            long end = System.currentTimeMillis() + 10000;
            synchronized (mNotificationLock) {
                // Callers clear mReadValue before sending; any value already set returns at once.
                while (mReadValue == null && !mAborted && mConnectionState == 514
                        && System.currentTimeMillis() < end) {
                    try {
                        mNotificationLock.wait(end - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            checkAborted();
            byte[] value = mReadValue;
            if (value == null) {
                throw new DfuException("no response", mConnectionState == 514 ? DfuConstants.ERROR_NOTIFICATION_TIMEOUT : ERROR_CONNECTION);
            }
            return value;
        }

        void onLinkChanged(boolean connected) {
            setConnectionState(connected ? 514 : 0);
            // Wakes all three waits so that a drop ends any wait at once.
            for (Object lock : new Object[]{mConnectionLock, mWriteLock, mNotificationLock}) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }

        void onAck(AckPacket packet) {
            synchronized (mWriteLock) {
                // Acks for other commands are ignored.
                if (packet.getToAckId() == mAwaitedOpcode) {
                    mAckStatus = packet.getStatus() & 0xFF;
                    mWriteCallbackReceived = true;
                    mWriteLock.notifyAll();
                }
            }
        }

        void onEvent(TransportLayerPacket packet) {
            int opcode = packet.getOpcode();
            // Data commands get acks only. A new event replaces any earlier value not yet read.
            if (opcode == OPCODE_OTA_DEVICE_INFO || opcode == OPCODE_OTA_CONTROL_POINT) {
                synchronized (mNotificationLock) {
                    mReadValue = packet.getParameters();
                    mNotificationLock.notifyAll();
                }
            }
        }
    }
}
