/*
 * Shows a static device table: the fragment inflates a layout holding a WebView and, right after
 * that, builds a small HTML table and loads it as inline data. Each row comes from one formatted
 * string resource filled with a family label and a chip code.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

public class IcInfoFragment extends BaseFragment {
    public static final String TAG = "IcInfoFragment";
    public static final boolean D = true;

    private WebView webView;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read back.
     */
    public static IcInfoFragment newInstance() {
        IcInfoFragment fragment = new IcInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rtk_fragment_static_web, container, false);
        webView = rootView.findViewById(R.id.webview);
        // Runs only after webView is looked up, since loadDeviceInfo writes straight into it.
        loadDeviceInfo();
        return rootView;
    }

    private void loadDeviceInfo() {

        // The item resource is a format string taking two arguments, the label and the code; its
        // result is spliced as-is into the HTML built below.
        String bee1Item = getString(R.string.rtk_td_device_info_item, "Bee1", "RTL8762A");
        String bee2Item = getString(R.string.rtk_td_device_info_item, "Bee2", "RTL8762C");
        String bbProItem = getString(R.string.rtk_td_device_info_item, "BBPro", "RTL8763B");
        String html = "<body><table>"
                + "<tr><th align='left'>IC</th></tr>"
                + bee1Item
                + bee2Item
                + bbProItem
                + "</table></body>";
        webView.loadData(html, "text/html", "utf-8");
    }
}
