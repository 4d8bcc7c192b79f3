/*
 * Hosts a full-screen device scanner: a pull-to-refresh list of bonded and found Bluetooth devices
 * fed by a ScannerPresenter. onCreateView builds the views and adapter, then creates and inits the
 * presenter. It shows the local Bluetooth address only when no ScannerParams were supplied. Each
 * onResume asks for Bluetooth to be enabled if it is off, then restarts scanning, and a pull
 * gesture triggers the same restart. Presenter callbacks are posted to the UI thread to append
 * devices, drive the refresh spinner and reload the paired list. A tapped device stops scanning
 * and goes to the listener given to setListener.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.dfu.support.view.LineItemDecoration;

public class ScannerFragment extends BaseFragment {
    /**
     * Gates debug logging in this fragment.
     */
    public static final boolean D = true;
    public static final String TAG = "ScannerFragment";

    /**
     * Argument key for the ScannerParams parcelable read in onCreateView.
     */
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";
    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_DEVICE = "device";

    private OnDeviceSelectedListener deviceSelectedListener;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True when the arguments carried no ScannerParams; it decides whether the local Bluetooth
     * address is shown.
     */
    private boolean paramsMissing;

    private TextView bluetoothAddressView;
    private ScannerDeviceAdapter deviceAdapter;
    private ScannerPresenter scannerPresenter;

    //Create instance
    public static ScannerFragment newInstance() {
        // With empty arguments the presenter gets null ScannerParams and the address view is
        // shown.
        ScannerFragment fragment = new ScannerFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        ScannerParams scannerParams = null;

        if (bundle != null) {
            scannerParams = bundle.getParcelable(ScannerFragment.EXTRA_KEY_SCAN_PARAMS);
            bundle.getString(ScannerFragment.EXTRA_KEY_TITLE);
        }
        paramsMissing = (scannerParams == null);

        rootView = inflater.inflate(R.layout.rtk_fragment_scanner, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        bluetoothAddressView = rootView.findViewById(R.id.tv_device_bluetooth_address);
        mRecyclerView = rootView.findViewById(R.id.devices_list);


        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorAccent);
        // A pull gesture restarts scanning, resetting the list to the paired devices first.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startScan();
            }
        });

        setupRecyclerView();

        // Initialize the scannerPresenter; one left by an earlier view is released first.
        if (scannerPresenter != null) {
            scannerPresenter.onDestroy();
        }
        scannerPresenter = new ScannerPresenter(getContext(), scannerParams, scannerCallback);

        // Without Bluetooth support only a warning dialog appears; setup still continues.
        if (!scannerPresenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                    .setMessage("This device do not support Bluetooth");
            alertDialog.create().show();
        }
        if (paramsMissing) {
            // The address is read through the presenter's Bluetooth adapter, so this must run
            // after the presenter is created.
            bluetoothAddressView.setText(getString(R.string.rtksdk_device_bluetooth_address,
                    BluetoothHelper.getBluetoothAddress(getContext(), scannerPresenter.getBluetoothAdapter())));
            bluetoothAddressView.setVisibility(View.VISIBLE);
        } else {
            bluetoothAddressView.setVisibility(View.GONE);
        }

        // init runs once for each created view, after any earlier presenter has been replaced.
        scannerPresenter.init();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the system to turn Bluetooth on, with the answer returned under
        // REQUEST_CODE_ENABLE_BT. Scanning then restarts on every resume, whatever the answer.
        if (scannerPresenter.isBluetoothSupported() && !scannerPresenter.isBluetoothEnabled()) {
            if (D) ZLogger.d("start bluetooth");
            Intent startBlueTooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(startBlueTooth, BaseActivity.REQUEST_CODE_ENABLE_BT);
        }

        //start scan
        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is created in onCreateView; the last one is released here.
        scannerPresenter.onDestroy();
    }

    // scan callbacks, forwarded to the UI thread
    private ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            // Callbacks arriving after the fragment has lost its activity are dropped.
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.appendEntity(device);
                }
            });
        }

        @Override
        public void onScanStateChanged(final int state) {
            super.onScanStateChanged(state);

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner shows exactly while the presenter reports STATE_SCANNING.
                        swipeRefreshLayout.setRefreshing(state == ScannerPresenter.STATE_SCANNING);
                    }
                });
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An auto-scan trigger reloads the paired devices, which clears the
                        // devices found so far.
                        deviceAdapter.setEntityList(scannerPresenter.getPairedDevices());
                    }
                });
            }
        }
    };


    private void setupRecyclerView() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // Adds a divider between rows.
        mRecyclerView.addItemDecoration(
                new LineItemDecoration(getContext(),
                        LineItemDecoration.VERTICAL_LIST, 8));

        deviceAdapter = new ScannerDeviceAdapter(getContext(), new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {
            }

            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                // Nothing is closed here. The scan is asked to stop, and the listener, if one is
                // set, receives the device.
                scannerPresenter.scanDevice(false);

                if (deviceSelectedListener != null) {
                    deviceSelectedListener.onDeviceSelected(device);
                }
            }
        });
        mRecyclerView.setAdapter(deviceAdapter);
    }

    //start scanner
    public synchronized void startScan() {
        // Reloads the list with the paired devices, clearing earlier results, then requests a new
        // scan. Synchronized on this fragment, so calls from onResume and the refresh gesture run
        // one at a time.
        deviceAdapter.setEntityList(scannerPresenter.getPairedDevices());
        scannerPresenter.scanDevice(true);
    }

    /**
     * The listener is held only in this field, so a recreated fragment needs it set again.
     */
    public void setListener(OnDeviceSelectedListener listener) {
        this.deviceSelectedListener = listener;
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice device);
    }
}
