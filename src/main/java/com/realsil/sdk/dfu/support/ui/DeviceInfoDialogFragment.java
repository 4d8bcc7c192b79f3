/*
 * Bottom sheet that shows what an OTA-capable Bluetooth device reported about itself: IC type,
 * update mechanism, IDs, battery, MAC, AES and buffer-check settings, image versions and debug
 * characteristics. A device and its info are handed in through getInstance or reload and kept in
 * fields until onCreateView inflates the layout. That method then binds every view, builds the two
 * lists and fills them through setDevice and showTargetInfo. Which rows appear depends on flags in
 * the info, its IC type and its OTA version. A disconnect menu item reports to an optional
 * listener and closes the sheet.
 */
package com.realsil.sdk.dfu.support.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.adapter.DebugInfoAdapter;
import com.realsil.sdk.dfu.support.adapter.ImageVersionAdapter;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class DeviceInfoDialogFragment extends BottomSheetDialogFragment {
    public final static String TAG = "DeviceInfoDialogFragment";
    /**
     * Set by getInstance or reload and read when onCreateView runs; they are plain fields, not
     * part of the arguments bundle.
     */
    private BluetoothDevice device;
    private OtaDeviceInfo deviceInfo;
    /**
     * Derived from the device in setDevice and shown as the toolbar title and subtitle; both are
     * null when there is no device.
     */
    private String deviceName;
    private String deviceAddress;

    Toolbar mToolbar;

    TextView icTypeText;
    TextView updateMechanismText;

    LinearLayout vendorIdLayout;
    TextView vendorIdText;
    LinearLayout productIdLayout;
    TextView productIdText;

    TextView deviceMacText;

    LinearLayout imageVersionLayout;
    TextView oldFwVersionText;
    TextView oldPatchVersionText;
    TextView patchExtendInfoText;
    RecyclerView imageVersionList;
    TextView bufferCheckInfoText;
    TextView aesModeText;
    LinearLayout patchBankLayout;
    TextView patchBankText;
    LinearLayout maxBufferCheckLayout;
    TextView maxBufferCheckText;

    LinearLayout appData0Layout;
    TextView appData0Text;
    LinearLayout appData1Layout;
    TextView appData1Text;
    LinearLayout appData2Layout;
    TextView appData2Text;
    LinearLayout appData3Layout;
    TextView appData3Text;
    LinearLayout bankAppLayout;
    TextView bankAppText;

    RecyclerView debugInfoList;
    TextView batteryLevelText;
    ImageView batteryLevelImage;
    private LinearLayout batteryLayout;

    private ImageVersionAdapter imageVersionAdapter;
    private DebugInfoAdapter debugInfoAdapter;
    /**
     * Optional; when it is unset, the disconnect action still dismisses the sheet.
     */
    private OnFragmentListener fragmentListener;

    public void setOnFragmentListener(OnFragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    /**
     * When args is non-null it becomes the fragment arguments. The device and deviceInfo may be
     * null, in which case the sheet shows empty fields.
     */
    public static DeviceInfoDialogFragment getInstance(Bundle args, BluetoothDevice device, OtaDeviceInfo deviceInfo) {
        DeviceInfoDialogFragment fragment = new DeviceInfoDialogFragment();

        if (args != null) {
            fragment.setArguments(args);
        }

        fragment.device = device;
        fragment.deviceInfo = deviceInfo;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.rtk_dfu_dialog_device_info, container, false);
        // Views must be bound first because every step below writes to them. The two list setups
        // must come before showTargetInfo, which fills their adapters.
        bindViews(contentView);

        // This title is replaced right after by setDevice, which sets the device name, or null, as
        // the title.
        mToolbar.setTitle(R.string.rtk_dfu_title_device_info);
        mToolbar.inflateMenu(R.menu.menu_device_info);
        mToolbar.setOnMenuItemClickListener(this::handleMenuItem);

        setupImageVersionList();
        setupDebugInfoList();

        setDevice(device);
        showTargetInfo(deviceInfo);

        return contentView;
    }

    /**
     * Only the disconnect item has an effect: the listener is told first, then the sheet is
     * dismissed. False is returned for every item.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_disconnect) {
            if (fragmentListener != null) {
                fragmentListener.onClickDisconnect();
            }

            DeviceInfoDialogFragment.this.dismiss();
        }

        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Looks up every view once from the inflated device info layout, so all view fields stay null
     * until this runs.
     */
    private void bindViews(View view) {
        mToolbar = view.findViewById(R.id.toolbar_actionbar);

        icTypeText = view.findViewById(R.id.tv_ic_type);
        updateMechanismText = view.findViewById(R.id.tv_update_mechanism);

        vendorIdLayout = view.findViewById(R.id.ll_vendor_id);
        vendorIdText = view.findViewById(R.id.tv_vendor_id);
        productIdLayout = view.findViewById(R.id.ll_product_id);
        productIdText = view.findViewById(R.id.tv_product_id);

        deviceMacText = view.findViewById(R.id.target_device_mac);

        imageVersionLayout = view.findViewById(R.id.ll_image_version_0);
        oldFwVersionText = view.findViewById(R.id.oldFwVersionTextView);
        oldPatchVersionText = view.findViewById(R.id.oldPatchVersionTextView);
        patchExtendInfoText = view.findViewById(R.id.tvTargetPatchExtendInfo);
        imageVersionList = view.findViewById(R.id.image_version_list);
        bufferCheckInfoText = view.findViewById(R.id.tvTargetBufferCheckInfo);
        aesModeText = view.findViewById(R.id.tvTargetAes_Mode);
        patchBankLayout = view.findViewById(R.id.trTargetPatchBankInfo);
        patchBankText = view.findViewById(R.id.tvTargetPatchBankInfo);
        maxBufferCheckLayout = view.findViewById(R.id.ll_max_buffer_check_size);
        maxBufferCheckText = view.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);

        appData0Layout = view.findViewById(R.id.trTargetAppData0Version);
        appData0Text = view.findViewById(R.id.tvTargetAppData0Version);
        appData1Layout = view.findViewById(R.id.trTargetAppData1Version);
        appData1Text = view.findViewById(R.id.tvTargetAppData1Version);
        appData2Layout = view.findViewById(R.id.trTargetAppData2Version);
        appData2Text = view.findViewById(R.id.tvTargetAppData2Version);
        appData3Layout = view.findViewById(R.id.trTargetAppData3Version);
        appData3Text = view.findViewById(R.id.tvTargetAppData3Version);
        bankAppLayout = view.findViewById(R.id.ll_bank_app);
        bankAppText = view.findViewById(R.id.tv_bank_app);

        debugInfoList = view.findViewById(R.id.debug_characteristic_info_list);
        batteryLevelText = view.findViewById(R.id.tv_battery_level);
        batteryLevelImage = view.findViewById(R.id.iv_battery_level);
        batteryLayout = view.findViewById(R.id.ll_battery);
    }

    /**
     * Only stores the new values. Nothing on screen changes until onCreateView runs again, or
     * until the caller invokes setDevice and showTargetInfo itself.
     */
    public void reload(BluetoothDevice device, OtaDeviceInfo deviceInfo) {
        this.device = device;
        this.deviceInfo = deviceInfo;
    }

    private void setupImageVersionList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        imageVersionList.setLayoutManager(linearLayoutManager);
        // Nested scrolling is turned off, so the list does not take scroll gestures on its own.
        // The adapter starts with no list until showTargetInfo supplies one.
        imageVersionList.setHasFixedSize(true);
        imageVersionList.setNestedScrollingEnabled(false);
        imageVersionAdapter = new ImageVersionAdapter(getContext(), null);
        imageVersionList.setAdapter(imageVersionAdapter);
    }

    private void setupDebugInfoList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        debugInfoList.setLayoutManager(linearLayoutManager);
        debugInfoList.setHasFixedSize(true);
        debugInfoList.setNestedScrollingEnabled(false);
        // Set up the same way as the image version list; its entries arrive from showTargetInfo.
        debugInfoAdapter = new DebugInfoAdapter(getContext(), null);
        debugInfoList.setAdapter(debugInfoAdapter);
    }


    /**
     * Needs mToolbar to be bound, so it can only be called after onCreateView. A null device
     * clears both the title and the subtitle.
     */
    public void setDevice(BluetoothDevice device) {
        if (device == null) {
            deviceName = null;
            deviceAddress = null;
        } else {
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }

        mToolbar.setTitle(deviceName);
        mToolbar.setSubtitle(deviceAddress);
    }

    /**
     * Like setDevice, this writes straight to bound views, so it must not run before onCreateView.
     * With info present, each optional section is shown or hidden by its own flag; with null info,
     * texts and lists are cleared.
     */
    public void showTargetInfo(OtaDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            icTypeText.setText(DfuConstants.parseIcType(deviceInfo.icType));

            updateMechanismText.setText(DfuHelperImpl.parseUpdateMechanism(deviceInfo.getUpdateMechanism()));

            // Vendor and product IDs appear only when isDisSupported is true, formatted as
            // four-digit hex, e.g. 93 shows as 0x005D.
            if (deviceInfo.isDisSupported()) {
                vendorIdText.setText(String.format("0x%04X", deviceInfo.getVendorId()));
                productIdText.setText(String.format("0x%04X", deviceInfo.getProductId()));

                vendorIdLayout.setVisibility(View.VISIBLE);
                productIdLayout.setVisibility(View.VISIBLE);
            } else {
                vendorIdLayout.setVisibility(View.GONE);
                productIdLayout.setVisibility(View.GONE);
            }
            // The same battery value drives both the text and the level of the battery drawable,
            // each through its own DfuUtils helper.
            if (deviceInfo.isBasSupported()) {
                batteryLevelText.setText(DfuUtils.formatBatteryLevel(deviceInfo.getBatteryLevel()));
                batteryLevelImage.setImageLevel(DfuUtils.getBatteryLevel(deviceInfo.getBatteryLevel()));

                batteryLevelText.setVisibility(View.VISIBLE);
                batteryLayout.setVisibility(View.VISIBLE);
            } else {
                batteryLevelText.setVisibility(View.GONE);
                batteryLayout.setVisibility(View.GONE);
            }

            deviceMacText.setText(BluetoothHelper.formatAddressPositive(deviceInfo.getDeviceMac()));

            // AES shows On or Off from string resources and has no row to hide.
            aesModeText.setText(deviceInfo.isAesEncryptEnabled() ? R.string.rtk_dfu_text_on : R.string.rtk_dfu_text_off);

            // The maximum buffer check size row is shown only while buffer check is on.
            if (deviceInfo.isBufferCheckEnabled()) {
                bufferCheckInfoText.setText(R.string.rtk_dfu_text_on);
                maxBufferCheckLayout.setVisibility(View.VISIBLE);
                maxBufferCheckText.setText(String.valueOf(deviceInfo.maxBufferchecksize));
            } else {
                bufferCheckInfoText.setText(R.string.rtk_dfu_text_off);
                maxBufferCheckLayout.setVisibility(View.GONE);
            }

            // IC types above 3 show four app data values; lower types hide all four rows.
            if (deviceInfo.icType > 3) {
                appData0Text.setText(String.valueOf(deviceInfo.appData0));
                appData1Text.setText(String.valueOf(deviceInfo.appData1));
                appData2Text.setText(String.valueOf(deviceInfo.appData2));
                appData3Text.setText(String.valueOf(deviceInfo.appData3));

                appData0Layout.setVisibility(View.VISIBLE);
                appData1Layout.setVisibility(View.VISIBLE);
                appData2Layout.setVisibility(View.VISIBLE);
                appData3Layout.setVisibility(View.VISIBLE);
            } else {
                appData0Layout.setVisibility(View.GONE);
                appData1Layout.setVisibility(View.GONE);
                appData2Layout.setVisibility(View.GONE);
                appData3Layout.setVisibility(View.GONE);
            }
            // OTA version 0 uses the fixed block of patch, app and patch-extension versions and
            // empties the list. Any other value hides that block and lists the existing image
            // versions instead.
            if (deviceInfo.otaVersion == 0x00) {
                imageVersionAdapter.setEntityList(null);
                imageVersionLayout.setVisibility(View.VISIBLE);
                oldPatchVersionText.setText(DfuUtils.formatImageVersionWithBinId(deviceInfo.icType,
                        BinIndicator.SUB_BIN_ID_PATCH, deviceInfo.otaVersion, deviceInfo.getPatchVersion()));
                oldFwVersionText.setText(DfuUtils.formatImageVersionWithBinId(deviceInfo.icType,
                        BinIndicator.SUB_BIN_ID_APP, deviceInfo.otaVersion, deviceInfo.getAppVersion()));
                patchExtendInfoText.setText(DfuUtils.formatImageVersionWithBinId(deviceInfo.icType,
                        BinIndicator.SUB_BIN_ID_PATCH_EXTENSION, deviceInfo.otaVersion, deviceInfo.getPatchExtensionVersion()));
                // Both free-bank rows follow bankEnabled together.
                if (deviceInfo.bankEnabled) {
                    patchBankLayout.setVisibility(View.VISIBLE);
                    patchBankText.setText(DfuConstants.parsePatchBankInfo(deviceInfo.patchFreeBank));
                    bankAppLayout.setVisibility(View.VISIBLE);
                    bankAppText.setText(DfuConstants.parseAppBankInfo(deviceInfo.appFreeBank));
                } else {
                    patchBankLayout.setVisibility(View.GONE);
                    bankAppLayout.setVisibility(View.GONE);
                }
            } else {
                imageVersionLayout.setVisibility(View.GONE);
                // The config is set before the list so that rows bound from the new list use this
                // IC type and OTA version.
                imageVersionAdapter.updateConfig(deviceInfo.otaVersion, deviceInfo.icType);
                imageVersionAdapter.setEntityList(deviceInfo.getExistImageVersionInfos());
            }

            // Debug characteristic entries are set in every non-null case, whatever the OTA
            // version.
            debugInfoAdapter.setEntityList(deviceInfo.getDebugCharacteristicInfos());
        } else {
            // Of the rows that can be hidden, only max buffer check and bank app are hidden here.
            // The fixed version block is made visible with its texts cleared, and both lists are
            // given null.
            icTypeText.setText(null);
            batteryLevelText.setText(null);
            batteryLevelImage.setImageLevel(0);
            deviceMacText.setText(null);
            imageVersionLayout.setVisibility(View.VISIBLE);
            oldFwVersionText.setText(null);
            oldPatchVersionText.setText(null);
            patchExtendInfoText.setText(null);
            imageVersionAdapter.setEntityList(null);
            bufferCheckInfoText.setText(null);
            maxBufferCheckLayout.setVisibility(View.GONE);
            bankAppLayout.setVisibility(View.GONE);
            patchBankText.setText(null);
            aesModeText.setText(null);
            appData0Text.setText(null);
            appData1Text.setText(null);
            appData2Text.setText(null);
            appData3Text.setText(null);
            debugInfoAdapter.setEntityList(null);
        }

    }


    /**
     * Implemented by the host to act on the disconnect menu item; it is called before the sheet
     * dismisses itself.
     */
    public interface OnFragmentListener {
        void onClickDisconnect();
    }

}
