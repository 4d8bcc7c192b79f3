/*
 * Shows each automated test case as one list row with its 1-based position, its name and a colored
 * state label. onCreateViewHolder inflates the row layout and keeps its three text views in a
 * ContentViewHolder. onBindViewHolder then fills those views from the case at that position,
 * turning the case's numeric state into a label and a color. The case list, inflater and context
 * come from the base adapter.
 */
package com.realsil.sdk.dfu.quality.automator;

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

public class TestResultAdapter extends BaseRecyclerViewAdapter<AutomatorCase, TestResultAdapter.ContentViewHolder> {

    public TestResultAdapter(Context context, List<AutomatorCase> entityList) {
        super(context, entityList);
    }

    @Override
    public void onViewRecycled(ContentViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(mLayoutInflater.inflate(R.layout.itemview_automator_case, parent, false));
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        AutomatorCase automatorCase = getEntity(position);
        // Rows are numbered from 1, so position 0 shows "1".
        holder.indexView.setText(String.valueOf(position + 1));
        holder.nameView.setText(automatorCase.getName());
        // Starts empty, so a state outside the switch leaves the label blank. That path also skips
        // setTextColor, so a recycled holder keeps the color of the row it showed before.
        String stateString = "";
        // Maps the numeric case state to its label and text color; VALIDATING and PASS share
        // green.
        switch (automatorCase.getState()) {
            case TestCase.STATE_INIT:
                stateString = "PENDING";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_black));
                break;
            case TestCase.STATE_PROCESSING:
                stateString = "PROCESSING";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_black));
                break;
            case TestCase.STATE_VALIDATING:
                stateString = "VALIDATING";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_green_500));
                break;
            case TestCase.STATE_PASS:
                stateString = "PASS";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_green_500));
                break;
            case TestCase.STATE_FAIL:
                stateString = "FAIL";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_red_500));
                break;
            // STATE_EXCEPTION is shown as "NT" in orange, kept apart from FAIL in red.
            case TestCase.STATE_EXCEPTION:
                stateString = "NT";
                holder.stateView.setTextColor(ContextCompat.getColor(mContext, R.color.material_orange_500));
                break;
            default:
                break;
        }
        holder.stateView.setText(stateString);
    }

    /**
     * Looks up the row's index, name and state views once per inflated row, so binding does not
     * search for them again.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        private TextView indexView;
        private TextView nameView;
        private TextView stateView;

        public ContentViewHolder(View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.tv_index);
            nameView = itemView.findViewById(R.id.tv_name);
            stateView = itemView.findViewById(R.id.tv_state);
        }
    }
}
