/*
 * Base activity that binds to RobotService and passes its events to the UI thread. onStart binds.
 * When the service connects, the binder is kept, robotListener is registered and
 * updateConnectionState is called with the service's current device and state. Listener callbacks
 * become messages 1 (connection state changed) and 2 (key released) on mHandle, which hands them
 * to handleMessageImpl for subclasses. selectTargetDevice drops any connection and opens the
 * scanner, and the device chosen there is connected through the binder. onDestroy removes the
 * listener and unbinds.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Keep;

import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerActivity;

public abstract class BaseRobotActivity extends BaseActivity {
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Null until onServiceConnected runs; the methods here that call into it check for null first,
     * so calls made before binding do nothing.
     */
    protected RobotService.RobotBinder robotBinder;
    @Keep
    protected BluetoothDevice mSelectedDevice;

    /**
     * Built with no explicit looper while the activity is constructed, so it handles messages on
     * that thread's looper, where views may be touched.
     */
    private final Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessageImpl(msg);
            super.handleMessage(msg);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops service callbacks once the connection to the service is lost.
            ZLogger.d("onServiceDisconnected: " + name);
            if (robotBinder != null) {
                robotBinder.removeRobotListener(robotListener);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ZLogger.d("onServiceConnected: " + name);
            // The cast holds only when the service runs in this process and returns a RobotBinder
            // from onBind.
            robotBinder = (RobotService.RobotBinder) service;
            if (robotBinder != null) {
                robotBinder.addRobotListener(robotListener);
                // Pushes the service's current state to the UI at once, because the listener just
                // added would only hear later changes.
                updateConnectionState(robotBinder.getDevice(), robotBinder.getConnectState());
            }
        }
    };

    private RobotService.OnRobotListener robotListener = new RobotService.OnRobotListener() {
        @Override
        public void onConnectionStateChanged() {
            // No state travels in the message; the receiver re-reads device and state from the
            // binder when it runs.
            if (mHandle != null) {
                // 1: connection state changed
                mHandle.sendMessage(mHandle.obtainMessage(1));
            }
        }

        @Override
        public void onKeyUp() {
            if (mHandle != null) {
                // 2: key press finished
                mHandle.sendMessage(mHandle.obtainMessage(2));
            }
        }
    };

    @Override
    public boolean isBackpressInterrupted() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here, paired with unBind in onDestroy, keeps the listener attached while the
        // activity lives.
        doBind();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void onDestroy() {
        ZLogger.d(true, "onDestroy");
        super.onDestroy();
        unBind();
    }

    /**
     * get bluetooth adapter
     */
    public void initialize() {
        ZLogger.v("initialize");
        // Left null when the device has no Bluetooth; finish() then closes the activity.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!");
            finish();
        }
    }

    /**
     * check whether the ble has been supported
     */
    public void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showShortToast(R.string.rtk_dfu_toast_no_ble);
            finish();
        }
    }

    /**
     * check whether the ble has been enabled
     *
     * @return true for enabled, otherwise return false
     */
    public boolean isBLEEnabled() {
        // Returns false when the Bluetooth service or its adapter is missing, as well as when the
        // adapter is off.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answer to the enable-Bluetooth request: on success the adapter is fetched, and if the
        // user declines the activity closes.
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                showShortToast(R.string.rtk_dfu_toast_bt_enabled);
                initialize();
            } else {
                showShortToast(R.string.rtk_dfu_toast_bt_not_enabled);
                finish();
            }
        }
    }

    public RobotService.RobotBinder getRobotBinder() {
        return robotBinder;
    }

    public void selectTargetDevice() {
        if (robotBinder != null) {
            // Each branch disconnects whatever the state; closeGatt then releases the GATT so the
            // next connection starts from nothing.
            if ((robotBinder.getConnectState() & RobotService.STATE_CONNECTED) == RobotService.STATE_CONNECTED) {
                disconnect();
            } else if (RobotService.STATE_CONNECTED == robotBinder.getConnectState()
                    || RobotService.STATE_CHARACTERISTIC_NOT_FOUND == robotBinder.getConnectState()) {
                disconnect();
            } else {
                disconnect();
            }
            robotBinder.closeGatt();
        }

        // LE scan that hides unnamed devices and keeps only names matching
        // RobotProfile.NAME_FILTER; the chosen device comes back through onBtScannerCallback.
        ScannerParams params = new ScannerParams(ScannerParams.SCAN_MECHANISM_LE, null);
        params.setNameNullable(false);
        params.setNameFilter(RobotProfile.NAME_FILTER);
        Intent intent = new Intent(BaseRobotActivity.this, ScannerActivity.class);
        intent.putExtra("scannerParams", params);
        startActivityForResult(intent, REQUEST_CODE_SCANNER);
    }

    @Override
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord record) {
        super.onBtScannerCallback(device, record);
        this.mSelectedDevice = device;
        // The progress bar stays until updateConnectionState cancels it on the next state report.
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.getAddress()), 240000L);

        connectDevice(this.mSelectedDevice);
    }

    /**
     * Returns false without trying when the service is not bound yet.
     */
    private boolean connectDevice(BluetoothDevice device) {
        if (null != robotBinder) {
            ZLogger.v("connectDevice 2");
            return robotBinder.connectDevice(device);
        }
        ZLogger.d("connectDevice failed");
        return false;
    }

    public void disconnect() {
        if (null != robotBinder) {
            robotBinder.disconnect();
        }
    }

    /**
     * Receives messages 1 and 2 from mHandle; does nothing here.
     */
    public void handleMessageImpl(Message msg) {

    }

    /**
     * Records the device the service reports and hides the connect progress bar; subclasses
     * refresh their views after calling this.
     */
    public void updateConnectionState(BluetoothDevice device, int state) {
        mSelectedDevice = device;
        cancelProgressBar();
        if (null == robotBinder) {
            ZLogger.w("please init robotService first.");
            return;
        }
    }

    public void doBind() {
        bindService(new Intent(this, RobotService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unBind() {
        if (robotBinder != null) {
            robotBinder.removeRobotListener(robotListener);
        }
        // unbindService throws if the connection was never bound, so the error is logged instead
        // of crashing onDestroy.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }
}
