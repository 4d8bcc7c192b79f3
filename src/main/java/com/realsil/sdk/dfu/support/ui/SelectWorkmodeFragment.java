/*
 * A bottom sheet that lists OtaModeInfo work modes by their display names. Tapping a row passes
 * the mode from the row's view holder to the adapter listener and then to onWorkModeSelected. That
 * method reports the mode through OnDialogListener.onListViewItemClick and closes the sheet.
 * Cancelling the sheet reports onCancel instead. The modes and the listener come from getInstance
 * and are kept in fields.
 */
package com.realsil.sdk.dfu.support.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.view.LineItemDecoration;

import java.util.List;

public class SelectWorkmodeFragment extends BottomSheetDialogFragment {

    public static final String TAG = "SelectWorkmodeFragment";

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private WorkModeAdapter adapter;
    private List<OtaModeInfo> workModes;
    private OnDialogListener dialogListener;

    private BottomSheetBehavior<View> bottomSheetBehavior;
    /**
     * Once registered on a behaviour, this callback snaps the sheet back to collapsed whenever a
     * drag starts. It reads the bottomSheetBehavior field, so that field must be set before any
     * state change arrives.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    public interface OnDialogListener {
        void onCancel();

        void onListViewItemClick(OtaModeInfo otaModeInfo);
    }

    /**
     * The modes and the listener go into plain fields, not the arguments Bundle, so a fragment
     * recreated by the framework has neither.
     */
    public static SelectWorkmodeFragment getInstance(Bundle arg, List<OtaModeInfo> workModes,
                                                     OnDialogListener listener) {
        SelectWorkmodeFragment fragment = new SelectWorkmodeFragment();
        if (arg != null) {
            fragment.setArguments(arg);
        }
        fragment.workModes = workModes;
        fragment.dialogListener = listener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rtk_dfu_dialog_work_mode, container, false);
        initViews(view);
        mToolbar.setTitle(R.string.rtk_dfu_title_work_mode);
        return view;
    }

    private void initViews(View view) {
        mToolbar = view.findViewById(R.id.toolbar_actionbar);
        mRecyclerView = view.findViewById(R.id.listview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new LineItemDecoration(getContext(),
                LineItemDecoration.VERTICAL_LIST, 8));
        adapter = new WorkModeAdapter(getContext(), workModes);
        // Row taps reach onWorkModeSelected through this adapter listener, which is the only way a
        // selection leaves the list.
        adapter.setOnAdapterListener(this::onWorkModeSelected);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * A null mode or a missing listener skips the report, but the sheet still closes. dismiss does
     * not trigger onCancel, so a selection is never also reported as a cancel.
     */
    private void onWorkModeSelected(OtaModeInfo otaModeInfo) {
        if (otaModeInfo != null && dialogListener != null) {
            dialogListener.onListViewItemClick(otaModeInfo);
        }

        dismiss();
    }

    /**
     * Runs when the user cancels the sheet, not after a row tap, because the tap path closes the
     * sheet with dismiss.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        ZLogger.v("onCancel");
        if (dialogListener != null) {
            dialogListener.onCancel();
        }
    }

    private static class WorkModeAdapter extends BaseRecyclerViewAdapter<OtaModeInfo, WorkModeAdapter.WorkModeViewHolder> {

        private OnAdapterListener adapterListener;

        public void setOnAdapterListener(OnAdapterListener listener) {
            this.adapterListener = listener;
        }

        public interface OnAdapterListener {
            void onItemClick(OtaModeInfo item);
        }

        public WorkModeAdapter(Context context, List<OtaModeInfo> workModes) {
            super(context, workModes);

        }

        @Override
        public WorkModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WorkModeViewHolder(mLayoutInflater.inflate(R.layout.itemview_work_mode, parent, false));

        }

        @Override
        public void onBindViewHolder(WorkModeViewHolder holder, int position) {
            final OtaModeInfo p = getEntity(position);

            // The label comes from a string resource chosen by DfuHelperImpl for the mode's
            // work-mode value, rather than from the model object.
            String workModeStr = mContext.getString(DfuHelperImpl.getWorkModeNameResId(p.getWorkmode()));
            holder.nameView.setText(workModeStr);
        }

        public class WorkModeViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;

            public WorkModeViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.name);

                view.setOnClickListener(v -> {
                    handleItemClick(v);
                });
            }

            /**
             * The position is read at tap time. A null entity is ignored. No selection state is
             * stored: each tap reports its mode straight to the adapter listener.
             */
            private void handleItemClick(View v) {
                int pos = getAdapterPosition();
                OtaModeInfo p = getEntity(pos);
                if (p == null) return;

                if (adapterListener != null) {
                    adapterListener.onItemClick(p);
                }
            }

        }
    }
}
