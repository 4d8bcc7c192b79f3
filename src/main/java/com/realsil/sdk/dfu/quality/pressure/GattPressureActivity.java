/*
 * Runs repeated over-the-air firmware update rounds against one BLE device and records each
 * outcome in a test report. The user picks a device through the scanner activity, and the scan
 * record decides whether to connect as HOGP. The helper callback then turns connection, progress
 * and error events into screen updates and test results. checkStatus rebuilds the device, mode,
 * file and button state from mSelectedDevice, mOtaDeviceInfo, mFilePath and mBinInfo, so most
 * events end by calling it. Each finished round goes through handleAutoTestResult, which either
 * ends the test or posts the next round on mActiveHandler; the aborted flag set by the stop button
 * makes the next result end the test.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.image.ImageValidateManager;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

public class GattPressureActivity extends BasePressureActivity<DfuHelper> {

    Toolbar mToolbar;
    SettingsItem targetDeviceItem;

    private SettingsItem filePathItem;
    private SettingsItem workModeItem;

    Button uploadButton;
    Button stopButton;

    MessageView messageView;
    TestResultView testResultView;

    /**
     * The only listener this class registers with the helper, added once in getDfuHelper; every
     * event from the update process reaches the screen through these methods.
     */
    protected final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);

            switch (state) {
                // Once the helper reports the connection as prepared, the device info is read and
                // stored; checkStatus needs it to show the device and to enable upload.
                case DfuAdapter.STATE_PREPARED:
                    cancelProgressBar();
                    ZLogger.v("onTargetInfoChanged...");
                    // highlight : get the mOtaDeviceInfo
                    mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                    sendMessage(4);
                    break;
                case DfuAdapter.STATE_DISCONNECTED:
                    // ignored while an OTA process is running
                    if (!isOtaProcessing()) {
                        // Outside a run, a disconnect drops the device info, so upload stays
                        // disabled until the device connects again.
                        mOtaDeviceInfo = null;
                        sendMessage(4);
                    }
                    break;
            }
        }

        @Override
        public void onError(int type, int code) {
            try {
                cancelProgressBar();
                String errorMsg;
                if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                    errorMsg = String.format(GattPressureActivity.this.getString(R.string.rtk_dfu_toast_connection_error_message),
                            DfuHelperImpl.parseConnectionErrorCode(GattPressureActivity.this.getApplicationContext(), code));
                } else {
                    errorMsg = DfuHelperImpl.parseErrorCode(GattPressureActivity.this.getApplicationContext(), code);
                }
                // Codes 256 and 265 are recorded as warnings and every other code as an error. The
                // type later decides in handleAutoTestResult whether the stop-on-exception or the
                // stop-on-error preference applies.
                if (code == 256 || code == 265) {
                    handleDfuError(new TestResult(TestResult.TYPE_WARN, code, errorMsg));
                } else {
                    handleDfuError(new TestResult(TestResult.TYPE_ERROR, code, errorMsg));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onProcessStateChanged(int processState, Throughput throughput) {
            super.onProcessStateChanged(processState, throughput);

            // Process states that arrive while no run is active are dropped and only logged.
            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));
                return;
            }

            cancelProgressBar();
            mProcessState = processState;
            String message = getString(DfuHelperImpl.getProgressStateResId(processState));
            // Image activation success ends one round: the activation time is computed, the round
            // is counted as a success, and the log is restarted before the next round is
            // scheduled.
            if (processState == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                calcuActiveImageTime();
                updateMessageView(message);
                if (isOtaProcessing()) {
                    handleAutoTestResult(new TestResult(TestResult.TYPE_SUCCESS, 0, message));
                    WriteLog.getInstance().restartLog(true);
                }
            } else if (processState == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
                updateMessageView(message);
                // activate the new image manually
                getDfuHelper().activeImage(true);
            } else if (processState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                updateMessageView(message);
            } else if (processState == DfuConstants.PROGRESS_INITIALIZE
                    || processState == DfuConstants.PROGRESS_REMOTE_CONNECTING
                    || processState == DfuConstants.PROGRESS_SCAN_OTA_REMOTE
                    || processState == DfuConstants.PROGRESS_CONNECT_OTA_REMOTE) {
                updateMessageView(message);
            } else {
                updateMessageView(message);
            }

        }

        @Override
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo);

            // Progress arriving while no run is active means the helper is still transferring. The
            // transfer is aborted and aborted is set, so the next result passed to
            // handleAutoTestResult ends the test.
            if (!isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", mState));

                ZLogger.v("abort exception upgrade processing ...");
                aborted = true;
                getDfuHelper().abort();
                return;
            }

            mDfuProgressInfo = dfuProgressInfo;
            if (dfuProgressInfo != null) {
                updateMessageView(dfuProgressInfo.getProgress());

                // While files are being sent, the 1-based file index is capped at the file count.
                // For example, index 1 of 3 shows 2 of 3, and index 3 of 3 also shows 3 of 3.
                if (mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                    // show sending stage by callback with DfuProgressInfo
                    updateMessageView(getString(R.string.rtk_dfu_state_ota_send_file,
                            Math.min((dfuProgressInfo.getCurrentFileIndex() + 1), dfuProgressInfo.getMaxFileCount()),
                            dfuProgressInfo.getMaxFileCount()));
                }
            } else {
                // A null progress info sends -1 to the message view.
                updateMessageView(-1);
            }
        }
    };


    @Override
    public DfuHelper getDfuHelper() {
        // The helper is created on first use and the callback is registered only then, so repeated
        // calls return the same instance without adding the callback twice.
        if (mDfuHelper == null) {
            mDfuHelper = DfuHelper.getInstance(this);
            mDfuHelper.addDfuHelperCallback(dfuHelperCallback);
        }
        return mDfuHelper;
    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();

        // When the progress bar times out, the screen is refreshed from the current state.
        checkStatus();
    }

    @Override
    public void changeWorkMode(int mode) {
        super.changeWorkMode(mode);
        // update work mode on the UI
        workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(mode)));
    }

    @Override
    public void checkStatus() {
        try {
            // The device name and work mode are shown only when a device is selected and its OTA
            // info has arrived. If either is missing, the device row turns grey and the mode is
            // cleared.
            if (mSelectedDevice == null || mOtaDeviceInfo == null) {
                targetDeviceItem.setSubTitle(null);
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.material_grey_500));

                workModeItem.setSubTitle(null);
            } else {
                targetDeviceItem.setSubTitle(mSelectedDevice.getName());
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.material_green_500));

                workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
            }

            if (TextUtils.isEmpty(mFilePath)) {
                mBinInfo = null;
                filePathItem.setSubTitle(null);
            } else {
                // The image is parsed only while mBinInfo is null. An empty path or a failed
                // validation sets it back to null, so the next call loads it again.
                if (mBinInfo == null) {
                    try {
                        mBinInfo = BinFactory.loadImageBinInfo(mFilePath, mOtaDeviceInfo, getDfuConfig().isVersionCheckEnabled());
                        if (mBinInfo != null) {
                            // An error code of 0 means the image suits the connected device, and
                            // only then is the path written into the DFU config. Any other code
                            // shows its text in red and discards the image info.
                            int errCode = ImageValidateManager.check(mOtaDeviceInfo, mBinInfo);
                            if (errCode == 0) {
                                // prepare the configuration
                                getDfuConfig().setFilePath(mFilePath);
                                filePathItem.setSubTitle(mBinInfo.fileName);
                                filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.material_green_500));
                            } else {
                                mBinInfo = null;
                                filePathItem.setSubTitle(DfuHelperImpl.parseImageValidateError(this, errCode));
                                filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                        R.color.material_red_500));
                            }
                        } else {
                            filePathItem.setSubTitle(null);
                        }
                    } catch (DfuException e) {
                        e.printStackTrace();
                        filePathItem.setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                        filePathItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.material_red_500));
                    }
                }
            }

            // During a run only the stop button is visible. Otherwise upload is visible and
            // enabled only when both the device info and a validated image are present.
            if (isOtaProcessing()) {
                uploadButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            } else {
                messageView.setProgress(null);
                uploadButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);

                if (mOtaDeviceInfo == null || mBinInfo == null) {
                    uploadButton.setEnabled(false);
                } else {
                    uploadButton.setEnabled(true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    @Override
    public void onTestCompleted() {
        super.onTestCompleted();

        checkStatus();
    }

    @Override
    public void handleAutoTestResult(TestResult testResult) {
        super.handleAutoTestResult(testResult);
        testResultView.refresh(getTestReport());

        if (aborted) {
            ZLogger.w(true, "auto test finished manually");
            // Dropping the device info on abort keeps upload disabled until the device reconnects.
            mOtaDeviceInfo = null;
            onTestCompleted();
        } else if (mSelectedDevice == null) {
            ZLogger.w(true, "mSelectedDevice == null");
            onTestCompleted();
        } else if (testResult.getType() == TestResult.TYPE_WARN && QualityPrefHelper.getInstance().isAutoTestStopWithException()) {
            ZLogger.w(true, "stop with exception to analysis");
            onTestCompleted();
        } else if (testResult.getType() == TestResult.TYPE_ERROR && QualityPrefHelper.getInstance().isAutoTestStopWithError()) {
            ZLogger.w(true, "stop with error to analysis");
            onTestCompleted();
        } else {
            ZLogger.v(true, "continue the next round ");
            checkStatus();
            notifyProcessStateChanged(2049);
            if (mActiveHandler != null) {
                ZLogger.d("wait image active time: " + mWaitActiveTime);
                mActiveHandler.postDelayed(mActiveRunnable, mWaitActiveTime);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dfu_pressure);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        uploadButton = findViewById(R.id.action_upload);
        stopButton = findViewById(R.id.button_stop);

        targetDeviceItem = findViewById(R.id.view_target_device);
        targetDeviceItem.setOnClickListener(view -> onTargetClick(view));
        filePathItem = findViewById(R.id.view_file_path);
        filePathItem.setOnClickListener(view -> onFilePathClick(view));
        workModeItem = findViewById(R.id.view_work_mode);

        messageView = findViewById(R.id.message_view);

        testResultView = findViewById(R.id.test_result_view);
        testResultView.setOnClickListener(view -> onTestResultClick(view));

        WriteLog.getInstance().restartLog();

        mToolbar.setTitle(R.string.title_pressure_test);
        mToolbar.setSubtitle("Bee1/Bee2");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(view -> {
            onNavigationClick(view);
        });

        // initListeners must come after the views are looked up, because it attaches listeners to
        // them.
        initListeners();

        isBLESupported();
        // Initialization runs only when Bluetooth is enabled; otherwise the user is sent to enable
        // it first.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }
    }

    private void onTargetClick(View view) {
        clickTarget();
    }

    private void onFilePathClick(View view) {
        longClickFile();
    }

    private void onTestResultClick(View view) {
        showTestResult();
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mDfuHelper is checked directly rather than through getDfuHelper, so a helper is not
        // created only to be closed. Any running update is aborted before the helper is closed.
        if (mDfuHelper != null) {
            mDfuHelper.abort();
            mDfuHelper.close();
        }
    }

    private void initListeners() {
        messageView.setMessage(null);
        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);

                // Each start restarts the log and clears the report's result list before the first
                // round begins.
                WriteLog.getInstance().restartLog();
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
                // There are three cases. A second stop while the state is 2053 is ignored. In
                // state 2048, the value startOtaProcess reports, the state becomes 2053 and the
                // helper is aborted; with aborted set, the next result passed to
                // handleAutoTestResult ends the test. In any other state the test ends here at
                // once, and any round already posted on mActiveHandler is removed.
                if (mState == 2053) {
                    ZLogger.v("is alreay in abort processing");
                } else if (mState == 2048) {
                    notifyProcessStateChanged(2053);
                    aborted = true;
                    getDfuHelper().abort();

                    mScannerPresenter.scanDevice(false);
                } else {
                    // to abort
                    aborted = true;
                    getDfuHelper().abort();

                    mScannerPresenter.scanDevice(false);
                    onTestCompleted();
                    if (mActiveHandler != null) {
                        mActiveHandler.removeCallbacks(mActiveRunnable);
                    }
                    notifyScanLock();
                    checkStatus();
                }
            }
        });

        workModeItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);

                // The work mode can be changed only outside a run and only while device info is
                // present.
                if (isOtaProcessing()) {
                    return;
                }

                // click the modes to change work mode
                if (mOtaDeviceInfo != null) {
                    // mOtaDeviceInfo is not null means that current state is connected
                    selectWorkMode();
                }
            }
        });
    }

    /**
     * Outside a run with no device info, a device is picked again through the scanner. With device
     * info, or during a run, the device info dialog is shown instead.
     */
    public void clickTarget() {
        if (!isOtaProcessing()) {
            // to choose address
            messageView.setMessage(null);
            if (mOtaDeviceInfo == null) {
                selectTargetDevice();
            } else {
                showDeviceInfoDialogFragment();
            }
        } else {
            showDeviceInfoDialogFragment();
        }
    }

    @Override
    public void connectLeDevice(BluetoothDevice device, boolean hogp) {
        super.connectLeDevice(device, hogp);

        // The screen is refreshed first, so the newly selected device shows before the helper
        // starts connecting.
        checkStatus();
        getDfuHelper().connectDevice(mSelectedDevice, hogp);
    }

    /**
     * Called by startOtaProcess after the address and buffer check level are set, so an override
     * can change those settings before the update starts.
     */
    public void configureDfuConfig() {

    }

    @Override
    public void startOtaProcess() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }

        // Scanning is stopped before the update begins.
        mScannerPresenter.scanDevice(false);

        ZLogger.v("startOtaProcess");
        cancelProgressBar();

        notifyProcessStateChanged(2048);
        // the address is used to reconnect after reboot
        getDfuConfig().setAddress(mSelectedDevice.getAddress());
        getDfuConfig().setBufferCheckLevel(16);
        configureDfuConfig();
        checkStatus();
        messageView.setProgress(null);
        // aborted is cleared before each start, so an earlier stop does not end the new run.
        aborted = false;
        boolean success = getDfuHelper().startOtaProcess(getDfuConfig());
        // If the helper refuses to start, the round is recorded as a warning and goes through the
        // same decision as any other result, which may schedule another round.
        if (!success) {
            handleAutoTestResult(new TestResult(TestResult.TYPE_WARN,
                    getString(R.string.rtk_dfu_toast_operation_failed)));
        }
    }


    private void selectTargetDevice() {
        // disconnect if connected
        if (mDfuHelper != null) {
            // Any current connection is dropped before the scanner opens, so the next device
            // starts from a disconnected helper.
            mDfuHelper.disconnect();
        }
        ScannerParams scannerParams = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE, null);
        scannerParams.setNameNullable(false); // config the scanner filter
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("scannerParams", scannerParams);
        startActivityForResult(intent, REQUEST_CODE_SCANNER);
    }

    @Override
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord record) {
        super.onBtScannerCallback(device, record);

        mSelectedDevice = device;
        // With a scan record, the advertised name is saved, and HOGP is used when the advertised
        // service UUIDs include the HID-over-GATT UUID. Without a record, the name is cleared and
        // a plain connection is used.
        if (record != null) {
            // save the device name
            getDfuConfig().setLocalName(record.getDeviceName());
            boolean hogp = false;
            if (record.getServiceUuids() != null) {
                hogp = record.getServiceUuids().contains(BluetoothUuid.HOGP);
            }
            connectLeDevice(device, hogp);
        } else {
            getDfuConfig().setLocalName(null);
            connectLeDevice(device, false);
        }
    }

    private void reconnectTarget() {
        // When aborted, an info result is reported through notifyTestError instead of
        // reconnecting. Otherwise scanning stops, and the device is reconnected only if it was
        // seen during the scan and no run is active.
        if (aborted) {
            notifyTestError(2, new TestResult(TestResult.TYPE_INFO,
                    getString(R.string.rtk_toast_pressure_aborted)));
        } else {
            mScannerPresenter.scanDevice(false);
            if (!isTargetScanned) {
                ZLogger.w("scan time out");
            } else {
                ZLogger.d("reconnectLe");
                // reconnect
                if (!isOtaProcessing()) {
                    connectLeDevice(mSelectedDevice, false);
                }
            }
        }
    }

    @Override
    public void onNewDeviceScanned(BluetoothDevice device) {
        super.onNewDeviceScanned(device);

        // Only a device with the selected device's address counts. Seeing it sets isTargetScanned
        // and stops the scan, and in state 260 the reconnect starts at once.
        if (mSelectedDevice != null && device != null) {
            if (device.getAddress().equals(mSelectedDevice.getAddress())) {
                isTargetScanned = true;
                ZLogger.d(device.toString());

                mScannerPresenter.scanDevice(false);

                if (mState == 260) {
                    // to reconnect device
                    reconnectTarget();
                }
            }
        }
    }

    @Override
    public void notifyScanStateChaned(int state) {
        super.notifyScanStateChaned(state);

        // A scan state change in state 260 also tries to reconnect. If the scan ended without
        // finding the device, reconnectTarget only logs a time-out.
        if (mState == 260) {
            // to reconnect device
            reconnectTarget();
        }
    }

    @Override
    public void handleDfuError(TestResult testResult) {
        super.handleDfuError(testResult);

        messageView.setMessage(testResult.getMessage());
        if (isOtaProcessing()) {
            handleAutoTestResult(testResult);
            WriteLog.getInstance().restartLog();
        } else {
            mOtaDeviceInfo = null;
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
}
