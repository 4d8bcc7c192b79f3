/*
 * Checks that starting OtaApplication under Robolectric brings up the settings, log and
 * quality-preference singletons and leaves the two bin-header parse constants equal. Afterwards
 * the BeeProManager singleton is destroyed.
 */
package com.realsil.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = OtaApplication.class)
public class OtaApplicationTest {

    @Test
    public void mainProcessSetsUpTheSdks() {
        // The @Config application makes Robolectric build OtaApplication, so its onCreate has run
        // before this test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof OtaApplication);
        assertNotNull(SettingsHelper.getInstance());
        assertNotNull(WriteLog.getInstance());
        assertNotNull(QualityPrefHelper.getInstance());
        // The two MPHEADER constants must hold the same value once the application has started.
        assertEquals(BaseBinInputStream.MPHEADER_PARSE_HEADER, BaseBinInputStream.MPHEADER_PARSE_FORMAT);
    }

    @After
    public void releaseTheHeadsetManager() {
        // the singleton holds this test's application; later tests make their own
        BeeProManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
    }
}
