/*
 * Base screen for updating a Realtek device's firmware over USB, with subclasses supplying the
 * UsbDfuAdapter and the Handler that receives state messages. The user picks a device from a list
 * filtered by vendor and product ID, and if USB permission is missing, a broadcast receiver waits
 * for the grant before connecting. A lazily built DfuConfig is shared by every step and collects
 * the device name, the chosen file indicator and values from settings before startOtaProcess hands
 * it to the adapter. mState holds a bit-coded state whose 0x0400 bit blocks back navigation,
 * settings and file choosing while an update runs.
 */
package com.realsil.ota.function;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.realsil.ota.R;
import com.realsil.ota.settings.SettingsActivity;
import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.support.IOtaListener;
import com.realsil.sdk.dfu.support.ui.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.FileInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;
import com.realsil.sdk.dfu.utils.DfuUtils;
import com.realsil.sdk.dfu.utils.UsbDfuAdapter;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.file.RxFiles;
import com.realsil.sdk.support.usb.RtkUsbManager;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;

import java.util.List;
import java.util.Locale;

public abstract class BaseUsbActivity extends BaseActivity implements IOtaListener {
    private static final String TAG = "BaseXiaomiActivity";
    private static final boolean D = true;

    public static final int CONNECT_TIME_OUT = 120000;
    public static final int STATE_INIT = 0;
    public static final int STATE_INIT_OK = 0x0001;
    /* device connection status */
    public static final int STATE_DEVICE_CONNECTING = 0x0100;
    public static final int STATE_DEVICE_PREPARED = 0x0200;

    /* OTA status */
    public static final int STATE_OTA_PROCESSING = 0x0400;
    /**
     * 0x0801 and 0x0802 lack the 0x0400 bit (0x0801 & 0x0400 = 0), so reaching success or error
     * ends the processing condition.
     */
    public static final int STATE_OTA_SUCCESS = 0x0801;
    public static final int STATE_OTA_ERROR = 0x0802;
    /**
     * 0x0803 also lacks the 0x0400 bit, so isOtaProcessing returns false in this state.
     */
    public static final int STATE_OTA_BANKLINK_PROCESSING = 0x0803;

    public static final int STATE_ABORTED = 0x0800;

    /**
     * Message codes posted to the subclass Handler from getHandle(); the messages carry no data,
     * so the handler must read mState or mSelectedDevice itself.
     */
    protected static final int MSG_CONNECTING_DEVICE = 1;
    protected static final int MSG_PROCESS_STATE_CHANGED = 2;
    protected static final int MSG_TARGET_INFO_CHANGED = 3;

    protected BluetoothAdapter mBtAdapter;
    protected int mState = STATE_INIT;
    /**
     * Set in connectRemoteDevice and cleared while a permission request is pending;
     * startOtaProcess refuses to run while it is null.
     */
    protected UsbDevice mSelectedDevice;
    protected OtaDeviceInfo mOtaDeviceInfo;
    protected BinInfo mBinInfo;
    protected DfuConfig mDfuConfig;
    /**
     * Path delivered by the file chooser; mBinInfo is reset to null whenever this changes.
     */
    protected String mFilePath;
    protected int mProcessState;
    private SelectFileContentTypeFragment mSelectFileContentTypeFragment;

    private RxFiles rxFiles;
    private DeviceInfoDialogFragment mDeviceInfoDialogFragment;
    private FileInfoDialogFragment mFileInfoDialogFragment;

    protected UsbDfuAdapter mDfuHelper;
    private UsbManager mUsbManager;
    /**
     * The same action is used for the permission PendingIntent and the receiver filter, so the
     * grant result comes back to this activity.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.realsil.quality.usb.USB_PERMISSION";

    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // On a grant, the device from the intent is connected; on a denial only a log
                    // line and a toast follow, and mSelectedDevice stays null as
                    // selectTargetDevice left it.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ZLogger.i("permission granted for device " + device);
                            //call method to set up device communication
                            connectRemoteDevice(device);
                        }
                    } else {
                        ZLogger.w("permission denied for device " + device);
                        showShortToast("permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * Logs the old and new state in hex, e.g. "mstate= 0x0001 >> 0x0400", and stores the new value
     * before posting MSG_PROCESS_STATE_CHANGED so the handler reads the updated state.
     */
    protected void notifyProcessStateChanged(int state) {
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X", mState, state));
        mState = state;
        sendMessage(getHandle(), MSG_PROCESS_STATE_CHANGED);
    }

    public boolean isOtaProcessing() {
        // True whenever the 0x0400 bit is set, as for 0x0400; false for 0x0801, 0x0802 and 0x0803.
        return (mState & STATE_OTA_PROCESSING) == STATE_OTA_PROCESSING;
    }

    protected void sendMessage(Handler handler, int what) {
        // A null handler drops the message with a warning instead of throwing.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what));
        } else {
            ZLogger.w("handler is null");
        }
    }

    protected DfuConfig getDfuConfig() {
        // Built once and reused, so values set earlier, such as the file indicator or a work mode,
        // carry over into later calls.
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
            mDfuConfig.setPrimaryIcType(5);
            mDfuConfig.setAutomaticActiveEnabled(true);
        }

        return mDfuConfig;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Enable log files
        WriteLog.getInstance().restartLog();
        rxFiles = new RxFiles(this);

        //register a receiver for granting USB permissions
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Stays registered for the whole life of the activity and is removed in onDestroy.
        registerReceiver(mUsbPermissionReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh has an empty body here; a subclass override runs on every resume and after each
        // file pick.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WriteLog.getInstance().stopLog();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged so destruction goes on.
            unregisterReceiver(mUsbPermissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // During an update, the back key shows a confirmation dialog instead of leaving.
        if (isOtaProcessing()) {
            showOtaProcessWarning();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dfu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                // Passes a bit mask that combines the DFU and function-test preference groups.
                SettingsActivity.newInstance(this, SettingsHelper.PREF_DFU | SettingsHelper.PREF_FUNCTION_TEST);
            }
            return true;
        }

        // Every menu item is reported as handled, not only the settings item.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            // A successful result runs initialize() again; any other result closes the screen.
            case REQUEST_CODE_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    showShortToast(R.string.rtkbt_ota_toast_bt_enabled);
                    initialize();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    showShortToast(R.string.rtkbt_ota_toast_bt_not_enabled);
                    finish();
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void initialize() {
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBtAdapter == null) {
            ZLogger.e(D, "Bluetooth Not Suppoerted !!!");
            finish();
        }
        ZLogger.v("initialize");
        getDfuHelper();
        try {
            // A missing or disabled adapter leads to redirect2EnableBT, and any exception from it
            // is only logged.
            if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
                redirect2EnableBT();
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    protected void selectTargetDevice() {
        // Drops any current connection before a new device is chosen.
        getDfuHelper().disconnect();

        Bundle bundle = new Bundle();

        // filter for the target USB device
        bundle.putInt(UsbDevicesDialogFragment.EXTRA_KEY_VENDOR_ID, RtkUsbManager.VENDOR_ID_REALTEK);
        // The list shows only devices that match the Realtek vendor ID and this product ID.
        bundle.putInt(UsbDevicesDialogFragment.EXTRA_KEY_PRODUCT_ID, 34675);


        UsbDevicesDialogFragment usbDevicesDialogFragment = UsbDevicesDialogFragment.getInstance(bundle,
                new UsbDevicesDialogFragment.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(UsbDevice device) {
                // The USB device name is stored as the config's local name before the permission
                // check, so it is set on both paths.
                getDfuConfig().setLocalName(device.getDeviceName());

                //call method to set up device communication
                if (!mUsbManager.hasPermission(device)) {
                    ZLogger.w("no permission, start to request permission");
                    // Cleared so that no earlier device is used while permission is pending; the
                    // receiver connects once the grant arrives.
                    mSelectedDevice = null;
                    // Request code 0 and flags 0; the broadcast carries ACTION_USB_PERMISSION,
                    // which mUsbPermissionReceiver filters for.
                    PendingIntent pi = PendingIntent.getBroadcast(BaseUsbActivity.this, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(device, pi);
                } else {
                    connectRemoteDevice(device);
                }
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        usbDevicesDialogFragment.show(ft, UsbDevicesDialogFragment.TAG);
    }

    public abstract UsbDfuAdapter getDfuHelper();

    public void connectRemoteDevice(UsbDevice device) {
        // Logs every interface and each endpoint's type and direction; these loops change no
        // state.
        int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            ZLogger.i(usbInterface.toString());
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint ep = usbInterface.getEndpoint(j);
                ZLogger.v(String.format(Locale.US, "type=%d, direction=%d", ep.getType(), ep.getDirection()));

            }
        }

        // Stores the device, tells the handler that connecting has begun, then connects by the USB
        // device name, a path such as /dev/bus/usb/001/002.
        mSelectedDevice = device;
        sendMessage(getHandle(), MSG_CONNECTING_DEVICE);
        getDfuHelper().connect(mSelectedDevice.getDeviceName());
    }

    public abstract Handler getHandle();

    @Override
    public void startOtaProcess() {
        // Without a device from connectRemoteDevice, only a toast is shown and the state stays as
        // it was.
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }
        WriteLog.getInstance().restartLog();
        cancelProgressBar();
        // The state becomes 0x0400 before the config is filled, so back, settings and file
        // choosing are blocked from this point on.
        notifyProcessStateChanged(STATE_OTA_PROCESSING);

        // The address is the USB device name, the same string that was passed to connect.
        getDfuConfig().setAddress(mSelectedDevice.getDeviceName());
        getDfuConfig().setBatteryCheckEnabled(SettingsHelper.getInstance().isDfuBatteryCheckEnabled());
        getDfuConfig().setLowBatteryThreshold(SettingsHelper.getInstance().getDfuLowBatteryThreshold());
        getDfuConfig().setBatteryLevelFormat(SettingsHelper.getInstance().getDfuBatteryLevelFormat());
        getDfuConfig().setVersionCheckEnabled(SettingsHelper.getInstance().isDfuVersionCheckEnabled());
        getDfuConfig().setThroughputEnabled(SettingsHelper.getInstance().isDfuThroughputEnabled());
        // Overwrites any mode set through changeWorkMode or selectWorkMode, so each start runs in
        // OTA_MODE_SILENT_FUNCTION.
        getDfuConfig().setOtaWorkMode(DfuConstants.OTA_MODE_SILENT_FUNCTION);

        getDfuConfig().setBufferCheckLevel(16);
        // getControlSpeed maps the stored level to a speed; a positive value turns speed control
        // on with that speed, and zero or less turns it off and stores 0.
        int speed = DfuUtils.getControlSpeed(SettingsHelper.getInstance().getDfuSpeedControlLevel());
        if (speed > 0) {
            getDfuConfig().setSpeedControlEnabled(true);
            getDfuConfig().setControlSpeed(speed);
        } else {
            getDfuConfig().setSpeedControlEnabled(false);
            getDfuConfig().setControlSpeed(0);
        }
        // If the adapter refuses to start, the state moves to 0x0802, which clears the processing
        // bit and unblocks the UI.
        if (!getDfuHelper().startOtaProcess(getDfuConfig())) {
            showShortToast(R.string.rtk_toast_operation_failed);
            notifyProcessStateChanged(STATE_OTA_ERROR);
        }
    }

    /**
     * Hook with an empty body, called from onResume and after a file is chosen.
     */
    public void refresh() {

    }

    protected void isBLESupported() {
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showShortToast(R.string.rtkbt_ota_no_ble);
            finish();
        }
    }

    /**
     * Check if bluetooth is enabled
     */
    protected boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null;
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }
        // True only when a BluetoothManager and its adapter both exist and the adapter is on.
        return !(adapter == null || !adapter.isEnabled());

    }

    protected void warnOtaProcessing() {
        // Informational only; the single OK button just closes the dialog.
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_text_ota_is_processing)
                .setPositiveButton(R.string.rtk_ok, null)
                .create();

        confirmDialog.show();
    }

    protected void showOtaProcessWarning() {
        // Cancel, on the positive button, keeps the update running; OK, on the negative button,
        // finishes the activity.
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.rtk_text_ota_is_processing_exist)
                .setPositiveButton(R.string.rtk_cancel, null)
                .setNegativeButton(R.string.rtk_ok, (dialog, which) -> finish())
                .create();

        confirmDialog.show();
    }

    /**
     * Empty in this class, so nothing happens unless a subclass overrides it.
     */
    protected void showDeviceInfoDialogFragment() {

    }

    protected void showFileInfoDialogFragment() {
        try {
            // The fragment is created once with the current mBinInfo; later calls reload it with
            // the latest mBinInfo instead.
            if (mFileInfoDialogFragment == null) {
                mFileInfoDialogFragment = FileInfoDialogFragment.getInstance(null, mBinInfo);
                // Its action opens the file chooser only when no update is running.
                mFileInfoDialogFragment.setOnFragmentListener(() -> {
                if (!isOtaProcessing()) {
                openFileChooser();
            } else {
                warnOtaProcessing();
            }
            });
            } else {
                // reverify
                mFileInfoDialogFragment.reload(mBinInfo);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Calling this while the dialog is showing dismisses it, so each call toggles the
            // dialog.
            if (mFileInfoDialogFragment.isAdded()) {
                mFileInfoDialogFragment.dismiss();
            } else {
                mFileInfoDialogFragment.show(ft, FileInfoDialogFragment.TAG);
            }
        } catch (Exception e) {
            // Any exception from building or showing the fragment is printed and logged, not
            // rethrown.
            e.printStackTrace();
            ZLogger.e(e.toString());
        }

    }

    protected void openFileChooser() {
        // Asks for content of the file type chosen in settings; each emitted path replaces
        // mFilePath, and chooser errors are only logged, which leaves mFilePath as it was.
        rxFiles.request(Intent.ACTION_GET_CONTENT, SettingsHelper.getInstance().getSelectFileType())
                .subscribe(s -> {
                ZLogger.d("accept: " + s);
				
                ZLogger.d("suffix:" + FileUtils.getSuffix(s));
				
                mFilePath = s;
                // mBinInfo is cleared because it described the previous file; refresh then runs
                // with the new path.
                mBinInfo = null;
                refresh();
            }, t -> ZLogger.e("onError: " + t.toString()),
                () -> ZLogger.i("OnComplete"));
    }

    protected void selectFileContentType(List<FileTypeInfo> fileContentTypeInfos) {
        // The dialog and its listener are created once; later calls only swap in the new list.
        if (mSelectFileContentTypeFragment == null) {
            SelectFileContentTypeFragment.OnDialogListener mListener =
                    new SelectFileContentTypeFragment.OnDialogListener() {
                @Override
                public void onSubmit(int indicator) {
                // A positive indicator is stored as is, so 0x00000003 stays 3; zero or a negative
                // int, including any value with the top bit set such as 0x80000000, becomes -1.
                if (indicator > 0) {
                    ZLogger.v(String.format("indicator: 0x%08X", indicator));
					
                    getDfuConfig().setFileIndicator(indicator);
                } else {
                    getDfuConfig().setFileIndicator(-1);
                }
                // Submitting starts the update at once, with the indicator now in the shared
                // config.
                startOtaProcess();
            }


                // Cancelling leaves the config and the state unchanged.
                @Override
                public void onCancel() {
			
                }
            };

            mSelectFileContentTypeFragment = SelectFileContentTypeFragment.getInstance(null,
                    fileContentTypeInfos, mListener);
        } else {
            mSelectFileContentTypeFragment.setFileTypeInfos(fileContentTypeInfos);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mSelectFileContentTypeFragment.show(ft, SelectFileContentTypeFragment.TAG);
    }

    /**
     * Changes the OTA work mode of the DFU config.
     *
     * @param workMode
     */
    public void changeWorkMode(int workMode) {
        // Writes to the shared config only, and lasts until startOtaProcess runs, which sets the
        // work mode again.
        getDfuConfig().setOtaWorkMode(workMode);
    }

    protected void selectWorkMode(boolean isTypeOta) {

        // The mode comes from an OtaModeInfo built with OTA_MODE_SILENT_FUNCTION, whatever isTypeOta is.
        OtaModeInfo modeInfo = new OtaModeInfo(DfuConstants.OTA_MODE_SILENT_FUNCTION);
        changeWorkMode(modeInfo.getWorkmode());
    }
}
