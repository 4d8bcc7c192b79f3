package com.realsil.sdk.support.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

/**
 * Full-screen device picker hosting ScannerFragment. Start it for result (request 36) with the
 * ScannerParams in "scannerParams"; the picked device comes back in "device" (BluetoothDevice) and
 * its advertisement in "scanRecord" (byte[], null for a paired device not seen in the scan).
 */
public class ScannerActivity extends BaseActivity {
    /**
     * The same key as the fragment's, so the caller's params pass straight through.
     */
    public static final String EXTRA_KEY_SCAN_PARAMS = ScannerFragment.EXTRA_KEY_SCAN_PARAMS;
    /**
     * Boolean extra the callers pass (false); the filters themselves come from the ScannerParams.
     */
    public static final String EXTRA_KEY_SCAN_FILTER = "SCAN_FILTER";
    public static final String EXTRA_KEY_DEVICE = ScannerFragment.EXTRA_KEY_DEVICE;
    public static final String EXTRA_KEY_SCAN_RECORD = "scanRecord";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.rtksdk_title_scanner);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Leaving this way sets no result. The caller gets RESULT_CANCELED, which BaseActivity
        // ignores.
        toolbar.setNavigationOnClickListener(v -> finish());

        // After a recreation the fragment manager restores the fragment under its tag. Adding a
        // new one would stack a duplicate.
        ScannerFragment fragment = (ScannerFragment) getSupportFragmentManager()
                .findFragmentByTag(ScannerFragment.TAG);
        if (fragment == null) {
            fragment = ScannerFragment.newInstance();
            // Null when the caller passed no params.
            ScannerParams params = getIntent().getParcelableExtra(EXTRA_KEY_SCAN_PARAMS);
            fragment.getArguments().putParcelable(ScannerFragment.EXTRA_KEY_SCAN_PARAMS, params);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, fragment, ScannerFragment.TAG)
                    .commit();
        }
        // The listener is not saved with the fragment, so it is set again after a recreation.
        fragment.setListener(this::onDeviceSelected);
    }

    private void onDeviceSelected(ExtendedBluetoothDevice device) {
        Intent data = new Intent();
        // Both extras use the keys that BaseActivity.onActivityResult reads back.
        data.putExtra(EXTRA_KEY_DEVICE, device.device);
        data.putExtra(EXTRA_KEY_SCAN_RECORD, device.scanRecord);
        setResult(RESULT_OK, data);
        // Called after setResult, so the caller receives the data.
        finish();
    }
}
