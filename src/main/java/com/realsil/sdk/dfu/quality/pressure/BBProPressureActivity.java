package com.realsil.sdk.dfu.quality.pressure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.ConstantParam;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.keyassistant.RobotService;
import com.realsil.sdk.dfu.utils.DfuAdapter;

/**
 * Base of the BBPro pressure screens: the earbud is held over BR/EDR through
 * {@link BeeProManager}, and the key-assistant robot ({@link RobotService}, bound here) presses
 * the board's keys between rounds. The robot's state changes come as message 1, its key-up as
 * {@link #onAssiatantKeyUp()} on the main thread.
 */
public abstract class BBProPressureActivity<T extends DfuAdapter> extends BasePressureActivity<T> {
    protected BeeProManager mBeeProManager;
    /**
     * The LE address the update goes to; over SPP the BR/EDR address.
     */
    protected String mDeviceLeAddr;

    private RobotService.RobotBinder mRobotBinder;

    private final RobotService.OnRobotListener mRobotListener = new RobotService.OnRobotListener() {
        @Override
        public void onConnectionStateChanged() {
            // Pending message 1s are removed first, so a burst of state changes leaves a single
            // refresh queued.
            mHandler.removeMessages(1);
            sendMessage(1);
        }

        @Override
        public void onKeyUp() {
            // Posted to the main thread, as the class promises for onAssiatantKeyUp.
            runOnUiThread(() -> onAssiatantKeyUp());
        }
    };

    private final ServiceConnection mRobotConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ZLogger.d("key assistant bound: " + name);
            mRobotBinder = (RobotService.RobotBinder) service;
            // The listener is removed again on unbind and in onDestroy, so the service stops
            // calling back into this activity.
            mRobotBinder.addRobotListener(mRobotListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ZLogger.d("key assistant unbound: " + name);
            if (mRobotBinder != null) {
                mRobotBinder.removeRobotListener(mRobotListener);
            }
            mRobotBinder = null;
        }
    };

    public abstract BeeProManager getBeeProManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, RobotService.class), mRobotConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRobotBinder != null) {
            mRobotBinder.removeRobotListener(mRobotListener);
        }
        try {
            // unbindService throws when the service is not bound; the exception is only logged.
            unbindService(mRobotConnection);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * The earbud picked in the scanner: connect it over BR/EDR. Over SPP the update goes to this
     * address as well, so the update link is opened too.
     */
    @Override
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord record) {
        super.onBtScannerCallback(device, record);
        mSelectedDevice = device;
        // Cleared so that the device info and file check of the previous earbud do not carry over
        // to the new one.
        mOtaDeviceInfo = null;
        mBinInfo = null;
        // Over SPP the update goes to the BR/EDR address. On other channels the LE address stays
        // null here.
        mDeviceLeAddr = getDfuConfig().getChannelType() == DfuConfig.CHANNEL_TYPE_SPP ? device.getAddress() : null;
        checkStatus();
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.getAddress()));
        BeeError error = getBeeProManager().connect(ConstantParam.TYPE_BR_EDR, device);
        // A nonzero code means the connect was refused at once: the progress bar goes and no
        // update link is opened.
        if (error.code != 0) {
            cancelProgressBar();
            showShortToast(error.message);
        } else if (mDeviceLeAddr != null) {
            connectLeDevice(device, false);
        }
    }

    /**
     * The robot's connection state (RobotService.STATE_*; 0x305 ready), 0 without the robot.
     */
    public int getKeyAssistantConnectionState() {
        return mRobotBinder != null ? mRobotBinder.getConnectState() : RobotService.STATE_INITIAL;
    }

    /**
     * Holds the pair key for the pair time of the preferences.
     */
    public boolean enableEvb2PairMode() {
        return pressKey(QualityPrefHelper.getInstance().getKeyAssistantPairTime());
    }

    /**
     * Holds the power key for the power-on time of the preferences, bringing the board back up.
     */
    public boolean resetEvb() {
        return pressKey(QualityPrefHelper.getInstance().getKeyAssistantPowerOnTime());
    }

    private boolean pressKey(int seconds) {
        ZLogger.d(true, "press key for " + seconds + " s");
        // Converts seconds to milliseconds, so 3 s becomes 3000 ms. Returns false while the robot
        // is not bound.
        return mRobotBinder != null && mRobotBinder.pressKey(seconds * 1000L);
    }

    public void disconectKeyAssistant() {
        if (mRobotBinder != null) {
            mRobotBinder.disconnect();
        }
    }

    /**
     * The robot released the key.
     */
    public void onAssiatantKeyUp() {
        ZLogger.d(true, "key assistant: key up, mState=" + mState);
    }

    public BluetoothDevice getRemoteDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }
}
