/*
 * Runs a firmware upgrade over a Bluetooth LE GATT connection, using an image file whose path
 * arrives in the starting intent. onCreate binds the views and wires the click handlers, checks
 * for a Bluetooth adapter, asks for permissions, and then either asks the user to turn Bluetooth
 * on or calls initialize(). A lazily created DfuHelper reports through mDfuHelperCallback, which
 * updates the shared fields mOtaDeviceInfo, mProcessState and mBinInfo and posts messages to a
 * main-looper Handler. Those messages, like most UI events, end in refresh(), which rebuilds the
 * device, work-mode and file rows and the button states from those fields. The image is parsed and
 * validated against the current device info inside refresh(), and it is dropped whenever the
 * device info changes so that it is loaded again.
 */
package com.realsil.ota.function;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.realsil.ota.R;
import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.image.ImageValidateManager;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.ArrayList;

/**
 * 通过会话层传的的文件进行升级bin文件
 */
public class GattDfuActivity extends BaseDfuActivity<DfuHelper> {
    private static final String TAG = "DfuActivity";
    /**
     * Passed as the enable flag to ZLogger.v in onCreate.
     */
    private static final boolean D = true;

    /**
     * refresh() rewrites the subtitles and colours of these three rows, and the device and
     * work-mode rows also take clicks in setGUI.
     */
    SettingsItem mDeviceView;
    SettingsItem mWorkModeView;
    SettingsItem mFilePathView;
    /**
     * Shows state text, error text and transfer progress from the helper callback.
     */
    MessageView mMessageView;

    /**
     * refresh() shows only one of the two buttons at a time, using isOtaProcessing() to choose.
     */
    Button btnUpload, btnStop;

    Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(D, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_function);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        btnUpload = findViewById(R.id.button_upload);
        btnStop = findViewById(R.id.button_stop);
        mDeviceView = findViewById(R.id.view_target_device);
        mWorkModeView = findViewById(R.id.view_work_mode);
        mFilePathView = findViewById(R.id.view_file_path);
        mMessageView = findViewById(R.id.message_view);

        // setGUI must run after the findViewById calls because it dereferences these fields and
        // reads the file path from the intent.
        setGUI();

        //获取BLE相关的service
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // With no adapter, a dialog is shown that finishes the activity when it is cancelled, but
        // onCreate still goes on to the checks below.
        if (bluetoothAdapter == null) {
            ZLogger.e(getString(R.string.bluetooth_not_supported));
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.bluetooth_not_supported).create();
            alertDialog.setOnCancelListener(dialog -> finish());
            alertDialog.show();
        } else {
            requestPermissions();
        }

        isBLESupported();

        // initialize() runs here only when Bluetooth is already on; otherwise the result of the
        // enable request comes back through onActivityResult.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }
    }

    @Override
    public ArrayList<String> getRequestPermissions() {
        // A new list is built on every call, and it is handed back to the base class rather than
        // requested here.
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        // Android requires location permission for BLE scanning, and the storage permissions cover
        // reading the image file.
        permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        permissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissionsNeeded.add(Manifest.permission.INTERNET);
        permissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);

        permissionsNeeded.add(Manifest.permission.BLUETOOTH);
        return permissionsNeeded;
    }

    @Override
    public void onPermissionsGranted() {
        super.onPermissionsGranted();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For REQUEST_CODE_ENABLE_BT, any result other than RESULT_OK finishes the activity.
            // All codes, including this one, are still passed to the superclass.
            case REQUEST_CODE_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) {
                    // User did not enable Bluetooth or an error occurred
                    showShortToast(R.string.rtkbt_ota_toast_bt_not_enabled);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Handler getHandle() {
        return mHandle;
    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        refresh();
    }

    @Override
    public void changeWorkMode(int workMode) {
        super.changeWorkMode(workMode);
        // The subtitle is read back from getDfuConfig().getOtaWorkMode() rather than from the
        // workMode argument, so it shows whatever the config holds after super.changeWorkMode.
        mWorkModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
    }

    @Override
    public void refresh() {
        // The whole body sits in a catch-all, so a failing view update or image parse only logs
        // and leaves the remaining rows as they were.
        try {
            // The device name turns green only once device info has been read, and the work mode
            // is shown only in that case.
            if (mSelectedDevice != null) {
                mDeviceView.setSubTitle(mSelectedDevice.getName());
                if (mOtaDeviceInfo != null) {
                    mDeviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                    mWorkModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().getOtaWorkMode())));
                } else {
                    mDeviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                    mWorkModeView.setSubTitle(null);
                }
            } else {
                mDeviceView.setSubTitle(getString(R.string.rtk_toast_no_device));
                mDeviceView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                mWorkModeView.setSubTitle(null);
            }

            // A null or empty path also drops any loaded image, which keeps the upload button
            // disabled.
            if (TextUtils.isEmpty(mFilePath)) {
                mBinInfo = null;
                mFilePathView.setSubTitle(R.string.text_no_file);
                mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            } else {
                ZLogger.d(mFilePath);
                if (mBinInfo == null) {
                    //load file from mFilePath
                    // load and validate image
                    try {
                        // The image is parsed against the current mOtaDeviceInfo, so it is only
                        // reloaded while mBinInfo is null. MSG_TARGET_INFO_CHANGED clears mBinInfo
                        // to force a fresh load and check against the newly read device info.
                        mBinInfo = BinFactory.loadImageBinInfo(mFilePath, mOtaDeviceInfo, SettingsHelper.getInstance().isDfuVersionCheckEnabled());
                        if (mBinInfo != null) {
                            // A result of 0 means the image fits the device. Any other code is
                            // turned into readable text and the image is discarded.
                            int ret = ImageValidateManager.check(mOtaDeviceInfo, mBinInfo);
                            if (ret == 0) {
                                // an empty stream list means nothing in the file can be uploaded
                                if (mBinInfo.supportBinInputStreams != null
                                        && mBinInfo.supportBinInputStreams.size() <= 0) {
                                    mBinInfo = null;
                                    mFilePathView.setSubTitle(R.string.rtk_dfu_no_available_upload_file);
                                    mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                                } else {
                                    // The path is stored in the DFU config only after the image
                                    // validates and has at least one uploadable stream; a null
                                    // stream list also counts as accepted here.
                                    getDfuConfig().setFilePath(mFilePath);
                                    mFilePathView.setSubTitle(mBinInfo.fileName);
                                    mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                                }
                            } else {
                                mBinInfo = null;
                                mFilePathView.setSubTitle(DfuHelperImpl.parseImageValidateError(this, ret));
                                mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                            }
                        } else {
                            // When loading returns null, the raw path is shown in grey and
                            // mBinInfo stays null, so the next refresh tries to load the file
                            // again.
                            mFilePathView.setSubTitle(mFilePath);
                            mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
                        }
                    } catch (DfuException e) {
                        e.printStackTrace();
                        mFilePathView.setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                        mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                    }
                } else {
                    // An image already accepted is reused without being parsed again until
                    // something sets mBinInfo back to null.
                    mFilePathView.setSubTitle(mBinInfo.fileName);
                    mFilePathView.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
                }
            }

            if (isOtaProcessing()) {
                // During processing the stop button is always shown, but in
                // PROGRESS_ACTIVE_IMAGE_AND_RESET it is disabled.
                if (mProcessState == DfuConstants.PROGRESS_ACTIVE_IMAGE_AND_RESET) {
                    btnStop.setEnabled(false);
                } else {
                    btnStop.setEnabled(true);
                }
                btnStop.setVisibility(View.VISIBLE);
                btnUpload.setVisibility(View.GONE);
            } else {
                btnStop.setVisibility(View.GONE);
                btnUpload.setVisibility(View.VISIBLE);
                // Upload needs both device info and a validated image, so a selected but
                // unconnected device is not enough.
                if (mOtaDeviceInfo != null && mBinInfo != null) {
                    btnUpload.setEnabled(true);
                } else {
                    btnUpload.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    /**
     * Returns the DfuHelper, creating it and registering the callback on first use.
     */
    @Override
    public DfuHelper getDfuHelper() {
        if (mDfuHelper == null) {
            mDfuHelper = DfuHelper.getInstance(this);
            // The null check above means the callback is added only once for the helper this
            // activity holds.
            mDfuHelper.addDfuHelperCallback(mDfuHelperCallback);
        }
        return mDfuHelper;
    }

    /**
     * Bound to the main looper, so every view update started by a callback message runs on the UI
     * thread.
     */
    private final Handler mHandle = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTING_DEVICE:
                    if (mSelectedDevice != null) {
                        // The progress bar gets a timeout argument of 120000; when it times out,
                        // onProgressBarTimeout calls refresh.
                        showProgressBar(getString(R.string.rtkbt_ota_connect_device,
                                mSelectedDevice.getAddress()), 120000);
                    }

                    refresh();
                    break;
                case MSG_PROCESS_STATE_CHANGED:
                    refresh();
                    break;
                case MSG_TARGET_INFO_CHANGED:
                    // Clearing the image before refresh makes refresh load and validate the file
                    // again against the new device info, or against none.
                    mBinInfo = null;
                    refresh();

                    if (!isOtaProcessing() && mOtaDeviceInfo != null) {
                        // Passes false, while a click on the work-mode row passes true; both paths
                        // run only when idle with device info present.
                        selectWorkMode(false);
                    }
                    break;
            }
            // Falls through to the base Handler method after every case, including message codes
            // not listed here.
            super.handleMessage(msg);
        }
    };


    private final DfuAdapter.DfuHelperCallback mDfuHelperCallback = new DfuAdapter.DfuHelperCallback() {

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            ZLogger.v(getString(DfuHelperImpl.getAdapterStateResId(state)));
            // STATE_PREPARED stores the helper's device info and posts MSG_TARGET_INFO_CHANGED,
            // which resets the image so it is validated against that device.
            if (state == DfuAdapter.STATE_IDLE) {
                // The idle state only dismisses the progress bar and leaves the device info
                // untouched.
                cancelProgressBar();
            } else if (state == DfuAdapter.STATE_PREPARED) {
                cancelProgressBar();
                mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                sendMessage(mHandle, MSG_TARGET_INFO_CHANGED);
            } else if (state == DfuAdapter.STATE_DISCONNECTED
                    || state == DfuAdapter.STATE_CONNECTION_LOST) {
                cancelProgressBar();
                // After a disconnection the device info is dropped only when no upload is
                // running, so an active transfer keeps its device info.
                if (!isOtaProcessing()) {
                    mOtaDeviceInfo = null;
                    sendMessage(mHandle, MSG_TARGET_INFO_CHANGED);
                }
            }
        }

        @Override
        public void onError(int type, int error) {
            // error type 0: connection error
            try {
                cancelProgressBar();
                // Connection errors appear only as a toast. Every other type is written into the
                // message view.
                if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                    // The connection error code is turned into text and inserted into the
                    // connection-error string, for example "%s" becomes the reason text.
                    String errorMsg = String.format(getString(R.string.rtk_dfu_toast_connection_error_message),
                            DfuHelperImpl.parseConnectionErrorCode(getApplicationContext(), error));
                    showShortToast(errorMsg);
                } else {
                    String errorMsg = String.format(getString(R.string.rtkbt_ota_toast_ota_failed),
                            DfuHelperImpl.parseErrorCode(getApplicationContext(), error));
                    mMessageView.setMessage(errorMsg);
                }
                // The device info is cleared only if the error arrives during processing. Either
                // way the process state then moves to STATE_ABORTED.
                if (isOtaProcessing()) {
                    mOtaDeviceInfo = null;
                }
                notifyProcessStateChanged(STATE_ABORTED);
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);
            // Every process state dismisses the progress bar and stores mProcessState, which
            // refresh and onProgressChanged read later.
            cancelProgressBar();
            mProcessState = state;
            String msg = getString(DfuHelperImpl.getProgressStateResId(state));
            // The state is logged as four hex digits, so a state of 258 logs as "0x0102 - "
            // followed by its text.
            ZLogger.d(String.format("0x%04X - %s", state, msg));
            // After PROGRESS_IMAGE_ACTIVE_SUCCESS, both the device info and the image are cleared.
            // Another upload then needs fresh device info and a reloaded file.
            if (state == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                // transmission complete
                mMessageView.setMessage(msg);
                mOtaDeviceInfo = null;
                mBinInfo = null;
                // The success-hint setting decides whether the user sees a dialog or the flow
                // moves straight to the bank-link state with bank link enabled.
                if (SettingsHelper.getInstance().isDfuSuccessHintEnabled()) {
                    notifyProcessStateChanged(STATE_OTA_SUCCESS);
                    showUploadSuccessDialog();
                } else {
                    //如果关闭提示框，则直接触发下主动升级
                    notifyProcessStateChanged(STATE_OTA_BANKLINK_PROCESSING);
                    setBankLinkEnabled(true);
                }
            } else {
                if (state == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
                    mMessageView.setMessage(msg);
                    // The pending-activation state shows its text and then passes control to
                    // onPendingActiveImage.
                    onPendingActiveImage();
                } else if (state == DfuConstants.PROGRESS_STARTED) {
                    // 显示校验过程
                    mMessageView.setMessage(msg);
                    // Passing null clears any transfer progress shown while PROGRESS_STARTED is
                    // displayed.
                    mMessageView.setProgress(null);
                } else if (state == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                    // Once the transfer starts, this text is replaced by the per-file message from
                    // onProgressChanged.
                    mMessageView.setMessage(msg);
                } else {
                    // 其他状态仅显示状态内容
                    mMessageView.setMessage(msg);
                }
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            // Progress is shown only while mProcessState is PROGRESS_START_DFU_PROCESS, so reports
            // arriving in any other state are ignored here.
            super.onProgressChanged(progressInfo);
            // return progress
            if (mProcessState == DfuConstants.PROGRESS_START_DFU_PROCESS
                    && progressInfo != null) {
                mMessageView.setProgress(progressInfo);
                // The file index counts from zero and is clamped to the file count. With 2 files,
                // index 0 shows 1 of 2, and an index of 2 still shows 2 of 2.
                mMessageView.setMessage(getString(R.string.rtk_dfu_state_ota_send_file,
                        Math.min(progressInfo.getCurrentFileIndex() + 1,
                                progressInfo.getMaxFileCount()),
                        progressInfo.getMaxFileCount()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The helper is aborted and closed only if getDfuHelper created one; when it never ran,
        // nothing is released here.
        super.onDestroy();
        if (mDfuHelper != null) {
            mDfuHelper.abort();
            mDfuHelper.close();
        }
    }

    private void setGUI() {
        mToolbar.setTitle(R.string.text_function_test_gatt);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Starts with an empty message view so that no stale text is shown before the first
        // callback.
        mMessageView.setMessage(null);

        // The no-double-click listener keeps a quick second tap from starting checkFileContent
        // twice.
        btnUpload.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                checkFileContent();
            }
        });

        btnStop.setOnClickListener(v -> {
            // The stop button hides itself before the abort call, and a later refresh shows it
            // again if processing still reports as active.
            btnStop.setVisibility(View.GONE);
            getDfuHelper().abort();
        });

        // Read before any refresh runs; a missing extra leaves mFilePath null, which refresh shows
        // as no file.
        mFilePath = getIntent().getStringExtra("filePath");
        mWorkModeView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                // The work mode can be changed only while idle with device info present; in any
                // other case the click does nothing.
                if (!isOtaProcessing() && mOtaDeviceInfo != null) {
                    selectWorkMode(true);
                }
            }
        });

        // Looks up the same view as mDeviceView. While idle with no device info it starts a scan;
        // in every other case it shows the device info dialog.
        findViewById(R.id.view_target_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOtaProcessing()) {
                    if (mOtaDeviceInfo == null) {
                        selectTargetDevice();
                    } else {
                        showDeviceInfoDialogFragment();
                    }
                } else {
                    showDeviceInfoDialogFragment();
                }
            }
        });
    }

    private void selectTargetDevice() {
        // Disconnects any current device and turns bank link off before scanning, so the old
        // connection does not carry over to the new selection.
        getDfuHelper().disconnect();
        setBankLinkEnabled(false);

        ScannerParams scannerParams = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE, null);
        scannerParams.setNameNullable(false);
        // Scans in LE mode only, skips devices with no name, and sets a scan period of 60 * 1000 =
        // 60000.
        scannerParams.setScanPeriod(60 * 1000);
        String macAddress = getIntent().getStringExtra("macAddress");
        // The address filter comes from the intent's "macAddress" extra and is null when the extra
        // is absent.
        scannerParams.setAddressFilter(macAddress);
        final Intent scannerIntent = new Intent(GattDfuActivity.this, ScannerActivity.class);
        scannerIntent.putExtra("scannerParams", scannerParams);
        scannerIntent.putExtra("SCAN_FILTER", false);
        // REQUEST_CODE_SCANNER is not handled in this class's onActivityResult and is passed to the
        // superclass.
        startActivityForResult(scannerIntent, REQUEST_CODE_SCANNER);
    }

}
