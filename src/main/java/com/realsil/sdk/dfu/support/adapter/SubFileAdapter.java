/*
 * Lists the sub-files found in a firmware bin, showing for each one its type name, size, an
 * optional bank label and a formatted version. The IC type of each entry decides whether its type
 * name comes from its bit number or from its bin ID, and how its size is scaled.
 */
package com.realsil.sdk.dfu.support.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.List;

public class SubFileAdapter extends BaseRecyclerViewAdapter<SubFileInfo, SubFileAdapter.SubFileViewHolder> {


    public SubFileAdapter(Context context, List<SubFileInfo> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(SubFileViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public SubFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubFileViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_sub_file_info, parent, false));
    }

    @Override
    public void onBindViewHolder(SubFileViewHolder holder, final int position) {
        SubFileInfo item = getEntity(position);

        // For IC type 3 or lower, the stored size is multiplied by four and the name comes from
        // the bit number, e.g. size 256 is shown as 1024. Higher types show the size as stored and
        // name the entry by its bin ID.
        if (item.icType <= 3) {
            holder.fileVersionText.setText(String.format(mContext.getString(R.string.rtk_dfu_file_size), item.size * 4));
            holder.fileTypeText.setText(BinIndicator.parseBitNumber(item.icType, item.bitNumber));
        } else {
            holder.fileVersionText.setText(String.format(mContext.getString(R.string.rtk_dfu_file_size), item.size));
            holder.fileTypeText.setText(BinIndicator.parseSubBinId(item.icType, item.binId));
        }

        // Bit numbers from 0x10 upward get a Bank1 label, e.g. 0x12 shows it while 0x02 hides it.
        // Both branches set visibility because a recycled row keeps its previous state.
        if (item.bitNumber < 0x0010) {
            holder.bankText.setVisibility(View.GONE);
        } else {
            holder.bankText.setText("Bank1");
            holder.bankText.setVisibility(View.VISIBLE);
        }

        // The version is formatted with the OTA version of the input stream that the entry returns
        // for its own IC type.
        BaseBinInputStream binInputStream = item.getBinInputStream(item.icType);
        holder.fileSizeText.setText(DfuUtils.formatImageVersionWithBinId(item.icType,
                item.binId, binInputStream.otaVersion, item.version));
    }

    public class SubFileViewHolder extends RecyclerView.ViewHolder {
        private TextView fileTypeText;
        private TextView bankText;
        private TextView fileSizeText;
        private TextView fileVersionText;


        public SubFileViewHolder(View itemView) {
            super(itemView);
            fileTypeText = itemView.findViewById(R.id.file_type);
            bankText = itemView.findViewById(R.id.tv_bank);
            fileSizeText = itemView.findViewById(R.id.file_size);
            fileVersionText = itemView.findViewById(R.id.file_version);
        }
    }

}
