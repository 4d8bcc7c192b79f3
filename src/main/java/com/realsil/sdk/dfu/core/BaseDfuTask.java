package com.realsil.sdk.dfu.core;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.util.List;

/**
 * Base of the USB DFU tasks: the wait locks and flags, connection and process state, the copies
 * of the {@link DfuConfig}, the progress, and the speed control. The constructor does not call
 * {@link #initialize()}; the subclass does.
 */
public abstract class BaseDfuTask extends Thread {

    /**
     * Bulk packet size used until the device reports its own; it must hold the 12-byte header.
     */
    public static final int DEFAULT_BULK_BUFFER_SIZE = 512;

    protected Context mContext;
    protected boolean initialized;
    protected volatile boolean aborted;

    protected final Object connectLock = new Object();
    protected final Object readLock = new Object();
    protected volatile boolean connected;
    protected volatile boolean readDone;
    protected volatile boolean resend;
    protected volatile boolean commandSent;
    protected volatile boolean uploadDone;
    protected volatile int errorCode;
    protected volatile byte[] receivedBytes;

    protected volatile int connectionState;
    protected volatile int otaState;
    protected int otaWorkMode;
    protected int imageUpdateOffset;
    protected int totalBytesSent;
    protected int bulkBufferSize = DEFAULT_BULK_BUFFER_SIZE;

    protected String deviceAddress;
    protected String savedAddress;
    protected boolean workModeFlag;
    protected boolean environmentPrepared;
    protected boolean prepared;

    protected OtaDeviceInfo deviceInfo;
    protected DfuProgressInfo otaProgress;
    protected BaseBinInputStream mCurBinInputStream;
    protected BaseBinInputStream mNextBinInputStream;
    protected List<BaseBinInputStream> pendingImageInputStreams;
    protected String mFilePath;
    /** file indicator of the config: bit n set sends the image with bit number n, -1 all */
    protected int mSupportedImages;

    protected DfuThreadCallback threadCallback;
    /** speed control, null when the config does not enable it */
    protected Throttle throttle;

    private final DfuConfig mConfig;

    public BaseDfuTask(Context context, DfuConfig config, DfuThreadCallback callback) {
        mContext = context;
        mConfig = config;
        threadCallback = callback;
    }

    /**
     * This resets all per-run state from the config. run() calls it only when a subclass has not
     * set initialized.
     */
    protected void initialize() {
        aborted = false;
        errorCode = 0;
        otaState = 0;
        connectionState = 0;
        // A packet size reported by the device in an earlier run does not carry over.
        bulkBufferSize = DEFAULT_BULK_BUFFER_SIZE;
        otaProgress = new DfuProgressInfo();
        savedAddress = mConfig.getAddress();
        otaWorkMode = mConfig.getOtaWorkMode();
        mFilePath = mConfig.getFilePath();
        mSupportedImages = mConfig.getFileIndicator();
        // A speed of 0 or less would divide by zero in Throttle.block(), so no throttle is made
        // then.
        if (mConfig.isSpeedControlEnabled() && mConfig.getControlSpeed() > 0) {
            throttle = new Throttle(mConfig.getControlSpeed());
        } else {
            throttle = null;
        }
    }

    @Override
    public void run() {
        if (!initialized) {
            initialize();
        }
    }

    public DfuConfig getConfig() {
        return mConfig;
    }

    public DfuProgressInfo getOtaProgress() {
        // This is created on demand, so callers before initialize() never get null.
        if (otaProgress == null) {
            otaProgress = new DfuProgressInfo();
        }
        return otaProgress;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return deviceInfo;
    }

    /**
     * True before the task runs and once it has ended (258, 259 or 260).
     */
    public boolean isIdle() {
        return !isAlive() || otaState == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS
                || otaState == DfuConstants.PROGRESS_ABORTED || otaState == DfuConstants.PROGRESS_PROCESSING_ERROR;
    }

    /**
     * Connection state: 0 disconnected, 256 connecting, 514 ready, 1024 disconnecting, 1280 closed.
     */
    protected void setState(int connectionState) {
        ZLogger.v(String.format("connection state: 0x%04X >> 0x%04X", this.connectionState, connectionState));
        this.connectionState = connectionState;
    }

    /**
     * Process state; the adapter hears of it only when {@code notify} is set.
     */
    protected void setState(int processState, boolean notify) {
        ZLogger.v(String.format("process state: 0x%04X >> 0x%04X", otaState, processState));
        otaState = processState;
        if (notify && threadCallback != null) {
            threadCallback.onStateChanged(processState, getOtaProgress().getThroughput());
        }
    }

    protected void notifyState(int processState) {
        setState(processState, true);
    }

    /**
     * Wakes a pending wait for a reply, so an abort does not sit out its timeout.
     */
    protected void releaseResources() {
        synchronized (readLock) {
            readLock.notifyAll();
        }
    }

    protected void onAborted() {
        ZLogger.d("abort requested, state=" + otaState);
    }

    protected void closeStream(BaseBinInputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            ZLogger.w(e.toString());
        }
    }

    /**
     * Waits up to 3 s for the connection state to reach 0.
     */
    protected void onDisconnected() {
        // The deadline is fixed before the loop, so wake-ups do not stretch the 3 s.
        long end = System.currentTimeMillis() + 3000L;
        synchronized (connectLock) {
            // State 1280 (closed) also ends the wait, as does an abort.
            while (connectionState != 0 && connectionState != 1280 && !aborted) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    ZLogger.w("wait for disconnect timeout");
                    break;
                }
                try {
                    connectLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Called after each bulk packet went out; the upload ends once the image is sent.
     */
    protected void onPacketSent() {
        // This is recomputed after every packet, so it turns true once the progress reports the
        // whole file sent.
        uploadDone = getOtaProgress().isFileSendOver();
    }

    public abstract boolean activeImage(boolean needReset);

    /**
     * Keeps the bulk upload at or below the configured bytes per second: {@link #start()} before
     * a packet, {@link #block()} after it sleeps until the packet's share of time has passed.
     */
    protected class Throttle {
        private final int bytesPerSecond;
        private long startTime;

        Throttle(int bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        public void start() {
            // Call this just before the packet goes out; block() measures from here.
            startTime = System.currentTimeMillis();
        }

        public void block() {
            // This is the time one packet may take. With 512-byte packets at 10240 bytes/s,
            // 512*1000/10240 = 50 ms after start(). The 1000L keeps the product in long.
            long wait = startTime + bulkBufferSize * 1000L / bytesPerSecond - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    ZLogger.w(e.toString());
                }
            }
        }
    }
}
