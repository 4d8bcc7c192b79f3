/*
 * Drives the support module's screens through Robolectric, each test opening one screen or dialog
 * the way an app would and asserting what it shows and returns. HostActivity stands in for an app
 * screen: it starts the scanner, receives its result and hosts the fragments and dialogs. The
 * static helpers build that host, drain the main looper and lay views out so RecyclerView rows
 * exist. Tests that touch RtkUsbManager clear its static instance first, so its state never leaks
 * between tests.
 */
package com.realsil.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.file.RxFiles;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.ui.DependenceFragment;
import com.realsil.sdk.support.ui.DeviceInfoFragment;
import com.realsil.sdk.support.ui.LocalActivity;
import com.realsil.sdk.support.ui.TimeoutDialog;
import com.realsil.sdk.support.usb.RtkUsbManager;
import com.realsil.sdk.support.usb.UsbDevicesDialogFragment;
import com.realsil.sdk.support.utilities.ThroughputManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.TestObserver;

/**
 * The shared screens and dialogs of com.realsil.sdk.support, each opened through its own entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

    /** A screen of the SDK: the caller of the scanner and the host of the dialogs. */
    public static class HostActivity extends BaseActivity {
        /**
         * Holds the device and scan record of each onBtScannerCallback call, in order, so a test
         * can check what reached the caller and how often.
         */
        final List<Object[]> picked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in place before any layout is inflated.
            setTheme(R.style.RtkAppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onBtScannerCallback(BluetoothDevice device, SpecScanRecord record) {
            // The base class runs first. The entry is only recorded after it returns.
            super.onBtScannerCallback(device, record);
            picked.add(new Object[]{device, record});
        }
    }

    private static HostActivity host() {
        // setup() takes the activity through create, start and resume, so its views and fragment
        // manager are ready to use.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static void idle() {
        // Runs everything queued on the main looper up to now, such as adapter updates posted from
        // a scan callback or a fragment transaction started by show().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without this. A fixed 480x800 size is
        // enough to hold the few rows these tests check.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void scannerListsAFoundLeDeviceAndReturnsItToTheCaller() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner is only expected to start an LE scan, and so register a callback on the
        // shadow scanner, when the adapter reports itself enabled.
        shadowOf(adapter).setEnabled(true);
        HostActivity host = host();
        Intent request = new Intent(host, ScannerActivity.class)
                .putExtra("scannerParams", new ScannerParams(17))
                .putExtra("SCAN_FILTER", false);
        host.startActivityForResult(request, 36);
        // The host's intent is captured and then used to build the scanner, so the scanner sees
        // exactly the extras the host put in.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started).setup().get();
        RecyclerView list = scanner.findViewById(R.id.devices_list);
        layout(list);
        // nothing found yet: the "available devices" header and the empty row
        assertEquals(2, list.getAdapter().getItemCount());
        // The row after the header is the empty-list row, which has no name view.
        assertEquals(null, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textview_name));

        BluetoothDevice device = adapter.getRemoteDevice("00:E0:4C:11:22:33");
        shadowOf(device).setName("Bee2");
        byte[] adv = {0x05, 0x09, 'B', 'e', 'e', '2', 0x03, 0x03, 0x12, 0x18};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, 0);
        // Each callback the scanner registered gets the result, the way the stack would deliver
        // one advertisement.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();

        // Laid out again so the holders are rebound to the updated adapter. The count stays 2
        // because the device row replaces the empty row.
        layout(list);
        // row 0 is the "available devices" header, row 1 the device
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bee2", ((TextView) row.findViewById(R.id.textview_name)).getText().toString());
        row.performClick();

        assertTrue(scanner.isFinishing());
        ShadowActivity shadowScanner = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadowScanner.getResultCode());
        // Passes the scanner's result back to the host's onActivityResult. The asserts below
        // expect BaseActivity to turn it into exactly one onBtScannerCallback call with the same
        // device and a record carrying the advertised name.
        shadowOf(host).receiveResult(started, shadowScanner.getResultCode(), shadowScanner.getResultIntent());
        assertEquals(1, host.picked.size());
        assertEquals(device, host.picked.get(0)[0]);
        assertEquals("Bee2", ((SpecScanRecord) host.picked.get(0)[1]).getDeviceName());
    }

    @Test
    public void usbDialogListsOnlyTheDevicesThatPassTheFilter() {
        // Cleared so RtkUsbManager is created anew, against the UsbManager prepared below.
        ReflectionHelpers.setStaticField(RtkUsbManager.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice dongle = usbDevice("/dev/bus/usb/001/002", 0x0BDA, 0x8773);
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle, true);
        // Three devices cover the filter: one matches both IDs, one has the same vendor but
        // another product, and one has another vendor but the same product. Only the first may be
        // listed, so a match needs both IDs.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x0BDA, 0x0001), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 0x046D, 0x8773), true);

        HostActivity host = host();
        Bundle args = new Bundle();
        args.putInt(UsbDevicesDialogFragment.EXTRA_KEY_VENDOR_ID, 0x0BDA);
        args.putInt(UsbDevicesDialogFragment.EXTRA_KEY_PRODUCT_ID, 0x8773);
        List<UsbDevice> selected = new ArrayList<>();
        // selected::add is the pick listener, so after the click the list holds exactly the device
        // of the clicked row.
        UsbDevicesDialogFragment.getInstance(args, selected::add)
                .show(host.getSupportFragmentManager(), UsbDevicesDialogFragment.TAG);
        idle();

        UsbDevicesDialogFragment dialog = (UsbDevicesDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(UsbDevicesDialogFragment.TAG);
        RecyclerView list = dialog.getDialog().findViewById(R.id.devices_list);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, selected.size());
        assertEquals(dongle.getDeviceName(), selected.get(0).getDeviceName());
    }

    @Test
    public void usbDialogScansAgainWithoutTheUsbService() {
        ReflectionHelpers.setStaticField(RtkUsbManager.class, "instance", null);
        // With the USB system service removed from the application's base context, the manager has
        // no service to query.
        ShadowContextImpl base = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        base.removeSystemService(Context.USB_SERVICE);
        HostActivity host = host();
        UsbDevicesDialogFragment.getInstance(new Bundle(), device -> { })
                .show(host.getSupportFragmentManager(), UsbDevicesDialogFragment.TAG);
        idle();
        UsbDevicesDialogFragment dialog = (UsbDevicesDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(UsbDevicesDialogFragment.TAG);

        // A rescan without the service must neither throw nor list anything.
        dialog.getDialog().findViewById(R.id.action_scan).performClick();
        RecyclerView list = dialog.getDialog().findViewById(R.id.devices_list);
        assertEquals(0, list.getAdapter().getItemCount());
        // Cleared again so no later test reuses a manager built without the service.
        ReflectionHelpers.setStaticField(RtkUsbManager.class, "instance", null);
    }

    @Test
    public void nanosecondDurationsFromOneThousandShowInMicroseconds() {
        // Below 1000 the value stays in nanoseconds as a whole number. At 1500 it is divided by
        // 1000 and shown with two decimals, giving 1.50.
        assertEquals("999 nsec", ThroughputManager.formatedDurationNano(999));
        assertEquals("1.50 usec", ThroughputManager.formatedDurationNano(1500));
    }

    private static UsbDevice usbDevice(String name, int vendorId, int productId) {
        // The platform builder is called with no configurations and no interface flags set. Only
        // the name, vendor ID and product ID matter to the dialog's filter.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Realtek", "Dongle", "1.0",
                new UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "serial";
            }
        });
    }

    /** The system chooser resolves, so RxFiles opens it; returns the started request. */
    private static Intent requestFile(HostActivity host, TestObserver<String>[] observer) {
        // The resolve entry only takes effect if this intent matches the one RxFiles queries, by
        // action, type and category. If RxFiles changes that intent, the lookup fails and the test
        // takes the fallback path instead.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.documentsui";
        info.activityInfo.name = "Picker";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(chooser, info);
        // The observer is handed out through the one-element array because the method already
        // returns the started intent.
        observer[0] = new RxFiles(host).request().test();
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    @Test
    public void rxFilesEmitsThePathOfAPickedFileAndCompletesEmptyOnCancel() throws Exception {
        HostActivity host = host();
        File file = File.createTempFile("image", ".bin");
        @SuppressWarnings("unchecked") TestObserver<String>[] observer = new TestObserver[1];

        Intent started = requestFile(host, observer);
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // The picked file comes back as a file URI, and the stream is expected to emit its plain
        // path, then complete.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        observer[0].assertValue(file.getPath()).assertComplete();

        // A second request replaces observer[0], so the next assert checks only that request. A
        // cancel must complete with no value.
        started = requestFile(host, observer);
        shadowOf(host).receiveResult(started, Activity.RESULT_CANCELED, null);
        observer[0].assertNoValues().assertComplete();
    }

    @Test
    public void withoutAChooserRxFilesOffersTheFileBrowsersInTheOrderOfTheirActions() {
        HostActivity host = host();
        String[] actions = host.getResources().getStringArray(R.array.rtk_app_file_browser_action);
        // Only the intent for the first browser action resolves. There is no resolve entry for
        // ACTION_GET_CONTENT, so RxFiles has to fall back to the dialog.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(actions[0]));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(market, info);

        TestObserver<String> observer = new RxFiles(host).request().test();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        // The dialog lists every configured action, not only the one that resolves.
        assertEquals(actions.length, list.getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK without choosing a row is expected to start the first action's intent.
        assertEquals(market.getData(), shadowOf(host).getNextStartedActivity().getData());
        // Opening a file browser picks no file, so the stream neither emits nor ends.
        observer.assertNoValues().assertNotComplete();
    }

    @Test
    public void localActivityShowsDeviceInfoByDefaultAndTheLibrariesForItsAction() {
        Context context = RuntimeEnvironment.getApplication();
        // An intent with no action is expected to select the device information page.
        LocalActivity info = Robolectric.buildActivity(LocalActivity.class,
                new Intent(context, LocalActivity.class)).setup().get();
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof DeviceInfoFragment);
        assertEquals(context.getString(R.string.rtk_title_device_info),
                ((Toolbar) info.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        assertTrue(((TextView) info.findViewById(R.id.tv_content)).getText().toString()
                .contains(android.os.Build.MODEL));

        LocalActivity libs = Robolectric.buildActivity(LocalActivity.class,
                new Intent("rtk.action.local.DEPENDENCE_INFO")).setup().get();
        assertTrue(libs.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof DependenceFragment);
        assertEquals(context.getString(R.string.rtk_title_dependences_library),
                ((Toolbar) libs.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        assertTrue(((TextView) libs.findViewById(R.id.tv_content)).getText().toString().contains("rxjava"));
    }

    @Test
    public void timeoutDialogCountsDownInSecondsAndEnablesOkAtTheEnd() {
        TimeoutDialog dialog = new TimeoutDialog(host());
        // The first argument is a format string whose %d receives the seconds left. The second
        // replaces it once time runs out.
        dialog.setMessage("Wait %d s", "Done");
        dialog.show();
        TextView message = dialog.findViewById(R.id.message);
        Button ok = dialog.findViewById(R.id.button_positive);
        assertEquals("Wait 20 s", message.getText().toString());
        // After 5 of the 20 seconds OK is still disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ok.isEnabled());

        // 5 + 16 = 21 seconds is past the 20-second countdown, so the text has switched to the
        // final message and OK is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Done", message.getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(dialog.isShowing());
    }
}
