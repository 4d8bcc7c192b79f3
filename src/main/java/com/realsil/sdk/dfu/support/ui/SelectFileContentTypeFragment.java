/*
 * A bottom sheet in which the user toggles FileTypeInfo entries and then submits. Submitting turns
 * the selected entries into an int bitmask: each entry sets the bit given by its bit number. The
 * mask goes to OnDialogListener.onSubmit and the sheet closes. Cancelling the sheet calls onCancel
 * instead. Selection lives in each entry's selected flag, which row taps flip and which is read
 * only at submit. The list reaches the adapter either when the views are built or later through
 * setFileTypeInfos.
 */
package com.realsil.sdk.dfu.support.ui;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.support.view.LineItemDecoration;

import java.util.List;

public class SelectFileContentTypeFragment extends BottomSheetDialogFragment {

    public static final String TAG = "SelectFileContentTypeFragment";

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private FileTypeAdapter adapter;
    private List<FileTypeInfo> fileTypes;

    private OnDialogListener dialogListener;

    public interface OnDialogListener {
        void onCancel();

        void onSubmit(int mask);
    }

    /**
     * The list and the listener go into plain fields, not the arguments Bundle, so a fragment
     * recreated by the framework has neither.
     */
    public static SelectFileContentTypeFragment getInstance(Bundle arg, List<FileTypeInfo> fileTypes,
                                                            OnDialogListener listener) {
        SelectFileContentTypeFragment fragment = new SelectFileContentTypeFragment();
        if (arg != null) {
            fragment.setArguments(arg);
        }
        fragment.fileTypes = fileTypes;
        fragment.dialogListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rtk_dfu_dialog_file_content, container, false);
        initViews(view);
        mToolbar.setTitle(R.string.rtk_dfu_title_file_content);
        mToolbar.inflateMenu(R.menu.menu_file_content);
        mToolbar.setOnMenuItemClickListener(this::handleSubmit);
        return view;
    }

    /**
     * Example: selected entries with bit numbers 0 and 16 give a mask of 0x00010001. Java takes
     * the shift distance modulo 32, so a bit number of 32 would set bit 0.
     */
    private boolean handleSubmit(final MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_submit) {
            int mask = 0;
            List<FileTypeInfo> entityList = adapter.getEntityList();
            // A null or empty list still submits, with a mask of 0, and the listener is still
            // called.
            if (entityList != null && entityList.size() > 0) {
                for (FileTypeInfo ftype : entityList) {
                    if (ftype.isSelected()) {
                        mask |= (1 << ftype.getBitNumber());
                    }
                }
            }
            if (dialogListener != null) {
                dialogListener.onSubmit(mask);
            }
            // dismiss does not trigger onCancel, so a submit is never also reported as a cancel.
            dismiss();
        }

        return false;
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
        adapter = new FileTypeAdapter(getContext(), fileTypes);
        adapter.setOnAdapterListener(() -> {

        });
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Runs when the user cancels the sheet, for example with back or a tap outside it. It is not
     * run by the dismiss calls in this class.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        ZLogger.v("onCancel");
        if (dialogListener != null) {
            dialogListener.onCancel();
        }
    }

    /**
     * Before the views exist, only the field changes, and initViews later builds the adapter from
     * it. After that, the new list is also pushed into the live adapter.
     */
    public void setFileTypeInfos(List<FileTypeInfo> fileTypes) {
        this.fileTypes = fileTypes;
        if (adapter != null) {
            adapter.setEntityList(this.fileTypes);
        }
    }

    /**
     * Binds each FileTypeInfo to a row showing its name and a check icon. Tapping a row flips that
     * entry's selected flag.
     */
    private static class FileTypeAdapter extends BaseRecyclerViewAdapter<FileTypeInfo, FileTypeAdapter.FileTypeViewHolder> {

        private OnAdapterListener adapterListener;

        public void setOnAdapterListener(OnAdapterListener listener) {
            this.adapterListener = listener;
        }

        public interface OnAdapterListener {
            void onDataSetChanged();
        }

        public FileTypeAdapter(Context context, List<FileTypeInfo> fileTypes) {
            super(context, fileTypes);

        }

        @Override
        public FileTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileTypeViewHolder(mLayoutInflater.inflate(R.layout.itemview_file_indicator, parent, false));

        }

        @Override
        public void onBindViewHolder(FileTypeViewHolder holder, int position) {
            final FileTypeInfo p = getEntity(position);
            // Bit numbers of 16 and above get a suffix, so an entry named X with bit 17 shows "X
            // (Bank 1)".
            if (p.getBitNumber() >= 16) {
                holder.nameView.setText(p.getName() + " (Bank 1)");
            } else {
                holder.nameView.setText(p.getName());
            }
            if (p.isSelected()) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
                // shift when an entry is toggled.
                holder.statusView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void setEntityList(List<FileTypeInfo> entityList) {
            super.setEntityList(entityList);
        }

        public class FileTypeViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView statusView;

            public FileTypeViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.name);
                statusView = view.findViewById(R.id.status);

                view.setOnClickListener(v -> {
                    toggleSelection(v);
                });
            }

            /**
             * The position is read at tap time. If no entity is found there, the tap does nothing.
             * After the flag flips, the whole list is rebound so the check icon follows the new
             * state.
             */
            private void toggleSelection(View v) {
                int pos = getAdapterPosition();
                FileTypeInfo p = getEntity(pos);
                if (p == null) return;

                if (p.isSelected()) {
                    p.setSelected(false);
                } else {
                    p.setSelected(true);
                }

                notifyDataSetChanged();
            }

        }
    }
}
