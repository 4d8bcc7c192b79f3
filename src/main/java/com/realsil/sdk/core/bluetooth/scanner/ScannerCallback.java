package com.realsil.sdk.core.bluetooth.scanner;

/**
 * Reports of a {@link ScannerPresenter}; they may come on any thread. Override what you need.
 */
public class ScannerCallback {
    /**
     * A device that passed the filters was seen (again).
     */
    public void onNewDevice(ExtendedBluetoothDevice device) {
    }

    /**
     * @param state {@link ScannerPresenter#STATE_SCANNING} (1) or {@link ScannerPresenter#STATE_IDLE} (0)
     */
    public void onScanStateChanged(int state) {
    }

    /**
     * The presenter starts a scan by itself (Bluetooth came on while a scan was wanted).
     */
    public void onAutoScanTrigger() {
    }
}
