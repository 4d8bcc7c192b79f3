/*
 * Base activity for automated DFU test cases that owns the Bluetooth adapter, the DfuHelper, an LE
 * scanner, and a lazily built DfuConfig and test report. DfuHelper callbacks and scanner results
 * update shared fields such as mOtaDeviceInfo, mProcessState, mDfuProgressInfo and
 * mWaitActiveTime. They then forward to hook methods (notifyTargetInfoChanged,
 * notifyDfuProcessChanged, updateDfuProcessState, handleAutoTestResult, checkStatus,
 * redirect2Settings), which are empty here for subclasses to fill in. Deferred and background
 * events travel as message codes on mHandle, which hands them to handleMessageImpl. mState is a
 * bit field, and whether its OTA-processing bit is set decides whether errors, successes and
 * scanned devices count as test results or as plain connections.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.ui.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerActivity;

public abstract class BaseCaseActivity extends BaseActivity {

    /**
     * Message codes posted to mHandle and dispatched to handleMessageImpl. This class itself posts
     * MSG_OTA_FAILED, MSG_PROCESS_STATE_CHANGED, MSG_TRIGGLE_START_OTA and
     * MSG_EXPORT_TEST_REPORT_SUCCESS.
     */
    public static final int MSG_OTA_FAILED = 0x0001;
    public static final int MSG_AUTO_TEST_DEVICE_SCANED = 0x0002;
    public static final int OTA_GET_FILE_INFO_SUCCESS = 0x0003;
    public static final int OTA_GET_FILE_INFO_FAIL = 0x0004;

    public static final int MSG_PROCESS_STATE_CHANGED = 0x0005;
    public static final int MSG_TRIGGLE_START_OTA = 0x0007;
    public static final int MSG_EXPORT_TEST_REPORT_SUCCESS = 0x0009;

    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothDevice mSelectedDevice;
    protected DfuConfig dfuConfig;
    protected OtaDeviceInfo lastOtaDeviceInfo;

    private DeviceInfoDialogFragment deviceInfoDialogFragment;
    protected DfuHelper dfuHelper;

    /**
     * Bit field of AutomatorManager states; notifyProcessStateChanged replaces it whole and
     * isOtaProcessing tests it bitwise.
     */
    protected int mState = 0;
    @Keep
    protected int mLoopCounter = 0;

    /**
     * Device info from the most recent prepared connection. It is cleared together with mBinInfo
     * on a disconnect, but only while no OTA is running.
     */
    public OtaDeviceInfo mOtaDeviceInfo;
    public BinInfo mBinInfo;
    public int mProcessState;
    public DfuProgressInfo mDfuProgressInfo;

    private CaseTestReport testReport;

    private TestResultFragment testResultFragment;

    /**
     * Registered when getDfuHelper first creates the helper; it translates helper events into
     * field updates and hook calls.
     */
    private final DfuAdapter.DfuHelperCallback dfuHelperCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(int newState) {
            super.onStateChanged(newState);
            // On state 512 the previous device info moves to lastOtaDeviceInfo before it is
            // replaced. dfuConfig keeps its target address and the defaults of getDfuConfig.
            if (newState == DfuAdapter.STATE_PREPARED) {
                cancelProgressBar();
                lastOtaDeviceInfo = mOtaDeviceInfo;
                mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                notifyTargetInfoChanged();
            } else if (newState == DfuAdapter.STATE_DISCONNECTED) {
                // Both branches notify, but only an idle disconnect drops mOtaDeviceInfo and
                // mBinInfo, so during an OTA run the last known target info survives the link
                // going down.
                if (!isOtaProcessing()) {
                    mOtaDeviceInfo = null;
                    mBinInfo = null;
                    notifyTargetInfoChanged();
                } else {
                    notifyTargetInfoChanged();
                }
            }
        }

        @Override
        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {
            super.onTargetInfoChanged(otaDeviceInfo);
            cancelProgressBar();
        }

        @Override
        public void onError(int type, int code) {
            try {
                String msg;

                cancelProgressBar();
                // Connection errors also raise a toast, while other errors are only turned into
                // text. Either way, the error becomes a TYPE_ERROR result only while the OTA bit
                // is set. Any exception from parsing or reporting is logged instead of escaping
                // the callback.
                if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                    msg = DfuHelperImpl.parseConnectionErrorCode(getApplicationContext(), code);
                    showShortToast(msg);
                } else {
                    msg = DfuHelperImpl.parseErrorCode(getApplicationContext(), code);
                }
                if (isOtaProcessing()) {
                    handleAutoTestResult(new TestResult(
                            TestResult.TYPE_ERROR, code, msg));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);
            cancelProgressBar();

            mProcessState = state;
            int resId = DfuHelperImpl.getProgressStateResId(state);
            String msg = getString(resId);

            if (state == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                updateDfuProcessState(msg);
                notifyDfuProcessChanged(-1);
                // The wait time grows with the image: the minimum plus the active image size
                // divided by 30, using integer division. For example, a size of 120000 gives 4000
                // + 4000 = 8000. Without progress info it falls back to the minimum.
                mWaitActiveTime = mDfuProgressInfo != null ? MIN_IMAGE_WAIT_ACTIVE_TIME +
                        (mDfuProgressInfo.getActiveImageSize() / 30) : MIN_IMAGE_WAIT_ACTIVE_TIME;
                ZLogger.v("mWaitActiveTime= " + mWaitActiveTime);
                if (isOtaProcessing()) {  //for judging whether ota processing
                    handleAutoTestResult(new TestResult(TestResult.TYPE_SUCCESS, 0, msg));
                } else {
                    ZLogger.i("");
                }
            } else if (state == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
                // A pending activation is answered here by asking the helper to activate the
                // image, and no state text is posted for this step.
                getDfuHelper().activeImage(true);

                notifyDfuProcessChanged(-1);
            } else if (state == DfuConstants.PROGRESS_START_DFU_PROCESS) {
                // The start of the DFU process updates the text only and leaves the progress
                // display alone. Every state not handled by an earlier branch both updates the
                // text and passes -1 as progress.
                updateDfuProcessState(msg);
            } else if (state == DfuConstants.PROGRESS_STARTED) {
                updateDfuProcessState(msg);
                notifyDfuProcessChanged(-1);
            } else {
                updateDfuProcessState(msg);
                notifyDfuProcessChanged(-1);
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);

            // Kept so that the wait time computed on successful activation can use the last
            // reported image size; a null info is passed on as -1.
            mDfuProgressInfo = progressInfo;
            if (progressInfo != null) {
                notifyDfuProcessChanged(progressInfo.getProgress());
            } else {
                notifyDfuProcessChanged(-1);
            }
        }
    };

    public boolean aborted = false;

    public ScannerPresenter mScannerPresenter;

    //used for Ota Active
    public static final int MIN_IMAGE_WAIT_ACTIVE_TIME = 4000;
    /**
     * Set when the image becomes active, in the same unit as MIN_IMAGE_WAIT_ACTIVE_TIME.
     */
    public long mWaitActiveTime;

    /**
     * Created at field initialisation, so it runs on the thread that builds the activity.
     * handleMessageImpl sees each message before the base Handler does.
     */
    public final Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
            super.handleMessage(msg);
        }
    };

    public void notifyProcessStateChanged(int state) {
        // Logs the old and new state as four-digit hex, e.g. 0x0001 > 0x0003, before replacing
        // mState.
        ZLogger.v(String.format(">> mstate=0x%04X > 0x%04X", mState, state));

        mState = state;
        // The change is reported through mHandle, so subclasses react to it on the handler's
        // thread after this call returns.
        sendHandlerMessage(mHandle, MSG_PROCESS_STATE_CHANGED);
    }

    public boolean isOtaProcessing() {
        // True only if every bit of STATE_OTA_PROCESSING is present in mState, whatever other bits
        // are set.
        return (mState & AutomatorManager.STATE_OTA_PROCESSING) == AutomatorManager.STATE_OTA_PROCESSING;
    }

    /**
     * Created on first use and reused afterwards, so showing and exporting both work on the same
     * report.
     */
    public CaseTestReport getTestReport() {
        if (testReport == null) {
            testReport = new CaseTestReport();
        }
        return testReport;
    }

    public void showTestResult() {
        // Nothing is shown until the report has at least one case. Calling again while the dialog
        // is added dismisses it, so the method acts as a toggle.
        if (getTestReport().getTotalCasesCount() <= 0) {
            return;
        }
        if (testResultFragment == null) {
            testResultFragment = new TestResultFragment();
        }
        testResultFragment.setTestResults(getTestReport());

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (testResultFragment.isAdded()) {
            testResultFragment.dismiss();
        } else {
            testResultFragment.show(ft, "TestResultFragment");
        }
    }

    public void exportTestReport() {
        // The export runs on a new thread, and completion is signalled by posting
        // MSG_EXPORT_TEST_REPORT_SUCCESS to mHandle from that thread.
        new Thread(() -> saveTestReport()).start();
    }

    private void saveTestReport() {
        getTestReport().export();
        sendHandlerMessage(mHandle, MSG_EXPORT_TEST_REPORT_SUCCESS);
    }

    /**
     * This and the hook methods below are empty or log-only here; subclasses override them to
     * drive their own UI and test flow.
     */
    public void notifyTargetInfoChanged() {
        ZLogger.v("onTargetInfoChanged...");
    }

    public void notifyDfuProcessChanged(int progress) {
    }

    public void updateDfuProcessState(String msg) {
    }

    public void handleAutoTestResult(TestResult result) {
    }

    public DfuConfig getDfuConfig() {
        // Built lazily with file indicator -1, battery and version checks off, and automatic
        // activation on. No address is set here, yet the scanner callback compares scanned devices
        // against getDfuConfig().getAddress().
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
            dfuConfig.setFileIndicator(-1);
            dfuConfig.setBatteryCheckEnabled(false);
            dfuConfig.setVersionCheckEnabled(false);
            dfuConfig.setAutomaticActiveEnabled(true);
        }
        return dfuConfig;
    }

    public void handleMessageImpl(Message msg) {
    }

    protected void sendHandlerMessage(Handler handler, int what) {
        if (handler != null) {
            // A null handler is logged and the message is dropped rather than throwing.
            handler.sendMessage(handler.obtainMessage(what));
        } else {
            ZLogger.w("handler is null");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the activity pauses.
        if (mScannerPresenter != null) {
            mScannerPresenter.scanDevice(false);
        }
    }

    @Override
    protected void onDestroy() {
        ZLogger.d(true, "onDestroy");
        super.onDestroy();
        // aborted is set before the helper is aborted and closed; then the scanner is destroyed
        // and file logging is stopped.
        aborted = true;
        if (dfuHelper != null) {
            dfuHelper.abort();
            dfuHelper.close();
        }

        if (mScannerPresenter != null) {
            mScannerPresenter.onDestroy();
        }

        WriteLog.getInstance().stopLog();
    }

    public void checkStatus() {

    }

    public DfuHelper getDfuHelper() {
        if (dfuHelper == null) {
            // The callback is registered only when the helper is first created here, so repeated
            // getDfuHelper calls do not add it again.
            dfuHelper = DfuHelper.getInstance(this);
            dfuHelper.addDfuHelperCallback(dfuHelperCallback);
        }
        return dfuHelper;
    }

    public void initialize() {
        ZLogger.v("initialize");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }

        getDfuHelper();

        // Sets up an LE scanner with a scan period of 30 * 1000 = 30000. When scanning ends,
        // scannerCallback decides whether an OTA run failed for lack of a target.
        ScannerParams scannerParams = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE);
        scannerParams.setScanPeriod(30 * 1000);

        mScannerPresenter = new ScannerPresenter(this, scannerParams, scannerCallback);
        mScannerPresenter.init();

        ZLogger.v("initialize finished");
    }

    public void onTestComplete() {
        // Order matters: aborted and the ABORTED state are set first, then checkStatus runs, and
        // only then is the report exported in the background.
        aborted = true;

        notifyProcessStateChanged(AutomatorManager.STATE_ABORTED);
        checkStatus();

        exportTestReport();
    }

    /**
     * notifyScanLock wakes every thread waiting on this monitor.
     */
    protected Object notifyLock = new Object();
    /**
     * Set when a scan result matches the configured address; nothing in this class resets it to
     * false.
     */
    private boolean isTargetScanned = false;
    private ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (device != null) {
                BluetoothDevice nativeDevice = device.getDevice();
                // Only the device whose address equals the configured one is acted on. When idle,
                // it is connected as a non-HID device; during an OTA run, a start request is
                // posted instead.
                if (nativeDevice != null && nativeDevice.getAddress().equals(getDfuConfig().getAddress())) {
                    isTargetScanned = true;
                    ZLogger.d(nativeDevice.toString());

                    if (!isOtaProcessing()) {
                        connectRemoteDevice(nativeDevice, false);
                    } else {
                        if (mHandle != null) {
                            mHandle.sendMessage(mHandle.obtainMessage(MSG_TRIGGLE_START_OTA));
                        }
                    }
                }
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            // Once scanning has stopped, an OTA run that never saw its target is failed through
            // MSG_OTA_FAILED, with a reason string as the message object.
            if (!mScannerPresenter.isScanning()) {
                if (isOtaProcessing() && !isTargetScanned) {
                    if (mHandle != null) {
                        mHandle.sendMessage(mHandle.obtainMessage
                                (BaseCaseActivity.MSG_OTA_FAILED, "no target device scanned"));
                    }
                }
            }
        }
    };

    public void selectTargetDevice() {
        // The current link is dropped before the picker opens. The scanner activity gets LE
        // parameters that leave out devices without a name.
        getDfuHelper().disconnect();

        final ScannerParams params = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE, null);
        params.setNameNullable(false);

        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("scannerParams", params);
        startActivityForResult(intent, REQUEST_CODE_SCANNER);
    }

    @Override
    public void onBtScannerCallback(BluetoothDevice nativeDevice, SpecScanRecord record) {
        super.onBtScannerCallback(nativeDevice, record);

        // A device counts as HID only when its scan record lists the HOGP service UUID. With no
        // record or no UUID list, it is connected as non-HID.
        boolean isHidDevice = false;
        if (record != null) {
            //checkHidUuid
            if (record.getServiceUuids() != null) {
                isHidDevice = record.getServiceUuids().contains(BluetoothUuid.HOGP);
            }

            connectRemoteDevice(nativeDevice, isHidDevice);
        } else {
            connectRemoteDevice(nativeDevice, isHidDevice);
        }
    }

    protected void connectRemoteDevice(BluetoothDevice device, boolean isHid) {
        // mSelectedDevice is stored before checkStatus, so the hook already sees the new device.
        mSelectedDevice = device;

        checkStatus();
        ZLogger.v("isHid:" + isHid);
        getDfuHelper().connectDevice(mSelectedDevice, isHid);
    }

    public void notifyScanLock() {
        synchronized (notifyLock) {
            try {
                notifyLock.notifyAll();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    public void showDeviceInfoDialogFragment() {
        try {
            // The dialog is built once, with a listener that disconnects when no OTA is running,
            // and later calls reload it with the current device and info. As with the test report,
            // a second call while it is added dismisses it.
            if (deviceInfoDialogFragment == null) {
                deviceInfoDialogFragment = DeviceInfoDialogFragment.getInstance
                        (null, mSelectedDevice, mOtaDeviceInfo);
                deviceInfoDialogFragment.setOnFragmentListener(() -> disconnectIfIdle());
            } else {
                deviceInfoDialogFragment.reload(mSelectedDevice, mOtaDeviceInfo);
            }

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (deviceInfoDialogFragment.isAdded()) {
                deviceInfoDialogFragment.dismiss();
            } else {
                deviceInfoDialogFragment.show(ft, "DeviceInfoDialogFragment");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    private void disconnectIfIdle() {
        if (!isOtaProcessing()) {
            getDfuHelper().disconnect();
        }
    }

    /**
     * checkif Bluetooth is supportted by the Device
     */
    public boolean isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        return true;
    }

    /**
     * check if Bluetooth is available
     */
    public boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter counts as disabled.
        final BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    public void redirect2Settings() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_automator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings are refused with a warning while an OTA is running, and the method reports
        // every item as handled.
        if (R.id.action_pressure_settings == item.getItemId()) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                redirect2Settings();
            }
        }
        return true;
    }

    public void warnOtaProcessing() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        builder.create();
        builder.show();
    }
}
