/*
 * Callback base class whose methods all do nothing, so a receiver overrides only the acks and
 * events from an ApplicationLayer that it handles.
 */
package com.realsil.sdk.bbpro.applicationlayer;

import android.bluetooth.BluetoothDevice;

/**
 * Reports of an ApplicationLayer, decoded from the headset's acks and events; empty defaults.
 */
public class ApplicationLayerCallback {
    /**
     * The ApplicationLayer that reports is passed along with the device, a success flag and the
     * new state.
     */
    public void onConnectionStateChanged(BluetoothDevice device, ApplicationLayer applicationLayer,
                                         boolean success, int newState) {
    }

    public void onReceiveReportLan(byte current, byte supported) {
    }

    /**
     * @param type 0 LE name, 1 BR/EDR name
     */
    public void onReportName(byte type, String name) {
    }

    /**
     * The address arrives here as raw bytes; BumblebeeCallback.onReportLeAddr receives it as a
     * String.
     */
    public void onReportLeAddr(byte[] addr) {
    }

    public void onDeviceStatusChanged(byte statusIndex, byte statusValue0, byte statusValue1) {
    }

    public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
    }

    /**
     * Raw DSP parameter bytes; BumblebeeCallback.onDspParamsReport receives an EqParams instead.
     */
    public void onDspParamsReport(byte[] data) {
    }

    public void onDspIdle(byte[] data) {
    }

    public void onDspAudioSettingIndexReport(int currentIndex, int supportedIndex) {
    }

    public void onAckReceived(int opcode, byte status) {
    }

    public void onEventReported(int eventId, byte[] params) {
    }

    public void onMotorStatusReport(boolean status) {
    }

    public void onMotorVibrationStatusReport(boolean status) {
    }

    public void onMotoModeParametersReport(int onPeriodTime, int offPeriodTime, int count) {
    }

    public void onToneAndTalkKeyEventReport(int keyEvent) {
    }

    public void onToneAndTalkMfbSettingsReport(byte mfbStatus) {
    }

    public void onError(int errorCode) {
    }

    public void onReportOtaDeviceInfo(byte[] data) {
    }
}
