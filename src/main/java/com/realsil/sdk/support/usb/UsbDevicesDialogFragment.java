/*
 * A dialog listing attached USB devices, optionally limited to a vendor and product id taken from
 * the arguments, from which the user picks one. onCreate reads the filters, onCreateDialog builds
 * the list and the scan button, and each scan asks RtkUsbManager for matching devices and hands
 * them to the adapter. Picking a row cancels the dialog and passes the device to the listener
 * given to the factory.
 */
package com.realsil.sdk.support.usb;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.view.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;

public class UsbDevicesDialogFragment extends DialogFragment {
    public static final String TAG = "UsbDevicesDialogFragment";

    /**
     * Argument keys; an absent key falls back to -1, meaning any.
     */
    public static final String EXTRA_KEY_VENDOR_ID = "vendorId";
    public static final String EXTRA_KEY_PRODUCT_ID = "productId";

    private Button scanButton;
    private UsbDeviceAdapter adapter;

    private int vendorId = RtkUsbManager.VENDOR_NA;
    private int productId = RtkUsbManager.PRODUCT_NA;
    /**
     * Last scan result; it may be null after a scan when the system has no USB service.
     */
    private List<UsbDevice> devices = new ArrayList<>();

    private AlertDialog dialog;
    private OnDeviceSelectedListener listener;

    public static UsbDevicesDialogFragment getInstance(Context context) {
        UsbDevicesDialogFragment fragment = new UsbDevicesDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is kept only in a field, not in the arguments, so a fragment rebuilt by the
     * system has none and selections go unreported.
     */
    public static UsbDevicesDialogFragment getInstance(Bundle args, OnDeviceSelectedListener listener) {
        UsbDevicesDialogFragment fragment = new UsbDevicesDialogFragment();
        if (null != args) {
            fragment.setArguments(args);
        }
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both filters stay -1 and every attached device is listed.
        Bundle args = getArguments();
        if (null != args) {
            vendorId = args.getInt(EXTRA_KEY_VENDOR_ID, RtkUsbManager.VENDOR_NA);
            productId = args.getInt(EXTRA_KEY_PRODUCT_ID, RtkUsbManager.PRODUCT_NA);
        } else {
            vendorId = RtkUsbManager.VENDOR_NA;
            productId = RtkUsbManager.PRODUCT_NA;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Dropping the listener on detach stops later callbacks from reaching the detached host.
        if (listener != null) {
            listener = null;
        }
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.rtksdk_dialog_scanner, null);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        final RecyclerView recyclerView = dialogView.findViewById(R.id.devices_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rtksdk_title_scanner);
        dialog = builder.setView(dialogView).create();
        adapter = new UsbDeviceAdapter(getActivity(), new UsbDeviceAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {
                // no op
            }

            @Override
            public void onItemClick(UsbDevice device) {
                // The dialog is cancelled before the listener runs, so the callback sees it
                // already closing.
                dialog.cancel();
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        scanButton = dialogView.findViewById(R.id.action_scan);
        scanButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                startScan();
            }
        });
        // The first scan runs only on a fresh creation; after a restore, the list stays empty
        // until the scan button is pressed.
        if (savedInstanceState == null) {
            startScan();
        }
        return dialog;
    }

    /**
     * setEntityList copies the list, so clearing devices afterwards leaves the adapter showing the
     * previous result until the new one arrives. A null result from RtkUsbManager shows an empty
     * list and is skipped by the next clear.
     */
    private void startScan() {
        adapter.setEntityList(devices);
        ZLogger.v("Trying to find Gp device...");
        if (devices != null) {
            devices.clear();
        }
        devices = RtkUsbManager.getInstance(getContext()).getDeviceList(vendorId, productId);
        adapter.setEntityList(devices);
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(UsbDevice device);
    }

}
