package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import com.realsil.sdk.bbpro.model.EqParams;

/**
 * Reports of BumblebeeService to its clients (BumblebeeTool).
 */
interface IBumblebeeCallback {
    void onConnectionStateChanged(in BluetoothDevice device, int connectType, int status);
    void onReceiveReportLan(byte language, byte supportedLanguage);
    void onDeviceStatusChanged();
    void onReportLeAddr(String addr);
    void onReportName(String name);
    void onDspAudioEqReport(byte eqSampleRate, in byte[] eqData);
    void onDspParamsReport(in EqParams params);
    void onDspIdle(in byte[] params);
    void onMotorStatusReport(boolean status);
    void onMotorVibrationStatusReport(boolean status);
    void onMotoModeParametersReport(int onTime, int offTime, int count);
    void onToneAndTalkKeyEventReport(int keyEvent);
    void onToneAndTalkMfbSettingsReport(byte mfbStatus);
    void onDspAudioSettingIndexReport(int current_index, int support_index_map);
    void onAckReceived(int opcode, byte status);
    void onEventReported(int eventID, in byte[] eventParams);
    void onReportOtaDeviceInfo(in byte[] info);
}
