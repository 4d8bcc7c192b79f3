package com.realsil.ota.function;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.realsil.ota.R;
import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.UsbDfuAdapter;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The USB update screen: pick the USB dongle, pick the file (its info sheet re-opens the chooser),
 * choose the file content when the file holds several images, upload and watch the progress.
 */
public class UsbDfuActivity extends BaseUsbActivity {

    SettingsItem mDeviceView;
    SettingsItem mFilePathView;
    MessageView mMessageView;
    Button btnUpload, btnStop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_usb);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.text_function_test_usb);
        setSupportActionBar(toolbar);
        btnUpload = findViewById(R.id.button_upload);
        btnStop = findViewById(R.id.button_stop);
        mDeviceView = findViewById(R.id.view_target_device);
        mFilePathView = findViewById(R.id.view_file_path);
        mMessageView = findViewById(R.id.message_view);
        mMessageView.setMessage(null);

        mDeviceView.setOnClickListener(v -> {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else {
                selectTargetDevice();
            }
        });
        mFilePathView.setOnClickListener(v -> {
            if (isOtaProcessing()) {
                warnOtaProcessing();
            } else if (TextUtils.isEmpty(mFilePath)) {
                openFileChooser();
            } else {
                showFileInfoDialogFragment();
            }
        });
        btnUpload.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                checkFileContent();
            }
        });
        btnStop.setOnClickListener(v -> {
            btnStop.setVisibility(View.GONE);
            getDfuHelper().abort();
        });

        initialize();
    }

    /**
     * Several images in the file: the user picks which to send (the base starts the update on
     * submit); otherwise the whole file is sent.
     */
    private void checkFileContent() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device);
            return;
        }
        if (mBinInfo == null) {
            showShortToast(R.string.rtk_dfu_no_available_upload_file);
            return;
        }
        List<SubFileInfo> subFiles = mBinInfo.supportSubFileInfos;
        if (subFiles != null && subFiles.size() > 1) {
            List<FileTypeInfo> fileTypeInfos = new ArrayList<>();
            for (SubFileInfo subFile : subFiles) {
                fileTypeInfos.add(new FileTypeInfo(subFile.bitNumber,
                        BinIndicator.parseBitNumber(subFile.icType, subFile.bitNumber)));
            }
            selectFileContentType(fileTypeInfos);
        } else {
            getDfuConfig().setFileIndicator(-1);
            startOtaProcess();
        }
    }

    @Override
    public void refresh() {
        if (mDeviceView == null) {
            return;
        }
        if (mSelectedDevice != null) {
            mDeviceView.setSubTitle(mSelectedDevice.getDeviceName());
            mDeviceView.setSubTextColor(ContextCompat.getColor(this,
                    mOtaDeviceInfo != null ? R.color.material_green_500 : R.color.material_grey_500));
        } else {
            mDeviceView.setSubTitle(getString(R.string.rtk_toast_no_device));
            mDeviceView.setSubTextColor(ContextCompat.getColor(this, R.color.material_grey_500));
        }

        if (TextUtils.isEmpty(mFilePath)) {
            mBinInfo = null;
            mFilePathView.setSubTitle(R.string.text_no_file);
            mFilePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_grey_500));
        } else if (mBinInfo == null) {
            try {
                // The dongle reports no IC type: the file is read for the configured primary IC.
                mBinInfo = BinFactory.loadImageBinInfo(mFilePath, getDfuConfig().getPrimaryIcType(), null,
                        SettingsHelper.getInstance().isDfuVersionCheckEnabled());
                if (mBinInfo != null && mBinInfo.supportBinInputStreams != null
                        && mBinInfo.supportBinInputStreams.size() <= 0) {
                    mBinInfo = null;
                    mFilePathView.setSubTitle(R.string.rtk_dfu_no_available_upload_file);
                    mFilePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_red_500));
                } else if (mBinInfo != null) {
                    getDfuConfig().setFilePath(mFilePath);
                    mFilePathView.setSubTitle(mBinInfo.fileName);
                    mFilePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_green_500));
                } else {
                    mFilePathView.setSubTitle(mFilePath);
                    mFilePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_grey_500));
                }
            } catch (DfuException e) {
                ZLogger.w(e.toString());
                mFilePathView.setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
                mFilePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_red_500));
            }
        } else {
            mFilePathView.setSubTitle(mBinInfo.fileName);
            mFilePathView.setSubTextColor(ContextCompat.getColor(this, R.color.material_green_500));
        }

        if (isOtaProcessing()) {
            btnStop.setVisibility(View.VISIBLE);
            btnUpload.setVisibility(View.GONE);
        } else {
            btnStop.setVisibility(View.GONE);
            btnUpload.setVisibility(View.VISIBLE);
            btnUpload.setEnabled(mSelectedDevice != null && mBinInfo != null);
        }
    }

    @Override
    public UsbDfuAdapter getDfuHelper() {
        if (mDfuHelper == null) {
            mDfuHelper = UsbDfuAdapter.getInstance(this);
            mDfuHelper.addDfuHelperCallback(mDfuHelperCallback);
        }
        return mDfuHelper;
    }

    @Override
    public Handler getHandle() {
        return mHandle;
    }

    /**
     * The USB screen has no Bluetooth device to connect.
     */
    @Override
    public void connectRemoteDevice(BluetoothDevice device, boolean connectOta) {
        ZLogger.w("the USB screen connects USB devices only");
    }

    @Override
    public void onPendingActiveImage() {
        if (!getDfuHelper().activeImage(true)) {
            showShortToast(R.string.rtk_toast_operation_failed);
            notifyProcessStateChanged(STATE_OTA_ERROR);
        }
    }

    @Override
    public void onProgressBarTimeout() {
        super.onProgressBarTimeout();
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDfuHelper != null) {
            mDfuHelper.abort();
            mDfuHelper.close();
        }
    }

    private final Handler mHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTING_DEVICE:
                    if (mSelectedDevice != null) {
                        showProgressBar(getString(R.string.rtkbt_ota_connect_device,
                                mSelectedDevice.getDeviceName()), CONNECT_TIME_OUT);
                    }
                    refresh();
                    break;
                case MSG_PROCESS_STATE_CHANGED:
                    refresh();
                    break;
                case MSG_TARGET_INFO_CHANGED:
                    // the file is checked again against the new device info
                    mBinInfo = null;
                    refresh();
                    break;
            }
        }
    };

    private final DfuAdapter.DfuHelperCallback mDfuHelperCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            if (state == DfuAdapter.STATE_PREPARED) {
                cancelProgressBar();
                mOtaDeviceInfo = getDfuHelper().getOtaDeviceInfo();
                sendMessage(mHandle, MSG_TARGET_INFO_CHANGED);
            } else if (state == DfuAdapter.STATE_IDLE || state == DfuAdapter.STATE_DISCONNECTED
                    || state == DfuAdapter.STATE_CONNECTION_LOST) {
                cancelProgressBar();
                if (!isOtaProcessing()) {
                    mOtaDeviceInfo = null;
                    if (state != DfuAdapter.STATE_IDLE) {
                        mSelectedDevice = null;
                    }
                    sendMessage(mHandle, MSG_TARGET_INFO_CHANGED);
                }
            }
        }

        @Override
        public void onError(int type, int error) {
            cancelProgressBar();
            if (type == DfuAdapter.ERROR_TYPE_CONNECTION) {
                showShortToast(String.format(getString(R.string.rtk_dfu_toast_connection_error_message),
                        DfuHelperImpl.parseConnectionErrorCode(getApplicationContext(), error)));
            } else {
                mMessageView.setMessage(String.format(getString(R.string.rtkbt_ota_toast_ota_failed),
                        DfuHelperImpl.parseErrorCode(getApplicationContext(), error)));
            }
            notifyProcessStateChanged(STATE_ABORTED);
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);
            mProcessState = state;
            String msg = getString(DfuHelperImpl.getProgressStateResId(state));
            mMessageView.setMessage(msg);
            if (state == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS) {
                mBinInfo = null;
                notifyProcessStateChanged(STATE_OTA_SUCCESS);
            } else if (state == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE) {
                onPendingActiveImage();
            } else if (state == DfuConstants.PROGRESS_STARTED) {
                mMessageView.setProgress(null);
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            if (progressInfo != null) {
                mMessageView.setProgress(progressInfo);
                mMessageView.setMessage(getString(R.string.rtk_dfu_state_ota_send_file,
                        Math.min(progressInfo.getCurrentFileIndex() + 1, progressInfo.getMaxFileCount()),
                        progressInfo.getMaxFileCount()));
            }
        }
    };
}
