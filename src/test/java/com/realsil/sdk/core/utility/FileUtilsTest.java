/*
 * Checks that FileUtils.getSavePath creates a nested directory under the application's external
 * files directory. It also checks how getSuffix and exists treat a file extension, a dotted
 * directory name and null.
 */
package com.realsil.sdk.core.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.realsil.sdk.core.RtkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void savePathIsCreatedUnderTheAppsFilesAndBinFilesAreRecognised() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Initialised first, because the save path is expected to lie under this context's
        // external files directory.
        RtkCore.initialize(context, true);

        String dir = FileUtils.getSavePath("OTA/report/case");
        assertTrue(new File(dir).isDirectory());
        assertTrue(dir.startsWith(context.getExternalFilesDir(null).getAbsolutePath()));
        assertFalse(dir.endsWith(File.separator));

        File bin = new File(dir, "image.v2.BIN");
        assertFalse(FileUtils.exists(bin.getPath()));
        assertTrue(bin.createNewFile());
        assertTrue(FileUtils.exists(bin.getPath()));
        // The name has two dots, so the suffix is expected from the last one, matched ignoring
        // case.
        assertTrue("bin".equalsIgnoreCase(FileUtils.getSuffix(bin.getPath())));
        // A dot in a directory name gives no suffix, so the result is the empty string.
        assertEquals("", FileUtils.getSuffix("/sdcard/some.dir/noext"));
        assertFalse(FileUtils.exists(null));
    }
}
