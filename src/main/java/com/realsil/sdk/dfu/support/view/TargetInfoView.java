/*
 * Shows the Bluetooth target and the OTA details reported for it as a block of labelled text rows.
 * The constructor inflates the layout into this view and caches each value and row reference, so
 * the other methods only set text and visibility. setDevice fills the name and address rows and
 * showTargetInfo fills the rest from an OtaDeviceInfo; clearUi or a null argument blanks them. Six
 * rows (patch bank, max buffer-check size and the four app data values) are shown only when the IC
 * type is above 3.
 */
package com.realsil.sdk.dfu.support.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class TargetInfoView extends RelativeLayout {

    /**
     * Name and address of the last device passed to setDevice; both are null when it was given
     * null.
     */
    private String deviceName;
    private String deviceAddress;
    /**
     * Last value given to showTargetInfo, kept as passed, including null.
     */
    private OtaDeviceInfo deviceInfo;

    private TextView deviceNameView;
    private TextView deviceAddressView;

    private TextView macView;
    private TextView oldFwVersionView;
    private TextView oldPatchVersionView;
    /**
     * Row containers whose visibility showTargetInfo switches by IC type, separate from the text
     * views that hold the values.
     */
    private LinearLayout patchBankInfoLayout;
    private LinearLayout maxBufferCheckSizeLayout;
    private LinearLayout appData0Layout;
    private LinearLayout appData1Layout;
    private LinearLayout appData2Layout;
    private LinearLayout appData3Layout;
    private TextView bankInfoView;
    private TextView patchExtendInfoView;
    private TextView patchBankInfoView;
    private TextView icTypeView;
    private TextView aesModeView;
    private TextView bufferCheckView;
    private TextView maxBufferCheckSizeView;
    private TextView appData0View;
    private TextView appData1View;
    private TextView appData2View;
    private TextView appData3View;

    public TargetInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the layout to this view, so every lookup below must
        // match an id in that layout or the field stays null and later setText calls on it would
        // throw.
        View view = View.inflate(getContext(), R.layout.rtk_dfu_view_target_info, this);
        deviceNameView = view.findViewById(R.id.target_device_name);
        deviceAddressView = view.findViewById(R.id.target_device_bd_addr);

        macView = view.findViewById(R.id.target_device_mac);
        oldFwVersionView = view.findViewById(R.id.oldFwVersionTextView);
        oldPatchVersionView = view.findViewById(R.id.oldPatchVersionTextView);

        patchBankInfoLayout = view.findViewById(R.id.trTargetPatchBankInfo);
        maxBufferCheckSizeLayout = view.findViewById(R.id.trTargeMaxBufferCheckSizeInfo);
        appData0Layout = view.findViewById(R.id.trTargetAppData0Version);
        appData1Layout = view.findViewById(R.id.trTargetAppData1Version);
        appData2Layout = view.findViewById(R.id.trTargetAppData2Version);
        appData3Layout = view.findViewById(R.id.trTargetAppData3Version);

        bankInfoView = view.findViewById(R.id.tvTargetBankInfo);
        patchExtendInfoView = view.findViewById(R.id.tvTargetPatchExtendInfo);
        patchBankInfoView = view.findViewById(R.id.tvTargetPatchBankInfo);
        icTypeView = view.findViewById(R.id.tvTargetIcTypeInfo);
        aesModeView = view.findViewById(R.id.tvTargetAes_Mode);
        bufferCheckView = view.findViewById(R.id.tvTargetBufferCheckInfo);
        maxBufferCheckSizeView = view.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);
        appData0View = view.findViewById(R.id.tvTargetAppData0Version);
        appData1View = view.findViewById(R.id.tvTargetAppData1Version);
        appData2View = view.findViewById(R.id.tvTargetAppData2Version);
        appData3View = view.findViewById(R.id.tvTargetAppData3Version);
    }

    /**
     * Blanks the value text views but leaves the device name, the address and the row visibility
     * unchanged, so hidden rows stay hidden.
     */
    public void clearUi() {
        macView.setText(null);
        oldFwVersionView.setText(null);
        oldPatchVersionView.setText(null);
        patchExtendInfoView.setText(null);
        bankInfoView.setText(null);
        icTypeView.setText(null);
        patchBankInfoView.setText(null);
        aesModeView.setText(null);
        bufferCheckView.setText(null);
        maxBufferCheckSizeView.setText(null);
        appData0View.setText(null);
        appData1View.setText(null);
        appData2View.setText(null);
        appData3View.setText(null);
    }

    /**
     * A null device clears both stored strings and their rows; otherwise both come straight from
     * the device, where the name may itself be null.
     */
    public void setDevice(BluetoothDevice device) {
        if (null == device) {
            deviceName = null;
            deviceAddress = null;
        } else {
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }

        deviceNameView.setText(deviceName);
        deviceAddressView.setText(deviceAddress);
    }

    public void showTargetInfo(OtaDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (null != deviceInfo) {
            int versionFormat;
            // The MAC shown here comes from the info object, apart from the address that setDevice
            // shows.
            macView.setText(BluetoothHelper.formatAddressPositive(deviceInfo.getDeviceMac()));
            bankInfoView.setText(DfuConstants.parseAppBankInfo(deviceInfo.appFreeBank));
            icTypeView.setText(DfuConstants.parseIcType(deviceInfo.icType));
            aesModeView.setText(deviceInfo.isAesEncryptEnabled() ? "ON" : "OFF");
            bufferCheckView.setText(deviceInfo.isBufferCheckEnabled() ? "ON" : "OFF");

            // One format, chosen by IC type, is applied to all three version strings below, so the
            // same raw version can render differently on different ICs.
            versionFormat = DfuUtils.getImageVersionFormatWithIc(deviceInfo.icType);

            oldPatchVersionView.setText(DfuUtils.convertVersion2Str(deviceInfo.otaVersion, deviceInfo.getPatchVersion(), versionFormat));
            oldFwVersionView.setText(DfuUtils.convertVersion2Str(deviceInfo.otaVersion, deviceInfo.getAppVersion(), versionFormat));
            patchExtendInfoView.setText(DfuUtils.convertVersion2Str(deviceInfo.otaVersion, deviceInfo.getPatchExtensionVersion(), versionFormat));

            // For example, icType 4 fills and shows the six extra rows, while icType 3 or lower
            // hides them without clearing their text, so values from an earlier device remain in
            // the hidden views.
            if (this.deviceInfo.icType > 3) {
                patchBankInfoView.setText(DfuConstants.parsePatchBankInfo(deviceInfo.patchFreeBank));
                maxBufferCheckSizeView.setText(String.valueOf(deviceInfo.maxBufferchecksize));
                appData0View.setText(String.valueOf(deviceInfo.appData0));
                appData1View.setText(String.valueOf(deviceInfo.appData1));
                appData2View.setText(String.valueOf(deviceInfo.appData2));
                appData3View.setText(String.valueOf(deviceInfo.appData3));

                patchBankInfoLayout.setVisibility(VISIBLE);
                maxBufferCheckSizeLayout.setVisibility(VISIBLE);
                appData0Layout.setVisibility(VISIBLE);
                appData1Layout.setVisibility(VISIBLE);
                appData2Layout.setVisibility(VISIBLE);
                appData3Layout.setVisibility(VISIBLE);
            } else {
                patchBankInfoLayout.setVisibility(GONE);
                maxBufferCheckSizeLayout.setVisibility(GONE);
                appData0Layout.setVisibility(GONE);
                appData1Layout.setVisibility(GONE);
                appData2Layout.setVisibility(GONE);
                appData3Layout.setVisibility(GONE);
            }
        } else {
            // Null info blanks the same views as clearUi and leaves row visibility as the last
            // non-null call set it.
            macView.setText(null);
            oldFwVersionView.setText(null);
            oldPatchVersionView.setText(null);
            patchExtendInfoView.setText(null);
            bankInfoView.setText(null);
            icTypeView.setText(null);
            patchBankInfoView.setText(null);
            aesModeView.setText(null);
            bufferCheckView.setText(null);
            maxBufferCheckSizeView.setText(null);
            appData0View.setText(null);
            appData1View.setText(null);
            appData2View.setText(null);
            appData3View.setText(null);
        }
    }
}
