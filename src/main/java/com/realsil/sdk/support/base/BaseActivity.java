/*
 * Gives SDK screens shared UI helpers that subclasses customize through overridable hooks:
 * getRequestPermissions, onPermissionsGranted, onBtScannerCallback, onProgressBarTimeout and
 * isBackpressInterrupted. One progress dialog and one timeout Runnable are kept per activity, and
 * every show or cancel first removes the pending timeout, so at most one timeout is queued.
 * Permission requests end in onPermissionsGranted, either at once or from
 * onRequestPermissionsResult, and a scanner result reaches onBtScannerCallback through
 * onActivityResult.
 */
package com.realsil.sdk.support.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.scanner.ScannerActivity;

import java.util.ArrayList;

/**
 * Base of the SDK screens: toasts, a modal progress bar with an optional timeout, the
 * enable-Bluetooth request (35), runtime permissions and the result of ScannerActivity (36).
 */
public abstract class BaseActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_ENABLE_BT = 35;
    public static final int REQUEST_CODE_SCANNER = 36;
    /**
     * onRequestPermissionsResult reacts only to this code and ignores results carrying any other.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 37;

    private Toast toast;
    private AlertDialog progressDialog;
    /**
     * Bound to the main looper, so the timeout callback runs on the UI thread, where the dialog
     * may be touched.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is required: removeCallbacks matches by reference, so a fresh
     * lambda per call could never be cancelled.
     */
    private final Runnable timeoutRunnable = this::onProgressBarTimeout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so a queued timeout and a showing dialog do not outlive the
        // activity.
        cancelProgressBar();
        super.onDestroy();
    }

    /**
     * A single toast is reused, so a new text replaces the one shown.
     */
    public void showShortToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public void showShortToast(int resId) {
        showShortToast(getString(resId));
    }

    public void showProgressBar(int resId) {
        showProgressBar(getString(resId));
    }

    public void showProgressBar(String message) {
        showProgressBar(message, 0);
    }

    /**
     * Shows a modal progress dialog. With timeoutMs &gt; 0, onProgressBarTimeout runs when the
     * dialog is still up after that time.
     */
    public void showProgressBar(String message, long timeoutMs) {
        // Clearing first makes each call replace the timeout rather than add one:
        // showProgressBar("a", 5000) then showProgressBar("b", 0) leaves no timeout queued.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        // The dialog is built once and reused; later calls only change its message.
        if (progressDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.rtk_progress_bar, null);
            progressDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        }
        // A finishing activity gets no dialog shown, though its message and timeout are still set
        // below.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
        TextView messageView = progressDialog.findViewById(R.id.message);
        // Null when the dialog was never shown, for example on a finishing activity, so the text
        // is then skipped.
        if (messageView != null) {
            messageView.setText(message);
        }
        if (timeoutMs > 0) {
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
        }
    }

    public void cancelProgressBar() {
        // Also clearing the timer keeps an old timeout from dismissing a dialog shown again later.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called when the progress bar outlived its timeout. Dismisses it.
     */
    public void onProgressBarTimeout() {
        ZLogger.d("onProgressBarTimeout");
        cancelProgressBar();
    }

    public void redirect2EnableBT() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BT);
    }

    /**
     * The permissions requestPermissions asks for. None by default.
     */
    public ArrayList<String> getRequestPermissions() {
        return new ArrayList<>();
    }

    /**
     * Asks for those of getRequestPermissions that are not granted yet; onPermissionsGranted runs
     * once all are granted.
     */
    public void requestPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        // Only permissions not yet granted are requested; when all are granted, or none are
        // listed, onPermissionsGranted runs at once without a system prompt.
        for (String permission : getRequestPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    public void onPermissionsGranted() {
        ZLogger.v("onPermissionsGranted");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        // The first denied permission logs and returns, so onPermissionsGranted never runs for a
        // partly denied request.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                ZLogger.w("permission denied: " + permissions[i]);
                return;
            }
        }
        onPermissionsGranted();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scanner result with data is handled; every other result goes to super
        // alone.
        if (requestCode == REQUEST_CODE_SCANNER && resultCode == RESULT_OK && data != null) {
            BluetoothDevice device = data.getParcelableExtra(ScannerActivity.EXTRA_KEY_DEVICE);
            // A result without a device extra is dropped without calling the hook.
            if (device != null) {
                onBtScannerCallback(device,
                        SpecScanRecord.parse(data.getByteArrayExtra(ScannerActivity.EXTRA_KEY_SCAN_RECORD)));
            }
        }
    }

    /**
     * The device picked in ScannerActivity (request 36) and its advertisement.
     */
    public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord record) {
        ZLogger.v("onBtScannerCallback: " + device);
    }

    /**
     * True to keep the screen on back press.
     */
    public boolean isBackpressInterrupted() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // A subclass returning true swallows the back press and the activity stays open.
        if (!isBackpressInterrupted()) {
            super.onBackPressed();
        }
    }
}
