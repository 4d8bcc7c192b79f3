/*
 * Single application-wide bridge between app code and BumblebeeService. The constructor gets a
 * BumblebeeTool proxy and gives it a private BumblebeeCallback, and each method of that callback
 * forwards the report to every callback added through addManagerCallback. Requests such as
 * connect, disconnect, triggerBleAdvertising and loadData go to the tool. Each one checks for a
 * null tool first, because destroy clears it, and turns a RemoteException into a log entry or an
 * error result. The static Bluetooth helpers work without an instance.
 */
package com.realsil.sdk.bbpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.RemoteException;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.EqParams;
import com.realsil.sdk.core.logger.ZLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide entry to the headset: binds BumblebeeService through a BumblebeeTool and passes its
 * reports to every registered BumblebeeCallback. Set the statics before the first getInstance.
 */
public class BeeProManager {
    /** run the SPP server role (accept a headset connecting to the phone) */
    public static boolean SERVER_ROLE_ENABLED = true;
    /** modules whose events are handled: 1 TTS, 2 OTA, 4 functions (name, status, DSP, motor...) */
    public static int MODULE_SUPPORTED = 1 | 2 | 4;
    /** BumblebeeService.MODE_INIT or MODE_AUTO_CONNECT_WHEN_START */
    public static int SERVICE_MODE = BumblebeeService.MODE_INIT;

    /** loadData flag: read the LE address (answered by onReportLeAddr) */
    public static final int LOAD_LE_ADDR = 32;

    /**
     * volatile for the double-checked locking in getInstance; destroy resets it to null so the
     * next getInstance builds a fresh manager and binding.
     */
    private static volatile BeeProManager mInstance;

    /**
     * Proxy to the bound service; it is null after destroy, and every request method checks for
     * that before using it.
     */
    private BumblebeeTool mBumblebeeTool;
    /**
     * Copy-on-write so the forwarding loops below can iterate while callbacks are added or removed
     * on another thread, without locking and without ConcurrentModificationException.
     */
    private final List<BumblebeeCallback> mManagerCallbacks = new CopyOnWriteArrayList<>();
    /**
     * The last state reported through onServiceConnectionStateChanged; it lets addManagerCallback
     * replay a connected binding to callbacks that register late.
     */
    private volatile boolean mServiceConnected;

    public static boolean isModuleSupported(int module) {
        // True only when every bit of module is enabled. With the default mask 7, module 2 gives 7
        // & 2 = 2 (true) and module 3 gives 3 (true); with the mask set to 1, module 2 gives 0
        // (false).
        return (MODULE_SUPPORTED & module) == module;
    }

    public static BeeProManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (BeeProManager.class) {
                if (mInstance == null) {
                    // The application context, so the singleton does not hold on to the Activity
                    // that happened to call it first.
                    mInstance = new BeeProManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private BeeProManager(Context context) {
        // The tool reports only to this private callback, which passes each report on to
        // mManagerCallbacks.
        mBumblebeeTool = BumblebeeTool.getBumblebeeProxy(context, mBumblebeeCallback);
    }

    /**
     * Bonded devices whose link is up.
     */
    public static List<BluetoothDevice> getConnectedBluetoothDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the result is an empty list, never null.
        if (adapter == null) {
            return devices;
        }
        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            // Looked up by reflection. A missing method or a failing invoke lands in the catch
            // below, and the list keeps whatever devices were added before the failure.
            Method isConnected = BluetoothDevice.class.getMethod("isConnected");
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    if ((Boolean) isConnected.invoke(device)) {
                        devices.add(device);
                    }
                }
            }
        } catch (Exception e) {
            ZLogger.w(e.toString());
        }
        return devices;
    }

    public static boolean isAudioDevice(BluetoothDevice device) {
        // A null device, or one without a class, counts as not audio; only the major class is
        // compared, so any audio/video minor class passes.
        BluetoothClass bluetoothClass = device == null ? null : device.getBluetoothClass();
        return bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
    }

    public void addManagerCallback(BumblebeeCallback callback) {
        // Duplicates are ignored, so a callback added twice still gets each report once.
        if (callback != null && !mManagerCallbacks.contains(callback)) {
            mManagerCallbacks.add(callback);
            // the service is bound once, at the start: a later callback is told at once
            if (mServiceConnected) {
                callback.onServiceConnectionStateChanged(true, mBumblebeeTool);
            }
        }
    }

    public void removeManagerCallback(BumblebeeCallback callback) {
        mManagerCallbacks.remove(callback);
    }

    public BeeError connect(int connectType, BluetoothDevice device) {
        // Before the tool exists or after destroy, this returns ERROR_NO_SERVICE instead of
        // throwing.
        if (mBumblebeeTool == null) {
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
        try {
            return mBumblebeeTool.startConnect(device, connectType);
        } catch (RemoteException e) {
            ZLogger.w(e.toString());
            // A failed remote call maps to the same code as a missing tool.
            return new BeeError(BeeError.ERROR_NO_SERVICE);
        }
    }

    public void disconnect(int connectType) {
        try {
            if (mBumblebeeTool != null) {
                mBumblebeeTool.disconnect(connectType);
            }
        } catch (RemoteException e) {
            ZLogger.w(e.toString());
        }
    }

    public boolean isConnected(int connectType) {
        try {
            // False when there is no tool, and a remote failure also reads as not connected.
            return mBumblebeeTool != null && mBumblebeeTool.isConnected(connectType);
        } catch (RemoteException e) {
            ZLogger.w(e.toString());
            return false;
        }
    }

    /**
     * 0 disconnected, 256 connecting, 512 connected, 768 disconnecting.
     */
    public int getConnState() {
        // 0 is also returned when there is no tool, the same value as disconnected.
        return mBumblebeeTool == null ? 0 : mBumblebeeTool.getConnectState();
    }

    public String getDeviceLeAddr() {
        // null when there is no tool.
        return mBumblebeeTool == null ? null : mBumblebeeTool.getDeviceLeAddr();
    }

    /**
     * Asks the headset on the BR/EDR link to start LE advertising; acked with opcode 4.
     */
    public void triggerBleAdvertising() {
        try {
            if (mBumblebeeTool != null) {
                mBumblebeeTool.triggerBleAdvertising(ConstantParam.TYPE_BR_EDR);
            }
        } catch (RemoteException e) {
            ZLogger.w(e.toString());
        }
    }

    /**
     * Sends the queries named by flags over the BR/EDR link: {@link #LOAD_LE_ADDR}.
     */
    public void loadData(int flags) {
        try {
            // Only the LOAD_LE_ADDR bit is acted on and other bits are ignored; for example, flags
            // 33 still sends the LE address query (33 & 32 = 32), while flags 1 sends nothing.
            if (mBumblebeeTool != null && (flags & LOAD_LE_ADDR) == LOAD_LE_ADDR) {
                mBumblebeeTool.getLeAddr(ConstantParam.TYPE_BR_EDR);
            }
        } catch (RemoteException e) {
            ZLogger.w(e.toString());
        }
    }

    /**
     * Unbinds the service; a later getInstance binds again.
     */
    public void destroy() {
        // The static reference is cleared only if it still points at this manager, so destroying
        // an old instance cannot drop a newer one.
        synchronized (BeeProManager.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
        if (mBumblebeeTool != null) {
            // The tool is set to null after closing, so later calls on this object return
            // ERROR_NO_SERVICE, false, 0 or null, or do nothing, instead of reaching a closed
            // tool.
            mBumblebeeTool.close();
            mBumblebeeTool = null;
        }
    }

    /**
     * Receives every report from the tool; each method passes its arguments unchanged to every
     * registered callback, in the order they were added.
     */
    private final BumblebeeCallback mBumblebeeCallback = new BumblebeeCallback() {
        @Override
        public void onServiceConnectionStateChanged(boolean connected, BumblebeeTool tool) {
            // Stored before forwarding, so addManagerCallback replays the current state to a
            // callback that is added while this loop runs.
            mServiceConnected = connected;
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onServiceConnectionStateChanged(connected, tool);
            }
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onConnectionStateChanged(device, connectType, state);
            }
        }

        @Override
        public void onReceiveReportLan(byte language, byte supportedLanguage) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onReceiveReportLan(language, supportedLanguage);
            }
        }

        @Override
        public void onDeviceStatusChanged() {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onDeviceStatusChanged();
            }
        }

        @Override
        public void onReportLeAddr(String addr) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onReportLeAddr(addr);
            }
        }

        @Override
        public void onReportName(String name) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onReportName(name);
            }
        }

        @Override
        public void onDspAudioEqReport(byte eqSampleRate, byte[] eqData) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onDspAudioEqReport(eqSampleRate, eqData);
            }
        }

        @Override
        public void onDspParamsReport(EqParams params) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onDspParamsReport(params);
            }
        }

        @Override
        public void onDspIdle(byte[] params) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onDspIdle(params);
            }
        }

        @Override
        public void onMotorStatusReport(boolean status) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onMotorStatusReport(status);
            }
        }

        @Override
        public void onMotorVibrationStatusReport(boolean status) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onMotorVibrationStatusReport(status);
            }
        }

        @Override
        public void onMotoModeParametersReport(int onTime, int offTime, int count) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onMotoModeParametersReport(onTime, offTime, count);
            }
        }

        @Override
        public void onToneAndTalkKeyEventReport(int keyEvent) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onToneAndTalkKeyEventReport(keyEvent);
            }
        }

        @Override
        public void onToneAndTalkMfbSettingsReport(byte mfbStatus) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onToneAndTalkMfbSettingsReport(mfbStatus);
            }
        }

        @Override
        public void onDspAudioSettingIndexReport(int currentIndex, int supportedIndexMap) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onDspAudioSettingIndexReport(currentIndex, supportedIndexMap);
            }
        }

        @Override
        public void onAckReceived(int opcode, byte status) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onAckReceived(opcode, status);
            }
        }

        @Override
        public void onEventReported(int eventId, byte[] eventParams) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onEventReported(eventId, eventParams);
            }
        }

        @Override
        public void onReportOtaDeviceInfo(byte[] info) {
            for (BumblebeeCallback callback : mManagerCallbacks) {
                callback.onReportOtaDeviceInfo(info);
            }
        }
    };
}
