/*
 * Shows the string array R.array.rtk_dependences_library as one text in the tv_content view of the
 * shared rtk_fragment_text layout, keeping the inflated view in rootView.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

/**
 * Lists the libraries the SDK screens depend on, one a line.
 */
public class DependenceFragment extends BaseFragment {

    public static DependenceFragment newInstance() {
        DependenceFragment fragment = new DependenceFragment();
        // An empty arguments bundle makes getArguments() return a bundle instead of null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rtk_fragment_text, container, false);
        TextView contentView = rootView.findViewById(R.id.tv_content);
        // Entries are joined with newlines, e.g. ["a", "b"] becomes "a\nb"; an empty array leaves
        // the text empty.
        contentView.setText(TextUtils.join("\n", getResources().getStringArray(R.array.rtk_dependences_library)));
        return rootView;
    }
}
