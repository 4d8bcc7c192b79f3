/*
 * Callback base class with empty methods, so a receiver overrides only the reports it needs.
 * BeeProManager's private instance receives the reports from BumblebeeTool and forwards each one,
 * with the same arguments, to every registered subclass.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.model.EqParams;

/**
 * Reports of BumblebeeTool / BeeProManager to the app; every method does nothing by default.
 */
public class BumblebeeCallback {
    /**
     * The binding to BumblebeeService came up (true) or dropped (false).
     */
    public void onServiceConnectionStateChanged(boolean connected, BumblebeeTool tool) {
    }

    public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
    }

    public void onReceiveReportLan(byte language, byte supportedLanguage) {
    }

    public void onDeviceStatusChanged() {
    }

    public void onReportLeAddr(String addr) {
    }

    public void onReportName(String name) {
    }

    /**
     * BeeProManager forwards the same array object to every callback, so a receiver that changes
     * eqData changes it for the receivers called after it.
     */
    public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
    }

    public void onDspParamsReport(EqParams params) {
    }

    public void onDspIdle(byte[] params) {
    }

    public void onMotorStatusReport(boolean status) {
    }

    public void onMotorVibrationStatusReport(boolean status) {
    }

    public void onMotoModeParametersReport(int onTime, int offTime, int count) {
    }

    public void onToneAndTalkKeyEventReport(int keyEvent) {
    }

    public void onToneAndTalkMfbSettingsReport(byte mfbStatus) {
    }

    public void onDspAudioSettingIndexReport(int currentIndex, int supportedIndexMap) {
    }

    public void onAckReceived(int opcode, byte status) {
    }

    public void onEventReported(int eventId, byte[] eventParams) {
    }

    public void onReportOtaDeviceInfo(byte[] info) {
    }
}
