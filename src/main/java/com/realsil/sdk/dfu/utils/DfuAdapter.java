package com.realsil.sdk.dfu.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the update adapters (GATT, SPP, USB). It keeps the UI callbacks and the device info,
 * and moves task events ({@link #mThreadCallback}) to the main thread as
 * {@link DfuHelperCallback} calls.
 */
public abstract class DfuAdapter {
    /** no connection (a connection attempt was cancelled, or an update ended) */
    public static final int STATE_IDLE = 2;
    /** connecting to the device and reading its OTA info; the device has to advertise */
    public static final int STATE_CONNECTING = 260;
    /** connected and OTA info read: {@link #getOtaDeviceInfo()} is valid */
    public static final int STATE_PREPARED = 512;
    /** the update task owns the device */
    public static final int STATE_OTA_PROCESSING = 513;
    /** disconnected on request */
    public static final int STATE_DISCONNECTED = 1025;
    /** the link dropped, or the connection failed */
    public static final int STATE_CONNECTION_LOST = 1026;

    /** {@link DfuHelperCallback#onError(int, int)} type of connection errors */
    public static final int ERROR_TYPE_CONNECTION = 0;
    /** {@link DfuHelperCallback#onError(int, int)} type of update errors */
    public static final int ERROR_TYPE_OTA = 1;

    /**
     * UI callback; all methods are called on the main thread.
     */
    public static class DfuHelperCallback {
        /**
         * Adapter state: 260 connecting, 512 connected and OTA info read, 1025/1026
         * disconnected, 2 idle; see STATE_*.
         */
        public void onStateChanged(int state) {

        }

        /**
         * @param type 0 connection error, otherwise update error
         */
        public void onError(int type, int code) {

        }

        /**
         * Process state of the update task (514 ... 258 done, 259 aborted, 260 failed, 523
         * waiting for activation).
         */
        public void onProcessStateChanged(int state, Throughput throughput) {

        }

        public void onProgressChanged(DfuProgressInfo progressInfo) {

        }

        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {

        }
    }

    protected Context mContext;
    /**
     * The notify methods may run on any thread. Posting here delivers every callback on the main
     * thread, in posting order.
     */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets callbacks be added or removed, even from inside a callback, while a
     * posted loop iterates. A loop that has already started keeps its snapshot, so a removed
     * callback can still get one in-flight event.
     */
    protected final List<DfuHelperCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Written from notifyStateChanged on whatever thread calls it.
     */
    protected volatile int mState = STATE_IDLE;
    /**
     * Written on the task thread in onDeviceInfoChanged and read from any thread through
     * getOtaDeviceInfo.
     */
    protected volatile OtaDeviceInfo mOtaDeviceInfo;

    /**
     * Hand this to the task; it forwards the task's events to the UI callbacks.
     */
    protected final DfuThreadCallback mThreadCallback = new DfuThreadCallback() {
        @Override
        public void onStateChanged(int processState, Throughput throughput) {
            notifyProcessStateChanged(processState, throughput);
        }

        @Override
        public void onError(int errorCode) {
            // Task errors are always reported as type 1. Type 0 comes only from direct notifyError
            // calls.
            notifyError(ERROR_TYPE_OTA, errorCode);
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            notifyProgressChanged(progressInfo);
        }

        @Override
        public void onUsbProgressChanged(DfuProgressInfo progressInfo) {
            // USB progress reaches the same onProgressChanged as other progress, so callbacks
            // cannot tell the two apart.
            notifyProgressChanged(progressInfo);
        }

        @Override
        public void onDeviceInfoChanged(OtaDeviceInfo otaDeviceInfo) {
            // Stored before posting, so getOtaDeviceInfo already returns the new info when
            // onTargetInfoChanged runs.
            mOtaDeviceInfo = otaDeviceInfo;
            notifyTargetInfoChanged(otaDeviceInfo);
        }
    };

    protected DfuAdapter(Context context) {
        // Keeps the application context when there is one, so no Activity is held for the
        // adapter's lifetime.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void addDfuHelperCallback(DfuHelperCallback callback) {
        // Null and duplicate callbacks are ignored, so each registered callback gets each event
        // once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeDfuHelperCallback(DfuHelperCallback callback) {
        // Removing a callback that is not registered does nothing.
        mCallbacks.remove(callback);
    }

    /**
     * The info of the connected device, valid after state 512; null before.
     */
    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    /**
     * Starts an update; false when refused (no device info, a task already running, ...).
     */
    public abstract boolean startOtaProcess(DfuConfig config);

    /**
     * Aborts a running update; it ends with process state 259 and error 4128.
     */
    public boolean abort() {
        // The base adapter cannot abort and always returns false.
        return false;
    }

    /**
     * In state 523: activates the new image (true) or only resets the device (false).
     */
    public boolean activeImage(boolean needReset) {
        // The base adapter cannot activate and always returns false.
        return false;
    }

    /**
     * Work mode of the family {@code type} (16 silent, 0 normal) that the connected device
     * supports best.
     */
    public OtaModeInfo getPriorityWorkMode(int type) {
        // Ignores the device and returns info for the requested type only.
        return new OtaModeInfo(type);
    }

    public OtaModeInfo getPriorityWorkMode() {
        // The default family is silent (16).
        return getPriorityWorkMode(DfuConstants.OTA_MODE_SILENT_FUNCTION);
    }

    public void disconnect() {
        // After this, getOtaDeviceInfo returns null.
        mOtaDeviceInfo = null;
    }

    /**
     * Disconnects and forgets the callbacks.
     */
    public void close() {
        // Runs before the clear. When close is called on the main thread, the events posted by
        // disconnect run after the list is emptied, so the callbacks never see them.
        disconnect();
        mCallbacks.clear();
    }

    protected void notifyStateChanged(final int state) {
        // Logged before the assignment so that the old state is still available.
        ZLogger.v(String.format("adapter state: 0x%04X >> 0x%04X", mState, state));
        // Set at once, while the callbacks run later. mState can therefore already show a state
        // the callbacks have not received yet.
        mState = state;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DfuHelperCallback callback : mCallbacks) {
                    callback.onStateChanged(state);
                }
            }
        });
    }

    protected void notifyError(final int type, final int code) {
        ZLogger.d(String.format("error type=%d, code=0x%04X", type, code));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DfuHelperCallback callback : mCallbacks) {
                    callback.onError(type, code);
                }
            }
        });
    }

    protected void notifyProcessStateChanged(final int state, final Throughput throughput) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DfuHelperCallback callback : mCallbacks) {
                    callback.onProcessStateChanged(state, throughput);
                }
            }
        });
    }

    protected void notifyProgressChanged(final DfuProgressInfo progressInfo) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DfuHelperCallback callback : mCallbacks) {
                    callback.onProgressChanged(progressInfo);
                }
            }
        });
    }

    protected void notifyTargetInfoChanged(final OtaDeviceInfo otaDeviceInfo) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DfuHelperCallback callback : mCallbacks) {
                    callback.onTargetInfoChanged(otaDeviceInfo);
                }
            }
        });
    }
}
