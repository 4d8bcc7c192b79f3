/*
 * Shows each TestResult as one list row: its 1-based position with the creation time, its message,
 * and a type label. The label is green for success, black for info, orange for warning and red for
 * error. The row views are found once in ContentViewHolder and refilled for each entity in
 * onBindViewHolder.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TestResultAdapter extends BaseRecyclerViewAdapter<TestResult, TestResultAdapter.ContentViewHolder> {
    /**
     * One formatter is shared by all adapters. SimpleDateFormat is not synchronized, so it must
     * only be used on the thread that binds rows.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);

    public TestResultAdapter(Context context, List<TestResult> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(ContentViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.itemview_pressure_test_result, parent,
                false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        TestResult entity = getEntity(position);
        // Position 0 is shown as ">1" followed by the month/day and the time of creation.
        holder.indexView.setText(String.format(Locale.US, ">%d %s",
                (position + 1), dateFormat.format(entity.getCreateDate())));
        holder.messageView.setText(entity.getMessage());

        // There is no default branch, so for any other type the type view keeps the text and color
        // from the entity this recycled row showed before.
        switch (entity.getType()) {
            case TestResult.TYPE_SUCCESS:
                holder.typeView.setText(R.string.test_result_pressure_success);
                holder.typeView.setTextColor(ContextCompat.getColor(mContext,
                        R.color.material_green_500));
                break;
            case TestResult.TYPE_INFO:
                holder.typeView.setText(R.string.test_result_pressure_info);
                holder.typeView.setTextColor(ContextCompat.getColor(mContext,
                        R.color.material_black));
                break;
            case TestResult.TYPE_WARN:
                holder.typeView.setText(R.string.test_result_pressure_warning);
                holder.typeView.setTextColor(ContextCompat.getColor(mContext,
                        R.color.material_orange_500));
                break;
            case TestResult.TYPE_ERROR:
                holder.typeView.setText(R.string.test_result_pressure_error);
                holder.typeView.setTextColor(ContextCompat.getColor(mContext,
                        R.color.material_red_500));
                break;
        }
    }

    /**
     * Holds the three text views of one row, so binding does not look them up again.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        private TextView indexView;
        private TextView typeView;
        private TextView messageView;

        public ContentViewHolder(View itemView) {
            super(itemView);

            indexView = itemView.findViewById(R.id.tv_index);
            typeView = itemView.findViewById(R.id.tv_type);
            messageView = itemView.findViewById(R.id.tv_message);
        }
    }
}
