/*
 * Reads and writes the DFU and file-selection settings as typed values over the key-value storage
 * inherited from BaseSharedPrefes. initialize must run before getInstance, which otherwise logs a
 * warning and returns null. Switches go through getSwitch and numbers through getNumber, and both
 * store the default when they fall back to it. Numbers are kept as decimal text, not as ints.
 */
package com.realsil.ota.settings;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.base.BaseSharedPrefes;
import com.realsil.sdk.core.logger.ZLogger;

/**
 * Singleton over the app's shared preferences, with the keys and defaults of QualityPrefHelper.
 * Every getter writes its default back when the key is missing or empty.
 */
public class SettingsHelper extends BaseSharedPrefes {

    /**
     * Groups of SettingsActivity, combined as a bit mask (same values as QualityPrefHelper).
     */
    public final static int PREF_DFU = 0x01;
    public final static int PREF_FUNCTION_TEST = 0x02;

    public final static String KEY_DFU_VERSION_CHECK = "switch_dfu_version_check";
    public final static String KEY_DFU_BATTERY_CHECK = "switch_dfu_battery_check";
    public final static String KEY_DFU_LOW_BATTERY_THRESHOLD = "edittext_dfu_low_battery_threshold";
    public final static String KEY_DFU_BATTERY_CHECK_FORMAT = "dfu_battery_check_format";
    public final static String KEY_DFU_THROUGHPUT = "switch_dfu_throughput";
    public final static String KEY_DFU_SPEED_CONTROL_LEVEL = "dfu_speed_control_level_v2";
    public final static String KEY_DFU_AUTOMATIC_ACTIVE = "switch_dfu_automatic_active";
    public final static String KEY_DFU_SUCCESS_HINT = "switch_dfu_success_hint";
    public final static String KEY_DFU_WORK_MODE_PROMPT = "switch_dfu_work_mode_prompt";
    public final static String KEY_DFU_UPLOAD_FILE_PROMPT = "switch_dfu_upload_file_prompt";
    public final static String KEY_DFU_BANK_LINK = "switch_dfu_backlink";
    public final static String KEY_SELECT_FILE_TYPE = "rtk_select_file_type";

    /**
     * volatile so that the double-checked locking in initialize gives threads that read it without
     * the lock a fully built helper.
     */
    private volatile static SettingsHelper instance = null;
    /**
     * The application context the helper was built with; initialize compares it by identity to
     * decide whether to rebuild.
     */
    private final Context mContext;

    /**
     * Binds the helper to the application's preferences; a call from another application object
     * (a new one in the same process) binds it anew.
     */
    public static void initialize(Context context) {
        // Reducing every caller to the application context lets any Activity or Service of the
        // same application reuse one instance instead of rebuilding it.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            synchronized (SettingsHelper.class) {
                // Checked again under the lock because another thread may have built the instance
                // between the first check and entering the block.
                if (instance == null || instance.mContext != appContext) {
                    instance = new SettingsHelper(appContext);
                }
            }
        }
    }

    public static SettingsHelper getInstance() {
        if (instance == null) {
            // This only logs; the caller still receives null and has to handle it.
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        return instance;
    }

    private SettingsHelper(Context context) {
        super(context);
        mContext = context;
    }

    private boolean getSwitch(String key, boolean def) {
        // Only a missing key triggers the write-back here, so a stored false stays false;
        // getNumber also replaces empty or unparsable values.
        if (!contains(key)) {
            set(key, def);
            return def;
        }
        return getBoolean(key, def);
    }

    /**
     * Numbers are kept as text; missing, empty or unparsable text is replaced by the default.
     */
    private int getNumber(String key, int def) {
        // Read as text because numbers are written with String.valueOf below. For example, a
        // stored "45" returns 45, while "abc" fails to parse, is logged, and is overwritten with
        // the default.
        String result = getString(key, null);
        if (!TextUtils.isEmpty(result)) {
            try {
                return Integer.parseInt(result);
            } catch (Exception e) {
                // The exception is only logged, and control falls through to store the default
                // below, so the next read parses cleanly.
                ZLogger.w(key + ": " + e.toString());
            }
        }
        set(key, String.valueOf(def));
        return def;
    }

    public boolean isDfuVersionCheckEnabled() {
        return getSwitch(KEY_DFU_VERSION_CHECK, false);
    }

    public boolean isDfuBatteryCheckEnabled() {
        return getSwitch(KEY_DFU_BATTERY_CHECK, true);
    }

    /**
     * Battery level in percent below which the device refuses the update.
     */
    public int getDfuLowBatteryThreshold() {
        return getNumber(KEY_DFU_LOW_BATTERY_THRESHOLD, 30);
    }

    public int getDfuBatteryLevelFormat() {
        return getNumber(KEY_DFU_BATTERY_CHECK_FORMAT, 0);
    }

    public boolean isDfuThroughputEnabled() {
        return getSwitch(KEY_DFU_THROUGHPUT, false);
    }

    public int getDfuSpeedControlLevel() {
        return getNumber(KEY_DFU_SPEED_CONTROL_LEVEL, 0);
    }

    public boolean isDfuAutomaticActiveEnabled() {
        return getSwitch(KEY_DFU_AUTOMATIC_ACTIVE, true);
    }

    public boolean isDfuSuccessHintEnabled() {
        return getSwitch(KEY_DFU_SUCCESS_HINT, false);
    }

    public boolean isWorkModePromptEnabled() {
        return getSwitch(KEY_DFU_WORK_MODE_PROMPT, true);
    }

    public boolean isUploadFilePromptEnabled() {
        return getSwitch(KEY_DFU_UPLOAD_FILE_PROMPT, false);
    }

    public boolean isDfuBankLinkEnabled() {
        return getSwitch(KEY_DFU_BANK_LINK, false);
    }

    public String getSelectFileType() {
        String result = getString(KEY_SELECT_FILE_TYPE, null);
        if (TextUtils.isEmpty(result)) {
            set(KEY_SELECT_FILE_TYPE, "*/*");
            return "*/*";
        }
        return result;
    }
}
