/*
 * Wraps a bound Android service behind a client object: the constructor binds to BumblebeeService,
 * and when the connection arrives the binder is kept in mService, the mCallback stub is registered
 * with it and the caller's BumblebeeCallback is told the state. Events from the service come back
 * through mCallback and are forwarded to that same listener. The app drives the device through
 * request methods that forward to mService and wrap the returned code in a BeeError, while plain
 * getters swallow failures and return 0 or null. If the service dies the connection restarts and
 * rebinds it; close() mutes the listener and unbinds.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.EqParams;
import com.realsil.sdk.core.logger.ZLogger;

/**
 * 一些操作Bumble Bee Pro服务时用到的api
 */

public class BumblebeeTool {

    /**
     * Debug flag handed to the ZLogger calls that take one.
     */
    private static final boolean D = true;
    private static final String TAG = "BumblebeeTool";
    /**
     * Static, so one value serves every instance; written only by transmitClass and read by
     * doBind, so it affects only bindings made after it is set.
     */
    private static Class mActivityClass;
    /**
     * Null until onServiceConnected and again after a disconnect or close; every request method
     * tests it first, so calls made before the connection arrives get ERROR_NO_SERVICE, 0 or null
     * instead of an exception.
     */
    private IBumblebee mService;
    /**
     * Set when a bind is requested, not when it succeeds, so doUnbind still releases a binding
     * whose connection never arrived.
     */
    private boolean mBound;
    /**
     * Static and public, so one value is shared by every instance: the device from the latest
     * connection state event or getRemoteDevice call, whichever ran last.
     */
    public static BluetoothDevice mDevice = null;
    private Context mContext;
    /**
     * Target of every forwarded event; close() swaps it for an empty BumblebeeCallback.
     */
    private BumblebeeCallback mBumblebeeCallback;


    /**
     * Package-private; getBumblebeeProxy is the public entry and screens out null arguments. Field
     * initializers run before this body, so mConnection and mCallback already exist when doBind
     * uses them; the connection itself arrives later through mConnection.
     */
    BumblebeeTool(Context context, BumblebeeCallback bumblebeeCallback) {
        ZLogger.d(D, "init BumblebeeTool");
        this.mContext = context;
        this.mBumblebeeCallback = bumblebeeCallback;
        doBind();
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ZLogger.d(D, "onServiceConnected：" + className.getPackageName());

            // Each BumblebeeTool instance keeps its own binder, so closing one leaves the others
            // bound.
            mService = IBumblebee.Stub.asInterface(service);

            // asInterface yields null for a null binder; then nothing is registered, yet the
            // listener below is still told the service is connected.
            if (null != mService) {
                try {
                    // Registered under the class name, the same key both teardown paths pass to
                    // unregisterCallback. A RemoteException is only printed, and the connected
                    // notice still goes out.
                    mService.registerCallback(BumblebeeTool.class.getName(), mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (null != mBumblebeeCallback) {
                // Passes this tool along with the state, so the listener can call back into it
                // straight away.
                mBumblebeeCallback.onServiceConnectionStateChanged(true, BumblebeeTool.this);
            }
        }

        // Order here: try to unregister, clear mService, tell the listener, restart the service,
        // then bind again; mBound stays true from the first bind.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            ZLogger.d(D, "onServiceDisconnected：" + className.getPackageName());

            // The remote side is gone at this point, so a failing unregister is expected and its
            // exception is dropped.
            try {
                if (null != mService) {
                    mService.unregisterCallback(BumblebeeTool.class.getName(), mCallback);
                }
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed.
            }
            // Cleared before the listener hears of the loss, so requests made from inside that
            // callback return ERROR_NO_SERVICE rather than hitting a dead binder.
            mService = null;

            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onServiceConnectionStateChanged(false, BumblebeeTool.this);
            }

            //重新启动异常停止的service
            ZLogger.d("restart BumblebeeService...");
            Intent intent = new Intent(mContext, BumblebeeService.class);
            // ContextCompat picks startForegroundService on newer Android versions and plain
            // startService on older ones.
            ContextCompat.startForegroundService(mContext, intent);

            //服务异常停止处理：重新绑定服务
            doBind();
        }
    };

    /**
     * Configures the service with the class from transmitClass and the BeeProManager role and mode
     * before binding, so transmitClass must run before the tool is built for its class to be used.
     * Runs from the constructor and again after each unexpected disconnect.
     */
    private void doBind() {
        ZLogger.v(D, "doBind");
        BumblebeeService.configure(mActivityClass, BeeProManager.SERVER_ROLE_ENABLED, BeeProManager.SERVICE_MODE);
        Intent intent = new Intent(mContext, BumblebeeService.class);
        intent.setAction(IBumblebee.class.getName());
        mBound = true;
        // BIND_AUTO_CREATE creates the service if it is not running; the return value of
        // bindService is not checked, so mBound is true whether or not the bind was accepted.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binder stub called by the service, usually on a binder thread rather than the main thread.
     * Every method forwards to mBumblebeeCallback, which close() swaps for an empty listener.
     */
    private IBumblebeeCallback.Stub mCallback = new IBumblebeeCallback.Stub() {
        /**
         * @param device
         * @param connectType
         * @param status
         */
        public void onConnectionStateChanged(BluetoothDevice device, int connectType, int status) {
            // Written to the shared static field before forwarding, whatever the status, so
            // mDevice follows the most recent state change of any instance.
            mDevice = device;
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onConnectionStateChanged(device, connectType, status);
            }
        }

        /**
         * 获取语言属性
         */
        public void onReceiveReportLan(byte language, byte supportedLanguage) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onReceiveReportLan(language, supportedLanguage);
            }
        }

        public void onDeviceStatusChanged() {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onDeviceStatusChanged();
            }
        }

        public void onReportLeAddr(String addr) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onReportLeAddr(addr);
            }
        }

        public void onReportName(String name) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onReportName(name);
            }
        }

        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onDspAudioEqReport(eqSampleRate, eqData);
            }
        }

        public void onDspParamsReport(EqParams params) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onDspParamsReport(params);
            }
        }

        public void onDspIdle(byte[] params) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onDspIdle(params);
            }
        }

        public void onMotorStatusReport(boolean status) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onMotorStatusReport(status);
            }
        }

        public void onMotorVibrationStatusReport(boolean status) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onMotorVibrationStatusReport(status);
            }
        }

        public void onMotoModeParametersReport(int onTime, int offTime, int count) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onMotoModeParametersReport(onTime, offTime, count);
            }
        }

        public void onToneAndTalkKeyEventReport(int keyEvent) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onToneAndTalkKeyEventReport(keyEvent);
            }
        }

        public void onToneAndTalkMfbSettingsReport(byte mfbStatus) throws RemoteException {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onToneAndTalkMfbSettingsReport(mfbStatus);
            }
        }

        @Override
        public void onDspAudioSettingIndexReport(int current_index, int support_index_map) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onDspAudioSettingIndexReport(current_index, support_index_map);
            }
        }

        /**
         * 通知host收到命令响应
         *
         * @param opcode
         * @param status
         */
        public void onAckReceived(int opcode, byte status) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onAckReceived(opcode, status);
            }
        }

        /**
         * 收到事件通知
         *
         * @param eventID
         * @param eventParams
         */
        public void onEventReported(int eventID, byte[] eventParams) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onEventReported(eventID, eventParams);
            }
        }

        /**
         * 获取OTA 设备信息回调
         *
         * @param info
         */
        public void onReportOtaDeviceInfo(byte[] info) {
            if (null != mBumblebeeCallback) {
                mBumblebeeCallback.onReportOtaDeviceInfo(info);
            }
        }
    };

    /**
     * Locks on mConnection so two overlapping calls, such as one from close() and one from
     * finalize(), cannot both unbind: the first clears mBound and the second finds nothing to do.
     */
    private void doUnbind() {
        ZLogger.d(D, "doUnbind");
        synchronized (mConnection) {
            // Unbinds also when the service never connected, since bindService was called.
            if (mBound) {
                mBound = false;
                try {
                    // mService is null here if the connection never arrived or was already lost,
                    // and then only the unbind is done.
                    if (mService != null) {
                        mService.unregisterCallback(BumblebeeTool.class.getName(), mCallback);
                    }
                    // mBound is cleared before unbindService, so if the unbind throws, a later
                    // close() does nothing.
                    mService = null;
                    // Any exception from here, such as IllegalArgumentException from unbindService
                    // for a connection the system no longer knows, is caught and only logged.
                    mContext.unbindService(mConnection);
                } catch (Exception e) {
                    ZLogger.e(D, "Unable to unbind BumblebeeService " + e.toString());
                }
            }
        }
    }

    /**
     * @param activityClass 设置bee的activityClass类
     */
    public static void transmitClass(Class activityClass) {
        // Static, so it applies to every tool created afterwards and to every rebind after a
        // disconnect.
        mActivityClass = activityClass;
    }

    /**
     * Returns null instead of throwing when either argument is null, so callers must check the
     * result; each call builds a new instance with its own binding.
     */
    public static BumblebeeTool getBumblebeeProxy(Context context, BumblebeeCallback bumblebeeCallback) {
        if (null != context && null != bumblebeeCallback) {
            return new BumblebeeTool(context, bumblebeeCallback);
        } else {
            return null;
        }
    }

    /**
     * The listener is replaced first so that it gets no events during or after the unbind; by an
     * empty one rather than null, so an event already past its null check does not fail.
     */
    public void close() {
        ZLogger.d(D, "close");
        mBumblebeeCallback = new BumblebeeCallback();
        doUnbind();
    }

    /**
     * This runs only if the object is collected, at an unpredictable time; an instance already
     * closed does nothing here.
     */
    @Override
    public void finalize() {
        ZLogger.d(D, "finalize");
        close();
    }

    /**
     * 校验是否连接状态
     *
     * @param connectType
     * @return
     * @throws RemoteException
     */
    public boolean isConnected(int connectType) throws RemoteException {
        // Unlike the plain getters, a RemoteException from the service reaches the caller; only a
        // missing service is turned into false.
        if (null != mService) {
            return mService.isConnected(connectType);
        }
        return false;
    }

    /**
     * 获取主耳电量
     *
     * @return
     */
    public int getPrimaryBatStatus() {
        // Any exception, not only RemoteException, is printed and swallowed, so 0 means no
        // service, a failed call or a real reading of 0.
        try {
            if (null != mService) {
                return mService.getPrimaryBatStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 获取副耳电量
     *
     * @return
     */
    public int getSecondaryBatStatus() {
        try {
            if (null != mService) {
                return mService.getSecondaryBatStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same fallback as the battery getters: 0 when unbound or when the call throws,
     * indistinguishable from a real state of 0.
     */
    public byte getRwsState() {
        try {
            if (null != mService) {
                return mService.getRwsState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public byte getRwsChannel() {
        try {
            if (null != mService) {
                return mService.getRwsChannel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public byte getAudioPassthroughStatus() {
        try {
            if (null != mService) {
                return mService.getAudioPassthroughStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * 获取远程设备
     *
     * @return
     */
    public BluetoothDevice getRemoteDevice() {
        // With no service the shared mDevice is cleared to null; if the remote call throws,
        // mDevice keeps what it held, so the result may be a device from an earlier call or event.
        try {
            if (null != mService) {
                mDevice = mService.getRemoteDevice();
            } else {
                mDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDevice;
    }

    /**
     * 获取蓝牙BR_EDR设备名称
     *
     * @return
     */
    public String getDeviceName() {
        // null stands for either no service or a failed call.
        try {
            if (null != mService) {
                return mService.getDeviceName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDeviceLeName() {
        try {
            if (null != mService) {
                return mService.getDeviceLeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDeviceLeAddr() {
        try {
            if (null != mService) {
                return mService.getDeviceLeAddr();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getConnectState(){
        // Starts at 0, so that value comes back when there is no service or the call throws.
        int connState = 0;
        try {
            if (null != mService) {
                connState = mService.getConnectState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connState;
    }


    /**
     * 带状态的接口
     * ==================================================================
     */

    /**
     * 开始连接
     *
     * @return
     * @throws RemoteException
     */
    public BeeError startConnect(BluetoothDevice device, int connectType) throws RemoteException {
        // Request methods from here on share one shape: ERROR_NO_SERVICE when unbound, otherwise
        // the service's int code wrapped in a BeeError; a RemoteException is not caught and
        // reaches the caller. The BeeError carries only that code, not device data.
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.startConnect(device, connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 断开连接
     */
    public void disconnect(int connectType) throws RemoteException {
        // Returns nothing, so with no service the request is dropped without any sign.
        if (null != mService) {
            mService.disconnect(connectType);
        }
    }

    /**
     * 获取状态
     *
     * @param idx 状态索引
     * @throws RemoteException
     */
    public BeeError getStatus(int connectType, byte idx) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getStatus(connectType, idx);
        return new BeeError(rsponseCode);
    }

    /**
     * 获取BLE或BR/EDR设备名称
     *
     * @param get_type       名称类型
     * @throws RemoteException
     */
    public BeeError getName(int connectType, byte get_type) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getName(connectType, get_type);
        return new BeeError(rsponseCode);
    }

    /**
     * 获取BLE地址
     *
     * @throws RemoteException
     */
    public BeeError getLeAddr(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getLeAddr(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置蓝牙名称
     *
     * @param is_le     名称类型
     * @param devi_name 设备名称
     * @return
     * @throws RemoteException
     */
    public BeeError changeDeviceName(int connectType, byte is_le, String devi_name) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        // The name goes to the service as given; no null or length check is made here.
        int rsponseCode = mService.changeDeviceName(connectType, is_le, devi_name);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置语言
     *
     * @param lang 语言
     * @return
     * @throws RemoteException
     */
    public BeeError setLanguage(int connectType, byte lang) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setLanguage(connectType, lang);
        return new BeeError(rsponseCode);
    }

    /**
     * 获取语言
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getLanguage(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getLanguage(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * Tts建立连接
     *
     * @return
     * @throws RemoteException
     */
    public BeeError setTtsConnected(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);


        }
        int rsponseCode = mService.setTtsConnected(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 更换左右耳语音传输通道
     *
     * @return
     * @throws RemoteException
     */
    public BeeError changeRwsChannelSetting(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.changeRwsChannelSetting(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 触发BLE广播
     *
     * @return
     * @throws RemoteException
     */
    public BeeError triggerBleAdvertising(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.triggerBleAdvertising(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 打开/关闭纯音透传功能
     *
     * @return
     * @throws RemoteException
     */
    public BeeError toggleDspPassthrough(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.toggleDspPassthrough(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * eq获取数据
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getDspParams(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getDspParams(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置eq
     *
     * @param eq             设置eq
     * @param eqSampleRate   eq采样率
     * @throws RemoteException
     */
    public BeeError setDspAudioEQ(int connectType, byte eqSampleRate, byte[] eq) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        // The sample rate and eq array are forwarded untouched; no check on the array is made
        // here.
        int rsponseCode = mService.setDspAudioEQ(connectType, eqSampleRate, eq);
        return new BeeError(rsponseCode);
    }

    /**
     * eq同步
     *
     * @return
     * @throws RemoteException
     */
    public BeeError syncDspAudioEQ(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.syncDspAudioEQ(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * eq获取
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getDspAudioEQ(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getDspAudioEQ(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * eq清除
     *
     * @return
     * @throws RemoteException
     */
    public BeeError clearDspAudioEQ(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.clearDspAudioEQ(connectType);
        return new BeeError(rsponseCode);
    }


    /**
     * 设置音量+
     *
     * @return
     * @throws RemoteException
     */
    public BeeError setVolumeUp(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setVolumeUp(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置音量-
     *
     * @return
     * @throws RemoteException
     */
    public BeeError setVolumeDown(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setVolumeDown(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 发送 TONE 音
     *
     * @param idx Tone 音模式
     * @return
     * @throws RemoteException
     */
    public BeeError sendATone(int connectType, int idx) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.sendATone(connectType, idx);
        return new BeeError(rsponseCode);
    }


    /**
     * 获取功能指示信息
     *
     * @return
     * @throws RemoteException
     */
    public int getFuncationIndicator(int connectType) throws RemoteException {
        // Returns a bare int rather than a BeeError, with 0 when unbound, so 0 also stands for no
        // service.
        if (null == mService) {
            return 0;
        }
        return mService.getFuncationIndicator(connectType);
    }

    /**
     * 设置Tts语言
     *
     * @param language Tts语言
     * @return
     * @throws RemoteException
     */
    public BeeError setTtsLanguage(int connectType, byte language) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setTtsLanguage(connectType, language);
        return new BeeError(rsponseCode);
    }

    /**
     * 获取当前及支持的音频EQ配置索引
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getAudioEqSettingIndex(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getAudioEqSettingIndex(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置音频EQ配置索引
     *
     * @param index
     * @return
     * @throws RemoteException
     */
    public BeeError setAudioEqSettingIndex(int connectType, int index) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setAudioEqSettingIndex(connectType, index);
        return new BeeError(rsponseCode);
    }

    public BeeError getOtaDeviceInfo(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getOtaDeviceInfo(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 使能振动器
     *
     * @return
     * @throws RemoteException
     */
    public BeeError setVibratorEnable(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setVibratorEnable(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 失能振动器
     *
     * @return
     * @throws RemoteException
     */
    public BeeError setVibratorDisable(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setVibratorDisable(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 切换振动器和声音提示
     *
     * @return
     * @throws RemoteException
     */
    public BeeError toggleVibratorAndVp(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.toggleVibratorAndVp(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 振动器状态获取
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getVibratorStatus(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getVibratorStatus(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置振动器模式
     *
     * @param on_period_time_ms  振动器振动时长
     * @param off_period_time_ms 振动器非振动时长
     * @param period_count       振动次数
     * @return
     * @throws RemoteException
     */
    public BeeError setVibratorMode(int connectType, int on_period_time_ms, int off_period_time_ms, int period_count) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        // The three timing values pass through with no range check here.
        int rsponseCode = mService.setVibratorMode(connectType, on_period_time_ms, off_period_time_ms, period_count);
        return new BeeError(rsponseCode);
    }

    /**
     * 中止振动
     *
     * @return
     * @throws RemoteException
     */
    public BeeError stopVibration(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.stopVibration(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 查看振动器
     *
     * @return
     * @throws RemoteException
     */
    public BeeError checkVibration(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.checkVibration(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 振动器模式获取
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getVibratorModeParameters(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getVibratorModeParameters(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * 设置Mfb
     *
     * @return
     * @throws RemoteException
     */
    public BeeError setMfb(int connectType, byte mfb_settings) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.setMfb(connectType, mfb_settings);
        return new BeeError(rsponseCode);
    }

    /**
     * 获取Mfb设置
     *
     * @return
     * @throws RemoteException
     */
    public BeeError getMfbSettings(int connectType) throws RemoteException {
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.getMfbSettings(connectType);
        return new BeeError(rsponseCode);
    }

    /**
     * Same fallback as the other plain getters: 0 when unbound or when the call throws.
     */
    public byte getMfbStatus() {
        try {
            if (null != mService) {
                return mService.getMfbStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 发送用户命令，以便客户进行扩展
     *
     * @return
     * @throws RemoteException
     */
    public BeeError sendUserCommand(int connectType, byte[] commandData) throws RemoteException {
        // commandData goes out as raw bytes; its layout is left to the caller and the device.
        if (null == mService) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        int rsponseCode = mService.sendUserCommand(connectType, commandData);
        return new BeeError(rsponseCode);
    }
}
