/*
 * Adapts a list of HrpCase objects to RecyclerView rows. Each row shows a 1-based index, the case
 * name, and a state caption whose text color depends on the state. The list itself is held by
 * BaseRecyclerViewAdapter, and each row's case comes from getEntity.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;

import java.util.List;

public class TestResultAdapter extends BaseRecyclerViewAdapter<HrpCase,TestResultAdapter.ContentViewHolder> {

    public TestResultAdapter(Context context, List<HrpCase> list) {
        super(context, list);
    }

    @Override
    public void onViewRecycled(ContentViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent for its layout params but is not attached, which
        // RecyclerView requires.
        return new ContentViewHolder(mLayoutInflater.inflate(R.layout.itemview_automator_case,
                parent, false));
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        HrpCase entity = getEntity(position);
        // Position is zero-based, so position 0 shows "1".
        holder.indexView.setText(String.valueOf(position+1));
        holder.nameView.setText(entity.getName());
        String stateCaption = "";
        // The state numbers match the ones HrpTestReport counts; 8194, 8195 and 8196 are its
        // terminal states. Any other value gives an empty caption.
        switch (entity.getState()) {
            case TestCase.STATE_INIT:
                stateCaption = "PENDING";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_black));
                break;
            case TestCase.STATE_EXCEPTION:
                stateCaption = "NT";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_orange_500));
                break;
            case TestCase.STATE_FAIL:
                stateCaption = "FAIL";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_red_500));
                break;
            case TestCase.STATE_PASS:
                stateCaption = "PASS";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_green_500));
                break;
            // VALIDATING uses the same green as PASS; PENDING and PROCESSING both use black.
            case TestCase.STATE_VALIDATING:
                stateCaption = "VALIDATING";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_green_500));
                break;
            case TestCase.STATE_PROCESSING:
                stateCaption = "PROCESSING";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_black));
                break;
            default:
                break;
        }
        // The caption is set on every bind, even when empty, so a recycled row never keeps its
        // previous text.
        holder.stateView.setText(stateCaption);
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder{

        private TextView indexView;

        private TextView nameView;

        private TextView stateView;

        /**
         * The three TextViews are looked up once per holder and reused on every bind.
         */
        public ContentViewHolder(View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.tv_index);
            nameView = itemView.findViewById(R.id.tv_name);
            stateView = itemView.findViewById(R.id.tv_state);
        }
    }
}
