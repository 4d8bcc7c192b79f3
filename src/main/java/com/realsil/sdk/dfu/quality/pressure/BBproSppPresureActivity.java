/*
 * Runs a repeated firmware-update pressure test against one device over a classic Bluetooth SPP
 * channel, looping through update, waiting for the new image to activate, pressing keys on the EVB
 * through the key assistant service, reconnecting over BR/EDR and starting the next update.
 * DfuAdapter callbacks turn progress and errors into message-view updates and TestResults, and
 * BeeProManager callbacks drive the reconnect logic. The integer mState, set with
 * notifyProcessStateChanged, is what handleMessageImpl, the scan callbacks and the connection
 * handler check to pick the next step. Delays come from runnables posted on four Handlers, and
 * stop, start and onDestroy remove them. assistantFlag picks the key action and reconnectTimes
 * limits reconnect attempts in each cycle.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BumblebeeCallback;
import com.realsil.sdk.bbpro.BumblebeeService;
import com.realsil.sdk.bbpro.BumblebeeTool;
import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.keyassistant.RobotService;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.Locale;

public class BBproSppPresureActivity extends BBProPressureActivity<SppDfuAdapter> {
    SettingsItem targetDeviceItem;
    Button uploadButton;
    Button stopButton;
    SettingsItem keyAssistantItem;
    SettingsItem filePathItem;
    SettingsItem workModeItem;
    MessageView messageView;
    TestResultView testResultView;
    Toolbar mToolbar;
    /**
     * Runs keyAssistantCheckTask mWaitActiveTime ms after a successful update. The task is removed
     * when a new run starts, on stop, in onDestroy, and when the link comes back in state 2049
     * first.
     */
    private Handler activeImageHandler = new Handler();
    private Runnable keyAssistantCheckTask = this::checkKeyAssistantAfterWait;
    /**
     * Runs correctEvbTask 20000 ms after scheduleEvbCorrection. The task is removed when a run
     * starts, on stop and in onDestroy.
     */
    private Handler correctEvbHandler = new Handler();
    private Runnable correctEvbTask = this::correctEvbState;
    /**
     * With 0 the key-assistant step calls enableEvb2PairMode, and with any other value it calls
     * resetEvb. The value is set to 1 when the BeeProManager connection state reads 0, and back to
     * 0 when it reads 512 or after each successful update.
     */
    private int assistantFlag = 0; // default is 0
    /**
     * Holds the deferred SPP connect and the deferred startDfuProcess. onDestroy clears everything
     * on it with removeCallbacksAndMessages(null).
     */
    private Handler mDelayHandler = new Handler();
    /**
     * Counts reconnectSpp calls since the last test result. handleAutoTestResult resets it to 0,
     * the second call schedules EVB correction instead of connecting, and any call above 4 reports
     * a warning.
     */
    private int reconnectTimes = 0;
    /**
     * Posts reconnectTask 2000 ms after a key-assistant key-up while mState passes the mask test
     * in onAssiatantKeyUp.
     */
    protected Handler reconnectHandler = new Handler();
    protected Runnable reconnectTask = this::onReconnectDelayed;
    /**
     * Callback for BeeProManager
     */
    private BumblebeeCallback beeProCallback = new BumblebeeCallback() {

        @Override
        public void onServiceConnectionStateChanged(boolean status, BumblebeeTool tool) {
            super.onServiceConnectionStateChanged(status, tool);
            ZLogger.d("onServiceConnectionStateChanged, status=" + status);
            // Both callbacks ignore their own arguments and let handleConnectionStateChange read
            // the current state from the manager, so they share a single decision path.
            handleConnectionStateChange();
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int profileType, int state) {
            super.onConnectionStateChanged(device, profileType, state);
            ZLogger.d("device:" + ((device != null) ? device.getAddress() : "") + ", connectType="
                    + profileType + ", state=" + state);
            handleConnectionStateChange();
        }

    };

    /**
     * getDfuHelper registers this callback when it creates the adapter. The callback turns adapter
     * events into UI updates and TestResults for the pressure loop.
     */
    protected final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            // Once the adapter is prepared, the device info is cached for checkStatus and for
            // loading bin info, and message 4 goes to the base-class handler, since
            // handleMessageImpl here does not handle it.
            if (state == DfuAdapter.STATE_PREPARED) {
                cancelProgressBar();
                ZLogger.v("onTargetInfoChanged...");
                mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                sendMessage(4);
            } else if (state == DfuAdapter.STATE_DISCONNECTED) {
                // A disconnect during a run keeps mOtaDeviceInfo. The info is cleared and message
                // 4 sent only when no run is in progress.
                if (!isOtaProcessing()) {
                    mOtaDeviceInfo = null;
                    sendMessage(4);
                }
            }
        }

        @Override
        public void onError(int type, int code) {
            try {
                cancelProgressBar();
                String message;
                // A connection error is formatted into the connection-error template around its
                // parsed code; any other type uses the parsed error text alone.
                if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                    message = String.format(getString(R.string.rtk_dfu_toast_connection_error_message),
                            DfuHelperImpl.parseConnectionErrorCode(getApplicationContext(), code));
                } else {
                    message = DfuHelperImpl.parseErrorCode(getApplicationContext(), code);
                }

                if (code != 256 && code != 265) {
                    handleDfuError(new TestResult(TestResult.TYPE_ERROR, code, message));
                } else {
                    handleDfuError(new TestResult(TestResult.TYPE_ERROR, code, message));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onProcessStateChanged(int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);
            // Progress events that come after a run has stopped or ended are dropped, and mState
            // is logged in hex.
            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));
                return;
            }
            cancelProgressBar();
            mProcessState = processState;
            String message = getString(DfuHelperImpl.getProgressStateResId(processState));

            // The wait time is calculated before handleAutoTestResult runs, because that method
            // posts keyAssistantCheckTask with mWaitActiveTime.
            if (processState == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                calcuActiveImageTime();
                updateMessageView(message);
                if (isOtaProcessing()) {
                    handleAutoTestResult(new TestResult(TestResult.TYPE_SUCCESS, 0, message));
                    // Each successful cycle starts a fresh log via restartLog(true).
                    WriteLog.getInstance().restartLog(true);
                }
            } else if (processState == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
                updateMessageView(message);
                // When the adapter reports a pending activation, this callback asks it to activate
                // the image with activeImage(true).
                getDfuHelper().activeImage(true);
            } else if (processState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                updateMessageView(message);
            } else if (processState == DfuConstants.PROGRESS_INITIALIZE
                    || processState == DfuConstants.PROGRESS_REMOTE_CONNECTING
                    || processState == DfuConstants.PROGRESS_SCAN_OTA_REMOTE
                    || processState == DfuConstants.PROGRESS_CONNECT_OTA_REMOTE
            ) {
                updateMessageView(message);
            } else {
                updateMessageView(message);
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo);

            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));
                return;
            }

            // The stored progress info is read again by calcuActiveImageTime for the active image
            // size.
            mDfuProgressInfo = dfuProgressInfo;
            if (mDfuProgressInfo != null) {
                updateMessageView(mDfuProgressInfo.getProgress());
                // While files are being sent, the text shows a 1-based file index capped at the
                // file count. For example, index 1 of 3 shows 2 of 3, and index 3 of 3 is capped
                // to 3 of 3.
                if (mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                    updateMessageView(getString(R.string.rtk_dfu_state_ota_send_file,
                            Math.min(mDfuProgressInfo.getCurrentFileIndex() + 1, mDfuProgressInfo.getMaxFileCount()),
                            mDfuProgressInfo.getMaxFileCount()));
                }
            } else {
                // A null progress info sets the progress to -1.
                updateMessageView(-1);
            }
        }
    };

    /**
     * Creates the adapter lazily on first use and caches it in mDfuHelper. Because of the cache,
     * the callback is registered exactly once for each new instance.
     */
    @Override
    public SppDfuAdapter getDfuHelper() {
        if (mDfuHelper == null) {
            mDfuHelper = SppDfuAdapter.getInstance(this);
            mDfuHelper.addDfuHelperCallback(dfuHelperCallback);
        }
        return mDfuHelper;
    }

    /**
     * Like getDfuHelper, this creates and caches the manager lazily and attaches beeProCallback
     * once to each new instance.
     */
    @Override
    public BeeProManager getBeeProManager() {
        if (mBeeProManager == null) {
            mBeeProManager = BeeProManager.getInstance(this);
            mBeeProManager.addManagerCallback(beeProCallback);
        }
        return mBeeProManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_pressure_bbpro_spp);
        initViews();

        // The channel and the 256-byte packet size are set before initialize, so the adapter
        // starts on SPP.
        getDfuConfig().setChannelType(DfuConfig.CHANNEL_TYPE_SPP);
        getDfuConfig().setMaxPacketSize(256);

        isBLESupported();
        // If Bluetooth is off, the user is sent to enable it and initialization is skipped here.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            // try to initiate
            initialize();
        }

        // Starts the Bumblebee service and the RobotService key-assistant service as foreground
        // services. The key-state checks read their state from RobotService.
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), BumblebeeService.class));

        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), RobotService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The update is aborted before the adapter is closed.
        if (mDfuHelper != null) {
            mDfuHelper.abort();
            mDfuHelper.close();
        }

        if (mBeeProManager != null) {
            // The callback is removed before the disconnect, so the resulting connection events do
            // not reach handleConnectionStateChange, which could otherwise call reconnectSpp.
            mBeeProManager.removeManagerCallback(beeProCallback);
            mBeeProManager.disconnect(ConstantParam.TYPE_BR_EDR);
            mBeeProManager.destroy();
        }

        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacks(reconnectTask);
        }
        activeImageHandler.removeCallbacks(keyAssistantCheckTask);
        correctEvbHandler.removeCallbacks(correctEvbTask);
        // Drops any deferred SPP connect and any pending startDfuProcess.
        mDelayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void changeWorkMode(int mode) {
        super.changeWorkMode(mode);
        workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(mode)));
    }

    /**
     * Refreshes the target, work-mode and file rows and the buttons from the current fields. Bin
     * info is loaded as a side effect, and upload is enabled only when both mOtaDeviceInfo and
     * mBinInfo are set.
     */
    @Override
    public void checkStatus() {
        try {
            if (mSelectedDevice != null) {
                targetDeviceItem.setSubTitle(mSelectedDevice.getName());
                // The device name turns green only while BR/EDR is connected according to
                // BeeProManager.
                if (getBeeProManager().isConnected(ConstantParam.TYPE_BR_EDR)) {
                    targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                } else {
                    targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                }

                if (mOtaDeviceInfo != null) {
                    workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
                } else {
                    workModeItem.setSubTitle(null);
                }
            } else {
                targetDeviceItem.setSubTitle(null);
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            }

            // An empty path clears mBinInfo. Otherwise the file is parsed only while mBinInfo is
            // null, using the current device info and version-check setting.
            if (TextUtils.isEmpty(mFilePath)) {
                mBinInfo = null;
                filePathItem.setSubTitle(null);
            } else if (mBinInfo == null) {
                try {
                    mBinInfo = BinFactory.loadImageBinInfo(mFilePath,
                            mOtaDeviceInfo,
                            getDfuConfig().isVersionCheckEnabled());
                    if (mBinInfo != null) {
                        getDfuConfig().setFilePath(mFilePath);
                        filePathItem.setSubTitle(getDfuConfig().getFilePath());
                        filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                    } else {
                        filePathItem.setSubTitle(null);
                        filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                    }
                } catch (DfuException e) {
                    // A DfuException leaves mBinInfo null and shows the exception message in red,
                    // so the next checkStatus tries the load again.
                    e.printStackTrace();
                    filePathItem.setSubTitle(e.getMessage());
                    filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                }
            }

            if (isOtaProcessing()) {
                uploadButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            } else {
                messageView.setProgress(null);
                uploadButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                if (mOtaDeviceInfo != null && mBinInfo != null) {
                    uploadButton.setEnabled(true);
                } else {
                    uploadButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    @Override
    public void handleMessageImpl(Message msg) {
        super.handleMessageImpl(msg);
        switch (msg.what) {
            // Message 16 is sent by handleConnectionStateChange when the link reaches state 512.
            // In 2052 that starts the next update cycle, and in 2049 it means the link returned
            // after activation.
            case 16:
                checkStatus();
                if (mState == 2052) {
                    ZLogger.d("MSG_REFRESH: start ota ");
                    startOtaProcess();
                } else if (mState == 2049) {
                    // for active image
                    ZLogger.d("active image success, start to reconnect spp");
                    // Cancels the pending key-assistant check, since the device reconnected before
                    // that wait ran out.
                    activeImageHandler.removeCallbacks(keyAssistantCheckTask);
                    reconnectSpp();
                }else if((mState & 0x100)== 256) {
                    cancelProgressBar();
                } else if ((mState & 0x800)!= 2048) {
                    // msg.obj has to be a Boolean here or the cast throws.
                    // handleConnectionStateChange sends false, so that path does not scan.
                    boolean result = (boolean) (msg.obj);
                    if (result) {
                        scanLeDevice();
                    }
                }
                break;
            // Message 9 is sent when the link drops outside the reconnect states; it only
            // refreshes the screen.
            case 9:
                cancelProgressBar();
                checkStatus();
                break;
            case 10:
                // Message 10 retries the LE connect to the stored LE address without bonding. The
                // override below then adds the delayed SPP connect.
                connectLeDevice(getRemoteDevice(mDeviceLeAddr), false);
                break;
            // Message 1 refreshes the key-assistant row from the RobotService state. When the
            // state is exactly STATE_CONFIGURE_OK, it runs the same pair-or-reset key action as
            // checkKeyAssistantState.
            case 1:
                int state = getKeyAssistantConnectionState();
                ZLogger.d(String.format("key assistent' state =0x%04X", state));
                if ((state & RobotService.STATE_CONNECTED) == RobotService.STATE_CONNECTED) {
                    if (state == RobotService.STATE_CONFIGURE_OK) {
                        keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connected));
                        keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                        if (assistantFlag == 0) {
                            if (!enableEvb2PairMode()) {
                                notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "press key failed"));
                            }
                        } else {
                            if (!resetEvb()) {
                                notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "press key failed"));
                            }
                        }

                    } else if (state > RobotService.STATE_CONFIGURE_OK) {
                        keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_not_supported));
                        keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                    } else {
                        keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
                        keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
                    }
                } else if ((state & RobotService.STATE_DISCONNECTING) == RobotService.STATE_DISCONNECTING) {
                    notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "key assistant not ready"));
                    keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnecting));
                    keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
                } else if ((state & RobotService.STATE_CONNECTING) == RobotService.STATE_CONNECTING) {
                    notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "key assistant not ready"));
                    keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
                    keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
                } else if ((state & 0) == 0
                        || (state & RobotService.STATE_DISCONNECTED) == RobotService.STATE_DISCONNECTED) {
                    keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnected));
                    keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                    // If the key assistant disconnects during a run, the cycle ends with an error
                    // result.
                    if (isOtaProcessing()) {
                        handleAutoTestResult(new TestResult(TestResult.TYPE_ERROR,
                                getString(R.string.rtk_toast_pressure_key_assistant_disconnected)));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * During a run the error goes into the pressure loop and a new log starts. Outside a run the
     * screen is refreshed and the report exported.
     */
    @Override
    public void handleDfuError(TestResult testResult) {
        super.handleDfuError(testResult);
        messageView.setMessage(testResult.getMessage());
        if (isOtaProcessing()) {
            handleAutoTestResult(testResult);
            WriteLog.getInstance().restartLog();
        } else {
            checkStatus();
            exportTestReport();
        }
    }

    @Override
    public void updateMessageView(String message) {
        super.updateMessageView(message);
        messageView.setMessage(message);
    }

    @Override
    public void updateMessageView(int progress) {
        super.updateMessageView(progress);
        messageView.setProgress(progress);
    }

    /**
     * Decides the next step after each cycle result. It ends the test if the run was aborted or
     * there is no device. On success it waits for image activation. Warnings and errors stop the
     * test when the matching preference is on, and every other result goes to EVB correction.
     */
    @Override
    public void handleAutoTestResult(TestResult testResult) {
        super.handleAutoTestResult(testResult);
        testResultView.refresh(getTestReport());
        if (aborted) {
            ZLogger.w(true, "auto test already aborted");
            onTestCompleted();
            return;
        }

        if (mSelectedDevice == null) {
            ZLogger.w(true, "mSelectedDevice == null");
            onTestCompleted();
            return;
        }
        // Resetting the counter here gives every cycle up to 4 reconnect attempts in reconnectSpp.
        reconnectTimes = 0;

        if (testResult.getType() == TestResult.TYPE_SUCCESS) {
            checkStatus();
            // Sets state 2049, which handleMessageImpl and onAssiatantKeyUp check later.
            // assistantFlag 0 makes the later key action put the EVB into pair mode.
            notifyProcessStateChanged(2049);
            assistantFlag = 0;
            ZLogger.d("wait image to active for: " + mWaitActiveTime);
            activeImageHandler.postDelayed(keyAssistantCheckTask,
                    mWaitActiveTime);
        } else {
            if (testResult.getType() == TestResult.TYPE_WARN
                    && QualityPrefHelper.getInstance().isAutoTestStopWithException()) {
                ZLogger.w(true, "stop with exception to analysis");
                getBeeProManager().disconnect(ConstantParam.TYPE_BR_EDR);
                onTestCompleted();
            } else if (testResult.getType() == TestResult.TYPE_ERROR
                    && QualityPrefHelper.getInstance().isAutoTestStopWithError()) {
                ZLogger.w(true, "stop with error to analysis");
                getBeeProManager().disconnect(ConstantParam.TYPE_BR_EDR);
                onTestCompleted();
            } else {
                checkStatus();
                scheduleEvbCorrection();
            }
        }
    }

    private void checkKeyAssistantAfterWait() {
        checkKeyAssistantState();
    }

    /**
     * Sets state 2050. If the link drops while in that state, handleConnectionStateChange
     * reconnects.
     */
    private void scheduleEvbCorrection() {
        notifyProcessStateChanged(2050);
        ZLogger.v("wait to correct evb state for: 20000");
        correctEvbHandler.postDelayed(correctEvbTask,
                20000L);
    }

    /**
     * If BR/EDR is still up, it is disconnected. The resulting state 0 in mState 2050 sets
     * assistantFlag to 1 and calls reconnectSpp. If the link is already down, the key-assistant
     * check runs directly.
     */
    private void correctEvbState() {
        if (getBeeProManager().isConnected(ConstantParam.TYPE_BR_EDR)) {
            getBeeProManager().disconnect(ConstantParam.TYPE_BR_EDR);
        } else {
            checkKeyAssistantState();
        }
    }

    /**
     * Runs the key action chosen by assistantFlag once the assistant is configured. It disconnects
     * the assistant for higher connected states, warns while the assistant is connecting or
     * disconnecting, and reports an error otherwise. Every failure goes through notifyTestError(2,
     * ...).
     */
    private void checkKeyAssistantState() {
        int state = getKeyAssistantConnectionState();
        ZLogger.v(String.format(Locale.US,
                "key assistent' state =0x%04X, assistantFlag=%d", state, assistantFlag));
        if ((state & RobotService.STATE_CONNECTED) == RobotService.STATE_CONNECTED) {
            if (state == RobotService.STATE_CONFIGURE_OK) {
                if (assistantFlag == 0) {
                    if (!enableEvb2PairMode()) {
                        notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                                "press key failed"));
                    }
                } else {
                    if (!resetEvb()) {
                        notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                                "press key failed"));
                    }
                }
            } else if (state > RobotService.STATE_CONFIGURE_OK) {
                disconectKeyAssistant();
            } else {
                notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                        "key assistant not ready"));
            }
        } else if ((state & RobotService.STATE_DISCONNECTING) == RobotService.STATE_DISCONNECTING
                || (state & RobotService.STATE_CONNECTING) == RobotService.STATE_CONNECTING) {
            notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                    "key assistant not ready"));
        } else if ((state & 0) == 0
                || (state & RobotService.STATE_DISCONNECTED) == RobotService.STATE_DISCONNECTED) {
            notifyTestError(2, new TestResult(TestResult.TYPE_ERROR,
                    "key assistant disconnected"));
        }
    }


    @Override
    public void onAssiatantKeyUp() {
        super.onAssiatantKeyUp();

        // Each mask passes when both of its bits are set in mState. For example, 2049 (0x801) and
        // 2051 (0x803) pass, while 2048 (0x800) and 2052 (0x804) do not.
        if ((mState & 0x801) == 2049
                || (mState & 0x802) == 2050) {
            ZLogger.d(true, "retry to recconnect spp ");
            if (reconnectHandler != null) {
                reconnectHandler.postDelayed(reconnectTask, 2000);
            }
        }
    }

    @Override
    public void calcuActiveImageTime() {
        // The wait is a 20000 ms base plus the active image size divided by 30, using integer
        // division. For example, a 300000-byte image gives 20000 + 10000 = 30000 ms.
        mWaitActiveTime = 20000;
        if (mDfuProgressInfo != null) {
            mWaitActiveTime += mDfuProgressInfo.getActiveImageSize() / (30);
        }

        ZLogger.v("mWaitActiveTime= " + mWaitActiveTime);
    }

    public void clickTargetInfo() {
        // The target cannot change during a run; otherwise the message is cleared and the classic
        // scanner opens.
        if (isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            messageView.setMessage(null);
            selectTargetDevice();
        }
    }

    public void redirect2KeyAssistantActivity() {

    }

    private void initViews() {
        mToolbar = findViewById(R.id.toolbar_actionbar);
        uploadButton = findViewById(R.id.action_upload);
        stopButton = findViewById(R.id.button_stop);
        keyAssistantItem = findViewById(R.id.view_key_assistant);
        filePathItem = findViewById(R.id.view_file_path);
        filePathItem.setOnClickListener(this::onFilePathClicked);
        targetDeviceItem = findViewById(R.id.view_target_device);
        targetDeviceItem.setOnClickListener(this::onTargetDeviceClicked);
        workModeItem = findViewById(R.id.view_work_mode);
        messageView = findViewById(R.id.message_view);
        testResultView = findViewById(R.id.test_result_view);

        // Sets up the toolbar and the row click listeners. The buttons use NoDoubleClickListener
        // so repeated taps are not handled twice.
        mToolbar.setTitle(R.string.title_pressure_test);
        mToolbar.setSubtitle("BBPro");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(this::onNavigationClicked);

        messageView.setMessage(null);
        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // Each upload tap starts a new test record and hands message 5 to the base
                // handler.
                getTestReport().startRecord();
                testResultView.refresh(getTestReport());
                sendMessage(5);
            }
        });

        stopButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                ZLogger.v("click stop, mState=" + mState);
                // In 2053 an abort is already underway, so the tap does nothing. In 2048 the
                // adapter is aborting an update, so the state moves to 2053 and completion is left
                // to the error callback.
                if (mState == 2053) {
                    ZLogger.v("is alreay in abort processing");
                } else if (mState == 2048) {
                    notifyProcessStateChanged(2053);
                    aborted = true;
                    getDfuHelper().abort();
                } else {
                    // In any other state the test completes at once. All three delayed tasks are
                    // removed so none of them restarts the loop.
                    aborted = true;
                    getDfuHelper().abort();
                    onTestCompleted();
                    if (activeImageHandler != null) {
                        activeImageHandler.removeCallbacks(keyAssistantCheckTask);
                    }
                    if (correctEvbHandler != null) {
                        correctEvbHandler.removeCallbacks(correctEvbTask);
                    }
                    if (reconnectHandler != null) {
                        reconnectHandler.removeCallbacks(reconnectTask);
                    }
                    notifyScanLock();
                    checkStatus();
                }


            }
        });

        keyAssistantItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                redirect2KeyAssistantActivity();
            }
        });

        workModeItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // The work mode can change only outside a run and after the device info is known.
                if (!isOtaProcessing() && mOtaDeviceInfo != null) {
                    selectWorkMode();
                }
            }
        });
    }

    private void onFilePathClicked(View view) {
        longClickFile();
    }

    private void onTargetDeviceClicked(View view) {
        clickTargetInfo();
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    @Override
    public void connectLeDevice(BluetoothDevice device, boolean createBond) {
        super.connectLeDevice(device, createBond);
        // SPP connect is deferred by 2000 ms after the base LE connect. This runnable is removed
        // in onDestroy, not on stop.
        mDelayHandler.postDelayed(() -> connectSppDevice(device, createBond), 2000);
    }

    private void connectSppDevice(BluetoothDevice device, boolean createBond) {
        // Connects by address through the adapter, so device must be non-null or getAddress
        // throws.
        getDfuHelper().connectDevice(device.getAddress(), createBond, 4);
    }

    public void configureDfuConfig() {
    }

    /**
     * Starts one update cycle. With no selected device it shows a toast and returns; otherwise the
     * state moves to 2048, scanning stops, pending loop tasks are removed, the config is set and
     * the adapter call follows after 1000 ms.
     */
    @Override
    public void startOtaProcess() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }

        WriteLog.getInstance().restartLog();

        notifyProcessStateChanged(2048);
        ZLogger.v("start ota processing ...");
        mScannerPresenter.scanDevice(false);
        activeImageHandler.removeCallbacks(keyAssistantCheckTask);
        if (correctEvbHandler != null) {
            correctEvbHandler.removeCallbacks(correctEvbTask);
        }
        reconnectHandler.removeCallbacks(reconnectTask);

        cancelProgressBar();

        // The address comes from the selected classic device, and the buffer check level is set to
        // 16 for every cycle.
        getDfuConfig().setAddress(mSelectedDevice.getAddress());
        getDfuConfig().setBufferCheckLevel(16);
        configureDfuConfig();

        checkStatus();

        messageView.setProgress(null);
        // aborted is cleared before the delayed start, so a stop pressed during the 1000 ms delay
        // sets it again and startDfuProcess reports the abort instead of starting.
        aborted = false;

        // try to start ota process
        mDelayHandler.postDelayed(this::startDfuProcess, 1000);
    }

    private void startDfuProcess() {
        if (aborted) {
            handleAutoTestResult(new TestResult(TestResult.TYPE_INFO, getString(R.string.rtk_toast_pressure_aborted)));
        } else if (!getDfuHelper().startOtaProcess(getDfuConfig())) {
            handleAutoTestResult(new TestResult(TestResult.TYPE_WARN, getString(R.string.rtk_dfu_toast_operation_failed)));
        }
    }


    private void selectTargetDevice() {
        // disconnect spp first
        getBeeProManager().disconnect(ConstantParam.TYPE_BR_EDR);

        // Scans classic devices only and skips devices without a name. The result comes back under
        // REQUEST_CODE_SCANNER.
        ScannerParams params = new ScannerParams(ScannerParams.SCAN_MECHANISM_CLASSIC, null);
        params.setNameNullable(false);

        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("scannerParams", params);

        startActivityForResult(intent, REQUEST_CODE_SCANNER);
    }

    private void onReconnectDelayed() {
        reconnectSpp();
    }

    private void reconnectSpp() {
        // Sets 2052 first, so the next link-up event (message 16) starts a new update and a
        // link-down event in handleConnectionStateChange comes back here.
        notifyProcessStateChanged(2052);
        mScannerPresenter.scanDevice(false);
        if (aborted) {
            notifyTestError(2, new TestResult(TestResult.TYPE_INFO,
                    getString(R.string.rtk_toast_pressure_aborted)));
            return;
        }

        if (mSelectedDevice == null) {
            aborted = true;
            notifyTestError(2,
                    new TestResult(TestResult.TYPE_WARN, "selected device is null"));
            return;
        }

        // Calls 1, 3 and 4 connect after a 500 ms sleep, call 2 runs EVB correction instead, and
        // call 5 and later only report a warning.
        reconnectTimes++;
        ZLogger.v("mReconTimes=" + reconnectTimes);
        if (reconnectTimes > 4) {
            notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                    "reconnect br/edr times exceed to max: 4"));
        } else {
            if (reconnectTimes == 2) {
                scheduleEvbCorrection();
            } else {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BeeError beeError = getBeeProManager().connect(ConstantParam.TYPE_BR_EDR, mSelectedDevice);
                // A non-zero BeeError code becomes a warning carrying the manager's message.
                if (beeError.code != 0) {
                    notifyTestError(2,
                            new TestResult(TestResult.TYPE_WARN, beeError.message));
                }
            }
        }
    }


    @Override
    public void onNewDeviceScanned(BluetoothDevice device) {
        super.onNewDeviceScanned(device);
        // In 2051, finding the selected classic address reconnects SPP. In 260, finding the stored
        // LE address retries the LE connect. Either match sets isTargetScanned for
        // notifyScanStateChaned.
        if (mState == 2051) {
            if (mSelectedDevice != null
                    && device != null
                    && device.getAddress().equals(mSelectedDevice.getAddress())) {
                isTargetScanned = true;
                ZLogger.d("onNewDeviceScanned: " + device.toString());
                // try to reconnect
                reconnectSpp();
            }
        } else if (mState == 260) {
            if (mDeviceLeAddr != null
                    && device != null && mDeviceLeAddr.equals(device.getAddress())) {
                // scan the le device
                isTargetScanned = true;
                ZLogger.d("find le: " + device.toString());
                retryLeConnect();
            }
        }
    }

    @Override
    public void notifyScanStateChaned(int scanState) {
        super.notifyScanStateChaned(scanState);
        ZLogger.v("notifyScanStateChaned:" + scanState);
        // In 2051 a scan-state change without the target being seen still calls reconnectSpp. In
        // 260 it retries the LE connect, or stops scanning if the target was already seen.
        if (mState == 2051) {
            if (!isTargetScanned) {
                reconnectSpp();
            }
        } else if (mState == 260) {
            if (!isTargetScanned) {
                ZLogger.d("scan le device time out");
                retryLeConnect();
            } else {
                mScannerPresenter.scanDevice(false);
            }
        }
    }

    private void retryLeConnect() {
        mScannerPresenter.scanDevice(false);
        // The LE retry is sent as message 10 only outside a run.
        if (!isOtaProcessing()) {
            sendMessage(10);
        }
    }

    private void handleConnectionStateChange() {
        try {
            int connState = getBeeProManager().getConnState();
            ZLogger.d(String.format("connState: 0x%04X, mState= 0x%04X", connState, mState));

            // State 0 sets assistantFlag to 1, so the next key action resets the EVB. In 2052 or
            // 2050 a drop leads to reconnectSpp, and in other states only to a screen refresh
            // through message 9.
            if (connState == 0) {
                assistantFlag = 1;
                if (mState == 2049) {
                    sendMessage(9);
                } else if (mState == 2052) {
                    reconnectSpp();
                } else if (mState == 2050) {
                    reconnectSpp();
                } else {
                    sendMessage(9);
                }
            } else if (connState == 512) {
                // State 512 resets assistantFlag to 0 and sends message 16 with false, so
                // handleMessageImpl does not start a scan.
                assistantFlag = 0;
                sendMessage(16, false);
            } else {
                ZLogger.d("ignore state: " + connState);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

}
