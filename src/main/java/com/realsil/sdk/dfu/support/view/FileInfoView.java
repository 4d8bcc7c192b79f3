/*
 * Shows the outcome of loading a firmware file. The initializer inflates the layout, looks up its
 * views and sets up a vertical sub-file list. onSuccess marks the status green and fills name and
 * IC type. For a pack file it lists the sub-files; otherwise it shows size and a version built
 * from the first bin input stream. onError and clearUi blank the fields, show a red status message
 * and empty the list.
 */
package com.realsil.sdk.dfu.support.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.adapter.SubFileAdapter;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class FileInfoView extends RelativeLayout {
	private TextView fileNameText;
	private TextView fileSizeText;
	private TextView newFwVersionText;
	private TextView icTypeText;
	private TextView fileStatusText;
	private RecyclerView mRecyclerView;
	private TextView collapseText;
	private SubFileAdapter subFileAdapter;

	private boolean collapsed = true;
	private LinearLayout fileSizeLayout;
	private LinearLayout imageVersionLayout;

	{
		View root = inflate(getContext(), R.layout.rtk_dfu_view_file_info, this);
		fileNameText = root.findViewById(R.id.file_name);
		fileSizeLayout = root.findViewById(R.id.ll_file_size);
		fileSizeText = root.findViewById(R.id.file_size);
		imageVersionLayout = root.findViewById(R.id.ll_image_version);
		newFwVersionText = root.findViewById(R.id.newFwVersionTextView);
		fileStatusText = root.findViewById(R.id.file_status);
		icTypeText = root.findViewById(R.id.tv_ic_type);
		mRecyclerView = root.findViewById(R.id.lv_subfile);
		collapseText = root.findViewById(R.id.tv_collapse);

		initSubFileList();
	}

	public FileInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initSubFileList() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setHasFixedSize(true);
		subFileAdapter = new SubFileAdapter(getContext(), null);
		mRecyclerView.setAdapter(subFileAdapter);
	}

	/**
	 * Routed through onError, so the "no file" string appears as the status in red.
	 */
	public void clearUi() {
		// fileStatus
		onError(getResources().getString(R.string.rtk_dfu_file_status_no_file));
	}

	/**
	 * Delegates with imageId 0.
	 */
	public void onSuccess(BinInfo binInfo) {
		onSuccess(binInfo, 0);
	}

	public void onSuccess(BinInfo binInfo, int imageId) {
		// A null result is shown the same way as no file.
		if (binInfo == null) {
			clearUi();
			return;
		}
		ZLogger.d("binInfo=" + binInfo.toString());
		fileStatusText.setText(R.string.rtk_dfu_file_status_ok);
		fileStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));

		fileNameText.setText(binInfo.fileName);
		icTypeText.setText(DfuConstants.parseIcType(binInfo.icType));
		// Pack files hide the size and version rows and show their sub-files in the list instead.
		if (binInfo.isPackFile) {
			fileSizeLayout.setVisibility(View.GONE);
			imageVersionLayout.setVisibility(View.GONE);
			subFileAdapter.setEntityList(binInfo.subFileInfos);
		} else {
			subFileAdapter.setEntityList(null);
			// Takes the first stream, or null when the list is null or empty. In the null case the
			// version text keeps its previous value.
			BaseBinInputStream baseBinInputStream = (binInfo.mBinInputStreams != null && binInfo.mBinInputStreams.size() > 0) ? binInfo.mBinInputStreams.get(0) : null;
			if (baseBinInputStream != null) {
				ZLogger.v(String.format("binId=0x%04X\n", baseBinInputStream.getBinId()));
				ZLogger.v("type=" + BinIndicator.parseSubBinId(binInfo.icType, baseBinInputStream.getBinId()));
				// The version text is built from the IC type, the stream's bin ID and OTA version,
				// and the file's version number.
				newFwVersionText.setText(DfuUtils.formatImageVersionWithBinId(binInfo.icType, baseBinInputStream.getBinId(), baseBinInputStream.otaVersion, binInfo.version));
			}

			fileSizeText.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
			fileSizeLayout.setVisibility(View.VISIBLE);
			imageVersionLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row visibility is not changed, so rows hidden by an earlier pack file stay hidden.
	 */
	public void onError(String desc) {
		fileNameText.setText(null);
		fileSizeText.setText(null);
		newFwVersionText.setText(null);
		icTypeText.setText(null);

		fileStatusText.setText(desc);
		fileStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.material_red_500));
		subFileAdapter.setEntityList(null);
	}
}
