/*
 * Shows the device's image version entries as rows of bit number, image name, indicator text and
 * formatted version. Name and version text depend on an IC type and an OTA version that the
 * adapter holds and that every row shares. These start at 3 and 0 and are replaced through
 * updateConfig, which the caller should run before supplying the list.
 */
package com.realsil.sdk.dfu.support.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.List;

public class ImageVersionAdapter extends BaseRecyclerViewAdapter<ImageVersionInfo, ImageVersionAdapter.ImageVersionViewHolder> {
    /**
     * These defaults are used until updateConfig is called, and every bound row reads them.
     */
    private int icType = 3;
    private int otaVersion = 0x00;


    public ImageVersionAdapter(Context context, List<ImageVersionInfo> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(ImageVersionViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ImageVersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageVersionViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_image_version, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageVersionViewHolder holder, final int position) {
        ImageVersionInfo item = getEntity(position);

        holder.bitNumberText.setText(String.valueOf(item.getBitNumber()));

        // The same bit number is shown raw in the row above and here mapped to a name for the
        // current IC type.
        holder.nameText.setText(BinIndicator.parseBitNumber(icType, item.getBitNumber()));

        holder.indicatorText.setText(DfuHelperImpl.parseImageVersionIndicator(item.getIndication()));

        holder.versionText.setText(DfuUtils.formatImageVersionWithBitNumber(icType,
                item.getBitNumber(), otaVersion, item.getVersion()));
    }

    public class ImageVersionViewHolder extends RecyclerView.ViewHolder {
        private TextView bitNumberText;
        private TextView nameText;
        private TextView indicatorText;
        private TextView versionText;


        public ImageVersionViewHolder(View itemView) {
            super(itemView);
            bitNumberText = itemView.findViewById(R.id.tv_bitnumber);
            nameText = itemView.findViewById(R.id.tv_name);
            indicatorText = itemView.findViewById(R.id.tv_indicator);
            versionText = itemView.findViewById(R.id.tv_version);
        }
    }

    /**
     * Only stores the values, so rows already on screen keep their old text until they are bound
     * again; the dialog calls this before setEntityList for that reason.
     */
    public void updateConfig(int otaVersion, int icType) {
        this.otaVersion = otaVersion;
        this.icType = icType;
    }
}
