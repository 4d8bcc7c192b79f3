/*
 * Runs an automated DFU test loop on one Android screen. Upload resets the case report and
 * schedules the first case, and each case is started through MSG_TRIGGLE_START_OTA on the shared
 * handler. startOtaProcess loads the case's image and passes the config to the DFU helper. Results
 * come back to handleAutoTestResult, which records the case and then either waits for the new
 * image to activate and reconnects, or schedules the next case after 4000 ms; after a reconnect,
 * notifyTargetInfoChanged validates the previous case against the fresh device info and starts the
 * next one. The mState bit flags, the aborted flag and mLoopCounter are shared by these paths, and
 * when a pass through all cases ends another pass starts until the configured test count is
 * reached.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.utils.DfuUtils;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

import java.io.File;
import java.util.List;

public class CaseActivity extends BaseCaseActivity {

    /**
     * These view fields are bound in initViews, which onCreate calls right after setContentView,
     * so they are null before that point.
     */
    Toolbar mToolbar;
    SettingsItem targetDeviceItem;
    AutomatorView automatorView;
    Button uploadButton;
    Button stopButton;
    TestResultView testResultView;

    /**
     * Handles this screen's messages first and then passes every message, including the ones
     * handled here, on to the base handler.
     */
    @Override
    public void handleMessageImpl(Message msg) {
            switch (msg.what) {
                case MSG_PROCESS_STATE_CHANGED:
                    automatorView.updateProcessState(AutomatorManager.parseState(CaseActivity.this, mState));
                    isOtaProcessing();
                    break;
                case MSG_TRIGGLE_START_OTA:
                    // A stop pressed during the delay before a case lands here: the warning result
                    // goes through handleAutoTestResult, whose aborted branch exports the report
                    // instead of starting the case.
                    if (aborted) {
                        handleAutoTestResult(new TestResult(TestResult.TYPE_WARN, getString(R.string.rtk_toast_pressure_aborted)));

                    } else {
                        ZLogger.v("MSG_TRIGGLE_START_OTA: start ota ");
                        startOtaProcess();
                    }

                    break;
                // Sent by startOtaProcess when the DFU helper does not start; msg.obj carries the
                // toast text.
                case MSG_OTA_FAILED:
                    ZLogger.w("aborted: start ota failed");
                    showShortToast((String) msg.obj);
                    onTestComplete();
                    break;
                case MSG_EXPORT_TEST_REPORT_SUCCESS:
                    // Closes the progress bar that exportTestReport opens.
                    cancelProgressBar();
                    break;

                default:
                    break;
            }
            super.handleMessageImpl(msg);
    }

    /**
     * Advances the report to the next case and posts the start message after delay ms. When the
     * list is exhausted, another full pass begins only while mLoopCounter + 1 <= test times - 1:
     * with 3 test times, passes run at mLoopCounter 0, 1 and 2, and at 2 the check 3 <= 2 fails
     * and the test completes.
     */
    private void scheduleNextCase(long delay) {
        boolean nextHasFound = getTestReport().getNextAutomatorCase();
        if (nextHasFound) {
            AutomatorCase c = getTestReport().getCurrentAutomatorCase();
            ZLogger.d(c.toString());
            // The delayed start goes through the message handler rather than calling
            // startOtaProcess directly, so the aborted check in MSG_TRIGGLE_START_OTA still
            // applies after the wait.
            new Handler().postDelayed(this::sendStartOtaMessage,delay);
        } else {
            ZLogger.w("aborted: getNextAutomatorCase failed");
            if (mLoopCounter + 1 <= QualityPrefHelper.getInstance().getAutomatorTestTimes() - 1) {
                mLoopCounter++;
                ZLogger.d("mLoopCounter= " + mLoopCounter);
                // mLoopCounter is already incremented, so resetTestReport records this pass as
                // number mLoopCounter + 1.
                resetTestReport();
                if (mHandle != null) {
                    mHandle.sendMessage(mHandle.obtainMessage(MSG_TRIGGLE_START_OTA));
                } else {
                    ZLogger.w("aborted: mHandle = null");
                    onTestComplete();
                }
            } else {
                ZLogger.w("test times exceed to max times");
                onTestComplete();
            }
        }
    }

    /**
     * With no handler the start message cannot be delivered, so the test is ended instead.
     */
    private void sendStartOtaMessage(){
        if (mHandle != null) {
            mHandle.sendMessage(mHandle.obtainMessage(MSG_TRIGGLE_START_OTA));
        } else {
            ZLogger.w("aborted: mHandle = null");
            onTestComplete();
        }

    }


    /**
     * Builds the case list from the current device info, the preferred work mode and two switch
     * preferences, then resets the report with pass number mLoopCounter + 1 out of the configured
     * test times. The automator view is redrawn only while no OTA is running.
     */
    private void resetTestReport() {
        List<AutomatorCase> cases = AutomatorManager.getExistTestCases(mOtaDeviceInfo,
                QualityPrefHelper.getInstance().isAutomatorSwitchOtaVersionEnabled(), getDfuHelper().getPriorityWorkMode().getWorkmode(), QualityPrefHelper.getInstance()
                        .isAutomatorSwitchWorkModeEnabled());
        getTestReport().reset((mLoopCounter + 1), QualityPrefHelper.getInstance().getAutomatorTestTimes(), cases);
        testResultView.refresh(getTestReport());
        if (!isOtaProcessing()) {
            automatorView.refresh(getTestReport());
        }
    }

    /**
     * Marks the current case as processing in the given work mode and clears its earlier result
     * before both views redraw.
     */
    private void startCase(int workMode) {
        getTestReport().startCase(workMode);
        testResultView.refresh(getTestReport());
        automatorView.refresh(getTestReport());
    }

    /**
     * Pass, fail and exception states are counted and written to the report sheet by
     * CaseTestReport; other states only change the case.
     */
    private void updateCaseState(int state, TestResult r) {
        getTestReport().updateState(state, r);
        testResultView.refresh(getTestReport());
        automatorView.refresh(getTestReport());
    }

    /**
     * Same as updateCaseState but for the case before the current one, used once its image is
     * validated after reconnecting.
     */
    private void updateLastCaseState(int state, TestResult r) {
        getTestReport().updateLastCaseState(state, r);
        testResultView.refresh(getTestReport());
        automatorView.refresh(getTestReport());
    }

    /**
     * Refreshes the buttons once the progress bar times out, such as the 60000 ms connect bar
     * shown by connectRemoteDevice.
     */
    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        checkStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_quality_case);
        initViews();
        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!isBLESupported()) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
            return;
        }

        // With Bluetooth off, initialize waits until onActivityResult reports that the enable
        // request succeeded.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkStatus();
    }

    /**
     * Update the components to the status in accordance with the current situation.
     */
    @Override
    public void checkStatus() {
        // Any exception from the view updates is logged and swallowed, so it never reaches the
        // callbacks that call checkStatus.
        try {
            if (mSelectedDevice != null) {
                targetDeviceItem.setSubTitle(String.format("%s/%s", mSelectedDevice.getName(), mSelectedDevice.getAddress()));
                // During an OTA only Stop shows; otherwise Upload shows and is enabled only once
                // device info has been read, which startOtaProcess needs for the IC type.
                if (isOtaProcessing()) {
                    stopButton.setVisibility(View.VISIBLE);
                    uploadButton.setVisibility(View.GONE);
                } else {
                    // reset
                    automatorView.setProgress(-1);
                    stopButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.VISIBLE);
                    if (mOtaDeviceInfo != null) {
                        uploadButton.setEnabled(true);
                        targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                    } else {
                        uploadButton.setEnabled(false);
                        targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                    }
                }
            } else {
                targetDeviceItem.setSubTitle(getString(R.string.rtk_toast_no_device));
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                stopButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    /**
     * Records a result on the current case, then picks the next step: export when aborted, end
     * when no device is selected, wait and reconnect when the case is validating, otherwise the
     * next case after 4000 ms. A null result skips the recording but still takes this next step.
     */
    @Override
    public void handleAutoTestResult(TestResult result) {
        if (result != null) {
            ZLogger.d(result.toString());
            switch (result.getType()) {
                case TestResult.TYPE_SUCCESS:
                    if (isOtaProcessing()) {
                        // Success moves the case to validating rather than pass; it is counted
                        // only after the device reconnects and validateLastCase compares its mode.
                        notifyProcessStateChanged(AutomatorManager.STATE_OTA_CASE_VALIDATING);
                        updateCaseState(TestCase.STATE_VALIDATING, result);
                    }
                    break;

                case TestResult.TYPE_INFO:
                    // An info result, such as the one for an unsupported case, is recorded as an
                    // exception whether or not an OTA is running.
                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(AutomatorManager.STATE_OTA_CASE_PENDING);
                    }
                    updateCaseState(TestCase.STATE_EXCEPTION, result);
                    break;

                case TestResult.TYPE_WARN:
                case TestResult.TYPE_ERROR:
                    // Code 4128 leaves the case state untouched so it can be tested later. Code
                    // 4102 (IC conflict) is recorded as success (8194) only when the current case's
                    // func is 4, the case whose image is built for another IC; for any other case
                    // it is not recorded.
                    if (result.getCode() == DfuConstants.ERROR_ABORTED) {
                        // not update, test later
                    } else if (result.getCode() == DfuConstants.ERROR_IC_CONFLICT) {
                        // the image conflicts with the device's IC
                        if (getTestReport().getCurrentAutomatorCase().getFunc() == AutomatorCase.Func.IMAGE_IC_CONFLICT) {
                            updateCaseState(TestCase.STATE_PASS, result);
                        }
                    } else {
                        updateCaseState(TestCase.STATE_FAIL, result);
                    }
                    // Only the state notification depends on isOtaProcessing; the case record
                    // above is kept either way.
                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(AutomatorManager.STATE_OTA_CASE_PENDING);
                    }
                    break;

                default:
                    if (isOtaProcessing()) {
                        notifyProcessStateChanged(AutomatorManager.STATE_OTA_CASE_PENDING);
                    }
                    break;
            }
        }

        // The aborted flag wins over the result type, so a stop always ends in a report export.
        if (aborted) {
            ZLogger.w("aborted: auto test already aborted");
            notifyProcessStateChanged(AutomatorManager.STATE_ABORTED);
            checkStatus();
            exportTestReport();
        } else if (mSelectedDevice == null) {
            ZLogger.w("aborted: mSelectedDevice == null");
            onTestComplete();
        } else {
            // mState is tested as a bit mask, so the validating flag matches even when other state
            // bits are set with it.
            if ((mState & AutomatorManager.STATE_OTA_CASE_VALIDATING) == AutomatorManager.STATE_OTA_CASE_VALIDATING) {
                // mWaitActiveTime gives the device time to activate the new image before
                // reconnecting; the validating branch of notifyTargetInfoChanged then scores the
                // case.
                ZLogger.d("wait image active time: " + mWaitActiveTime);
                // waitting for active
                new Handler().postDelayed(() -> connectTargetDevice(), mWaitActiveTime);
            } else {
                scheduleNextCase(4000);
            }
        }
    }

    private void connectTargetDevice() {
        getDfuHelper().connectDevice(mSelectedDevice, false);
    }

    /**
     * Initialize components
     */
    private void initViews() {
        mToolbar = findViewById(R.id.toolbar_actionbar);
        targetDeviceItem = findViewById(R.id.view_target_device);
        automatorView = findViewById(R.id.automator_view);
        uploadButton = findViewById(R.id.action_upload);
        stopButton = findViewById(R.id.button_stop);
        testResultView = findViewById(R.id.test_result_view);
        mToolbar.setTitle(R.string.text_automator_test);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(this::onNavigateUpClicked);
        automatorView.setMessage(null);
        targetDeviceItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                clickTarget();
            }
        });

        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // mLoopCounter 0 makes the first pass use the silent-function work mode in
                // startOtaProcess.
                WriteLog.getInstance().restartLog();
                mLoopCounter = 0;
                aborted = false;
                resetTestReport();
                ZLogger.d("click to start ota process");
                scheduleNextCase(0);
            }
        });

        // Stop only sets aborted and asks the helper to abort; the test ends later through the
        // aborted checks in MSG_TRIGGLE_START_OTA and handleAutoTestResult.
        stopButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                ZLogger.d("aborted: click stop button");
                aborted = true;
                getDfuHelper().abort();
                stopButton.setVisibility(View.GONE);
                notifyProcessStateChanged(AutomatorManager.STATE_ABORTED);
                checkStatus();
            }
        });

        testResultView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                showTestResult();
            }
        });
    }

    private void onNavigateUpClicked(View v) {
        onBackPressed();
    }


    /**
     * While idle, tapping the device item selects a device until its info is known and then shows
     * the info dialog; during an OTA it only shows the dialog.
     */
    public void clickTarget() {
        if (!isOtaProcessing()) {
            automatorView.setMessage(null);
            if (mOtaDeviceInfo == null) {
                selectTargetDevice();
            } else {
                showDeviceInfoDialogFragment();
            }
        } else {
            showDeviceInfoDialogFragment();
        }
    }

    /**
     * Configures and starts one case: even passes use the helper's priority silent-function work
     * mode and odd passes the normal-function mode, so pass 0 is silent and pass 1 normal. It
     * reads mOtaDeviceInfo for the IC type. An unsupported case, an image that fails to load, or a
     * DfuException becomes a result for handleAutoTestResult, so the loop moves on without
     * starting OTA.
     */
    private void startOtaProcess() {
        int mode;
        if (mSelectedDevice == null) {
            // With aborted set, any later start message reports the test as aborted.
            aborted = true;
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }
        if (mLoopCounter % 2 == 0) {
            mode = getDfuHelper().getPriorityWorkMode(DfuConstants.OTA_MODE_SILENT_FUNCTION).getWorkmode();
        } else {
            mode = getDfuHelper().getPriorityWorkMode(DfuConstants.OTA_MODE_NORMAL_FUNCTION).getWorkmode();
        }
        getDfuConfig().setOtaWorkMode(mode);
        getDfuConfig().setAddress(mSelectedDevice.getAddress());
        getDfuConfig().setBufferCheckLevel(DfuUtils.getRecommendBuffercheckLevel(mOtaDeviceInfo.icType));
        mScannerPresenter.scanDevice(false);
        cancelProgressBar();
        notifyProcessStateChanged(AutomatorManager.STATE_OTA_PROCESSING);
        // aborted is cleared here, at the actual start, and by Upload, so a stop pressed during
        // the inter-case delay is still seen by message 7.
        aborted = false;
        checkStatus();
        if (!getTestReport().isCurrentCaseSupported()) {
            handleAutoTestResult(new TestResult(TestResult.TYPE_INFO, "test case not supported"));
        } else {
            try {
                // The image is the case name plus .bin under the base image folder; for example, a
                // case named A loads A.bin from that folder.
                String imagePath = FileUtils.getSavePath(AutomatorManager.BASE_IMAGE_PATH) + File.separator + getTestReport().getCurrentAutomatorCase().getName() + ".bin";
                getDfuConfig().setFilePath(imagePath);
                // Version checking follows the config; a null result means the file could not be
                // loaded for this device.
                mBinInfo = BinFactory.loadImageBinInfo(imagePath, mOtaDeviceInfo, getDfuConfig().isVersionCheckEnabled());
                if (mBinInfo == null) {
                    ZLogger.d("load file failed");
                    handleAutoTestResult(new TestResult(TestResult.TYPE_WARN, "load file failed"));
                } else {
                    // startCase runs before the helper starts so the report shows the case as
                    // processing with the chosen work mode.
                    startCase(getDfuConfig().getOtaWorkMode());
                    ZLogger.d("startOtaProcess :" + mBinInfo.toString());
                    boolean success = getDfuHelper().startOtaProcess(getDfuConfig());
                    if (!success) {
                        mHandle.sendMessage(mHandle.obtainMessage(MSG_OTA_FAILED, getString(R.string.rtk_dfu_toast_operation_failed)));
                    }
                }
            } catch (DfuException e) {
                e.printStackTrace();
                ZLogger.e(true, e.toString());
                mBinInfo = null;
                // The exception's error number becomes the result code, so the code checks in
                // handleAutoTestResult also apply to load errors.
                handleAutoTestResult(new TestResult(TestResult.TYPE_ERROR, e.getErrorNumber(), DfuHelperImpl.parseErrorCode(this, e.getErrorNumber())));
            }
        }
    }

    @Override
    public void exportTestReport() {
        showProgressBar(R.string.message_export_test_report_peocessing);
        super.exportTestReport();
    }

    @Override
    protected void connectRemoteDevice(BluetoothDevice device, boolean isHid) {
        showProgressBar(getString(R.string.rtk_dfu_toast_connect_device, device.getAddress()), 60000L);
        super.connectRemoteDevice(device, isHid);
    }

    /**
     * Called with fresh device info. While a case is validating, it advances to the next case,
     * which makes the validated case the last case, validates it, and starts the next case after
     * 4000 ms; when the list is exhausted it starts another pass or completes, as scheduleNextCase
     * does. When idle it rebuilds the case list for the device.
     */
    @Override
    public void notifyTargetInfoChanged() {
        super.notifyTargetInfoChanged();
        automatorView.setMessage(null);
        if (isOtaProcessing()) {
            if ((mState & AutomatorManager.STATE_OTA_CASE_VALIDATING) == AutomatorManager.STATE_OTA_CASE_VALIDATING) {
                // Advancing first moves the validated case into lastCase for validateLastCase; a
                // missing next case is detected by the null check below.
                getTestReport().getNextAutomatorCase();
                validateLastCase();
                AutomatorCase automatorCase = getTestReport().getCurrentAutomatorCase();
                if (automatorCase != null) {
                    ZLogger.d(automatorCase.toString());
                    if (mHandle != null) {
                        new Handler().postDelayed(this::requestOtaStart, 4000);
                    } else {
                        ZLogger.w("aborted: mHandle = null");
                        onTestComplete();
                    }
                } else {
                    ZLogger.d("mLoopCounter= " + mLoopCounter);
                    ZLogger.d("getAutomatorTestTimes= " + QualityPrefHelper.getInstance().getAutomatorTestTimes());
                    if (mLoopCounter + 1 <= QualityPrefHelper.getInstance().getAutomatorTestTimes() - 1) {
                        mLoopCounter++;
                        resetTestReport();
                        if (mHandle != null) {
                            mHandle.sendMessage(mHandle.obtainMessage(MSG_TRIGGLE_START_OTA));
                        } else {
                            ZLogger.w("aborted: no case pending to update");
                            onTestComplete();
                        }
                    } else {
                        ZLogger.w("aborted: no case pending to update");
                        onTestComplete();
                    }
                }
            }
        } else {
            // When idle, new device info starts over at pass 0 so the case list matches the
            // device.
            mLoopCounter = 0;
            resetTestReport();
            checkStatus();
        }
    }

    /**
     * The caller checks mHandle before posting this.
     */
    private void requestOtaStart() {
        mHandle.sendMessage(mHandle.obtainMessage(MSG_TRIGGLE_START_OTA));
    }

    /**
     * Compares the mode the last case expects with the mode the reconnected device reports, and a
     * case mode of 0xFF skips the comparison. A match, or no device info, records the last case as
     * pass, while a mismatch, for example expected 1 and reported 2, records an exception with a
     * validate conflict warning. Returns true on conflict.
     */
    private boolean validateLastCase() {
        boolean inValidate = false;
        ZLogger.v("validating...");
        AutomatorCase lastAutomatorCase = getTestReport().getLastAutomatorCase();
        if (lastAutomatorCase != null) {
            ZLogger.d("lastAutomatorCase: " + lastAutomatorCase.toString());
            if (mOtaDeviceInfo != null) {
                ZLogger.d("mOtaDeviceInfo: " + mOtaDeviceInfo.toString());
                if (lastAutomatorCase.getMode() != 0xFF && lastAutomatorCase.getMode() != mOtaDeviceInfo.mode) {
                    inValidate = true;
                    ZLogger.w(String.format("mode conflict: except=0x%02X, current=0x%02X", lastAutomatorCase.getMode(), mOtaDeviceInfo.mode));
                }
            }

            if (!inValidate && lastAutomatorCase.getFunc() != 0xFF) {
            }

            if (!inValidate) {
                updateLastCaseState(TestCase.STATE_PASS, null);
            } else {
                updateLastCaseState(TestCase.STATE_EXCEPTION, new TestResult(TestResult.TYPE_WARN, "validate conflict"));
            }
            ZLogger.d("validate:" + !inValidate);
        } else {
            ZLogger.d("not find last automator case");
        }
        return inValidate;
    }

    @Override
    public void updateDfuProcessState(String message) {
        super.updateDfuProcessState(message);
        automatorView.updateProcessState(message);
    }

    /**
     * While files are sent, the text shows file n of max, with the 0-based index shifted to
     * 1-based and capped at the count: index 2 of 3 files shows 3, and index 3 still shows 3.
     */
    @Override
    public void notifyDfuProcessChanged(int percentage) {
        super.notifyDfuProcessChanged(percentage);
        automatorView.setProgress(percentage);
        if (mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS) {
            updateDfuProcessState(getString(R.string.rtk_dfu_state_ota_send_file, Math.min(mDfuProgressInfo.getCurrentFileIndex() + 1, mDfuProgressInfo.getMaxFileCount())
                    , mDfuProgressInfo.getMaxFileCount()));
        }
    }

    /**
     * Back is blocked with a warning while an OTA runs.
     */
    @Override
    public void onBackPressed() {
        if (isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Answers the enable request from onCreate: success initializes the screen, and refusal closes
     * it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    showShortToast(R.string.rtk_dfu_toast_bt_enabled);
                    initialize();
                } else {
                    showShortToast(R.string.rtk_dfu_toast_bt_not_enabled);
                    finish();
                }
        }
    }
}
