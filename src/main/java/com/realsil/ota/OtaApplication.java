/*
 * Sets up the Realtek SDKs when the application process starts. The core and support SDKs are
 * initialized in every process. The logger, settings, DFU and quality SDKs are set up only when
 * the process name equals the package name, and the build information is then written to the log.
 */
package com.realsil.ota;

import android.util.Log;

import com.realsil.ota.settings.SettingsHelper;
import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.quality.DfuQualitySDK;
import com.realsil.sdk.support.RealtekApplication;
import com.realsil.sdk.support.RtkSupport;

import io.cordova.BradeLix.BuildConfig;

import java.util.Locale;

public class OtaApplication extends RealtekApplication {
    private static final String TAG = "OtaApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        RtkCore.initialize(this, true);
        RtkSupport.initialize(this, false);
		
        /**
         * get app's process name
         */
        int pid = android.os.Process.myPid();
        String processAppName = getProcessName(this, pid);
        ZLogger.v("process: " + processAppName);

        // A null name, or any process other than the one named after the package, returns here, so
        // those processes skip everything below.
        if (processAppName == null || !processAppName.equalsIgnoreCase(getPackageName())) {
            return;
        }
        /**
         * initialization
         */
        ZLogger.initialize("OTA", true);
        WriteLog.install(this, "OTA", Log.VERBOSE);
        // initialize SettingsHelper
        SettingsHelper.initialize(this);
		
        // initialize DfuSDK
        RtkDfu.initialize(this, true);
        // parse MP headers using the header format
        BaseBinInputStream.MPHEADER_PARSE_FORMAT = BaseBinInputStream.MPHEADER_PARSE_HEADER;
		
        // initialize DfuQualitySDK
        DfuQualitySDK.initialize(this);
		
        /**
         * log build information
         */
        ZLogger.d(true, String.format(Locale.US, "{" +
                        "\nAPPLICATION_ID=%s" +
                        "\nVERSION=%s-%d" +
                        "\nDEBUG=%b" +
                        "\nBUILD_TYPE=%s" +
                        "\nFLAVOR=%s" +
                        "\n}",
                BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE, BuildConfig.DEBUG, BuildConfig.BUILD_TYPE,
                BuildConfig.FLAVOR));
    }
}
