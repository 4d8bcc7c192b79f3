/*
 * Presents a dialog listing nearby Bluetooth devices found by a ScannerPresenter, which is built
 * from optional ScannerParams in the fragment arguments. onCreate creates the presenter.
 * onCreateDialog then builds the list and adapter, calls init and starts the first scan. The
 * presenter's callback feeds each found device into the adapter on the UI thread. Tapping a device
 * stops scanning, cancels the dialog and reports the device to the listener, and onDestroyView
 * releases the presenter.
 */
package com.realsil.sdk.support.scanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.support.R;

public class ScannerDialogFragment extends DialogFragment {
	public static final String TAG = "ScannerDialogFragment";
	/**
	 * Argument key under which onCreate reads a ScannerParams parcelable.
	 */
	public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";

	private ScannerPresenter scannerPresenter;
	private OnDeviceSelectedListener deviceSelectedListener;
	private AlertDialog alertDialog;
	private Button scanButton;
	private ScannerDeviceAdapter deviceAdapter;

	public interface OnDeviceSelectedListener {
		void onDeviceSelected(ExtendedBluetoothDevice device);
	}

	//Create instance
	public static ScannerDialogFragment getInstance(Context context) {
		// The context argument is not used; with empty arguments the presenter receives null
		// ScannerParams.
		ScannerDialogFragment fragment = new ScannerDialogFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	//Create instance
	public static ScannerDialogFragment getInstance(Bundle bundle, OnDeviceSelectedListener listener){
		ScannerDialogFragment fragment = new ScannerDialogFragment();

		if(bundle != null){
			fragment.setArguments(bundle);
		}

		// The listener lives only in this field, not in the arguments, so an instance the
		// framework recreates from its arguments starts without one.
		fragment.deviceSelectedListener = listener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScannerParams scannerParams = null;
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			scannerParams = bundle.getParcelable(EXTRA_KEY_SCAN_PARAMS);
		}
		// Created here because onCreateDialog, which runs later, calls init and starts scanning on
		// it. Null params are passed through unchanged.
		scannerPresenter = new ScannerPresenter(getContext(), scannerParams, scannerCallback);
	}

	@Override
	public void onDestroyView() {
		// Releases the presenter when the dialog's view is torn down.
		if (scannerPresenter != null)
			scannerPresenter.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Dropping the listener on detach keeps later selections from reaching a host that is
		// gone.
		if (deviceSelectedListener != null)
			deviceSelectedListener = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = LayoutInflater.from(this.getActivity()).inflate(R.layout.rtksdk_dialog_scanner, null);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		RecyclerView recyclerView = rootView.findViewById(R.id.devices_list);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
		dialog.setTitle(R.string.rtksdk_title_scanner);

		this.alertDialog = dialog.setView(rootView).create();

		deviceAdapter = new ScannerDeviceAdapter(getActivity(), new ScannerDeviceAdapter.OnAdapterListener() {
			@Override
			public void onDataSetChanged() {

			}

			@Override
			public void onItemClick(ExtendedBluetoothDevice device) {
				// A stop is requested before the dialog closes and before the listener is told.
				scannerPresenter.scanDevice(false);
				alertDialog.cancel();

				if (deviceSelectedListener != null) {
					deviceSelectedListener.onDeviceSelected(device);
				}
			}
		});
		recyclerView.setAdapter(deviceAdapter);
		scanButton = rootView.findViewById(R.id.action_scan);
		scanButton.setOnClickListener(view -> onScanClick(view));

		// init must run before the first scan below.
		scannerPresenter.init();

		// trigger scanning when no savedInstanceState
		if (savedInstanceState == null) {
			// A dialog restored from saved state does not rescan on its own; the user presses the
			// scan button instead.
			startScan();
		}

		return this.alertDialog;
	}

	private ScannerCallback scannerCallback = new ScannerCallback() {
		@Override
		public void onNewDevice(ExtendedBluetoothDevice device) {
			super.onNewDevice(device);
			if(getActivity() != null) {
				// Adapter changes are posted to the UI thread and skipped once the fragment has no
				// activity.
				getActivity().runOnUiThread(() -> appendDevice(device));
			}
		}

		private void appendDevice(ExtendedBluetoothDevice device) {
			ScannerDialogFragment.this.deviceAdapter.appendEntity(device);
		}

		@Override
		public void onScanStateChanged(int state) {
			super.onScanStateChanged(state);
			// The button reads as cancel while scanning and as scan otherwise.
			if (state == ScannerPresenter.STATE_SCANNING) {
				scanButton.setText(R.string.rtksdk_action_cancel);
			} else {
				scanButton.setText(R.string.rtksdk_action_scan);
			}
		}
	};

	private void onScanClick(View v) {
		int id = v.getId();
		if (id == R.id.action_scan) {
			// While a scan runs, the button closes the whole dialog; when idle, it starts a fresh
			// scan.
			if (scannerPresenter.isScanning()) {
				alertDialog.cancel();
			} else {
				startScan();
			}
		}
	}

	//start scanner
	private void startScan() {
		// The label switches at once rather than waiting for the state callback.
		scanButton.setText(R.string.rtksdk_action_cancel);
		// Resets the list to the paired devices, dropping earlier results, before scanning again.
		deviceAdapter.setEntityList(scannerPresenter.getPairedDevices());

		scannerPresenter.scanDevice(true);
	}
}
