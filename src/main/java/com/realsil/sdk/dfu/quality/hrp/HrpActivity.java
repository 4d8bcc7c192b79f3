/*
 * Screen that runs an automated OTA test against an HRP target. It binds the HrpManager on
 * creation, then reacts to the manager's messages: it switches the upload and stop buttons,
 * updates the progress and state text, and refreshes the summary and automator views from the
 * manager's test report. checkStatus is the shared resync step, called on resume, after several
 * state changes, on progress-bar timeout and from the stop button. It sets the buttons and device
 * subtitle from the connection and OTA state. Destroying the activity destroys the manager and
 * stops the log.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.automator.AutomatorView;
import com.realsil.sdk.dfu.quality.automator.TestResultView;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

public class HrpActivity extends BaseHrpActivity {
    protected BluetoothAdapter bluetoothAdapter;

    SettingsItem targetDeviceItem;
    AutomatorView automatorView;

    Button uploadButton;
    Button stopButton;

    TestResultView testResultView;
    Toolbar mToolbar;

    /**
     * Gets the default Bluetooth adapter; on a device without one, it logs an error and finishes
     * the activity.
     */
    public void initialize() {
        ZLogger.v("initialize");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }
    }

    @Override
    public void handleMessageImpl(Message msg) {
        super.handleMessageImpl(msg);
        // Runs on the handler's looper, so every view change below happens there.
        switch (msg.what) {
            case MSG_HRP_STATE_CHANGED:
                // Reads the state from the manager rather than from the message, since
                // MSG_HRP_STATE_CHANGED carries no payload.
                int state = getHrpManager().getState();
                switch (state) {
                    case HrpManager.STATE_INIT:
                    case HrpManager.STATE_HRP_BINDING:
                        uploadButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                        break;
                    case HrpManager.STATE_HRP_READY:
                        uploadButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                        // Once the manager is ready and no device is connected, startUdp is called
                        // automatically, without waiting for the upload button.
                        if (getHrpManager().getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                            getHrpManager().startUdp();
                        }
                        break;
                    case HrpManager.STATE_OTA_COMPLETED:
                        cancelProgressBar();
                        checkStatus();
                        break;
                    case HrpManager.STATE_OTA_CONNECTING:
                        // The log is restarted as a new OTA connection begins, so each run writes
                        // a fresh log.
                        WriteLog.getInstance().restartLog();
                        checkStatus();
                        break;
                    case HrpManager.STATE_OTA_PROCESSING:
                        checkStatus();
                        break;
                    case HrpManager.STATE_OTA_RESULT_UPDATED:
                        // Both views draw the same report, so they stay in step after each result.
                        testResultView.refresh(getHrpManager().getTestReport());
                        automatorView.refresh(getHrpManager().getTestReport());
                        break;
                    case HrpManager.STATE_OTA_REPORT_EXPORTING:
                        showProgressBar(R.string.message_export_test_report_peocessing);
                        break;
                    default:
                        break;
                }
                // Runs for every state, including those the switch ignores, so the state label
                // always shows the latest manager state.
                automatorView.updateProcessState(HrpManager.parseState(this, state));
                break;
            case MSG_HRP_CONNECTION_STATE_CHANGED:
                checkStatus();
                break;
            case MSG_OTA_STATE_CHANGED:
                // The payload is the int that the base callback boxed; a payload of any other type
                // would throw ClassCastException here.
                int dfuState = (int) msg.obj;
                automatorView.updateProcessState(getString(DfuHelperImpl.getStateResId(dfuState)));
                break;
            case MSG_OTA_PROGRESS_CHANGED:
                notifyDfuProcessChanged((DfuProgressInfo) msg.obj);
                break;
            case MSG_EXPORT_TEST_REPORT_SUCCESS:
                cancelProgressBar();
                break;
            // Expects msg.obj to be the failure text shown in the toast.
            case MSG_OTA_FAILED:
                ZLogger.w("aborted: start ota failed");
                showShortToast((String) msg.obj);
                cancelProgressBar();
                checkStatus();
                break;
        }
    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        checkStatus();
    }

    /**
     * Order matters: the layout is set and the views are found before anything can call
     * checkStatus, and the activity finishes early when BLE is not supported. If Bluetooth is off,
     * redirect2EnableBT runs instead of initialize, but the manager is bound in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_quality_hrp);
        initViews();
        if (!isBLESupported()) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
            return;
        }
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }
        getHrpManager().doBind();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkStatus();
    }

    @Override
    protected void onDestroy() {
        ZLogger.d(true, "onDestroy");
        super.onDestroy();
        // Uses the field rather than getHrpManager, so an activity that never created a manager
        // does not create one just to destroy it.
        if (hrpManager != null) {
            hrpManager.destroy();
        }
        WriteLog.getInstance().stopLog();
    }

    /**
     * A connected state shows stop and hides upload; any other connection state reverses them. The
     * device subtitle turns green during an OTA run. Otherwise it turns red and the progress is
     * reset with -1. Any exception is logged and ends the refresh partway through.
     */
    public void checkStatus() {
        try {
            if (getHrpManager().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                stopButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.GONE);
            } else {
                stopButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.VISIBLE);
            }

            targetDeviceItem.setSubTitle(getHrpManager().getBtAddr());
            if (!getHrpManager().isOtaProcessing()) {
                automatorView.setProgress(-1);
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
            } else {
                targetDeviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
            }
            testResultView.refresh(getHrpManager().getTestReport());
            automatorView.refresh(getHrpManager().getTestReport());
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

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
        mToolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));
        automatorView.setMessage(null);
        uploadButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // Restarts the log before starting, so the log covers only the new run.
                WriteLog.getInstance().restartLog();
                getHrpManager().startUdp();
            }
        });

        stopButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                ZLogger.i("aborted: click stop button");
                // The button hides at once and the views resync; only then is the manager asked to
                // stop.
                stopButton.setVisibility(View.GONE);
                checkStatus();
                getHrpManager().stopHrp();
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

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    public void updateDfuProcessState(String state) {
        automatorView.updateProcessState(state);
    }

    /**
     * Progress is taken straight from the info. The file counter is 1-based and capped at the file
     * count: index 1 of 3 files gives 2 and 3, and index 3 of 3 is capped to 3 and 3. A null info
     * resets the progress with -1.
     */
    public void notifyDfuProcessChanged(DfuProgressInfo dfuProgressInfo) {
        if (dfuProgressInfo != null) {
            automatorView.setProgress(dfuProgressInfo.getProgress());
            updateDfuProcessState(getString(R.string.rtk_dfu_state_ota_send_file,
                    Math.min(dfuProgressInfo.getCurrentFileIndex() + 1, dfuProgressInfo.getMaxFileCount()),
                    dfuProgressInfo.getMaxFileCount()));
        } else {
            automatorView.setProgress(-1);
        }
    }
}
