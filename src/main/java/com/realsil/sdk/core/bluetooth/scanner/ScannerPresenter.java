package com.realsil.sdk.core.bluetooth.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Scans for devices: LE scanning (params 17) through BluetoothLeScanner (startLeScan before
 * Android 5), or classic discovery (32). Each scan stops by itself after the params' scan period.
 * Devices that pass the params' filters go to {@link ScannerCallback#onNewDevice}.
 * Call {@link #init()} first and {@link #onDestroy()} at the end.
 */
public class ScannerPresenter {
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;

    private final Context mContext;
    private final ScannerParams mScannerParams;
    private final ScannerCallback mScannerCallback;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private volatile boolean mScanning;
    /** A scan was asked for while Bluetooth was off; it starts when Bluetooth comes on. */
    private volatile boolean mAutoScanPending;
    private boolean mReceiverRegistered;
    private Object mLeScanCallback;

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            ZLogger.d("scan period over");
            scanDevice(false);
        }
    };

    /**
     * @param scannerParams null for an LE scan without filters
     */
    public ScannerPresenter(Context context, ScannerParams scannerParams, ScannerCallback scannerCallback) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mScannerParams = scannerParams != null ? scannerParams : new ScannerParams(ScannerParams.SCAN_MECHANISM_LE);
        mScannerCallback = scannerCallback != null ? scannerCallback : new ScannerCallback();
        BluetoothAdapter adapter = null;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        }
        mBluetoothAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Listens for discovery results and Bluetooth on/off.
     */
    public synchronized void init() {
        if (mReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    public synchronized void onDestroy() {
        mAutoScanPending = false;
        scanDevice(false);
        mHandler.removeCallbacksAndMessages(null);
        if (mReceiverRegistered) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                ZLogger.w(e.toString());
            }
            mReceiverRegistered = false;
        }
    }

    public boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * The paired devices that pass the filters, marked bonded and without rssi.
     */
    public List<ExtendedBluetoothDevice> getPairedDevices() {
        List<ExtendedBluetoothDevice> devices = new ArrayList<>();
        if (mBluetoothAdapter == null) {
            return devices;
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = mBluetoothAdapter.getBondedDevices();
        } catch (SecurityException e) {
            ZLogger.w(e.toString());
            return devices;
        }
        if (bonded == null) {
            return devices;
        }
        for (BluetoothDevice device : bonded) {
            String name = device.getName();
            if (mScannerParams.accept(name, device.getAddress())) {
                devices.add(new ExtendedBluetoothDevice(device, name, ExtendedBluetoothDevice.NO_RSSI, true, null));
            }
        }
        return devices;
    }

    /**
     * Starts (or, when already scanning, prolongs) or stops the scan. Starting while Bluetooth is
     * off only marks the scan to start when Bluetooth comes on, and returns false.
     */
    public synchronized boolean scanDevice(boolean enable) {
        mHandler.removeCallbacks(mStopScanRunnable);
        if (!enable) {
            mAutoScanPending = false;
            if (mScanning) {
                stopScan();
                mScanning = false;
                mScannerCallback.onScanStateChanged(STATE_IDLE);
            }
            return true;
        }
        if (!isBluetoothEnabled()) {
            ZLogger.w("bluetooth is not enabled, scan when it is on");
            mAutoScanPending = true;
            return false;
        }
        mAutoScanPending = false;
        if (!mScanning) {
            // set first: results may come before startScan returns
            mScanning = true;
            if (!startScan()) {
                mScanning = false;
                return false;
            }
            mScannerCallback.onScanStateChanged(STATE_SCANNING);
        }
        mHandler.postDelayed(mStopScanRunnable, mScannerParams.getScanPeriod());
        return true;
    }

    private boolean isClassic() {
        return mScannerParams.getScanMechanism() == ScannerParams.SCAN_MECHANISM_CLASSIC;
    }

    private boolean startScan() {
        try {
            if (isClassic()) {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                return mBluetoothAdapter.startDiscovery();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return startLeScanner();
            }
            BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    onDeviceFound(device, rssi, scanRecord);
                }
            };
            mLeScanCallback = callback;
            return mBluetoothAdapter.startLeScan(callback);
        } catch (SecurityException | IllegalStateException e) {
            ZLogger.w("start scan failed: " + e);
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startLeScanner() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            ZLogger.w("no LE scanner");
            return false;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onDeviceFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                ZLogger.w("LE scan failed: " + errorCode);
                scanDevice(false);
            }
        };
        mLeScanCallback = callback;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, callback);
        return true;
    }

    private void stopScan() {
        try {
            if (isClassic()) {
                mBluetoothAdapter.cancelDiscovery();
            } else if (mLeScanCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stopLeScanner();
                } else {
                    mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
                }
            }
        } catch (SecurityException | IllegalStateException e) {
            // Bluetooth went off: the system ended the scan already
            ZLogger.w("stop scan: " + e);
        }
        mLeScanCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopLeScanner() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan((ScanCallback) mLeScanCallback);
        }
    }

    /**
     * The advertised name first (it is the current one), else the name the system knows.
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null || !mScanning) {
            return;
        }
        String name = null;
        SpecScanRecord record = SpecScanRecord.parse(scanRecord);
        if (record != null) {
            name = record.getDeviceName();
        }
        if (name == null) {
            name = device.getName();
        }
        if (!mScannerParams.accept(name, device.getAddress())) {
            return;
        }
        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        mScannerCallback.onNewDevice(new ExtendedBluetoothDevice(device, name, rssi, bonded, scanRecord));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (isClassic()) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    onDeviceFound(device, rssi == Short.MIN_VALUE ? ExtendedBluetoothDevice.NO_RSSI : rssi, null);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // one discovery lasts about 12 s: go on until the scan period is over
                if (isClassic() && mScanning && mBluetoothAdapter != null) {
                    try {
                        mBluetoothAdapter.startDiscovery();
                    } catch (SecurityException e) {
                        ZLogger.w(e.toString());
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (mAutoScanPending) {
                        mScannerCallback.onAutoScanTrigger();
                        scanDevice(true);
                    }
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    if (mScanning) {
                        scanDevice(false);
                        // scan again once Bluetooth is back
                        mAutoScanPending = true;
                    }
                }
            }
        }
    };
}
