/*
 * Shows a list of characteristic entries as rows, each with its key as four-digit hex and its
 * value formatted by DfuUtils.formatLinkKey. A long press on a row copies that entry's full value,
 * as a hex string, to the system clipboard and then shows a short toast.
 */
package com.realsil.sdk.dfu.support.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.model.CharacteristicInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.List;

public class DebugInfoAdapter extends BaseRecyclerViewAdapter<CharacteristicInfo, DebugInfoAdapter.DebugInfoViewHolder> {
    /**
     * A single toast is created on first use and reused after that, so repeated copies change the
     * text of one toast instead of stacking new ones.
     */
    private Toast toast;

    public DebugInfoAdapter(Context context, List<CharacteristicInfo> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(DebugInfoViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public DebugInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DebugInfoViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_debug_info, parent, false));
    }

    @Override
    public void onBindViewHolder(DebugInfoViewHolder holder, final int position) {
        CharacteristicInfo item = getEntity(position);

        // Pads to at least four uppercase hex digits, e.g. key 26 shows as 0x001A; keys above
        // 0xFFFF show more digits.
        holder.keyText.setText(String.format("0x%04X", item.key));
        holder.valueText.setText(DfuUtils.formatLinkKey(item.value));
    }

    private void showToast(String text) {
        if (this.toast == null) {
            toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public class DebugInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView keyText;
        private TextView valueText;


        public DebugInfoViewHolder(View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.text_key);
            valueText = itemView.findViewById(R.id.text_value);
            itemView.setOnLongClickListener(view -> {
                // The item is looked up when the click happens, not captured at bind time, so a
                // recycled row copies whatever entity it currently shows; a null entity means
                // nothing is copied and no toast appears.
                int pos = getAdapterPosition();
                CharacteristicInfo item = getEntity(pos);
                if (item != null) {
                    copyText(view.getContext(), DataConverter.bytes2Hex(item.value));
                    showToast("Copied to Clipboard");
                }
                // Returning false leaves the long click unconsumed, so other long-click handling
                // on the view can still run.
                return false;
            });

        }
    }

    public static void copyText(Context context, String text) {
        // With no context there is no clipboard service to reach, so the call silently does
        // nothing.
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("copy text", text);
        clipboard.setPrimaryClip(clip);
    }

}
