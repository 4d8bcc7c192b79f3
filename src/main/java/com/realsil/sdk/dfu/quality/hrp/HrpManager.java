/*
 * Runs a repeated OTA test that is started over HRP. It binds HrpService, and when the service
 * reports a start-OTA request it connects to the given Bluetooth device and upgrades it with each
 * image file found under BASE_IMAGE_PATH, round after round. Control moves through callbacks: the
 * service listener starts the run, DfuHelper's state, process and error callbacks advance it case
 * by case, and a delayed reconnect after each success gives the device time to restart on its new
 * image. One singleton holds the shared mState, round counter, aborted flag and HrpTestReport;
 * initialize must run before getInstance, and at the end the report is exported and the result is
 * sent back over HRP.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.hrp.core.BaseDataChannel;
import com.realsil.sdk.hrp.core.module.profile.OtaEvent;

import java.io.File;

public class HrpManager {
    /**
     * Relative folder passed to FileUtils.getSavePath by listCases; every regular file in it
     * becomes one test case.
     */
    public static final String BASE_IMAGE_PATH = "OTA/images/hrp" + File.separator;

    /**
     * States are grouped by their high byte: 0x00xx before the service is ready, 0x01xx for
     * service and UDP setup, 0x02xx for UDP ready or a finished run, and 0x04xx while an OTA run
     * is active. doBind relies on this numeric order.
     */
    public static final int STATE_INIT = 0x0000;
    public static final int STATE_HRP_BINDING = 0x0001;
    public static final int STATE_HRP_READY = 0x0100;
    public static final int STATE_UDP_CONNECTING = 0x0101;
    public static final int STATE_UDP_READY = 0x0200;
    public static final int STATE_OTA_COMPLETED = 0x0201;

    /**
     * isOtaProcessing tests only this bit, so every 0x04xx state counts as processing, while
     * STATE_OTA_COMPLETED (0x0201) does not.
     */
    public static final int STATE_OTA_MASK = 0x0400;
    public static final int STATE_OTA_CONNECTING = 0x0401;
    public static final int STATE_OTA_CONNECTED = 0x0402;
    public static final int STATE_OTA_PROCESSING = 0x0403;
    public static final int STATE_OTA_RESULT_UPDATED = 0x0404;
    public static final int STATE_OTA_REPORT_EXPORTING = 0x0405;

    /**
     * Volatile so the double-checked locking in initialize publishes a fully built instance to
     * other threads.
     */
    private static volatile HrpManager instance = null;
    private HrpManagerCallback callback;

    /**
     * Current stage; written only through setState, which also notifies the callback.
     */
    private int mState = STATE_INIT;
    private Context mContext;
    private HrpService.HrpBinder hrpBinder;
    protected java.util.List<HrpCase> hrpCases;
    private DfuHelper dfuHelper;
    private DfuConfig dfuConfig;
    private OtaDeviceInfo mOtaDeviceInfo;
    private DfuProgressInfo mDfuProgressInfo;

    /**
     * Created lazily by getTestReport and reset at the start of each round; destroy drops it.
     */
    private HrpTestReport testReport;

    private int mProcessState;
    /**
     * Delay in milliseconds before reconnecting after a successful activation, computed in
     * onProcessStateChanged from the last progress info.
     */
    private long mWaitActiveTime;
    /**
     * Target device address in text form, set by startAutoTest and reused by every case and every
     * reconnect.
     */
    protected String btAddr;
    /**
     * Used only to post the delayed reconnect onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Zero-based round index; its parity picks the OTA work mode in startOtaProcess, and plus one
     * it is the round number given to the report.
     */
    protected int mLoopCounter = 0;
    /**
     * Number of rounds requested by the HRP start command.
     */
    protected int testTimes = 0;
    /**
     * Set by every abort path and checked before each case and each reconnect; only startAutoTest
     * clears it.
     */
    public boolean aborted = false;


    /**
     * STATE_OTA_COMPLETED shares the UDP-ready text, and any unknown value, STATE_OTA_MASK
     * included, gives null.
     */
    public static String parseState(Context context, int state) {
        switch (state) {
            case HrpManager.STATE_HRP_READY:
                return context.getString(R.string.rtk_dfu_hrp_state_hrp_ready);
            case HrpManager.STATE_HRP_BINDING:
                return context.getString(R.string.rtk_dfu_hrp_state_bind_service);
            case HrpManager.STATE_INIT:
                return context.getString(R.string.rtk_dfu_hrp_state_init);
            case HrpManager.STATE_UDP_CONNECTING:
                return context.getString(R.string.rtk_dfu_hrp_state_udp_connecting);
            case HrpManager.STATE_UDP_READY:
                return context.getString(R.string.rtk_dfu_hrp_state_udp_ready);
            case HrpManager.STATE_OTA_COMPLETED:
                return context.getString(R.string.rtk_dfu_hrp_state_udp_ready);
            case HrpManager.STATE_OTA_CONNECTING:
                return context.getString(R.string.rtk_dfu_hrp_state_ota_connecting);
            case HrpManager.STATE_OTA_CONNECTED:
                return context.getString(R.string.rtk_dfu_hrp_state_ota_pending);
            case HrpManager.STATE_OTA_PROCESSING:
                return context.getString(R.string.rtk_dfu_hrp_state_ota_processing);
            case HrpManager.STATE_OTA_RESULT_UPDATED:
                return context.getString(R.string.rtk_dfu_hrp_state_ota_result_update);
            case HrpManager.STATE_OTA_REPORT_EXPORTING:
                return context.getString(R.string.rtk_dfu_hrp_state_export_report);
            default:
                return null;
        }
    }

    /**
     * Every method has an empty body, so a subclass overrides only the events it needs.
     */
    public abstract static class HrpManagerCallback {
        public void onStateChanged(int state) {

        }

        public void onHrpConnectionStateChanged(int state) {

        }

        public void onOtaStateChanged(int processState) {

        }

        public void onDfuProgressChanged(DfuProgressInfo progressState) {

        }

        public void onError(int errorCode) {

        }
    }

    /**
     * Binding and DfuHelper registration start as soon as the singleton is built, so initialize
     * alone brings the service up.
     */
    private HrpManager(Context context) {
        this.mContext = context;
        doBind();
        getDfuHelper();
    }

    public boolean isOtaProcessing() {
        // Example: STATE_OTA_CONNECTED 0x0402 & 0x0400 gives 0x0400, so true; STATE_UDP_READY
        // 0x0200 & 0x0400 gives 0, so false.
        return (this.mState & STATE_OTA_MASK) == STATE_OTA_MASK;
    }

    public HrpTestReport getTestReport() {
        if (testReport == null) {
            testReport = new HrpTestReport();
        }
        return testReport;
    }

    /**
     * Builds the instance once and keeps the application context, not the given one; later calls,
     * whatever context they pass, change nothing.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (HrpManager.class) {
                if (instance == null) {
                    instance = new HrpManager(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Returns null, after a warning, if initialize has not run yet.
     */
    public static HrpManager getInstance() {
        if (instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        return instance;
    }

    /**
     * With a binder already held, a state of 0x0100 or lower is raised to STATE_HRP_READY and any
     * UDP or OTA state is left alone. Without a binder, binding starts and onServiceConnected
     * finishes it. With no context, nothing happens.
     */
    public void doBind() {
        if (this.mContext != null) {
            if (this.hrpBinder != null) {
                ZLogger.d("already bind hrp service");
                if (mState <= STATE_HRP_READY) {
                    setState(STATE_HRP_READY);
                }
            } else {
                setState(STATE_HRP_BINDING);
                this.mContext.bindService(new Intent(this.mContext, HrpService.class),
                        this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ZLogger.d("onServiceConnected: " + name);
            hrpBinder = (HrpService.HrpBinder) service;

            // The ready state is announced before the listener is added, so no HRP event can reach
            // hrpListener until after that announcement.
            setState(STATE_HRP_READY);
            if (hrpBinder != null) {
                hrpBinder.addHrpListener(hrpListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ZLogger.d("onServiceDisconnected: " + name);
            if (hrpBinder != null) {
                hrpBinder.removeHrpListener(hrpListener);
            }
            // With the binder cleared, startUdp rebinds on its next call and getConnectionState
            // reports disconnected.
            hrpBinder = null;
            setState(STATE_INIT);
        }
    };

    /**
     * Reports the current link state to the callback, then starts a connect with the saved IP and
     * port only when the link is disconnected; otherwise it just mirrors the state. Without a
     * binder it rebinds, and the caller must call again once STATE_HRP_READY arrives.
     */
    public void startUdp() {
        if (this.hrpBinder != null) {
            notifyConnectionState(hrpBinder.getConnectState());
            // UDP connection state: 0 disconnected, 1 connecting, 2 connected
            switch (this.hrpBinder.getConnectState()) {
                case BaseDataChannel.STATE_DISCONNECTED:
                    setState(STATE_UDP_CONNECTING);
                    this.hrpBinder.connect(QualityPrefHelper.getInstance().getHrpUdpIp(true), QualityPrefHelper.getInstance().getHrpUdpPort());
                    break;
                case BaseDataChannel.STATE_CONNECTING:
                    setState(STATE_UDP_CONNECTING);
                    break;
                case BaseDataChannel.STATE_CONNECTED:
                    setState(STATE_UDP_READY);
                    break;
                default:
                    break;
            }
        } else {
            ZLogger.w("mHrpBinder is null, rebind service");
            setState(STATE_HRP_BINDING);
            this.mContext.bindService(new Intent(this.mContext, HrpService.class),
                    this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopHrp() {
        // The aborted flag is set first, so any case, result or reconnect reached after the
        // disconnects below ends the run instead of continuing it.
        abortOta();
        getDfuHelper().disconnect();
        if (this.hrpBinder != null) {
            this.hrpBinder.disconnect();
        } else {
            ZLogger.w("mHrpBinder is null");
        }
    }

    /**
     * Takes the shared DfuHelper and registers dfuHelperCallback on the first call only; destroy
     * closes it and clears the field, so a later call registers the callback again.
     */
    public DfuHelper getDfuHelper() {
        if (dfuHelper == null) {
            dfuHelper = DfuHelper.getInstance(mContext);
            dfuHelper.addDfuHelperCallback(dfuHelperCallback);
        }
        return dfuHelper;
    }

    /**
     * Built once with checks disabled and automatic activation on.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
            dfuConfig.setFileIndicator(-1);
            dfuConfig.setBatteryCheckEnabled(false);
            dfuConfig.setVersionCheckEnabled(false);
            dfuConfig.setAutomaticActiveEnabled(true);
            dfuConfig.setBufferCheckLevel(16);
        }
        return dfuConfig;
    }

    /**
     * A start-OTA request launches the test run; link state changes are passed on to the manager
     * callback only while the service is bound.
     */
    private HrpService.OnHrpListener hrpListener = new HrpService.OnHrpListener() {
        @Override
        public void onStartOta(byte[] advAddr, int testTimes) {
            startAutoTest(advAddr, testTimes);
        }

        @Override
        public void onConnectionStateChanged(int state) {
            if (HrpManager.this.hrpBinder != null) {
                ZLogger.v(String.format("mConnectState=0x%04X", hrpBinder.getConnectState()));
                notifyConnectionState(state);
            } else {
                ZLogger.w("mHrpBinder is null");
            }
        }

    };

    /**
     * Answers the HRP start request with 1 when the address cannot be converted or no image is
     * found, and with 0 otherwise. On success it resets the report for round 1 and connects; the
     * run continues in dfuHelperCallback once the device is prepared. The return value is that of
     * connectDevice.
     */
    private boolean startAutoTest(byte[] advAddr, int times) {
        // get target address
        btAddr = BluetoothHelper.convertMac(advAddr);

        if (TextUtils.isEmpty(btAddr)) {
            sendPrepareResult((byte) 1);
            return false;
        }

        // listCases returns null when the image folder is missing and an empty list when it holds
        // no files; both refuse the request.
        hrpCases = listCases();
        if (hrpCases == null || hrpCases.size() <= 0) {
            sendPrepareResult((byte) 1);
            return false;
        }

        sendPrepareResult((byte) 0);
        this.testTimes = times;

        aborted = false;
        mLoopCounter = 0;
        getTestReport().reset(mLoopCounter + 1, testTimes, hrpCases);

        //准备连接OTA设备
        setState(STATE_OTA_CONNECTING);
        return getDfuHelper().connectDevice(btAddr, false);
    }

    /**
     * Takes the next case of the current round. When the round is used up, it starts another round
     * while rounds remain; otherwise it exports the report with state 0. For testTimes 3 the check
     * passes at counters 0 and 1, so rounds 0, 1 and 2 run; a testTimes of 0 or 1 runs a single
     * round.
     */
    private void nextTestStep() {
        if (getTestReport().getNextHrpCase()) {
            ZLogger.v(getTestReport().getCurrentHrpCase().toString());
            // 异常中断检测
            if (aborted) {
                handleAutoTestResult(new TestResult(TestResult.TYPE_WARN, mContext.getString(R.string.rtk_toast_pressure_aborted)));
            } else {
                startOtaProcess();
            }
        } else {
            if (mLoopCounter + 1 <= testTimes - 1) {
                mLoopCounter += 1;
                ZLogger.d("mLoopCounter= " + mLoopCounter);
                // 重新建立cases
                getTestReport().reset(mLoopCounter + 1, testTimes, hrpCases);
                // 异常中断检测
                if (aborted) {
                    handleAutoTestResult(new TestResult(TestResult.TYPE_WARN, mContext.getString(R.string.rtk_toast_pressure_aborted)));
                } else {
                    if (getTestReport().getNextHrpCase()) {
                        startOtaProcess();
                    } else {
                        ZLogger.w("get hrp case failed");
                        // A freshly reset round that yields no case ends the run with failure
                        // state 1.
                        abortAndReport((byte) 1);
                    }
                }
            } else {
                ZLogger.w("test times exceed to max times");
                abortAndReport((byte) 0);
            }
        }
    }

    /**
     * Fills the shared DfuConfig for the current case and starts the upgrade; if the helper
     * refuses to start, the run ends and is reported with state 1.
     */
    private void startOtaProcess() {
        OtaModeInfo otaModeInfo;
        setState(STATE_OTA_PROCESSING);
        // alternate the work mode between loops
        if ((mLoopCounter % 2) == 0) {
            // Rounds 0, 2, 4 use the mode resolved for the silent-function constant, and rounds 1,
            // 3 the one for the normal-function constant.
            otaModeInfo = getDfuHelper().getPriorityWorkMode(DfuConstants.OTA_MODE_SILENT_FUNCTION);
        } else {
            otaModeInfo = getDfuHelper().getPriorityWorkMode(DfuConstants.OTA_MODE_NORMAL_FUNCTION);
        }
        getDfuConfig().setOtaWorkMode(otaModeInfo.getWorkmode());
        getDfuConfig().setAddress(btAddr);

        File file = getTestReport().getCurrentHrpCase().getFile();
        getDfuConfig().setFilePath(file.getPath());

        // startCase runs before the helper starts, so the case is open in the report before any
        // result arrives for it.
        getTestReport().startCase();
        if (!getDfuHelper().startOtaProcess(getDfuConfig())) {
            abortAndReport((byte) 1);
        }
    }

    /**
     * Success is recorded as pass, info as exception, and warning or error as fail. A warning or
     * error whose code is DfuConstants.ERROR_ABORTED is not recorded, and a null result records
     * nothing but still moves the run on.
     */
    public void handleAutoTestResult(TestResult result) {
        if (result != null) {
            ZLogger.v(result.toString());

            switch (result.getType()) {
                case TestResult.TYPE_SUCCESS:
                    updateTestResult(TestCase.STATE_PASS, result);
                    break;
                case TestResult.TYPE_INFO:
                    updateTestResult(TestCase.STATE_EXCEPTION, result);
                    break;
                case TestResult.TYPE_WARN:
                case TestResult.TYPE_ERROR:
                    if (result.getCode() != DfuConstants.ERROR_ABORTED) {
                        updateTestResult(TestCase.STATE_FAIL, result);
                    }
                    break;
                default:
                    break;
            }
        }

        // Once aborted, each later result reports again on a new thread; otherwise the next case
        // or round starts, after a success once the device is back with its new image.
        if (aborted) {
            ZLogger.w("aborted: auto test already aborted");
            abortAndReport((byte) 1);
        } else if (result != null && result.getType() == TestResult.TYPE_SUCCESS) {
            // The delay gives the restarting device time before reconnect; its length comes from
            // the latest image-active event.
            mainHandler.postDelayed(this::reconnect, mWaitActiveTime);
        } else {
            nextTestStep();
        }
    }

    /**
     * The updated device restarts; connected again (512 in STATE_OTA_CONNECTING) it takes the next
     * case.
     */
    private void reconnect() {
        // An abort during the wait ends the run here instead of reconnecting.
        if (aborted) {
            abortAndReport((byte) 1);
            return;
        }
        setState(STATE_OTA_CONNECTING);
        getDfuHelper().connectDevice(btAddr, false);
    }

    /**
     * STATE_OTA_RESULT_UPDATED keeps the OTA bit set, so errors and activation events that follow
     * still count as test results.
     */
    private void updateTestResult(int resultCode, TestResult result) {
        getTestReport().updateState(resultCode, result);
        setState(STATE_OTA_RESULT_UPDATED);

    }


    /**
     * Sends the answer to the start request over HRP: 0 accepted, 1 refused. Without a binder the
     * answer is dropped with a warning.
     */
    private void sendPrepareResult(byte state) {
        if (this.hrpBinder != null) {
            this.hrpBinder.sendData(OtaEvent.prepareStartResult(state));
        } else {
            ZLogger.w("mHrpBinder is null");
        }
    }

    /**
     * Export and HRP reporting run on a new thread, so the state changes they make reach the
     * callback off the main thread. State 0 means every round finished; 1 means the run failed or
     * was aborted.
     */
    private void abortAndReport(final byte state) {
        aborted = true;
        new Thread(() -> {
            reportOtaResult(state);
        }).start();
    }

    /**
     * Goes through STATE_OTA_REPORT_EXPORTING, export, then STATE_OTA_COMPLETED, whose cleared OTA
     * bit stops later DFU errors and activation events from counting as test results.
     */
    private void reportOtaResult(byte state) {
        setState(STATE_OTA_REPORT_EXPORTING);
        getTestReport().export();
        setState(STATE_OTA_COMPLETED);
        if (this.hrpBinder != null) {
            this.hrpBinder.sendData(OtaEvent.prepareOtaResult(state));
        }
    }

    /**
     * Used by stopHrp; besides stopping the helper, the flag makes the next result or reconnect
     * finish the run.
     */
    private void abortOta() {
        aborted = true;
        getDfuHelper().abort();
    }

    /**
     * Drops the callback first, so the final STATE_INIT is not delivered to any listener.
     */
    public void destroy() {
        callback = null;
        aborted = true;
        if (hrpCases != null) {
            hrpCases.clear();
            hrpCases = null;
        }
        if (testReport != null) {
            testReport = null;
        }
        if (dfuHelper != null) {
            dfuHelper.abort();
            dfuHelper.close();
            dfuHelper = null;
        }
        if (hrpBinder != null) {
            hrpBinder.removeHrpListener(this.hrpListener);
            hrpBinder = null;
        }

        // unbindService throws when the connection is not bound, for example on a second destroy;
        // the exception is logged and teardown continues.
        try {
            if (this.mContext != null) {
                this.mContext.unbindService(this.serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
        setState(STATE_INIT);
    }

    public String getBtAddr() {
        return btAddr;
    }

    /*******************************************************************************
     * UDP Part
     ******************************************************************************/
    public int getConnectionState() {
        // Falls back to BaseDataChannel.STATE_DISCONNECTED when the service is not bound.
        if (this.hrpBinder != null) {
            return this.hrpBinder.getConnectState();
        }

        ZLogger.w("mHrpBinder is null");
        return BaseDataChannel.STATE_DISCONNECTED;
    }

    /**
     * Connects directly with an explicit IP and port; unlike startUdp it changes no state, and it
     * returns false without a binder.
     */
    public boolean connect(String ip, String port) {
        if (this.hrpBinder != null) {
            return this.hrpBinder.connect(ip, port);
        }

        return false;
    }

    /*******************************************************************************
     * Manager Part
     ******************************************************************************/
    private final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);

            // Connection events count only while a connect is pending, so a disconnect in the
            // middle of an upgrade does not start another case from here.
            if (mState == STATE_OTA_CONNECTING) {
                // 512 means the device is connected: device info is cached, and the first case
                // starts.
                if (state == DfuAdapter.STATE_PREPARED) {
                    setState(STATE_OTA_CONNECTED);
                    mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                    nextTestStep();
                } else if (state == DfuAdapter.STATE_DISCONNECTED) {
                    // A disconnect while connecting also moves on, to the next case or the next
                    // round.
                    nextTestStep();
                }
            }
        }

        @Override
        public void onError(int type, int errorCode) {
            // Parsing and recording are wrapped so that an exception is logged instead of escaping
            // into the helper's callback.
            try {
                String errorMessage;
                // type 0: connection error
                if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                    errorMessage = DfuHelperImpl.parseConnectionErrorCode(mContext, errorCode);
                } else {
                    errorMessage = DfuHelperImpl.parseErrorCode(mContext, errorCode);
                }
                // Errors become test results only while an OTA state is current; outside a run
                // they are dropped after parsing.
                if (isOtaProcessing()) {
                    handleAutoTestResult(new TestResult(TestResult.TYPE_ERROR,
                                    errorCode, errorMessage));
                }

            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onProcessStateChanged(int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            // Every process state is kept and forwarded, whether or not a run is active.
            mProcessState = processState;
            notifyOtaState(processState);

            if (processState == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                // Example: with an active image size of 60000 the wait is 60000 / 30 + 4000 = 6000
                // ms; without progress info it is 4000 ms.
                mWaitActiveTime = (mDfuProgressInfo != null ?
                        (mDfuProgressInfo.getActiveImageSize() / 30 + 4 * 1000) : (4 * 1000));
                ZLogger.v("mWaitActiveTime= " + mWaitActiveTime);

                // Checks the OTA bit 0x0400, which every OTA state has, such as 0x0403 while
                // processing.
                if (isOtaProcessing()) {
                    handleAutoTestResult(new TestResult(TestResult.TYPE_SUCCESS, 0, null));
                }
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progress) {
            super.onProgressChanged(progress);
            // The latest progress is kept because its active image size sets the wait after
            // activation.
            mDfuProgressInfo = progress;
            notifyProgress(progress);
        }
    };

    /**********************************************************************************************
     *
     * Callback part
     *
     * ********************************************************************************************
     */
    public void setCallback(HrpManagerCallback callback) {
        // Replacing the callback drops the previous listener, and null silences every
        // notification.
        this.callback = callback;
    }

    private void notifyConnectionState(int state) {
        if (callback != null) {
            callback.onHrpConnectionStateChanged(state);
        }
    }


    public int getState() {
        return mState;
    }

    /**
     * Every state change passes through here and is delivered on the calling thread, which
     * includes the report thread started by abortAndReport.
     */
    private void setState(int state) {
        ZLogger.v(String.format("hrpState: 0x%04X >> 0x%04X", mState, state));
        mState = state;
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    private void notifyOtaState(int state) {
        if (callback != null) {
            callback.onOtaStateChanged(state);
        }
    }

    private void notifyProgress(DfuProgressInfo progress) {
        if (callback != null) {
            callback.onDfuProgressChanged(progress);
        }
    }

    /**
     * Builds one HrpCase per regular file in the image folder, named after the file, in the order
     * File.listFiles returns, which is not sorted; subfolders are skipped with a log.
     */
    private java.util.List<HrpCase> listCases() {
        File dir = new File(FileUtils.getSavePath(BASE_IMAGE_PATH) + File.separator);
        File[] files;
        HrpCase testCase;
        java.util.List<HrpCase> cases = new java.util.ArrayList<>();
        if (dir.isDirectory()) {
            files = dir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    testCase = new HrpCase(file);
                    testCase.setName(file.getName());
                    cases.add(testCase);
                } else {
                    ZLogger.d("ignore, not a file");
                }
            }
            return cases;
        } else {
            return null;
        }
    }

}
