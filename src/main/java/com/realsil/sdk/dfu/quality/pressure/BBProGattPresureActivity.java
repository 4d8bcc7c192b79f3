/*
 * Runs a repeated firmware-update pressure test: the device is reached over BR/EDR through
 * BeeProManager, updated over LE through DfuHelper, and a key-assistant service presses EVB keys
 * between rounds. Callbacks from both managers feed handleConnectionState, handleMessageImpl and
 * dfuHelperCallback, which move the shared mState through numeric states and post delayed tasks on
 * four handlers. A successful round waits mWaitActiveTime and presses a key. After the key is
 * released, a BR/EDR reconnect is retried, and that connection in state 2052 starts the next round
 * through message 16. A failed round either stops the test, as QualityPrefHelper decides, or waits
 * 20 s for EVB correction and reconnects.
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
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.keyassistant.RobotService;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.Locale;

/**
 * The type argument fixes the helper kept in mDfuHelper as DfuHelper, which getDfuHelper creates
 * lazily.
 */
public class BBProGattPresureActivity extends BBProPressureActivity<DfuHelper> {

    MessageView messageView;
    TestResultView testResultView;
    SettingsItem keyAssistantItem;
    SettingsItem targetDeviceItem;
    SettingsItem workModeItem;
    SettingsItem deviceLeAddrItem;
    SettingsItem filePathItem;

    Button uploadButton;
    Button stopButton;

    /**
     * Its parity picks the EVB key action: even presses pairing mode and odd resets. It is set to
     * 0 on success and on a BR/EDR connect (state 512), and incremented on each disconnect (state
     * 0). Example: success sets 0, so pairing mode is pressed; a disconnect then makes it 1, so
     * the next check resets the EVB.
     */
    private int assistantFlag = 0;
    /**
     * Counts BR/EDR reconnect attempts in reconnectBrEdr. It is reset to 0 by every
     * handleAutoTestResult call that gets past the abort and device checks.
     */
    private int reconnectTimes = 0;

    Toolbar mToolbar;

    @Override
    public DfuHelper getDfuHelper() {
        if (mDfuHelper == null) {
            mDfuHelper = DfuHelper.getInstance(this);
            mDfuHelper.addDfuHelperCallback(dfuHelperCallback);
        }
        return mDfuHelper;
    }

    @Override
    public BeeProManager getBeeProManager() {
        // Same lazy pattern as getDfuHelper: bumblebeeCallback is added once, when the manager is
        // first obtained.
        if (mBeeProManager == null) {
            mBeeProManager = BeeProManager.getInstance(this);
            mBeeProManager.addManagerCallback(bumblebeeCallback);
        }
        return mBeeProManager;
    }

    /**
     * Carries the 2 s delayed DFU connect and the 1 s delayed DFU start. A Handler built with no
     * arguments uses the creating thread's looper, and onDestroy removes all of its pending work.
     */
    private Handler mDelayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_pressure_bbpro);
        bindViews();

        // When Bluetooth is off, the user is sent to enable it and initialize() is not called
        // here.
        isBLESupported();
        if (!isBLEEnabled())
            redirect2EnableBT();
        else
            initialize();

        // Both services are started whether or not Bluetooth is enabled.
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), BumblebeeService.class));
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), RobotService.class));

    }

    @Override
    protected void onDestroy() {
        // The callbacks are removed before disconnecting, so teardown events don't reach this
        // finishing activity. Every pending task (active wait, EVB correction, retry, delayed
        // connect or DFU start) is cancelled.
        super.onDestroy();
        if (mDfuHelper != null) {
            mDfuHelper.abort();
            mDfuHelper.removeDfuHelperCallback(dfuHelperCallback);
            mDfuHelper.disconnect();
        }
        if (mBeeProManager != null) {
            mBeeProManager.removeManagerCallback(bumblebeeCallback);
            mBeeProManager.disconnect(ConstantParam.TYPE_BR_EDR);
            mBeeProManager.destroy();
        }

        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryTask);
        }
        activeWaitHandler.removeCallbacks(activeWaitTask);
        evbCorrectHandler.removeCallbacks(evbCorrectTask);
        mDelayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void changeWorkMode(int workMode) {
        super.changeWorkMode(workMode);
        // Keeps the work-mode row in step with the mode chosen through the base class.
        workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(workMode)));
    }

    @Override
    public void checkStatus() {
        try {
            if (mSelectedDevice != null) {
                targetDeviceItem.setSubTitle(mSelectedDevice.getName());
                if (getBeeProManager().isConnected(ConstantParam.TYPE_BR_EDR)) {
                    targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_green_500));
                } else {
                    targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_grey_500));
                }

                deviceLeAddrItem.setSubTitle(mDeviceLeAddr);
                // The LE address turns green and the work mode appears only after STATE_PREPARED
                // has stored mOtaDeviceInfo; until then the work-mode subtitle is cleared.
                if (mOtaDeviceInfo != null) {
                    deviceLeAddrItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_green_500));
                    workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(
                            getDfuConfig().getOtaWorkMode())));
                } else {
                    deviceLeAddrItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_grey_500));
                    workModeItem.setSubTitle(null);
                }
            } else {
                targetDeviceItem.setSubTitle(null);
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.material_grey_500));

                deviceLeAddrItem.setSubTitle(null);
                deviceLeAddrItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.material_grey_500));
            }

            if (TextUtils.isEmpty(mFilePath)) {
                mBinInfo = null;
                filePathItem.setSubTitle(null);
            } else {
                // The image is parsed once and cached in mBinInfo. A different non-empty path is
                // not reparsed until mBinInfo is null again, which this method causes only when
                // the path is empty. Parsing uses whatever mOtaDeviceInfo held at that moment.
                if (mBinInfo == null) {
                    try {
                        mBinInfo = BinFactory.loadImageBinInfo(mFilePath,
                                mOtaDeviceInfo, getDfuConfig().isVersionCheckEnabled());
                        // A null result with no exception marks the path red, leaves the config
                        // path unchanged and leaves mBinInfo null, so the next refresh tries to
                        // parse it again.
                        if (null != mBinInfo) {
                            getDfuConfig().setFilePath(mFilePath);
                            filePathItem.setSubTitle(getDfuConfig().getFilePath());
                            filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_green_500));
                        } else {
                            filePathItem.setSubTitle(null);
                            filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.material_red_500));
                        }
                    } catch (DfuException e) {
                        // A parse exception shows its message in red in place of the path;
                        // mBinInfo stays null, so the next refresh retries.
                        e.printStackTrace();
                        filePathItem.setSubTitle(e.getMessage());
                        filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_red_500));
                    }
                }
            }

            if (isOtaProcessing()) {
                uploadButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            } else {
                messageView.setProgress(null);
                uploadButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);

                // Upload is enabled only with both a prepared device and a parsed image.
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
            case 16: {
                // The address may have been reported to the manager without reaching this field,
                // so it is read from the manager when empty.
                if (TextUtils.isEmpty(mDeviceLeAddr)) {
                    mDeviceLeAddr = getBeeProManager().getDeviceLeAddr();
                }
                ZLogger.v("mstate= " + mState + ", mDeviceLeAddr= " + mDeviceLeAddr);
                checkStatus();

                if (!TextUtils.isEmpty(mDeviceLeAddr)) {
                    // In state 2052, which reconnectBrEdr sets, a restored BR/EDR link resumes the
                    // test with a new OTA round.
                    if (mState == 2052) {
                        ZLogger.d("MSG_REFRESH: start ota ");
                        startOtaProcess();
                    } else if ((mState & 0x800) != 2048) {
                        // obj tells whether to scan for the LE device
                        if ((boolean) msg.obj) {
                            // This branch is reached only when bit 0x800 of mState is clear: 260
                            // (0x104) passes, 2049 (0x801) does not. onReportLeAddr sends true and
                            // handleConnectionState sends false, so only a freshly reported
                            // address starts a scan.
                            scanLeDevice();
                        }
                    }
                }
            }
            break;
            case 9: {
                cancelProgressBar();
                checkStatus();
            }
            break;
            case 10: {
                // Posted by requestLeConnect when no round is running; bondOnly is false.
                connectLeDevice(getRemoteDevice(mDeviceLeAddr), false);
            }
            break;

            case 1: {
                // Bits are tested in the order CONNECTED, DISCONNECTING, CONNECTING. Only an exact
                // STATE_CONFIGURE_OK presses a key; values above it are shown as not supported.
                int sppStatus = getKeyAssistantConnectionState();
                ZLogger.d(String.format("key assistent' state =0x%04X", sppStatus));
                if ((sppStatus & RobotService.STATE_CONNECTED) == RobotService.STATE_CONNECTED) {
                    if (sppStatus == RobotService.STATE_CONFIGURE_OK) {
                        keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connected));
                        keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_green_500));
                        //press key
                        if (assistantFlag % 2 == 0) {
                            // Same parity rule as checkKeyAssistantState, driven by assistantFlag.
                            if (!enableEvb2PairMode())
                                notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "press key failed"));
                        } else {
                            if (!resetEvb())
                                notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "press key failed"));
                        }
                    } else if (sppStatus > RobotService.STATE_CONFIGURE_OK) {
                        keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_not_supported));
                        keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_red_500));
                    } else {
                        keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
                        keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_orange_500));
                    }
                } else if ((sppStatus & RobotService.STATE_DISCONNECTING) == RobotService.STATE_DISCONNECTING) {
                    // Not-ready is reported as a warning, and the row is still updated to show the
                    // transition.
                    notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "key assistant not ready"));
                    keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnecting));
                    keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_orange_500));
                } else if ((sppStatus & RobotService.STATE_CONNECTING) == RobotService.STATE_CONNECTING) {
                    notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "key assistant not ready"));
                    keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
                    keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_orange_500));
                } else if ((sppStatus & 0) == 0
                        || (sppStatus & RobotService.STATE_DISCONNECTED) == RobotService.STATE_DISCONNECTED) {
                    keyAssistantItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnected));
                    keyAssistantItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.material_grey_500));

                    // Losing the key assistant during a round ends that round as an error.
                    // handleAutoTestResult then either stops or goes to the EVB correction wait.
                    if (isOtaProcessing()) {
                        handleAutoTestResult(new TestResult(
                                TestResult.TYPE_ERROR,
                                getString(R.string.rtk_toast_pressure_key_assistant_disconnected)));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    public void triggerBleAdvertise() {
        // ackReceived is cleared before the advertise request, so an opcode 4 ack seen afterwards
        // belongs to this request. onError reads the flag to grade errors 256 and 265.
        ackReceived = false;
        getBeeProManager().triggerBleAdvertising();
    }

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
    public void updateMessageView(String txt) {
        super.updateMessageView(txt);
        messageView.setMessage(txt);
    }

    @Override
    public void updateMessageView(int progress) {
        super.updateMessageView(progress);
        messageView.setProgress(progress);
    }

    @Override
    public void handleAutoTestResult(TestResult testResult) {
        super.handleAutoTestResult(testResult);
        testResultView.refresh(getTestReport());
        // Being aborted or having no device ends the test before any counter is reset or any task
        // is posted.
        if (aborted) {
            ZLogger.w(true, "auto test already aborted");
            onTestCompleted();
            return;
        } else if (mSelectedDevice == null) {
            ZLogger.w(true, "mSelectedDevice == null");
            onTestCompleted();
            return;
        }
        // A finished round restores the full reconnect budget of reconnectBrEdr.
        reconnectTimes = 0;
        if (testResult.getType() == TestResult.TYPE_SUCCESS) {
            checkStatus();
            notifyProcessStateChanged(2049);
            // The flag is even, so the first key press after a success puts the EVB into pairing
            // mode.
            assistantFlag = 0;
            ZLogger.d("wait image to active for: " + mWaitActiveTime);
            // After mWaitActiveTime, checkKeyAssistantState presses a key; the next step comes
            // from onAssiatantKeyUp.
            activeWaitHandler.postDelayed(activeWaitTask, mWaitActiveTime);
        } else if (testResult.getType() == TestResult.TYPE_WARN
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
            waitEvbCorrection();
        }
    }

    private Handler activeWaitHandler = new Handler();
    /**
     * Posted on success and cancelled by startOtaProcess, the stop button and onDestroy.
     */
    private Runnable activeWaitTask = () -> {
        onActiveWaitTimeout();
    };

    private void onActiveWaitTimeout() {
        checkKeyAssistantState();
    }

    private void waitEvbCorrection() {
        // Enters state 2050 and gives the EVB 20 s before onEvbCorrectTimeout acts. Both
        // handleAutoTestResult and the second reconnect attempt come here.
        notifyProcessStateChanged(2050);
        ZLogger.v("wait to correct evb state for: 20000");
        evbCorrectHandler.postDelayed(evbCorrectTask, 20000L);
    }

    private Handler evbCorrectHandler = new Handler();
    private Runnable evbCorrectTask = () -> {
        onEvbCorrectTimeout();
    };

    /**
     * If BR/EDR is still up, it is dropped; the state-0 callback that follows, in state 2050,
     * calls reconnectBrEdr. Otherwise the key assistant is checked so a key can be pressed.
     */
    private void onEvbCorrectTimeout() {
        if (getBeeProManager().isConnected(ConstantParam.TYPE_BR_EDR)) {
            getBeeProManager().disconnect(ConstantParam.TYPE_BR_EDR);
        } else {
            checkKeyAssistantState();
        }
    }

    /**
     * Reads the same state bits as message 1 but acts on them instead of only displaying them. An
     * exact CONFIGURE_OK presses a key by assistantFlag parity, and a higher value disconnects the
     * key assistant. Any other connected value, or connecting or disconnecting, gives a warning;
     * disconnected is an error.
     */
    private void checkKeyAssistantState() {
        int keyAssistantState = getKeyAssistantConnectionState();
        ZLogger.v(String.format(Locale.US, "key assistent' state =0x%04X, assistantFlag=%d",
                keyAssistantState, assistantFlag));
        if ((keyAssistantState & RobotService.STATE_CONNECTED) == RobotService.STATE_CONNECTED) {
            if (keyAssistantState == RobotService.STATE_CONFIGURE_OK) {
                // alternate between pairing mode and reset on the EVB
                if (assistantFlag % 2 == 0) {
                    if (!enableEvb2PairMode()) {
                        notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "press key failed"));
                    }
                } else {
                    if (!resetEvb())
                        notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "press key failed"));
                }
            } else if (keyAssistantState > RobotService.STATE_CONFIGURE_OK) {
                disconectKeyAssistant();
            } else {
                notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "key assistant not ready"));
            }

        } else if ((keyAssistantState & RobotService.STATE_DISCONNECTING) == RobotService.STATE_DISCONNECTING
                || (keyAssistantState & RobotService.STATE_CONNECTING) == RobotService.STATE_CONNECTING) {
            notifyTestError(2, new TestResult(TestResult.TYPE_WARN, "key assistant not ready"));
        } else if ((keyAssistantState & 0) == 0
                || (keyAssistantState & RobotService.STATE_DISCONNECTED) == RobotService.STATE_DISCONNECTED) {
            notifyTestError(2, new TestResult(TestResult.TYPE_ERROR, "key assistant disconnected"));
        }
    }

    @Override
    public void onAssiatantKeyUp() {
        super.onAssiatantKeyUp();
        if ((mState & 0x801) == 2049
                || (mState & 0x802) == 2050) {
            ZLogger.d(true, "retry to recconnect spp ");
            if (retryHandler != null) {
                retryHandler.postDelayed(retryTask, 2000);
            }
        }
    }

    public void clickTargetInfo() {
        // Choosing a new target is refused during a round. Otherwise the message is cleared and
        // the classic scanner opens.
        if (isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            messageView.setMessage(null);
            selectTargetDevice();
        }
    }

    public void redirect2KeyAssistantActivity() {
    }

    /**
     * Must run after setContentView, since it looks up the layout's views; onCreate calls it
     * before anything that reads these fields.
     */
    private void bindViews() {
        mToolbar = findViewById(R.id.toolbar_actionbar);

        uploadButton = findViewById(R.id.action_upload);
        stopButton = findViewById(R.id.button_stop);

        keyAssistantItem = findViewById(R.id.view_key_assistant);

        filePathItem = findViewById(R.id.view_file_path);
        filePathItem.setOnClickListener(v -> onFileItemClick(v));

        targetDeviceItem = findViewById(R.id.view_target_device);
        targetDeviceItem.setOnClickListener(v -> onTargetItemClick(v));

        workModeItem = findViewById(R.id.view_work_mode);

        deviceLeAddrItem = findViewById(R.id.view_device_le_addr);

        messageView = findViewById(R.id.message_view);

        testResultView = findViewById(R.id.test_result_view);
        testResultView.setOnClickListener(v -> onResultClick(v));

        mToolbar.setTitle(R.string.title_pressure_test);
        mToolbar.setSubtitle("BBPro");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        messageView.setMessage(null);
        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // A new report record starts and the result view is refreshed before the test is
                // kicked off with message 5.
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
                // Stop has three cases. In 2053 it does nothing. In 2048 it marks 2053 and aborts
                // DFU, without completing the test here. In any other state it aborts, completes
                // the test and cancels every pending timer, so no waiting task can restart a
                // round. Setting aborted also makes a DFU start still waiting its 1 s delay report
                // an abort.
                if (mState == 2053) {
                    ZLogger.v("is alreay in abort processing");
                } else if (mState == 2048) {
                    notifyProcessStateChanged(2053);
                    aborted = true;
                    getDfuHelper().abort();
                } else {
                    aborted = true;
                    getDfuHelper().abort();
                    onTestCompleted();

                    if (activeWaitHandler != null) {
                        activeWaitHandler.removeCallbacks(activeWaitTask);
                    }
                    if (evbCorrectHandler != null) {
                        evbCorrectHandler.removeCallbacks(evbCorrectTask);
                    }
                    if (retryHandler != null) {
                        retryHandler.removeCallbacks(retryTask);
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
        deviceLeAddrItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);

                // Moves one link at a time. With no BR/EDR link it connects BR/EDR; with a link
                // but no LE address it requests the address; with the address known it connects
                // over LE for DFU.
                if (isOtaProcessing()) {
                    warnOtaProcessing();
                } else if (mSelectedDevice != null) {
                    if (getBeeProManager().isConnected(ConstantParam.TYPE_BR_EDR)) {
                        if (TextUtils.isEmpty(mDeviceLeAddr)) {
                            mDeviceLeAddr = getBeeProManager().getDeviceLeAddr();
                        }
                        ZLogger.v("mDeviceLeAddr=" + mDeviceLeAddr);
                        if (TextUtils.isEmpty(mDeviceLeAddr)) {
                            getBeeProManager().loadData(BeeProManager.LOAD_LE_ADDR);
                        } else {
                            connectLeDevice(getRemoteDevice(mDeviceLeAddr), false);
                        }
                    } else {
                        showProgressBar(getString(R.string.rtk_dfu_connect_device, mSelectedDevice.getAddress()));
                        BeeError error = getBeeProManager().connect(ConstantParam.TYPE_BR_EDR, mSelectedDevice);
                        // A non-zero code means the connect was refused at once, so the progress
                        // bar is removed and the message is shown.
                        if (error.code != 0) {
                            cancelProgressBar();
                            showShortToast(error.message);
                        }
                    }
                }
            }
        });
        workModeItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);

                // The work mode can change only between rounds and after the device is prepared.
                if (!isOtaProcessing() && mOtaDeviceInfo != null) {
                    selectWorkMode();
                }
            }
        });
    }

    private void onFileItemClick(View view) {
        longClickFile();
    }

    private void onTargetItemClick(View view) {
        clickTargetInfo();
    }

    private void onResultClick(View view) {
        showTestResult();
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void connectLeDevice(BluetoothDevice device, boolean bondOnly) {
        // Advertising is triggered first and the DFU connect follows 2 s later on mDelayHandler;
        // the posted task captures device and bondOnly.
        super.connectLeDevice(device, bondOnly);
        triggerBleAdvertise();
        mDelayHandler.postDelayed(() -> {
            connectDfuDevice(device, bondOnly);
        }, 2000);
    }

    private void connectDfuDevice(BluetoothDevice device, boolean bondOnly) {
        getDfuHelper().connectDevice(device.getAddress(), bondOnly, 4);
    }

    // Hook for adjusting the DFU config right before the OTA process starts
    public void configureDfuConfig() {
    }

    @Override
    public void startOtaProcess() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }
        if (TextUtils.isEmpty(mDeviceLeAddr)) {
            mDeviceLeAddr = getBeeProManager().getDeviceLeAddr();
        }
        ZLogger.v("mDeviceLeAddr=" + mDeviceLeAddr);
        if (TextUtils.isEmpty(mDeviceLeAddr)) {
            getBeeProManager().loadData(BeeProManager.LOAD_LE_ADDR);
            return;
        }

        WriteLog.getInstance().restartLog();
        notifyProcessStateChanged(2048);
        triggerBleAdvertise();
        ZLogger.v("start ota processing ...");
        // Scanning stops, so scan callbacks meant for the reconnect or LE-search states cannot act
        // during the round.
        mScannerPresenter.scanDevice(false);

        // Cancelling the three timers keeps a stale activation wait, EVB correction or retry from
        // firing in the middle of this round.
        activeWaitHandler.removeCallbacks(activeWaitTask);
        if (evbCorrectHandler != null) {
            evbCorrectHandler.removeCallbacks(evbCorrectTask);
        }
        retryHandler.removeCallbacks(retryTask);

        cancelProgressBar();
        getDfuConfig().setAddress(mDeviceLeAddr);

        // The buffer check level is set before configureDfuConfig, so that hook can still change
        // it.
        getDfuConfig().setBufferCheckLevel(16);
        configureDfuConfig();

        checkStatus();

        messageView.setProgress(null);

        // Cleared before the 1 s delay, so a stop click inside that window is seen by
        // startDfuProcess.
        aborted = false;
        mDelayHandler.postDelayed(() -> {
            startDfuProcess();
        }, 1000);
    }

    private void startDfuProcess() {
        // An abort during the delay ends the round as INFO, and a refused start ends it as WARN.
        // After an accepted start, results arrive through dfuHelperCallback.
        if (aborted) {
            handleAutoTestResult(new TestResult(TestResult.TYPE_INFO, getString(R.string.rtk_toast_pressure_aborted)));
        } else if (!getDfuHelper().startOtaProcess(getDfuConfig())) {
            handleAutoTestResult(new TestResult(TestResult.TYPE_WARN,
                    getString(R.string.rtk_dfu_toast_operation_failed)));
        }
    }

    private void selectTargetDevice() {
        // The current BR/EDR link is dropped before scanning. The scanner uses the classic
        // mechanism with name-nullable off, and its result returns under REQUEST_CODE_SCANNER.
        getBeeProManager().disconnect(ConstantParam.TYPE_BR_EDR);
        ScannerParams params = new ScannerParams(ScannerParams.SCAN_MECHANISM_CLASSIC, null);
        params.setNameNullable(false);
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("scannerParams", params);
        startActivityForResult(intent, REQUEST_CODE_SCANNER);
    }

    protected Handler retryHandler = new Handler();
    /**
     * Posted by onAssiatantKeyUp; startOtaProcess, the stop button and onDestroy remove it.
     */
    protected Runnable retryTask = () -> {
        onRetryTimeout();
    };

    private void onRetryTimeout() {
        reconnectBrEdr();
    }

    @Override
    public void scanLeDevice() {
        triggerBleAdvertise();
        super.scanLeDevice();
    }

    /**
     * Enters state 2052 and stops scanning, then spends the reconnect budget. Attempts 1, 3 and 4
     * connect after a 500 ms pause, attempt 2 waits for EVB correction instead, and attempt 5 and
     * later report a warning. Example: after a success the count is 0, so the first call connects;
     * if that link drops, the next call (count 2) posts the 20 s wait.
     */
    private void reconnectBrEdr() {
        notifyProcessStateChanged(2052);
        mScannerPresenter.scanDevice(false);
        if (aborted) {
            notifyTestError(2, new TestResult(TestResult.TYPE_INFO,
                    getString(R.string.rtk_toast_pressure_aborted)));
        } else if (mSelectedDevice == null) {
            // With no device, the test is marked aborted so later steps end it.
            aborted = true;

            notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                    "selected device is null"));
        } else {
            reconnectTimes++;
            ZLogger.v("mReconTimes=" + reconnectTimes);
            if (reconnectTimes > 4) {
                notifyTestError(2, new TestResult(TestResult.TYPE_WARN,
                        "reconnect br/edr times exceed to max: 4"));
            } else if (reconnectTimes == 2) {
                waitEvbCorrection();
            } else {
                try {
                    // Blocks the calling thread for 500 ms before the connect request.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BeeError error = getBeeProManager().connect(ConstantParam.TYPE_BR_EDR, mSelectedDevice);
                if (error.code != 0)
                    notifyTestError(2, new TestResult(TestResult.TYPE_WARN, error.message));
            }
        }
    }

    @Override
    public void onNewDeviceScanned(BluetoothDevice device) {
        super.onNewDeviceScanned(device);
        if (mState == 2051) {
            if (mSelectedDevice != null && device != null
                    && device.getAddress().equals(mSelectedDevice.getAddress())) {
                isTargetScanned = true;
                ZLogger.d("onNewDeviceScanned: " + device.toString());
                reconnectBrEdr();
            }
        } else if (mState == 260) {
            if (mDeviceLeAddr != null && device != null
                    && mDeviceLeAddr.equals(device.getAddress())) {
                isTargetScanned = true;
                ZLogger.d("find le: " + device.toString());
                requestLeConnect();
            }
        }
    }

    @Override
    public void notifyScanStateChaned(int state) {
        super.notifyScanStateChaned(state);
        ZLogger.v("notifyScanStateChaned:" + state);
        if (mState == 2051) {
            if (!isTargetScanned) {
                reconnectBrEdr();
            }
        } else if (mState == 260) {
            if (!isTargetScanned) {
                ZLogger.d("scan le device time out");
                requestLeConnect();
            } else {
                mScannerPresenter.scanDevice(false);
            }
        }
    }

    private void requestLeConnect() {
        // Stops the scan and posts message 10 for the LE connect only when no round is running.
        mScannerPresenter.scanDevice(false);
        if (!isOtaProcessing())
            sendMessage(10);
    }

    /**
     * Both connection callbacks go to handleConnectionState, which reads the manager's current
     * state instead of the reported arguments.
     */
    private BumblebeeCallback bumblebeeCallback = new BumblebeeCallback() {
        @Override
        public void onServiceConnectionStateChanged(boolean connected, BumblebeeTool tool) {
            super.onServiceConnectionStateChanged(connected, tool);
            ZLogger.d("onServiceConnectionStateChanged, status=" + connected);
            handleConnectionState();
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int transport, int state) {
            super.onConnectionStateChanged(device, transport, state);
            ZLogger.d("device:" + (device != null ? device.getAddress() : "")
                    + ", connectType=" + transport + ", state=" + state);
            handleConnectionState();
        }

        @Override
        public void onReportLeAddr(String addr) {
            super.onReportLeAddr(addr);
            // loadData(0) is issued, and message 16 carries true so its handler scans for the LE
            // device.
            getBeeProManager().loadData(0);
            sendMessage(16, true);
        }

        @Override
        public void onAckReceived(int opcode, byte status) {
            super.onAckReceived(opcode, status);
            // Only opcode 4 counts as the ack that onError uses.
            if (opcode == 4) {
                ackReceived = true;
            }
        }
    };

    /**
     * In state 0 it counts a disconnect in assistantFlag, reconnects in 2052 or 2050, and
     * otherwise refreshes through message 9. In state 512 it resets assistantFlag and obtains the
     * LE address, from the manager or by loadData, then sends message 16 without a scan. Other
     * states are only logged.
     */
    private void handleConnectionState() {
        try {
            int connectState = getBeeProManager().getConnState();
            ZLogger.d(String.format("connState: 0x%04X, mState= 0x%04X", connectState, mState));
            if (connectState == 0) {
                assistantFlag++;
                if (mState == 2052) {
                    reconnectBrEdr();
                } else if (mState == 2050) {
                    reconnectBrEdr();
                } else {
                    sendMessage(9);
                }
            } else if (connectState == 512) {
                assistantFlag = 0;
                if (TextUtils.isEmpty(mDeviceLeAddr)) {
                    mDeviceLeAddr = getBeeProManager().getDeviceLeAddr();
                }
                if (TextUtils.isEmpty(mDeviceLeAddr)) {
                    ZLogger.d("need to load le addr");
                    getBeeProManager().loadData(BeeProManager.LOAD_LE_ADDR);
                } else {
                    ZLogger.d("mDeviceLeAddr=" + mDeviceLeAddr);
                    sendMessage(16, false);
                }
            } else {
                ZLogger.d("ignore state: " + connectState);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    /**
     * Set by onAckReceived for opcode 4 and cleared by every triggerBleAdvertise.
     */
    protected boolean ackReceived = false;
    protected final DfuAdapter.DfuHelperCallback dfuHelperCallback =
            new DfuAdapter.DfuHelperCallback() {

                @Override
                public void onStateChanged(int deviceState) {
                    super.onStateChanged(deviceState);
                    // Each DFU connect attempt triggers advertising again.
                    if (deviceState == DfuAdapter.STATE_CONNECTING) {
                        triggerBleAdvertise();
                    } else if (deviceState == DfuAdapter.STATE_PREPARED) {
                        cancelProgressBar();
                        ZLogger.v("onTargetInfoChanged...");

                        // Device info is stored here; message 4 then refreshes the view.
                        mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                        sendMessage(4);
                    } else if (deviceState == DfuAdapter.STATE_DISCONNECTED) {
                        // During a round, device info survives disconnects so the round keeps its
                        // target data.
                        if (!isOtaProcessing()) {
                            mOtaDeviceInfo = null;
                            sendMessage(4);
                        }
                    }
                }

                @Override
                public void onError(int type, int error) {
                    try {
                        cancelProgressBar();
                        String extendedInfo;
                        if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                            extendedInfo = String.format(getString(R.string.rtk_dfu_toast_connection_error_message), DfuHelperImpl.parseConnectionErrorCode(
                                    getApplicationContext(), error));
                        } else {
                            extendedInfo = DfuHelperImpl.parseErrorCode(getApplicationContext(), error);
                        }
                        // Errors 256 and 265 count as ERROR only if an ack arrived since the last
                        // advertise trigger, and otherwise as WARN. The grade decides which stop
                        // preference handleAutoTestResult applies.
                        if (error == 256 || error == 265) {
                            if (ackReceived) {
                                handleDfuError(new TestResult(TestResult.TYPE_ERROR,
                                        error,
                                        extendedInfo));
                            } else {
                                handleDfuError(new TestResult(TestResult.TYPE_WARN,
                                        error,
                                        extendedInfo));
                            }
                        } else {
                            handleDfuError(new TestResult(TestResult.TYPE_ERROR,
                                    error,
                                    extendedInfo));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ZLogger.e(e.toString());
                    }
                }

                @Override
                public void onProcessStateChanged(int state, Throughput throughput) {
                    super.onProcessStateChanged(state, throughput);
                    // Progress states outside a round are ignored, so a late callback cannot
                    // change the view or trigger a result.
                    if (isOtaProcessing()) {
                        cancelProgressBar();
                        mProcessState = state;
                        String extendedInfo = getString(DfuHelperImpl.getProgressStateResId(state));
                        // The only place a round succeeds; the log restarts only after the result
                        // has been handled.
                        if (state == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                            calcuActiveImageTime();
                            updateMessageView(extendedInfo);
                            if (isOtaProcessing()) {
                                handleAutoTestResult(new TestResult(TestResult.TYPE_SUCCESS, 0, extendedInfo));
                                WriteLog.getInstance().restartLog(true);
                            }
                        } else if (state == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
                            updateMessageView(extendedInfo);
                            // Activation is requested as soon as the device reports a pending
                            // image.
                            getDfuHelper().activeImage(true);
                        } else if (state == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                            updateMessageView(extendedInfo);
                        } else if (state == DfuConstants.PROGRESS_INITIALIZE
                                || state == DfuConstants.PROGRESS_REMOTE_CONNECTING
                                || state == DfuConstants.PROGRESS_SCAN_OTA_REMOTE
                                || state == DfuConstants.PROGRESS_CONNECT_OTA_REMOTE) {
                            // Connect and scan phases trigger advertising again, which also clears
                            // ackReceived.
                            updateMessageView(extendedInfo);
                            triggerBleAdvertise();
                        } else {
                            updateMessageView(extendedInfo);
                        }
                    } else {
                        ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));
                    }
                }

                @Override
                public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
                    super.onProgressChanged(dfuProgressInfo);

                    if (isOtaProcessing()) {
                        mDfuProgressInfo = dfuProgressInfo;
                        if (mDfuProgressInfo != null) {
                            updateMessageView(dfuProgressInfo.getProgress());
                            // The file index is shown plus one, and Math.min caps it at the file
                            // count. Example: index 0 of 3 shows 1 of 3; an index of 3 or more of
                            // 3 shows 3 of 3.
                            if (mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                                //update the image file which is being transferred
                                updateMessageView(getString(R.string.rtk_dfu_state_ota_send_file,
                                        (Math.min(dfuProgressInfo.getCurrentFileIndex() + 1, dfuProgressInfo.getMaxFileCount())),
                                        dfuProgressInfo.getMaxFileCount()));
                            }
                        } else {
                            // Missing progress info is shown as progress -1.
                            updateMessageView(-1);
                        }
                    } else {
                        ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));
                    }
                }

            };
}
