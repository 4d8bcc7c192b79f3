/*
 * Tests the update bottom sheets, FileInfoView and DfuHelperImpl's static text lookups under
 * Robolectric. Sheets are shown from a bare AppCompatActivity that has RtkAppTheme applied. The
 * main looper is then idled so the fragment transaction commits and the sheet's views exist.
 * RecyclerViews are measured and laid out by hand at a fixed size so that view holders exist for
 * findViewHolderForAdapterPosition. Each test builds its own host and listeners, so no state is
 * shared between tests.
 */
package com.realsil.sdk.dfu.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.ui.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.FileInfoDialogFragment;
import com.realsil.sdk.dfu.support.ui.SelectFileContentTypeFragment;
import com.realsil.sdk.dfu.support.view.FileInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The update bottom sheets of com.realsil.sdk.dfu.support and the texts of DfuHelperImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuSupportSheetsTest {

    private static AppCompatActivity host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the unstarted activity so that it is in place before setup runs
        // onCreate and the views are inflated.
        controller.get().setTheme(com.realsil.sdk.support.R.style.RtkAppTheme);
        return controller.setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        // An exact 480 by 800 size gives the list room for every row before holders are looked up.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void fileContentSheetSubmitsTheMaskOfTheCheckedTypes() {
        AppCompatActivity host = host();
        // The rows hold type values 0, 3 and 16; clicking positions 1 and 2 checks 3 and 16, so
        // the mask is 1 << 3 | 1 << 16 = 8 + 65536 = 65544.
        List<FileTypeInfo> types = Arrays.asList(new FileTypeInfo(0, "Patch"),
                new FileTypeInfo(3, "App"), new FileTypeInfo(16, "Patch"));
        List<Integer> masks = new ArrayList<>();
        SelectFileContentTypeFragment.getInstance(null, types, new SelectFileContentTypeFragment.OnDialogListener() {
            @Override
            public void onCancel() {
                // -1 marks a cancel, so the final list shows that submit, and not cancel, was
                // called.
                masks.add(-1);
            }

            @Override
            public void onSubmit(int mask) {
                masks.add(mask);
            }
        }).show(host.getSupportFragmentManager(), SelectFileContentTypeFragment.TAG);
        idle();
        SelectFileContentTypeFragment sheet = (SelectFileContentTypeFragment) host.getSupportFragmentManager()
                .findFragmentByTag(SelectFileContentTypeFragment.TAG);

        RecyclerView list = sheet.getView().findViewById(R.id.listview);
        layout(list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The list is laid out again after the first click so that the holder at position 2 is
        // present and current before it is clicked.
        layout(list);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Toolbar toolbar = sheet.getView().findViewById(R.id.toolbar_actionbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_submit, 0);

        assertEquals(Arrays.asList((1 << 3) | (1 << 16)), masks);
    }

    @Test
    public void deviceInfoSheetShowsTheVersionBlockAgainForOtaVersionZero() {
        AppCompatActivity host = host();
        OtaDeviceInfo perImage = new OtaDeviceInfo(2);
        // otaVersion 1 hides the first image's version block; showTargetInfo with a fresh info,
        // which the test's name takes as otaVersion 0, shows it again.
        perImage.otaVersion = 1;
        DeviceInfoDialogFragment sheet = DeviceInfoDialogFragment.getInstance(null, null, perImage);
        sheet.show(host.getSupportFragmentManager(), DeviceInfoDialogFragment.TAG);
        idle();
        View block = sheet.getView().findViewById(R.id.ll_image_version_0);
        assertEquals(View.GONE, block.getVisibility());

        sheet.showTargetInfo(new OtaDeviceInfo(2));
        assertEquals(View.VISIBLE, block.getVisibility());
    }

    @Test
    public void fileInfoViewDropsThePackSubFilesWhenASingleImageIsLoaded() {
        FileInfoView view = new FileInfoView(host(), null);
        BinInfo pack = new BinInfo();
        pack.isPackFile = true;
        // A pack with one sub file fills the list with one row; a later non-pack BinInfo must
        // empty it again.
        pack.subFileInfos = Arrays.asList(new SubFileInfo("pack.bin", 0, 0, 512, 5, 4096, 1));
        view.onSuccess(pack);
        RecyclerView subFiles = view.findViewById(R.id.lv_subfile);
        assertEquals(1, subFiles.getAdapter().getItemCount());

        BinInfo single = new BinInfo();
        single.fileName = "app.bin";
        view.onSuccess(single);
        assertEquals(0, subFiles.getAdapter().getItemCount());
    }

    @Test
    public void fileInfoSheetOpensAfterANullReloadAndResets() {
        FileInfoDialogFragment sheet = FileInfoDialogFragment.getInstance(null, null);
        // reload(null) runs before the sheet has views, and the sheet must still open with an
        // empty file name.
        sheet.reload(null);
        List<String> resets = new ArrayList<>();
        sheet.setOnFragmentListener(() -> resets.add("reset"));
        sheet.show(host().getSupportFragmentManager(), FileInfoDialogFragment.TAG);
        idle();
        assertEquals("", ((TextView) sheet.getView().findViewById(R.id.file_name)).getText().toString());

        ((Toolbar) sheet.getView().findViewById(R.id.toolbar_actionbar)).getMenu()
                .performIdentifierAction(R.id.action_disconnect, 0);
        // The disconnect menu action calls the listener exactly once.
        assertEquals(Arrays.asList("reset"), resets);
    }

    @Test
    public void helperTextsCoverStatesErrorsAndModes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.rtk_dfu_progress_state_sending), context.getString(DfuHelperImpl.getStateResId(521)));
        assertEquals(context.getString(R.string.rtk_dfu_adapter_state_disconnected), context.getString(DfuHelperImpl.getStateResId(1025)));
        assertEquals(R.string.rtk_dfu_work_mode_silent, DfuHelperImpl.getWorkModeNameResId(16));
        assertEquals(R.string.rtk_dfu_work_mode_unknown, DfuHelperImpl.getWorkModeNameResId(99));
        assertEquals(context.getString(R.string.rtk_dfu_error_file_missing), DfuHelperImpl.parseErrorCode(context, 4100));
        // Device status codes yield their low byte: 0x405 gives 5 and 0x885 gives 0x85 = 133, each
        // in its own text.
        assertEquals("Device answered with status 5", DfuHelperImpl.parseErrorCode(context, 0x405));
        assertEquals("Bluetooth error, status 133", DfuHelperImpl.parseErrorCode(context, 0x885));
        // Any other code is shown in both hex and decimal: 0x1234 is 4660.
        assertEquals("Error 0x1234 (4660)", DfuHelperImpl.parseErrorCode(context, 0x1234));
        assertEquals(context.getString(R.string.rtk_dfu_error_connection_lost), DfuHelperImpl.parseConnectionErrorCode(context, 265));
        assertEquals(context.getString(R.string.rtk_dfu_error_aborted), DfuHelperImpl.parseConnectionErrorCode(context, 4128));
        assertEquals(context.getString(R.string.rtk_dfu_error_ic_conflict), DfuHelperImpl.parseImageValidateError(context, 1));
    }
}
