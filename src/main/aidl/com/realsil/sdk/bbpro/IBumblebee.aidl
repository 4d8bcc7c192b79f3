package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import com.realsil.sdk.bbpro.IBumblebeeCallback;

/**
 * Binder of BumblebeeService. Command methods return 0 when the command is queued, 16 when there
 * is no service, 32 when the connect type has no link and 48 when no device is given.
 */
interface IBumblebee {
    void onFinishBind();
    void registerCallback(String packagename, IBumblebeeCallback cb);
    void unregisterCallback(String packagename, IBumblebeeCallback cb);
    boolean isConnected(int connectType);
    int startConnect(in BluetoothDevice device, int connectType);
    BluetoothDevice getRemoteDevice();
    String getDeviceName();
    String getDeviceLeName();
    String getDeviceLeAddr();
    int getConnectState();
    int disconnect(int connectType);
    int getStatus(int connectType, byte statusIndex);
    int getName(int connectType, byte type);
    int getLeAddr(int connectType);
    int changeDeviceName(int connectType, byte type, String newName);
    int setLanguage(int connectType, byte language);
    int getLanguage(int connectType);
    int setTtsConnected(int connectType);
    int toggleDspPassthrough(int connectType);
    int changeRwsChannelSetting(int connectType);
    int triggerBleAdvertising(int connectType);
    int setVolumeUp(int connectType);
    int setVolumeDown(int connectType);
    int updateIndicator(int connectType);
    int setTtsLanguage(int connectType, byte language);
    int getDspParams(int connectType);
    int setDspAudioEQ(int connectType, byte eqSampleRate, in byte[] dataBytes);
    int syncDspAudioEQ(int connectType);
    int getDspAudioEQ(int connectType);
    int clearDspAudioEQ(int connectType);
    int sendATone(int connectType, int index);
    int getAudioEqSettingIndex(int connectType);
    int setAudioEqSettingIndex(int connectType, int audioEqIndex);
    int getPrimaryBatStatus();
    int getSecondaryBatStatus();
    byte getRwsState();
    byte getRwsChannel();
    byte getAudioPassthroughStatus();
    int getFuncationIndicator(int connectType);
    int getOtaDeviceInfo(int connectType);
    int setVibratorEnable(int connectType);
    int setVibratorDisable(int connectType);
    int toggleVibratorAndVp(int connectType);
    int getVibratorStatus(int connectType);
    int setVibratorMode(int connectType, int onPeriodTime, int offPeriodTime, int vibratorCount);
    int stopVibration(int connectType);
    int checkVibration(int connectType);
    int getVibratorModeParameters(int connectType);
    int setMfb(int connectType, byte value);
    int getMfbSettings(int connectType);
    byte getMfbStatus();
    int sendUserCommand(int connectType, in byte[] payload);
}
