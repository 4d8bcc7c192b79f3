/*
 * Shows a bottom-sheet summary of a firmware image file described by a BinInfo: the IC type, the
 * file name, and then either a list of sub-files for a pack file or the type, version and size of
 * a single image. getInstance stores the BinInfo before any view exists. onCreateView inflates the
 * views, wires the toolbar menu and the sub-file list, and then calls refresh with the stored
 * info. refresh writes into the views, so it can only run after onCreateView. The toolbar's reset
 * action clears the stored info, tells the OnFragmentListener and closes the sheet.
 */
package com.realsil.sdk.dfu.support.ui;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.adapter.SubFileAdapter;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class FileInfoDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "FileInfoDialogFragment";

    Toolbar mToolbar;
    TextView icTypeView;
    TextView fileNameView;

    LinearLayout singleImageLayout;
    TextView singleImageTypeView;
    TextView singleImageVersionView;
    TextView singleImageSizeView;

    RecyclerView mRecyclerView;
    private SubFileAdapter subFileAdapter;

    private BinInfo binInfo;
    private OnFragmentListener listener;

    public void setOnFragmentListener(OnFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * The BinInfo goes into a plain field rather than the arguments Bundle. If the framework
     * recreates the fragment, binInfo is null and refresh leaves the views as inflated.
     */
    public static FileInfoDialogFragment getInstance(Bundle arg, BinInfo binInfo) {
        FileInfoDialogFragment fragment = new FileInfoDialogFragment();
        if (arg != null) {
            fragment.setArguments(arg);
        }
        fragment.binInfo = binInfo;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rtk_dfu_dialog_file_info, container, false);
        mToolbar = view.findViewById(R.id.toolbar_actionbar);
        icTypeView = view.findViewById(R.id.tv_ic_type);
        fileNameView = view.findViewById(R.id.file_name);

        singleImageLayout = view.findViewById(R.id.tl_single_image);
        singleImageTypeView = view.findViewById(R.id.single_image_type);
        singleImageSizeView = view.findViewById(R.id.single_image_size);
        singleImageVersionView = view.findViewById(R.id.single_image_version);

        mRecyclerView = view.findViewById(R.id.lv_subfile);

        mToolbar.setTitle(R.string.header_title_dfu_file_info);
        mToolbar.inflateMenu(R.menu.menu_file_info);
        mToolbar.setOnMenuItemClickListener(this::handleMenuItem);

        setupRecyclerView();

        // This call must come after setupRecyclerView, because both branches of refresh call
        // setEntityList on subFileAdapter, which would still be null before it.
        refresh(binInfo);
        return view;
    }

    /**
     * Only the reset item acts here. The method returns false for every item, the reset item
     * included.
     */
    private boolean handleMenuItem(final MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_disconnect) {
            // Clearing the field first means a later refresh or onCreateView on this same instance
            // returns early instead of showing the old file.
            binInfo = null;
            if (listener != null) {
                listener.onClickReset();
            }
            dismiss();
        }
        return false;
    }

    /**
     * Only the base behaviour runs on cancel. No listener is told, so swiping the sheet away keeps
     * the current file.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The adapter starts with no list. refresh supplies the sub-file list for pack files and
        // sets it back to null for single images.
        subFileAdapter = new SubFileAdapter(getContext(), null);
        mRecyclerView.setAdapter(subFileAdapter);
    }

    /**
     * Only stores the new info and updates no views, so it shows up at the next refresh or
     * onCreateView. A null argument is stored too.
     */
    public void reload(BinInfo binInfo) {
        ZLogger.v("binInfo=" + binInfo);
        this.binInfo = binInfo;
    }

    /**
     * A null argument returns at once and leaves the previous content on screen. The view fields
     * it writes are set only in onCreateView.
     */
    public void refresh(BinInfo binInfo) {
        if (binInfo == null) {
            return;
        }

        ZLogger.v("binInfo=" + binInfo.toString());

        icTypeView.setText(DfuConstants.parseIcType(binInfo.icType));
        fileNameView.setText(binInfo.fileName);
        // A pack file hides the single-image table and lists its subFileInfos. Any other file
        // clears that list and describes one image instead.
        if (binInfo.isPackFile) {
            singleImageLayout.setVisibility(View.GONE);
            subFileAdapter.setEntityList(binInfo.subFileInfos);
        } else {
            subFileAdapter.setEntityList(null);

            BaseBinInputStream bin = null;
            // Only the first input stream is shown. A null or empty stream list hides the
            // single-image section.
            if (binInfo.mBinInputStreams != null && binInfo.mBinInputStreams.size() > 0) {
                bin = binInfo.mBinInputStreams.get(0);
            }
            if (bin != null) {
                singleImageLayout.setVisibility(View.VISIBLE);
                // Logs the bin id as four hex digits, so an id of 16 logs as 0x0010.
                ZLogger.v(String.format("binId=0x%04X\n", bin.getBinId()));

                String type = BinIndicator.parseSubBinId(binInfo.icType, bin.getBinId());
                ZLogger.v("type=" + type);
                singleImageTypeView.setText(type);

                // The display format is chosen from the IC type together with the bin id.
                // convertVersion2Str then formats the image's otaVersion in that format, also
                // passing the file-level version.
                int otaVersionDisplayFormat = DfuUtils.getImageVersionFormatWithBinId(binInfo.icType,
                        bin.getBinId());
                String versionStr = DfuUtils.convertVersion2Str(bin.otaVersion, binInfo.version,
                        otaVersionDisplayFormat);
                singleImageVersionView.setText(versionStr);
                singleImageSizeView.setText(getString(R.string.rtk_dfu_file_size, bin.getImageSize()));
            } else {
                singleImageLayout.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Implemented by the host so it can react when the user chooses the reset action before the
     * sheet closes.
     */
    public interface OnFragmentListener {
        void onClickReset();
    }


}
