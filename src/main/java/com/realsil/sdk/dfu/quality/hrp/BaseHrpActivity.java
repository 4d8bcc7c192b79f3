/*
 * Base screen for the HRP test flow. It owns the shared HrpManager, turns the manager's callbacks
 * into messages on a Handler, and passes each message to handleMessageImpl, which subclasses
 * override to update their views. It blocks back navigation and the settings menu while an OTA run
 * is in progress. It also shows the test report in a bottom sheet that is toggled, and offers
 * checks for Bluetooth LE support and for whether the adapter is on.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.base.BaseActivity;

public abstract class BaseHrpActivity extends BaseActivity {
    public static final int MSG_HRP_STATE_CHANGED = 0x0001;
    public static final int MSG_HRP_CONNECTION_STATE_CHANGED = 0x0002;
    public static final int MSG_OTA_STATE_CHANGED = 0x0003;
    public static final int MSG_OTA_PROGRESS_CHANGED = 0x0004;
    public static final int MSG_EXPORT_TEST_REPORT_SUCCESS = 0x0005;
    public static final int MSG_OTA_FAILED = 0x0006;
    public static final int MSG_PROCESS_STATE_CHANGED = 0x0007;

    protected HrpManager hrpManager;
    private TestResultFragment testResultFragment;

    /**
     * Lazily gets the manager from HrpManager.getInstance, initializing it with this activity
     * first if no instance exists yet. The callback is attached only on the call that fills the
     * field, so later calls return the same manager without registering the callback again.
     */
    protected HrpManager getHrpManager() {
        if (hrpManager == null) {
            hrpManager = HrpManager.getInstance();
            if (hrpManager == null) {
                //HrpManager is not initialized
                HrpManager.initialize(this);
                hrpManager = HrpManager.getInstance();
            }
            hrpManager.setCallback(hrpCallback);
        }
        return hrpManager;
    }

    /**
     * Each event is only forwarded as a message, so views change on the handler's looper rather
     * than inside the callback. MSG_OTA_STATE_CHANGED carries the state as a boxed int and
     * MSG_OTA_PROGRESS_CHANGED carries the progress object; the receiver casts them back.
     */
    private HrpManager.HrpManagerCallback hrpCallback = new HrpManager.HrpManagerCallback() {
        @Override
        public void onHrpConnectionStateChanged(int connectionState) {
            super.onHrpConnectionStateChanged(connectionState);
            ZLogger.v(String.format("onConnectionStateChanged=0x%04X(0x%04X)",
                    connectionState,
                    getHrpManager().getConnectionState()));
            sendMessage(MSG_HRP_CONNECTION_STATE_CHANGED);
        }

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            sendMessage(MSG_HRP_STATE_CHANGED);
        }

        @Override
        public void onOtaStateChanged(int state) {
            super.onOtaStateChanged(state);
            sendMessage(MSG_OTA_STATE_CHANGED, state);
        }

        @Override
        public void onDfuProgressChanged(DfuProgressInfo dfuProgressInfo) {
            super.onDfuProgressChanged(dfuProgressInfo);
            sendMessage(MSG_OTA_PROGRESS_CHANGED, dfuProgressInfo);
        }

        @Override
        public void onError(int code) {
            super.onError(code);
        }
    };

    /**
     * Empty here; the settings menu item calls it when no OTA run is in progress, so a subclass
     * supplies the destination.
     */
    public void redirect2Settings() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_automator, menu);
        return true;
    }

    /**
     * Every item is reported as handled, but only the settings item acts, and only when no OTA run
     * is in progress.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_pressure_settings == item.getItemId()) {
            if (getHrpManager().isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                redirect2Settings();
            }
        }
        return true;
    }

    /**
     * During an OTA run, a back press only shows the warning and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        //show warning dialog
        if (getHrpManager().isOtaProcessing()) {
            warnOtaProcessing();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Toggles the report sheet. The latest report is handed over first; the sheet is then
     * dismissed if it is already added, or shown if not. One fragment instance is reused across
     * toggles.
     */
    public void showTestResult() {
        if (testResultFragment == null) {
            testResultFragment = new TestResultFragment();
        }
        testResultFragment.setTestResults(getHrpManager().getTestReport());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (testResultFragment.isAdded()) {
            testResultFragment.dismiss();
        } else {
            testResultFragment.show(fragmentTransaction, TestResultFragment.TAG);
        }
    }

    /**
     * Logs a warning and returns false when there is no handler; otherwise returns the result of
     * queuing the message.
     */
    protected boolean sendMessage(int what) {
        if (mHandle != null)
            return mHandle.sendMessage(mHandle.obtainMessage(what));
        else {
            ZLogger.w("handler is null");
            return false;
        }
    }

    protected boolean sendMessage(int what, Object obj) {
        if (mHandle != null)
            return mHandle.sendMessage(mHandle.obtainMessage(what, obj));
        else {
            ZLogger.w("handler is null");
            return false;
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the activity, and messages are handled there in the order they were sent.
     */
    private final Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * The default does nothing; HrpActivity overrides it to react to each message code.
     */
    public void handleMessageImpl(Message msg) {
    }

    public void warnOtaProcessing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_dfu_toast_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null);
        builder.create();
        builder.show();
    }

    public boolean isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when the Bluetooth service or its adapter is missing, as well as when the
     * adapter is turned off.
     */
    public boolean isBLEEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
