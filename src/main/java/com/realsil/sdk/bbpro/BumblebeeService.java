/*
 * Runs an Android background service that holds the Bluetooth links to one remote audio device,
 * with one ApplicationLayer per connect type, and exposes commands and cached device state to
 * client processes through the BumblebeeBind binder. A link can start in three ways: a client
 * calls startConnect, onStartCommand auto-connects when the mode bit asks for it, or the optional
 * SPP server thread accepts an incoming socket and hands it to startConnect. Every state change
 * and device report arrives in mApplicationLayerCallback. That callback updates the shared fields
 * (connectState, mDevice, the layer map and the status caches) and then fans the event out to
 * every registered IBumblebeeCallback. configure must run before the service is created, because
 * onCreate starts the server only when it was enabled.
 */
package com.realsil.sdk.bbpro;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.realsil.sdk.bbpro.applicationlayer.ApplicationLayer;
import com.realsil.sdk.bbpro.applicationlayer.ApplicationLayerCallback;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.AudioEq;
import com.realsil.sdk.bbpro.model.EqParams;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Relies on BaseService for mBinder, mContext, showNotification and getExplicitIntent. The three
 * overrides below only supply the notification id and the channel values that are handed to it.
 */
public class BumblebeeService extends BaseService {
    private static final String TAG = "BumblebeeService";
    /**
     * Set in onCreate from BluetoothAdapter.getDefaultAdapter(), which returns null on hardware
     * without Bluetooth, so autoConnectDevice checks for null before using it.
     */
    private BluetoothAdapter mBtAdapter;
    private static final boolean D = true;
    /**
     * Static settings written by configure and read later by frontService and
     * startSppServerThread. They are shared by every instance of the service, and a later
     * configure call overwrites them.
     */
    private static Class mActivityClass;
    private static boolean mServerEnabled;
    /**
     * Registered client callbacks. Every add, remove and fan-out loop synchronizes on this list
     * itself, so a callback cannot be added or removed while an event is being delivered.
     */
    private ArrayList<IBumblebeeCallback> mCallbacks = new ArrayList<>();
    /**
     * Keyed by connect type, such as ConstantParam.TYPE_BR_EDR. The command methods treat a
     * missing key as not connected, and disconnect removes the key before the link is closed.
     */
    private HashMap<Integer, ApplicationLayer> mApplicationLayerMap = new HashMap<>();
    private static final String BUMBLEBEE_GUARD_SERVICE_NAME = "com.realsil.sdk.bbpro.BumblebeeGuardService";
    public static final String BUMBLEBEE_SERVICE_NAME = "com.realsil.sdk.bbpro.BumblebeeService";
    public static final String ACTION_KEEP_ALIVE = "com.realsil.sdk.action.KEEP_ALIVE";
    public static final int MODE_INIT = 0x01;
    /**
     * The modes are bit flags that can be ORed together. For example, MODE_INIT |
     * MODE_AUTO_CONNECT_WHEN_START gives 0x03, and only the 0x02 bit is ever tested, in
     * onStartCommand.
     */
    public static final int MODE_AUTO_CONNECT_WHEN_START = 0x01 << 1;
    /**
     * Stays MODE_INIT unless the three-argument configure supplies other bits. The two-argument
     * configure resets it to MODE_INIT.
     */
    private static int mMode = MODE_INIT;
    /**
     * Both are filled only by startBindGuardService. The proxy is stored when the guard service
     * connects and is not cleared when it disconnects.
     */
    private ServiceConnection guardConnection;
    private IBumblebeeGuardService mGuardService;
    /**
     * Replaced by a new thread on every startSppServerThread call, so only the latest thread can
     * be stopped through this field.
     */
    private SppServerThread sppServerThread = null;
    /**
     * When true at the moment a link drops to state 0, the callback issues one new BR/EDR connect
     * instead of restarting the SPP server. It is cleared on both connect and reconnect.
     */
    private boolean isNeedReconnect;
    /**
     * Written only through setDevice. It is set as soon as a connect starts (state 256) and
     * cleared on failure or on state 0, so it can name a device that is not yet connected.
     */
    public BluetoothDevice mDevice;//current remote connected device

    /**
     * Once true, startSppServerThread does nothing until onCreate resets it. It is volatile
     * because server and Bluetooth callbacks read it from other threads.
     */
    private volatile boolean isStop = false;
    // 0: disconnected, 256: connecting, 512: connected, 768: disconnecting
    private int connectState = 0;
    /**
     * The last parameters parsed by onDspParamsReport. It stays null until a report parses, and it
     * keeps the old value when a later report fails to parse.
     */
    private EqParams mEqParams;

    /**
     * Status caches filled only by device reports and read by the binder getters. setDevice(null)
     * does not reset them, so the values from a previous link remain until new reports arrive.
     */
    private byte mRwsState = 0x00;
    private byte mRwsChannel = 0x00;
    /**
     * The battery values are stored unsigned, from 0 to 255, after masking the reported bytes with
     * 0xff.
     */
    private int mPrimaryBatStatus = 0x00;
    private int mSecondaryBatStatus = 0x00;
    private byte mAudioPassthroughStatus = 0x00;
    private byte mMfbStatus = 0x00;

    /**
     * The BR/EDR name comes from a name report or, if that is empty, from
     * BluetoothDevice.getName(). The LE name and address come only from reports. All three are
     * cleared by setDevice(null).
     */
    private String mBrEdrName;
    private String mLeName;
    private String mLeAddr;

    /**
     * The first byte of the latest non-empty DSP idle report. Empty or null reports leave it
     * unchanged.
     */
    private byte mDspStatus;

    /**
     * Created on first use by getDspConfig and reused for every EQ decode after that.
     */
    private DspConfig mDspConfig;

    /**
     * Sets the activity used for the notification and whether the SPP server may run. The mode is
     * reset to MODE_INIT, so auto-connect is off after this overload.
     */
    public static void configure(Class c, boolean serverEnabled) {
        mActivityClass = c;
        mServerEnabled = serverEnabled;
        mMode = MODE_INIT;
    }

    /**
     * @param mode {@link #MODE_INIT}
     *             {@link #MODE_AUTO_CONNECT_WHEN_START}
     */
    public static void configure(Class c, boolean serverEnabled, int mode) {
        // Same as the two-argument form, but the caller picks the mode bits. This must be called
        // before the service is created and started for the values to take effect.
        mActivityClass = c;
        mServerEnabled = serverEnabled;
        mMode = mode;
    }

    @Override
    public int getNotificationId() {
        // This id is also passed to the guard service in onFinishBind, so both use the same
        // number.
        return 1112;
    }

    @Override
    public String getChannelId() {
        // Returns the TAG string, which has the same text as the channel name below.
        return TAG;
    }

    @Override
    public String getChannelName() {
        return "BumblebeeService";
    }

    @Override
    public void onCreate() {
        // Base-class setup runs before anything here touches mContext or mBinder.
        super.onCreate();

        ZLogger.d(D, "onCreate");
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // The binder wraps this instance; clients reach every command through it.
        mBinder = new BumblebeeBind(this);
        // Cleared so that this new instance may start the SPP server, even though a previous stop
        // set the flag.
        isStop = false;
        // Starts the server only if configure enabled it; otherwise no incoming links are
        // accepted.
        startSppServerThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promoting to the foreground runs on every start command, before any auto-connect.
        super.onStartCommand(intent, flags, startId);
        frontService(mActivityClass);

        // Masking tests only the auto-connect bit. With mMode 0x03, 0x03 & 0x02 equals 0x02 and
        // the connect runs; with MODE_INIT (0x01) the result is 0 and it is skipped.
        if ((mMode & MODE_AUTO_CONNECT_WHEN_START) == MODE_AUTO_CONNECT_WHEN_START) {
            autoConnectDevice();
        }
        // START_STICKY asks Android to recreate the service after it is killed. The restarted call
        // then runs the same foreground and auto-connect steps.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The base class is torn down first. Links are then closed before the server flag is set.
        super.onDestroy();

        ZLogger.i(D, "BumblebeeServiceonDestroy()");
        // closeAll runs before stopSppServerThread sets isStop. A state-0 report that arrives
        // after isStop is set will not restart the server, because startSppServerThread checks the
        // flag.
        closeAll();
        stopSppServerThread();

        ZLogger.i(D, "prepare to restart BumblebeeService when killed");
        // Broadcasts ACTION_KEEP_ALIVE as the last step of destruction, so that a receiver
        // registered for that action can react to the shutdown.
        Intent broadcastIntent = new Intent(ACTION_KEEP_ALIVE);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Does nothing unless Bluetooth is on. With no current device it tries the system's connected
     * devices; with one, it reconnects only from state 0. It is synchronized so that two starts
     * cannot race into startConnect.
     */
    private synchronized void autoConnectDevice() {
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            if (mDevice == null) {
                // Only the first connected device is considered. If it is not an audio device, no
                // other device in the list is tried.
                List<BluetoothDevice> connectedDevices = BeeProManager.getConnectedBluetoothDevices();
                if (connectedDevices != null && connectedDevices.size() > 0) {
                    BluetoothDevice device = connectedDevices.get(0);
                    if (BeeProManager.isAudioDevice(device)) {
                        // The returned code is only logged. startConnect returns ERROR_NO_DEVICE
                        // for a null device and 0 otherwise.
                        int rsponseCode = startConnect(device, ConstantParam.TYPE_BR_EDR);
                        ZLogger.d("connect rsponseCode= " + rsponseCode);
                    } else {
                        ZLogger.w("is not a audio device: " + device.toString());
                    }
                } else {
                    ZLogger.d("no connected device exist.");
                }
            } else {
                ZLogger.v("curDevice: " + mDevice.toString());
                // Reconnects only from state 0. States 256, 512 and 768 all count as busy and take
                // the else branch.
                if (connectState == 0) {
                    int rsponseCode = startConnect(mDevice, ConstantParam.TYPE_BR_EDR);
                    ZLogger.d("connect rsponseCode= " + rsponseCode);
                } else {
                    ZLogger.v("already connected");
                }
            }
        }
    }

    /**
     * Binds to the guard service named by BUMBLEBEE_GUARD_SERVICE_NAME. Once bound, the service
     * receives the notification id through onFinishBind.
     */
    private void startBindGuardService() {
        guardConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Turns the raw binder into the AIDL proxy. A RemoteException from onFinishBind is
                // printed, but the proxy stays stored.
                IBumblebeeGuardService guardService = IBumblebeeGuardService.Stub.asInterface(service);
                mGuardService = guardService;
                try {
                    guardService.onFinishBind(getNotificationId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            Intent intent = new Intent();
            intent.setAction(BUMBLEBEE_GUARD_SERVICE_NAME);
            // The action string is resolved to an explicit intent first. A null result means
            // nothing matched, so only a log line is written and no bind is attempted.
            Intent guardIntent = getExplicitIntent(getApplicationContext(), intent);
            if (guardIntent != null) {
                bindService(guardIntent, guardConnection, BIND_AUTO_CREATE);
            } else {
                ZLogger.d("not found explicit intent :" + BUMBLEBEE_GUARD_SERVICE_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    /**
     * Each call creates and starts a new thread. It does not check whether one is already running,
     * so callers rely on the stop points in the connection callback.
     */
    public void startSppServerThread() {
        if (!isStop && mServerEnabled) {
            try {
                // Creation or start failures are caught and logged, and sppServerThread may then
                // hold a thread that never started.
                sppServerThread = new SppServerThread(mContext, mSppServerThreadCallback);
                sppServerThread.start();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    public void stopSppServerThread() {
        // The flag is set before the thread is stopped, so a disconnect report racing with this
        // call cannot start a new server.
        isStop = true;
        if (sppServerThread != null) {
            sppServerThread._stop();
        }
    }

    /**
     * Receives every link and data event from the ApplicationLayer objects. It updates the cached
     * fields, then forwards the event to registered clients.
     */
    private ApplicationLayerCallback mApplicationLayerCallback = new ApplicationLayerCallback() {

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, ApplicationLayer applicationLayer,
                                             boolean success, int newState) {
            super.onConnectionStateChanged(device, applicationLayer, success, newState);
            ZLogger.v(String.format(Locale.US, "status=%b, newState=%d", success, newState));

            // A failed transition is treated like a disconnect. For example, success=false with
            // newState=512 still clears the device and ends in the state-0 branch below.
            if (!success || newState == 0) {
                connectState = 0;
                setDevice(null);
            } else {
                connectState = newState;
                setDevice(device);
            }
            // The connect type comes from the layer that raised the event, so the map key matches
            // the one startConnect used.
            int connectType = applicationLayer.getConnectType();

            ZLogger.d("connectType=" + connectType + ", state=" + connectState);

            // Once connected, the SPP server thread stops so no second incoming link is accepted.
            // isStop is left to onDestroy, so the server starts again after a disconnect.
            // The layer goes into the map only here, so isConnected and the command methods see it
            // only after state 512.
            if (connectState == 512) {
                if (sppServerThread != null) {
                    sppServerThread._stop();
                }
                isNeedReconnect = false;

                mApplicationLayerMap.put(connectType, applicationLayer);
                notifyConnectionStateChanged(connectType);
            } else if (connectState == 0) {
                // The layer is removed and destroyed on every drop. disconnect may already have
                // removed the key, in which case this remove does nothing.
                mApplicationLayerMap.remove(connectType);
                applicationLayer.destroy();

                // A pending reconnect goes straight to a new BR/EDR connect. Clients get no
                // state-0 notice in between; the next report they see is the new attempt.
                if (isNeedReconnect) {
                    isNeedReconnect = false;
                    startConnect(device, ConstantParam.TYPE_BR_EDR);
                } else {
                    // The server restarts before clients hear about the disconnect, and it is
                    // skipped if isStop is set.
                    startSppServerThread();
                    notifyConnectionStateChanged(connectType);
                }

            } else {
                // Intermediate states such as 256 or 768 are forwarded without changing the map.
                notifyConnectionStateChanged(connectType);
            }

        }


        @Override
        public void onReceiveReportLan(byte current, byte support) {
            super.onReceiveReportLan(current, support);
            // Every forwarding method follows this pattern. A RemoteException from one client is
            // printed and the loop goes on to the next client, so one dead client cannot block the
            // others.
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onReceiveReportLan(current, support);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * @param type       0-LE Name
         *                   1-BR/EDR Name
         * @param deviceName device name
         */
        @Override
        public void onReportName(byte type, String deviceName) {
            super.onReportName(type, deviceName);
            ZLogger.d("type=" + type + "\uff0c name=" + deviceName);
            // Only types 0 and 1 are cached. Any other type is logged and still forwarded.
            if (type == 0x00) {
                mLeName = deviceName;
                ZLogger.d("mLeName=" + mLeName);
            } else if (type == 0x01) {
                mBrEdrName = deviceName;
                ZLogger.d("mBrEdrName=" + mBrEdrName);
            }
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        // Clients receive only the name, not the type, so they cannot tell an LE
                        // name from a BR/EDR name through this call.
                        cb.onReportName(deviceName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onReportLeAddr(byte[] bytes) {
            super.onReportLeAddr(bytes);
            // A null or empty address keeps the previous mLeAddr, and that older value is what
            // clients receive.
            if (bytes != null && bytes.length > 0)
                mLeAddr = BluetoothHelper.convertMac(bytes);
            ZLogger.d("mLeAddr=" + mLeAddr);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onReportLeAddr(mLeAddr);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDeviceStatusChanged(byte statusIndex, byte statusValue0, byte statusValue1) {
            super.onDeviceStatusChanged(statusIndex, statusValue0, statusValue1);
            // statusIndex selects which cache to update from the payload bytes. Unknown indexes
            // are only logged, but the clients are still notified.
            switch (statusIndex) {
                case 0:
                    mRwsState = statusValue0;
                    ZLogger.d(D, String.format("mRwsState=0x%02x", mRwsState));
                    break;
                case 1:
                    mRwsChannel = statusValue0;
                    ZLogger.d(D, String.format("mRwsChannel=0x%02x", mRwsChannel));
                    break;
                case 2:
                    // Masking keeps the battery values unsigned. A reported byte 0xFF (-1 as a
                    // Java byte) is stored as 255, not -1.
                    mPrimaryBatStatus = statusValue0 & 0xff;
                    mSecondaryBatStatus = statusValue1 & 0xff;
                    ZLogger.d(D, String.format("mPrimaryBatStatus=0x%02x, mSecondaryBatStatus=0x%02x", mPrimaryBatStatus, mSecondaryBatStatus));
                    break;
                case 3:
                    mAudioPassthroughStatus = statusValue0;
                    ZLogger.d(D, String.format("mAudioPassthroughStatus=0x%02x", mAudioPassthroughStatus));
                    break;
                default:
                    ZLogger.v(D, String.format("statusIndex=0x%02x", statusIndex));
                    break;
            }
            // Clients get no values with this call; they read the updated caches through the
            // binder getters.
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onDeviceStatusChanged();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
            super.onDspAudioEqReport(eqSampleRate, eqData);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onDspAudioEqReport(eqSampleRate, eqData);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDspParamsReport(byte[] data) {
            super.onDspParamsReport(data);
            // An empty or null payload skips parsing, but clients are still called with the
            // previous mEqParams, which may be null.
            if (data != null && data.length > 0) {
                try {
                    // Bytes 0 and 1 are read unsigned. The four version fields that follow take
                    // four bytes each, little-endian, starting at offsets 2, 6, 10 and 14.
                    int audioSettingIndex = data[0] & 0xff;
                    int sampleRate = data[1] & 0xff;

                    // The & 0xffff mask keeps only the two low bytes, so data[4] and data[5] and
                    // any sign extension drop out. For example, data[2]=0x34 and data[3]=0x12 give
                    // 0x1234.
                    int romVersion = (((data[5] << 24) | (data[4] << 16)
                            | (data[3] << 8) | (data[2] & 0xff)) & 0xffff);
                    int ramVersion = (((data[9] << 24) | (data[8] << 16)
                            | (data[7] << 8) | (data[6] & 0xff)) & 0xffff);
                    int patchVersion = (((data[13] << 24) | (data[12] << 16)
                            | (data[11] << 8) | (data[10] & 0xff)) & 0xffff);
                    int eqVersion = (((data[17] << 24) | (data[16] << 16)
                            | (data[15] << 8) | (data[14] & 0xff)) & 0xffff);

                    // A payload shorter than 18 bytes throws on indexing before this line runs.
                    // The exception is caught and mEqParams keeps its old value.
                    mEqParams = new EqParams(audioSettingIndex, sampleRate, romVersion, ramVersion, patchVersion, eqVersion);
                    ZLogger.d(mEqParams.toString());
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onDspParamsReport(mEqParams);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDspIdle(byte[] idle_data) {
            super.onDspIdle(idle_data);
            // Only the first byte is cached. The whole array, even when null, goes to clients.
            if (idle_data != null && idle_data.length > 0) {
                mDspStatus = idle_data[0];
            }

            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onDspIdle(idle_data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDspAudioSettingIndexReport(int currentIndex, int supportedIndex) {
            super.onDspAudioSettingIndexReport(currentIndex, supportedIndex);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onDspAudioSettingIndexReport(currentIndex, supportedIndex);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onAckReceived(int opcode, byte status) {
            // The opcode and status of each acknowledgement are passed through unchanged. The
            // service keeps no record of them.
            super.onAckReceived(opcode, status);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onAckReceived(opcode, status);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onEventReported(int eventId, byte[] params) {
            super.onEventReported(eventId, params);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onEventReported(eventId, params);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMotorStatusReport(boolean status) {
            super.onMotorStatusReport(status);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onMotorStatusReport(status);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMotorVibrationStatusReport(boolean status) {
            super.onMotorVibrationStatusReport(status);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onMotorVibrationStatusReport(status);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMotoModeParametersReport(int onPeriodTime, int offPeriodTime, int num_of_active_period) {
            super.onMotoModeParametersReport(onPeriodTime, offPeriodTime, num_of_active_period);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onMotoModeParametersReport(onPeriodTime, offPeriodTime, num_of_active_period);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onToneAndTalkKeyEventReport(int keyevent) {
            super.onToneAndTalkKeyEventReport(keyevent);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onToneAndTalkKeyEventReport(keyevent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onToneAndTalkMfbSettingsReport(byte mfbStatus) {
            super.onToneAndTalkMfbSettingsReport(mfbStatus);
            // The MFB status is cached before forwarding, so getMfbStatus already returns the new
            // value when clients are called.
            mMfbStatus = mfbStatus;
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onToneAndTalkMfbSettingsReport(mfbStatus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            // Errors are handed only to the base callback and are not forwarded to registered
            // clients.
            super.onError(errorCode);
        }

        @Override
        public void onReportOtaDeviceInfo(byte[] data) {
            super.onReportOtaDeviceInfo(data);
            synchronized (mCallbacks) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onReportOtaDeviceInfo(data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Links accepted by the SPP server thread come in here. A connected socket is passed on to
     * startConnect, and a lost one causes the server to start again.
     */
    private SppServerThreadCallback mSppServerThreadCallback = new SppServerThreadCallback() {

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, boolean isConnected, BluetoothSocket socket) {
            // On a failed or lost accept the socket is closed first. startSppServerThread then
            // spawns a fresh listener, unless isStop is set or the server is disabled.
            if (!isConnected) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                startSppServerThread();
            } else {
                if (socket != null && device != null) {
                    // The accepted socket goes to a new BR/EDR ApplicationLayer. If it is null, or
                    // the device is null, nothing connects and no new listener is started.
                    startConnect(device, ConstantParam.TYPE_BR_EDR, socket);
                } else {
                    ZLogger.w(D, "something error");
                }
            }
        }

    };

    /**
     * The event carries mDevice and connectState as they are at the moment of the call, not the
     * values that triggered it. Callers therefore update those fields first.
     */
    private synchronized void notifyConnectionStateChanged(int connectType) {
        synchronized (mCallbacks) {
            if (mCallbacks != null && mCallbacks.size() > 0) {
                for (IBumblebeeCallback cb : mCallbacks) {
                    try {
                        cb.onConnectionStateChanged(mDevice, connectType, connectState);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ZLogger.w("no callback registered");
            }
        }

    }

    /**
     * Puts the service in the foreground with a notification. The notification opens activity c
     * when both c and mContext are available; otherwise it gets no tap action.
     */
    private void frontService(Class c) {
        PendingIntent pendingIntent = null;
        if (mContext != null && c != null) {
            ZLogger.v(D, "frontService");
            Intent nfIntent = new Intent(mContext, c);
            // Request code 0 means each call reuses the same PendingIntent for this activity;
            // targetSdk 31+ requires a mutability flag.
            pendingIntent = PendingIntent.getActivity(this, 0, nfIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        }

        // The title and text are built from the app_name resource, and the launcher icon serves as
        // both icon arguments.
        showNotification(getString(R.string.app_name),
                getString(R.string.app_name) + " is running",
                pendingIntent,
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher
        );
    }

    /**
     * True only while the map holds a layer for this type; connecting and disconnecting both
     * report false.
     */
    public boolean isConnected(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        return applicationLayer != null;
    }

    /**
     * Opens a new link without an existing socket; the ApplicationLayer does its own connect.
     */
    public int startConnect(BluetoothDevice device, int connectType) {
        return startConnect(device, connectType, null);
    }

    /**
     * Returns ERROR_NO_DEVICE only for a null device. Every other path returns 0, whether it
     * started, skipped or failed, so callers learn the outcome through connection callbacks.
     */
    public int startConnect(BluetoothDevice device, int connectType, BluetoothSocket socket) {
        if (device == null) {
            return BeeError.ERROR_NO_DEVICE;
        }
        // An existing layer for this type means the link is already up, so no new layer is
        // created.
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.v("connectState=" + connectState);
            // A second call while the state is 256 is ignored. This state is shared across all
            // connect types, so a connect on one type blocks the others.
            if (connectState == 256) {
                ZLogger.d("is already in connecting...");
            } else {
                ZLogger.d(true, "address=" + device.getAddress() + ", connectType=" + connectType);
                // The state and device are set before the connect starts, so any state report the
                // layer sends arrives after them.
                connectState = 256;
                setDevice(device);
                applicationLayer = new ApplicationLayer(this, connectType, mApplicationLayerCallback);
                if (!applicationLayer.connect(device, socket)) {
                    // Nothing was started, so no state report will follow; a link in use stays up.
                    connectState = 0;
                    setDevice(null);
                    applicationLayer.release();
                    notifyConnectionStateChanged(connectType);
                }
            }
        } else {
            // When already connected, the call re-announces state 512 for this device without
            // touching the link.
            ZLogger.i(true, "address=" + device.getAddress() + " already connected");
            connectState = 512;
            setDevice(device);
            notifyConnectionStateChanged(connectType);
        }
        return 0;
    }

    /**
     * Disconnects every connect type that is in the map. Entries are removed as each disconnect
     * starts.
     */
    public void closeAll() {
        if (mApplicationLayerMap != null) {
            // copy, since disconnect() removes entries from the map
            List<Integer> connectTypes = new ArrayList<>(mApplicationLayerMap.keySet());
            for (Integer connectType : connectTypes) {
                disconnect(connectType);
            }
        }
    }

    public int disconnect(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer != null) {
            // The state is set to 768 and the key removed before the layer disconnects. Commands
            // therefore fail with ERROR_NOT_CONNECTED at once, and the later state-0 report tidies
            // up.
            connectState = 768;
            ZLogger.d(D, "connectType=" + connectType);
            mApplicationLayerMap.remove(connectType);
            applicationLayer.disconnect();
        } else {
            ZLogger.w("connection already disconnected");
            // With no layer, clients are told the current state again, so a caller still gets an
            // answer.
            notifyConnectionStateChanged(connectType);
        }

        // Returns 0 in both branches; only the callbacks show whether anything was connected.
        return 0;
    }

    /**
     * Every command method below follows this shape: find the layer for the type, return
     * ERROR_NOT_CONNECTED if there is none, otherwise hand off the request and return 0. Device
     * data never comes back through the return value.
     */
    public int getStatus(int connectType, byte statusIndex) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getStatus(statusIndex);
        return 0;
    }

    public int getName(int connectType, byte type) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getName(type);
        return 0;
    }

    public int getLeAddr(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getLeAddr();
        return 0;
    }

    /**
     * type and newName are passed straight to the layer, with no check on their length or content
     * here.
     */
    public int changeDeviceName(int connectType, byte type, String newName) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.changeDeviceName(type, newName);
        return 0;
    }

    public int getLanguage(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getLanguage();
        return 0;
    }

    public int setTtsConnected(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setTtsConnected();
        return 0;
    }

    public int toggleDspPassthrough(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.toggleDspPassthrough();
        return 0;
    }

    public int changeRwsChannelSetting(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.changeRwsChannelSetting();
        return 0;
    }

    public int triggerBleAdvertising(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.triggerBleAdvertising();
        return 0;
    }

    public int updateIndicator(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("not connect");
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.updateIndicator();
        return 0;
    }

    public int setLanguage(int connectType, byte language) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setLanguage(language);
        return 0;
    }

    public int setTtsLanguage(int connectType, byte language) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setTtsLanguage(language);
        return 0;
    }

    public int setVolumeDown(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setVolumeDown();
        return 0;
    }

    public int setVolumeUp(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setVolumeUp();
        return 0;
    }

    public int getDspParams(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getDspParams();
        return 0;
    }

    /**
     * The sample rate is logged in hex before the EQ bytes are handed off as they are.
     */
    public int setDspAudioEQ(int connectType, byte eq_sample_rate, byte[] dataBytes) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        ZLogger.d(String.format(Locale.US, "eqSampleRate=0x%02x", eq_sample_rate));
        applicationLayer.setDspAudioEQ(eq_sample_rate, dataBytes);
        return 0;
    }

    public int syncDspAudioEQ(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        ZLogger.d("syncDspAudioEQ, connectType=" + connectType);
        return 0;
    }

    public int getDspAudioEQ(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getDspAudioEQ();
        return 0;
    }

    public int clearDspAudioEQ(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.clearDspAudioEQ();
        return 0;
    }

    /**
     * index is passed through unchecked; its valid range is decided by the layer.
     */
    public int sendATone(int connectType, int index) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        ZLogger.d("sendATone");
        applicationLayer.sendATone(index);
        return 0;
    }

    public int getAudioEqSettingIndex(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getAudioEqSettingIndex();
        return 0;
    }

    public int setAudioEqSettingIndex(int connectType, int audioEqIndex) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("not connect");
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setAudioEqSettingIndex(audioEqIndex);
        return 0;
    }

    public int getOtaDeviceInfo(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getOtaDeviceInfo();
        return 0;
    }

    public int getFuncationIndicator(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            // Unlike the other commands, this returns 0 when not connected, so a 0 result does not
            // show whether a link exists.
            return 0;
        }
        return applicationLayer.getFuncationIndicator();
    }

    /**
     * Enable vibration function
     */
    public int setVibratorEnable(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setVibratorEnable();
        return 0;
    }

    public int setVibratorDisable(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setVibratorDisable();
        return 0;
    }

    public int toggleVibratorAndVp(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.toggleVibratorAndVp();
        return 0;
    }

    public int getVibratorStatus(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getVibratorStatus();
        return 0;
    }

    public int setVibratorMode(int connectType, int onPeriodTime, int offPeriodTime, int vibratorCount) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setVibratorMode(onPeriodTime, offPeriodTime, vibratorCount);
        return 0;
    }

    /**
     * Turn off the vibration
     */
    public int stopVibration(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.stopVibration();
        return 0;
    }

    public int checkVibration(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.checkVibration();
        return 0;
    }

    public int getVibratorModeParameters(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getVibratorModeParameters();
        return 0;
    }

    public int setMfb(int connectType, byte value) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.setMfb(value);
        return 0;
    }

    public int getMfbSettings(int connectType) {
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.getMfbSettings();
        return 0;
    }

    /**
     * send user command
     *
     * @param payload command payload
     */
    public int sendCommand(int connectType, byte[] payload) {
        // The payload goes to the layer unchanged, without null or length checks at this level.
        ApplicationLayer applicationLayer = mApplicationLayerMap.get(connectType);
        if (applicationLayer == null) {
            ZLogger.w("isConnected=false, connectType=" + connectType);
            return BeeError.ERROR_NOT_CONNECTED;
        }
        applicationLayer.sendCommand(payload);
        return 0;
    }

    /**
     * Set the current remote device; null clears the cached device info.
     *
     * @param device
     */
    private void setDevice(BluetoothDevice device) {
        // Updates mDevice and the cached names together. Any exception is caught and logged, so
        // callers in the state paths never see it.
        try {
            mDevice = device;
            if (mDevice == null) {
                mBrEdrName = null;
                mLeName = null;
                mLeAddr = null;

                ZLogger.d("clear device info");
            } else {
                // A name already received from a report takes priority; the system name fills the
                // field only when it is null or empty.
                if (TextUtils.isEmpty(mBrEdrName)) {
                    mBrEdrName = mDevice.getName();
                }

                ZLogger.d(String.format(Locale.US, "address=%s, name=%s", mDevice.getAddress(), mBrEdrName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }


    /**
     * The binder object given to clients. The commands go through getService to the outer service,
     * while the state getters read the outer fields directly.
     */
    private class BumblebeeBind extends IBumblebee.Stub implements IBinder {
        private BumblebeeService mService;

        BumblebeeBind(BumblebeeService svc) {
            mService = svc;
        }

        /**
         * Returns mService as it is, so the null check is the same as returning the field.
         */
        private BumblebeeService getService() {
            if (mService != null) {
                return mService;
            }
            return null;
        }

        @Override
        public void onFinishBind() {
            ZLogger.d("onFinishBind");
        }

        @Override
        public void registerCallback(String packagename, IBumblebeeCallback cb) {
            // Null callbacks are ignored. contains uses equals, so registering the same object
            // twice adds it only once.
            if (cb != null) {
                synchronized (mCallbacks) {
                    if (!mCallbacks.contains(cb)) {
                        mCallbacks.add(cb);
                    }
                    ZLogger.w("mCallbacks's size=" + mCallbacks.size());
                }
            }
        }

        @Override
        public void unregisterCallback(String packagename, IBumblebeeCallback cb) {
            if (cb != null) {
                synchronized (mCallbacks) {
                    // Removing a callback that was never registered leaves the list as it was.
                    mCallbacks.remove(cb);
                    ZLogger.w("mCallbacks's size=" + mCallbacks.size());
                }
            }
        }

        @Override
        public boolean isConnected(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return false;
            return svc.isConnected(connectType);
        }

        @Override
        public int startConnect(BluetoothDevice device, int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.startConnect(device, connectType);
        }

        @Override
        public BluetoothDevice getRemoteDevice() {
            // The connection getters read the outer fields directly, without locks, so a client
            // can see a value in the middle of an update.
            return mDevice;
        }

        @Override
        public String getDeviceName() {
            return mBrEdrName;
        }

        @Override
        public String getDeviceLeName() {
            return mLeName;
        }

        @Override
        public String getDeviceLeAddr() {
            return mLeAddr;
        }

        @Override
        public int getConnectState() {
            // This returns the single shared state (0, 256, 512 or 768), not a state per connect
            // type.
            return connectState;
        }

        @Override
        public int disconnect(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.disconnect(connectType);
        }

        @Override
        public int getStatus(int connectType, byte statusIndex) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getStatus(connectType, statusIndex);
        }

        @Override
        public int getName(int connectType, byte type) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getName(connectType, type);
        }

        @Override
        public int getLeAddr(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getLeAddr(connectType);
        }

        @Override
        public int changeDeviceName(int connectType, byte type, String newName) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.changeDeviceName(connectType, type, newName);
        }

        @Override
        public int setLanguage(int connectType, byte language) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setLanguage(connectType, language);
        }

        @Override
        public int getLanguage(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getLanguage(connectType);
        }

        @Override
        public int setTtsConnected(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setTtsConnected(connectType);
        }

        @Override
        public int toggleDspPassthrough(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.toggleDspPassthrough(connectType);
        }

        @Override
        public int changeRwsChannelSetting(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.changeRwsChannelSetting(connectType);
        }

        @Override
        public int triggerBleAdvertising(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.triggerBleAdvertising(connectType);
        }

        @Override
        public int setVolumeUp(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            ZLogger.v("setVolumeUp");
            return svc.setVolumeUp(connectType);
        }

        @Override
        public int setVolumeDown(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            ZLogger.d("setVolumeDown");
            return svc.setVolumeDown(connectType);
        }

        @Override
        public int updateIndicator(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.updateIndicator(connectType);
        }

        @Override
        public int setTtsLanguage(int connectType, byte language) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            ZLogger.v("setTtsLanguage");
            return svc.setTtsLanguage(connectType, language);
        }

        @Override
        public int getDspParams(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getDspParams(connectType);
        }

        @Override
        public int setDspAudioEQ(int connectType, byte eq_sample_rate, byte[] dataBytes) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setDspAudioEQ(connectType, eq_sample_rate, dataBytes);
        }

        @Override
        public int syncDspAudioEQ(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.syncDspAudioEQ(connectType);
        }

        @Override
        public int getDspAudioEQ(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getDspAudioEQ(connectType);
        }

        @Override
        public int clearDspAudioEQ(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.clearDspAudioEQ(connectType);
        }

        @Override
        public int sendATone(int connectType, int index) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.sendATone(connectType, index);
        }

        @Override
        public int getAudioEqSettingIndex(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getAudioEqSettingIndex(connectType);
        }

        @Override
        public int setAudioEqSettingIndex(int connectType, int audioEqIndex) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setAudioEqSettingIndex(connectType, audioEqIndex);
        }

        @Override
        public int getPrimaryBatStatus() {
            // Returns the unsigned 0-255 values cached by the status report for index 2. It is 0
            // until the first report arrives.
            return mPrimaryBatStatus;
        }

        @Override
        public int getSecondaryBatStatus() {
            return mSecondaryBatStatus;
        }

        @Override
        public byte getRwsState() {
            return mRwsState;
        }

        @Override
        public byte getRwsChannel() {
            return mRwsChannel;
        }

        @Override
        public byte getAudioPassthroughStatus() {
            return mAudioPassthroughStatus;
        }

        @Override
        public int getFuncationIndicator(int connectType) {
            BumblebeeService svc = getService();
            // Keeps the outer method's convention of returning 0 instead of an error code.
            if (svc == null) return 0;
            return svc.getFuncationIndicator(connectType);
        }

        @Override
        public int getOtaDeviceInfo(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getOtaDeviceInfo(connectType);
        }

        @Override
        public int setVibratorEnable(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setVibratorEnable(connectType);
        }

        @Override
        public int setVibratorDisable(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setVibratorDisable(connectType);
        }

        @Override
        public int toggleVibratorAndVp(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.toggleVibratorAndVp(connectType);
        }

        @Override
        public int getVibratorStatus(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getVibratorStatus(connectType);
        }

        @Override
        public int setVibratorMode(int connectType, int onPeriodTime, int offPeriodTime, int vibratorCount) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setVibratorMode(connectType, onPeriodTime, offPeriodTime, vibratorCount);
        }

        @Override
        public int stopVibration(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.stopVibration(connectType);
        }

        @Override
        public int checkVibration(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.checkVibration(connectType);
        }

        @Override
        public int getVibratorModeParameters(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getVibratorModeParameters(connectType);
        }

        @Override
        public int setMfb(int connectType, byte value) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.setMfb(connectType, value);
        }

        @Override
        public int getMfbSettings(int connectType) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.getMfbSettings(connectType);
        }

        @Override
        public byte getMfbStatus() {
            return mMfbStatus;
        }

        @Override
        public int sendUserCommand(int connectType, byte[] payload) {
            BumblebeeService svc = getService();
            if (svc == null) return BeeError.ERROR_NO_SERVICE;
            return svc.sendCommand(connectType, payload);
        }
    }

    /**
     * Creates the DspConfig once on first use and returns the same instance after that.
     */
    private DspConfig getDspConfig() {
        if (mDspConfig == null) {
            mDspConfig = new DspConfig();
        }
        return mDspConfig;
    }

    /**
     * Turns raw EQ report bytes into an AudioEq. It returns null for short input or a parse
     * failure, an empty AudioEq when no stages are parsed, and otherwise one built from the stage
     * arrays.
     */
    private AudioEq decodeAudioEq(byte eqSampleRate, byte[] eqData) {
        // At least 204 bytes are required. Only the first 204 are used, so anything beyond that is
        // ignored.
        if (eqData == null || eqData.length < 204) {
            ZLogger.w(String.format(Locale.US, "invalid eqSampleRate=0x%02x, eqData=%s",
                    eqSampleRate, DataConverter.bytes2HexWithSeparate(eqData)));
            return null;
        }
        // 8-byte header followed by the 204 bytes of EQ data
        byte[] parseData = new byte[212];
        // Eight fixed header bytes come before the data in the 212-byte buffer that parseEq reads.
        parseData[0] = 0x00;
        parseData[1] = 0x00;
        parseData[2] = (byte) 0xD0;
        parseData[3] = 0x00;
        parseData[4] = 0x00;
        parseData[5] = 0x00;
        parseData[6] = 0x00;
        parseData[7] = 0x00;

        // The EQ data starts at offset 8, right after the header, filling bytes 8 through 211.
        System.arraycopy(eqData, 0, parseData, 8, 204);

        try {
            ZLogger.v(String.format(Locale.US, "parseData: (%d), %s", parseData.length, DataConverter.bytes2HexWithSeparate(parseData)));
            // parseEq always receives the fixed value 44100 as its second argument, whatever
            // eqSampleRate says.
            DspConfig.SigProcEQ_T audioSpkEQPara = getDspConfig().parseEq(parseData, 44100);

            // A Q of zero or below is replaced with 1.0 in each active stage. Entries at or beyond
            // StageNum are left as they are.
            for (int i = 0; i < audioSpkEQPara.StageNum; i++) {
                if (audioSpkEQPara.Q[i] <= 0) {
                    audioSpkEQPara.Q[i] = 1.0;
                }
            }
            String stageNum = "StageNum=" + audioSpkEQPara.StageNum;
            String globalGain = ",GlobalGain=" + audioSpkEQPara.GlobalGain;
            String sampleFreq = ",SampleFreq=" + audioSpkEQPara.SampleFreq;
            String accuracy = ",Accuracy=" + audioSpkEQPara.Accuracy;
            String freq = "\nFreq=" + Arrays.toString(audioSpkEQPara.Freq);
            String gain = "\nGain=" + Arrays.toString(audioSpkEQPara.Gain);
            String q = "\nQ=" + Arrays.toString(audioSpkEQPara.Q);
            String biquadType = "\nBiquadType=" + Arrays.toString(audioSpkEQPara.BiquadType);

            ZLogger.v("audioSpkEQPara: " + stageNum + globalGain + sampleFreq + accuracy
                    + freq + gain + q + biquadType);

            // A stage count of zero or less yields an empty AudioEq rather than null, so callers
            // can tell "no stages" from "bad input".
            if (audioSpkEQPara.StageNum <= 0) {
                return new AudioEq();
            } else {
                return new AudioEq(
                        audioSpkEQPara.StageNum,
                        audioSpkEQPara.Freq,
                        audioSpkEQPara.Q,
                        audioSpkEQPara.Gain);
            }
        } catch (Exception e) {
            // Any parse exception is logged and becomes a null result, the same as too-short
            // input.
            e.printStackTrace();
            ZLogger.e(e.toString());
            return null;
        }


    }
}
