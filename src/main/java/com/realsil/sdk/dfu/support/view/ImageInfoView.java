/*
 * Shows a loaded image file's path, name, size, version and IC type along with its sub-file list.
 * The initializer inflates the layout and sets up the vertical list. onSuccess fills every field
 * from a BinInfo, and onError or clearUi blank most fields and write a status message. Unlike
 * FileInfoView, no text color or row visibility is changed.
 */
package com.realsil.sdk.dfu.support.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.adapter.SubFileAdapter;

public class ImageInfoView extends RelativeLayout {
	private TextView fileNameText;
	private TextView filePathText;
	private TextView fileSizeText;
	private TextView newFwVersionText;
	private TextView icTypeText;
	private TextView fileStatusText;
	private RecyclerView mRecyclerView;
	private TextView collapseText;

	private SubFileAdapter subFileAdapter;

	private boolean collapsed = true;

	{
		View root = inflate(getContext(), R.layout.rtk_dfu_view_image_info, this);
		filePathText = root.findViewById(R.id.text_file_path);
		fileNameText = root.findViewById(R.id.file_name);
		fileSizeText = root.findViewById(R.id.file_size);
		newFwVersionText = root.findViewById(R.id.newFwVersionTextView);
		fileStatusText = root.findViewById(R.id.file_status);
		icTypeText = root.findViewById(R.id.tv_ic_type);
		mRecyclerView = root.findViewById(R.id.lv_subfile);
		collapseText = root.findViewById(R.id.tv_collapse);

		initSubFileList();
	}

	public ImageInfoView(Context context, AttributeSet attrs) {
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
	 * Reuses onError with the "no file" string as the status.
	 */
	public void clearUi() {
		// fileStatus
		onError(getResources().getString(R.string.rtk_dfu_file_status_no_file));
	}

	public void onSuccess(BinInfo binInfo) {
		onSuccess(binInfo, 0);
	}

	/**
	 * Null input falls back to clearUi. Otherwise the sub-file list is always filled, whether or
	 * not the file is a pack.
	 */
	public void onSuccess(BinInfo binInfo, int imageId) {
		if (binInfo == null) {
			clearUi();
			return;
		}
		fileStatusText.setText(R.string.rtk_dfu_file_status_ok);

		filePathText.setText(binInfo.path);
		fileNameText.setText(binInfo.fileName);

		fileSizeText.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
		// The version is shown as a plain decimal; for example, version 5 becomes "5".
		newFwVersionText.setText(String.valueOf(binInfo.version));
		icTypeText.setText(DfuConstants.parseIcType(binInfo.icType));
		subFileAdapter.setEntityList(binInfo.subFileInfos);
	}

	/**
	 * The path text is not cleared here, so the last path shown stays on screen.
	 */
	public void onError(String desc) {
		fileNameText.setText(null);
		fileSizeText.setText(null);
		newFwVersionText.setText(null);
		icTypeText.setText(null);

		fileStatusText.setText(desc);
		subFileAdapter.setEntityList(null);
	}
}
