package com.realsil.sdk.dfu.quality.pressure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.support.ui.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.file.RxFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pressure-test screens: one update round after another against the same target,
 * each result recorded in the {@link TestReport}.
 * <p>
 * Messages (handleMessageImpl, on the main thread): 2 a test result (obj) to record, 4 the target
 * info changed, 5 start a round, 6 the test state changed, 9 the report was exported.
 * <p>
 * Test states ({@link #mState}): 2048 update running, 2049 waiting for the new image to become
 * active, 2050 EVB correction, 2052 reconnecting BR/EDR, 2053 abort pending (all of them count as
 * running, bit 0x800), 260 rescanning the LE target, 4096 stopped.
 */
public abstract class BasePressureActivity<T extends DfuAdapter> extends BaseActivity {
    /**
     * In milliseconds. calcuActiveImageTime never goes below it.
     */
    public static final int MIN_IMAGE_WAIT_ACTIVE_TIME = 4000;

    protected T mDfuHelper;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothDevice mSelectedDevice;
    protected OtaDeviceInfo mOtaDeviceInfo;
    protected BinInfo mBinInfo;
    protected String mFilePath;
    protected int mProcessState;
    protected DfuProgressInfo mDfuProgressInfo;
    protected int mState;
    protected boolean aborted;
    protected boolean isTargetScanned;
    protected ScannerPresenter mScannerPresenter;
    protected long mWaitActiveTime = MIN_IMAGE_WAIT_ACTIVE_TIME;
    protected final Object notifyLock = new Object();

    /**
     * After the wait for the new image: rescan and reconnect the target (state 260); its target
     * info (message 4) then starts the next round.
     */
    protected Handler mActiveHandler = new Handler();
    protected Runnable mActiveRunnable = () -> {
        // The flag is set before the scan so that the target info from the reconnect (message 4)
        // starts the next round. Target info at any other time only refreshes the screen.
        mNextRoundPending = true;
        scanLeDevice();
    };
    private boolean mNextRoundPending;

    private DfuConfig mDfuConfig;
    private TestReport mTestReport;
    private TestResultFragment mTestResultFragment;
    private DeviceInfoDialogFragment mDeviceInfoDialogFragment;
    private RxFiles mRxFiles;

    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
            // The subclass handles the message first, then the Handler's own handling runs.
            super.handleMessage(msg);
        }
    };

    /**
     * Scan results and the end of a scan, on the main thread. Results that arrive there after the
     * scan was stopped are dropped, and so is the end of a scan that saw the target: whoever saw it
     * stopped the scan and goes on from there.
     */
    private final ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (device != null && device.getDevice() != null) {
                runOnUiThread(() -> {
                    // Results queued before a stop can arrive after it; these are dropped here.
                    if (mScannerPresenter.isScanning()) {
                        onNewDeviceScanned(device.getDevice());
                    }
                });
            }
        }

        @Override
        public void onScanStateChanged(final int state) {
            super.onScanStateChanged(state);
            if (state == ScannerPresenter.STATE_IDLE) {
                runOnUiThread(() -> {
                    // When the target was seen, its handler already stopped the scan, so this
                    // end-of-scan is not passed on.
                    if (!isTargetScanned) {
                        notifyScanStateChaned(state);
                    }
                });
            }
        }
    };

    public abstract T getDfuHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRxFiles = new RxFiles(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a pending rescan from running after the activity is gone.
        mActiveHandler.removeCallbacks(mActiveRunnable);
        if (mScannerPresenter != null) {
            mScannerPresenter.onDestroy();
        }
        WriteLog.getInstance().stopLog();
    }

    /**
     * Back is refused while a test runs.
     */
    @Override
    public boolean isBackpressInterrupted() {
        if (isOtaProcessing()) {
            warnOtaProcessing();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                showShortToast(R.string.rtk_dfu_toast_bt_enabled);
                // Runs the setup again now that the adapter is on.
                initialize();
            } else {
                showShortToast(R.string.rtk_dfu_toast_bt_not_enabled);
                finish();
            }
        }
    }

    public void initialize() {
        ZLogger.v("initialize");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, so the screen closes.
        if (mBluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
            return;
        }
        getDfuHelper();
        // The scanner is created once; a second initialize reuses it.
        if (mScannerPresenter == null) {
            ScannerParams scannerParams = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE);
            // Each scan ends after 30 s. An end without the target reaches notifyScanStateChaned.
            scannerParams.setScanPeriod(30 * 1000);
            mScannerPresenter = new ScannerPresenter(this, scannerParams, mScannerCallback);
            mScannerPresenter.init();
        }
    }

    public void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
        }
    }

    public boolean isBLEEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Created once with the preferences' checks; the screens add address, file and mode.
     */
    public DfuConfig getDfuConfig() {
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
            QualityPrefHelper prefs = QualityPrefHelper.getInstance();
            mDfuConfig.setFileIndicator(-1);
            // Without preferences the version check is off.
            mDfuConfig.setVersionCheckEnabled(prefs != null && prefs.isDfuVersionCheckEnabled());
            mDfuConfig.setBatteryCheckEnabled(false);
            mDfuConfig.setAutomaticActiveEnabled(true);
        }
        return mDfuConfig;
    }

    public void changeWorkMode(int workMode) {
        getDfuConfig().setOtaWorkMode(workMode);
    }

    /**
     * The device's best silent and normal mode to choose from.
     */
    public void selectWorkMode() {
        List<OtaModeInfo> modes = new ArrayList<>();
        modes.add(getDfuHelper().getPriorityWorkMode(DfuConstants.OTA_MODE_SILENT_FUNCTION));
        OtaModeInfo normal = getDfuHelper().getPriorityWorkMode(DfuConstants.OTA_MODE_NORMAL_FUNCTION);
        // When the silent and normal priority modes are the same, it is listed once.
        if (normal.getWorkmode() != modes.get(0).getWorkmode()) {
            modes.add(normal);
        }
        SelectWorkmodeFragment fragment = SelectWorkmodeFragment.getInstance(null, modes,
                new SelectWorkmodeFragment.OnDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onListViewItemClick(OtaModeInfo otaModeInfo) {
                        changeWorkMode(otaModeInfo.getWorkmode());
                    }
                });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragment.show(ft, SelectWorkmodeFragment.TAG);
    }

    /**
     * The file chooser; a new file is loaded and checked by checkStatus.
     */
    public void longClickFile() {
        if (isOtaProcessing()) {
            warnOtaProcessing();
            return;
        }
        QualityPrefHelper prefs = QualityPrefHelper.getInstance();
        // Without preferences every file type can be picked.
        mRxFiles.request(Intent.ACTION_GET_CONTENT, prefs != null ? prefs.getSelectFileType() : RxFiles.RX_FILE_TYPE_ALL)
                .subscribe(path -> {
                    ZLogger.d("file: " + path);
                    mFilePath = path;
                    // Cleared so that the previous file's info is not used for the new path.
                    mBinInfo = null;
                    checkStatus();
                }, t -> ZLogger.e("onError: " + t.toString()));
    }

    public void showDeviceInfoDialogFragment() {
        try {
            if (mDeviceInfoDialogFragment == null) {
                mDeviceInfoDialogFragment = DeviceInfoDialogFragment.getInstance(null, mSelectedDevice, mOtaDeviceInfo);
                mDeviceInfoDialogFragment.setOnFragmentListener(() -> {
                    // Closing the dialog disconnects only when no test is running.
                    if (!isOtaProcessing()) {
                        getDfuHelper().disconnect();
                    }
                });
            } else {
                mDeviceInfoDialogFragment.reload(mSelectedDevice, mOtaDeviceInfo);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // A second call while the dialog is shown closes it.
            if (mDeviceInfoDialogFragment.isAdded()) {
                mDeviceInfoDialogFragment.dismiss();
            } else {
                mDeviceInfoDialogFragment.show(ft, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    public void warnOtaProcessing() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null)
                .show();
    }

    /**
     * Refreshes the screen from the fields.
     */
    public void checkStatus() {
    }

    /**
     * One round; the screens implement it.
     */
    public void startOtaProcess() {
    }

    /**
     * Shows the connecting; the screens connect. The device may be another one than
     * {@link #mSelectedDevice} (BBPro: its LE address).
     */
    public void connectLeDevice(BluetoothDevice device, boolean hogp) {
        if (device != null) {
            showProgressBar(getString(R.string.rtk_dfu_connect_device, device.getAddress()), 60 * 1000L);
        }
    }

    /**
     * Rescans the LE target: state 260; the screens go on in onNewDeviceScanned and, when the
     * scan ends without the target, in notifyScanStateChaned.
     */
    public void scanLeDevice() {
        // mState goes to 260 first, which lacks bit 0x800, so isOtaProcessing is false during the
        // rescan.
        notifyProcessStateChanged(260);
        // Reset so that a scan ending without the target reaches notifyScanStateChaned.
        isTargetScanned = false;
        if (mScannerPresenter != null) {
            mScannerPresenter.scanDevice(true);
        }
    }

    public void onNewDeviceScanned(BluetoothDevice device) {
    }

    public void notifyScanStateChaned(int state) {
        ZLogger.v("scan state: " + state + ", mState=" + mState);
    }

    /**
     * Records the result; the screens decide whether the test goes on.
     */
    public void handleAutoTestResult(TestResult testResult) {
        ZLogger.d(true, "test result: " + testResult);
        cancelProgressBar();
        getTestReport().add(testResult);
    }

    public void handleDfuError(TestResult testResult) {
        ZLogger.w(true, "dfu error: " + testResult);
    }

    /**
     * Ends the test (state 4096) and exports the report.
     */
    public void onTestCompleted() {
        ZLogger.d(true, "test completed: " + getTestReport().getTotalCount() + " rounds");
        // The pending flag and the queued rescan are both cleared, so a reconnect after the end
        // cannot start another round.
        mNextRoundPending = false;
        mActiveHandler.removeCallbacks(mActiveRunnable);
        // 4096 lacks bit 0x800, so back and file picking are allowed again.
        notifyProcessStateChanged(4096);
        if (mScannerPresenter != null) {
            mScannerPresenter.scanDevice(false);
        }
        exportTestReport();
    }

    /**
     * Time the device needs to activate the new image: 4 s plus 1 ms per 30 bytes of it.
     */
    public void calcuActiveImageTime() {
        mWaitActiveTime = MIN_IMAGE_WAIT_ACTIVE_TIME;
        if (mDfuProgressInfo != null) {
            // Integer division. An active image of 300,000 bytes gives 4000 + 10000 = 14,000 ms.
            mWaitActiveTime += mDfuProgressInfo.getActiveImageSize() / 30;
        }
        ZLogger.v("mWaitActiveTime= " + mWaitActiveTime);
    }

    public void updateMessageView(String message) {
        ZLogger.v("message: " + message);
    }

    public void updateMessageView(int progress) {
    }

    public void handleMessageImpl(Message msg) {
        switch (msg.what) {
            case 2:
                if (msg.obj instanceof TestResult) {
                    handleAutoTestResult((TestResult) msg.obj);
                }
                break;
            case 4:
                checkStatus();
                // Only the target info that follows the rescan of mActiveRunnable, with info
                // present, starts a round.
                if (mNextRoundPending && mState == 260 && mOtaDeviceInfo != null) {
                    mNextRoundPending = false;
                    startOtaProcess();
                }
                break;
            case 5:
                // An explicit start clears the flag, so a later target info does not start a
                // second round.
                mNextRoundPending = false;
                startOtaProcess();
                break;
            case 6:
                checkStatus();
                break;
            case 9:
                cancelProgressBar();
                break;
            default:
                break;
        }
    }

    public boolean sendMessage(int what) {
        return mHandler.sendMessage(mHandler.obtainMessage(what));
    }

    public boolean sendMessage(int what, Object obj) {
        return mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    /**
     * Records the result on the main thread (message what, 2).
     */
    public void notifyTestError(int what, TestResult testResult) {
        // what is the message number, normally 2.
        sendMessage(what, testResult);
    }

    public void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(">> mState=0x%04X > 0x%04X", mState, state));
        mState = state;
        // May be called from any thread; the screen refresh (message 6) runs on the main thread.
        sendMessage(6);
    }

    public boolean isOtaProcessing() {
        // True for 2048..2053 (0x800..0x805), false for 260 (0x104) and 4096 (0x1000).
        return (mState & 0x800) == 0x800;
    }

    public TestReport getTestReport() {
        // Created on first use. onTestCompleted touches it on the main thread before the export
        // thread reads it.
        if (mTestReport == null) {
            mTestReport = new TestReport();
        }
        return mTestReport;
    }

    /**
     * The failures of the test in a bottom sheet; a second call closes it.
     */
    public void showTestResult() {
        if (mTestResultFragment == null) {
            mTestResultFragment = new TestResultFragment();
        }
        mTestResultFragment.setTestResults(getTestReport());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (mTestResultFragment.isAdded()) {
            mTestResultFragment.dismiss();
        } else {
            mTestResultFragment.show(ft, TestResultFragment.TAG);
        }
    }

    /**
     * Writes the report file off the main thread, then message 9.
     */
    public void exportTestReport() {
        new Thread(() -> {
            // The file is written off the main thread; message 9 then closes the progress bar
            // there.
            getTestReport().export();
            sendMessage(9);
        }, "pressure-report").start();
    }

    public void notifyScanLock() {
        // notifyAll needs the monitor held; it wakes every thread waiting on notifyLock.
        synchronized (notifyLock) {
            notifyLock.notifyAll();
        }
    }
}
