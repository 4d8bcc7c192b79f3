/*
 * Fills the tv_content view of rtk_fragment_text with one formatted text built from the
 * android.os.Build fields of the running phone, keeping the inflated view in rootView.
 */
package com.realsil.sdk.support.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

/**
 * Shows the phone: maker, model and Android release.
 */
public class DeviceInfoFragment extends BaseFragment {

    public static DeviceInfoFragment newInstance() {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rtk_fragment_text, container, false);
        TextView contentView = rootView.findViewById(R.id.tv_content);
        // Four values go into rtk_text_phone_info in this order: maker, model, release name and
        // the integer API level. The string's placeholders must follow that order and take an int
        // in fourth place.
        contentView.setText(getString(R.string.rtk_text_phone_info, Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        return rootView;
    }
}
