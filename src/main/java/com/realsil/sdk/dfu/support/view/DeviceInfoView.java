/*
 * Shows a target device's Bluetooth identity and the OTA details it reports. The instance
 * initializer inflates the layout into this view, looks up every text and row view, and sets up
 * two vertical lists: one for image versions and one for debug characteristic entries. setDevice
 * fills the name and address rows. showTargetInfo fills or resets every other row from an
 * OtaDeviceInfo, choosing rows by IC type and OTA version. clearUi blanks the text fields only,
 * leaving row visibility, battery display and both lists as they were.
 */
package com.realsil.sdk.dfu.support.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.adapter.DebugInfoAdapter;
import com.realsil.sdk.dfu.support.adapter.ImageVersionAdapter;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class DeviceInfoView extends RelativeLayout {
	private TextView deviceNameText;
	private TextView deviceAddressText;
	private TextView batteryLevelText;
	private TextView macText;
	private TextView oldFwVersionText;
	private TextView oldPatchVersionText;
	private TextView patchExtendInfoText;
	private TextView bankInfoText;
	private TextView icTypeText;
	private TextView patchBankInfoText;
	private TextView aesModeText;
	private TextView bufferCheckText;
	private TextView maxBufferCheckText;
	private TextView appData0Text;
	private TextView appData1Text;
	private TextView appData2Text;
	private TextView appData3Text;

	private ImageView batteryIcon;
	private RecyclerView imageVersionList;
	private ImageVersionAdapter imageVersionAdapter;

	private RecyclerView debugInfoList;
	private DebugInfoAdapter debugInfoAdapter;

	private LinearLayout imageVersionLayout;
	private LinearLayout patchBankInfoLayout;
	private LinearLayout maxBufferCheckSizeLayout;
	private LinearLayout appData0Layout;
	private LinearLayout appData1Layout;
	private LinearLayout appData2Layout;
	private LinearLayout appData3Layout;
	private LinearLayout bankInfoLayout;

	/**
	 * Last value passed to showTargetInfo, possibly null; it is read only inside that method.
	 */
	private OtaDeviceInfo targetInfo;

	/**
	 * Cached from setDevice; both are null after setDevice(null).
	 */
	private String deviceName;
	private String deviceAddress;

	{
		// Instance initializers run right after super(context, attrs), so getContext() is already
		// usable here. Inflating with this as the root attaches the layout's views as children and
		// returns this view, so root.findViewById searches them.
		View root = View.inflate(getContext(), R.layout.rtk_dfu_view_device_info, this);

		deviceNameText = root.findViewById(R.id.target_device_name);
		deviceAddressText = root.findViewById(R.id.target_device_bd_addr);
		batteryLevelText = root.findViewById(R.id.tv_battery_level);
		batteryIcon = root.findViewById(R.id.iv_battery_level);
		macText = root.findViewById(R.id.target_device_mac);
		imageVersionLayout = root.findViewById(R.id.ll_image_version_0);
		oldFwVersionText = root.findViewById(R.id.oldFwVersionTextView);
		oldPatchVersionText = root.findViewById(R.id.oldPatchVersionTextView);
		patchBankInfoLayout = root.findViewById(R.id.trTargetPatchBankInfo);


		imageVersionList = root.findViewById(R.id.image_version_list);
		// Must follow the lookup above, because initImageVersionList dereferences imageVersionList
		// and would throw NullPointerException if it were still null.
		initImageVersionList();

		debugInfoList = root.findViewById(R.id.debug_characteristic_info_list);
		initDebugInfoList();

		maxBufferCheckSizeLayout = root.findViewById(R.id.trTargeMaxBufferCheckSizeInfo);
		appData0Layout = root.findViewById(R.id.trTargetAppData0Version);
		appData1Layout = root.findViewById(R.id.trTargetAppData1Version);
		appData2Layout = root.findViewById(R.id.trTargetAppData2Version);
		appData3Layout = root.findViewById(R.id.trTargetAppData3Version);

		bankInfoLayout = root.findViewById(R.id.trTargetBankInfo);
		bankInfoText = root.findViewById(R.id.tvTargetBankInfo);
		patchExtendInfoText = root.findViewById(R.id.tvTargetPatchExtendInfo);
		patchBankInfoText = root.findViewById(R.id.tvTargetPatchBankInfo);
		icTypeText = root.findViewById(R.id.tvTargetIcTypeInfo);
		aesModeText = root.findViewById(R.id.tvTargetAes_Mode);
		bufferCheckText = root.findViewById(R.id.tvTargetBufferCheckInfo);
		maxBufferCheckText = root.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);
		appData0Text = root.findViewById(R.id.tvTargetAppData0Version);
		appData1Text = root.findViewById(R.id.tvTargetAppData1Version);
		appData2Text = root.findViewById(R.id.tvTargetAppData2Version);
		appData3Text = root.findViewById(R.id.tvTargetAppData3Version);
	}

	/**
	 * The only constructor takes an AttributeSet, the signature Android uses when inflating the
	 * view from XML. All view setup has already been done by the initializer block.
	 */
	public DeviceInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);


	}

	/**
	 * Vertical list whose size is fixed regardless of adapter content changes. The adapter starts
	 * with a null list, and showTargetInfo supplies its entries later through setEntityList.
	 */
	private void initImageVersionList() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		imageVersionList.setLayoutManager(linearLayoutManager);
		imageVersionList.setHasFixedSize(true);
		imageVersionAdapter = new ImageVersionAdapter(getContext(), null);
		imageVersionList.setAdapter(imageVersionAdapter);
	}

	private void initDebugInfoList() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		debugInfoList.setLayoutManager(linearLayoutManager);
		debugInfoList.setHasFixedSize(true);
		debugInfoAdapter = new DebugInfoAdapter(getContext(), null);
		debugInfoList.setAdapter(debugInfoAdapter);
	}

	/**
	 * Leaves device name, address, battery, row visibility and both lists untouched;
	 * showTargetInfo(null) is the fuller reset.
	 */
	public void clearUi() {
		macText.setText(null);

		oldFwVersionText.setText(null);
		oldPatchVersionText.setText(null);
		patchExtendInfoText.setText(null);
		bankInfoText.setText(null);
		icTypeText.setText(null);
		patchBankInfoText.setText(null);
		aesModeText.setText(null);
		bufferCheckText.setText(null);
		maxBufferCheckText.setText(null);
		appData0Text.setText(null);
		appData1Text.setText(null);
		appData2Text.setText(null);
		appData3Text.setText(null);
	}

	/**
	 * A null device clears both cached values, so both rows go blank.
	 */
	public void setDevice(BluetoothDevice device) {
		if (device == null) {
			deviceName = null;
			deviceAddress = null;
		} else {
			deviceName = device.getName();
			deviceAddress = device.getAddress();
		}
		this.deviceNameText.setText(deviceName);
		this.deviceAddressText.setText(deviceAddress);
	}

	/**
	 * Non-null info fills MAC, IC type and the AES and buffer-check flags as "ON" or "OFF", then
	 * picks rows by IC type and by OTA version. Null info resets everything the non-null path can
	 * set.
	 */
	public void showTargetInfo(OtaDeviceInfo otaDeviceInfo) {
		this.targetInfo = otaDeviceInfo;
		if (targetInfo != null) {
			macText.setText(BluetoothHelper.formatAddressPositive(otaDeviceInfo.getDeviceMac()));
			icTypeText.setText(DfuConstants.parseIcType(targetInfo.icType));
			aesModeText.setText(targetInfo.isAesEncryptEnabled() ? "ON" : "OFF");
			bufferCheckText.setText(targetInfo.isBufferCheckEnabled() ? "ON" : "OFF");

			// When BAS is unsupported only the text is hidden; the icon keeps whatever level it
			// had before.
			if (otaDeviceInfo.isBasSupported()) {
				batteryLevelText.setText(DfuUtils.formatBatteryLevel(targetInfo.getBatteryLevel()));
				batteryIcon.setImageLevel(DfuUtils.getBatteryLevel(targetInfo.getBatteryLevel()));
				batteryLevelText.setVisibility(View.VISIBLE);
			} else {
				batteryLevelText.setVisibility(View.GONE);
			}

			// For example, icType 4 shows the patch bank row, the max buffer check size and all
			// four app data rows, while icType 3 or lower hides them. Hidden rows keep their old
			// text.
			if (targetInfo.icType > 3) {
				maxBufferCheckText.setText(String.valueOf(targetInfo.maxBufferchecksize));
				appData0Text.setText(String.valueOf(targetInfo.appData0));
				appData1Text.setText(String.valueOf(targetInfo.appData1));
				appData2Text.setText(String.valueOf(targetInfo.appData2));
				appData3Text.setText(String.valueOf(targetInfo.appData3));

				patchBankInfoLayout.setVisibility(View.VISIBLE);
				maxBufferCheckSizeLayout.setVisibility(View.VISIBLE);
				appData0Layout.setVisibility(View.VISIBLE);
				appData1Layout.setVisibility(View.VISIBLE);
				appData2Layout.setVisibility(View.VISIBLE);
				appData3Layout.setVisibility(View.VISIBLE);
			} else {
				patchBankInfoLayout.setVisibility(View.GONE);
				maxBufferCheckSizeLayout.setVisibility(View.GONE);
				appData0Layout.setVisibility(View.GONE);
				appData1Layout.setVisibility(View.GONE);
				appData2Layout.setVisibility(View.GONE);
				appData3Layout.setVisibility(View.GONE);
			}

			// OTA version 0 uses the fixed patch, app and patch-extension rows plus bank info and
			// empties the image version list. Any other version hides the fixed rows and fills the
			// list instead.
			if (targetInfo.otaVersion == 0) {
				imageVersionLayout.setVisibility(View.VISIBLE);
				oldPatchVersionText.setText(
						DfuUtils.formatImageVersionWithBinId(targetInfo.icType, BinIndicator.SUB_BIN_ID_PATCH, otaDeviceInfo.otaVersion, otaDeviceInfo.getPatchVersion()));
				oldFwVersionText.setText(DfuUtils.formatImageVersionWithBinId(targetInfo.icType, BinIndicator.SUB_BIN_ID_APP, otaDeviceInfo.otaVersion, otaDeviceInfo.getAppVersion()));
				patchExtendInfoText.setText(
						DfuUtils.formatImageVersionWithBinId(targetInfo.icType, BinIndicator.SUB_BIN_ID_PATCH_EXTENSION, otaDeviceInfo.otaVersion,
								otaDeviceInfo.getPatchExtensionVersion()));
				bankInfoText.setText(DfuConstants.parseAppBankInfo(targetInfo.appFreeBank));
				patchBankInfoText.setText(DfuConstants.parsePatchBankInfo(targetInfo.patchFreeBank));

				imageVersionAdapter.setEntityList(null);
			} else {
				imageVersionLayout.setVisibility(View.GONE);
				// The adapter is configured with the OTA version and IC type before it receives
				// the entries.
				imageVersionAdapter.updateConfig(targetInfo.otaVersion, targetInfo.icType);
				imageVersionAdapter.setEntityList(targetInfo.getExistImageVersionInfos());
			}

			// The debug list is refreshed in both OTA branches.
			debugInfoAdapter.setEntityList(targetInfo.getDebugCharacteristicInfos());
		} else {
			// Makes the fixed version rows visible again and resets the battery icon level to 0.
			// Row visibility set by the IC type branch is not changed here.
			macText.setText(null);
			batteryLevelText.setText(null);
			batteryIcon.setImageLevel(0);
			batteryLevelText.setVisibility(View.GONE);

			imageVersionLayout.setVisibility(View.VISIBLE);
			oldFwVersionText.setText(null);
			oldPatchVersionText.setText(null);
			patchExtendInfoText.setText(null);
			imageVersionAdapter.setEntityList(null);
			bankInfoText.setText(null);
			icTypeText.setText(null);
			patchBankInfoText.setText(null);
			aesModeText.setText(null);
			bufferCheckText.setText(null);
			maxBufferCheckText.setText(null);
			appData0Text.setText(null);
			appData1Text.setText(null);
			appData2Text.setText(null);
			appData3Text.setText(null);

			debugInfoAdapter.setEntityList(null);
		}
	}
}
