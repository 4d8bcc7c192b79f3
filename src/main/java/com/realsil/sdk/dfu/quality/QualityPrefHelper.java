/*
 * Keeps this module's settings in a shared-preferences store as a single process-wide instance.
 * initialize must run once before getInstance. Each getter reads one key, and when the key is
 * missing or empty it writes the default back, so the first read also saves that default. Integer
 * settings are stored as strings and parsed on every read. The HRP UDP address getters check the
 * stored address against the device's current one from NetworkHelper.
 */
package com.realsil.sdk.dfu.quality;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.base.BaseSharedPrefes;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.utilities.NetworkHelper;

public class QualityPrefHelper extends BaseSharedPrefes {

    /**
     * PREF_MASK is 0 and each other PREF_ value is a distinct single bit, 0x01 through 0x20, so
     * several can be OR-ed into one int; e.g. PREF_DFU | PREF_PRESSURE_TEST is 0x05.
     */
    public final static int PREF_MASK = 0x00;
    public final static int PREF_DFU = 0x01;
    public final static int PREF_FUNCTION_TEST = 0x02;
    public final static int PREF_PRESSURE_TEST = 0x04;
    public final static int PREF_AUTOMATOR_TEST = 0x08;
    public final static int PREF_PRODUCTION_TEST = 0x10;
    public final static int PREF_KEY_ASSISTANT = 0x20;

    /**
     * Each key is used by both the getter and the setter for its setting, and the value is stored
     * as a string that is parsed on read.
     */
    public final static String KEY_DFU_MAX_RECONNECT_TIMES = "edittext_max_reconnect_times";
    public final static String KEY_DFU_AUTOMATOR_TEST_TIMES = "edittext_ota_automator_test_times";
    public final static String KEY_ASSIST_POWER_ON_TIME = "edittext_key_assist_poweron_time";
    public final static String KEY_ASSIST_PAIR_TIME = "edittext_key_assist_pair_time";
    public final static String KEY_ASSIST_POWER_OFF_TIME = "edittext_key_assist_poweroff_time";

    public final static String KEY_HRP_UDP_IP = "edittext_hrp_udp_ip";
    public final static String KEY_HRP_UDP_PORT = "edittext_hrp_udp_port";

    /**
     * volatile, so a thread that reads the field outside the lock in initialize sees a fully built
     * object under double-checked locking.
     */
    private volatile static QualityPrefHelper instance = null;

    /**
     * Only the first call creates the instance, and later calls do nothing even with a different
     * Context. The application context is kept, so the store does not hold on to the caller's
     * Activity or Service.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (QualityPrefHelper.class) {
                if (instance == null) {
                    instance = new QualityPrefHelper(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Logs a warning and returns null when initialize has not run, so a caller that uses the
     * result at once gets a NullPointerException.
     */
    public static QualityPrefHelper getInstance() {
        if (instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        return instance;
    }

    private QualityPrefHelper(Context context) {
        super(context);
        // Each getter called here writes its default when its key is missing, so building the
        // helper also seeds those keys in the store.
        ZLogger.v("isAutoTestStopWithError:" + isAutoTestStopWithError());
        ZLogger.v("isAutoTestStopWithException:" + isAutoTestStopWithException()
        );
        ZLogger.v("getKeyAssistantPowerOnTime:" + getKeyAssistantPowerOnTime());
        ZLogger.v("getKeyAssistantPairTime:" + getKeyAssistantPairTime()
        );
        ZLogger.v("getKeyAssistantPowerOffTime:" + getKeyAssistantPowerOffTime());
        ZLogger.v("isAutomatorSwitchOtaVersionEnabled:" + isAutomatorSwitchOtaVersionEnabled());
        ZLogger.v("isAutomatorSwitchWorkModeEnabled:" + isAutomatorSwitchWorkModeEnabled());
        ZLogger.v("getAutomatorTestTimes:" + getAutomatorTestTimes());
        // The variant with a boolean is used, so at startup a stored address that differs from the
        // device's current address is replaced by it.
        ZLogger.d("getHrpUdpIp: " + getHrpUdpIp(true));
        ZLogger.d("getHrpUdpPort: " + getHrpUdpPort());
    }

    public boolean isDfuVersionCheckEnabled() {
        // contains is checked instead of relying only on getBoolean's default, so a missing key
        // gets written with false. Later reads find it and go through getBoolean.
        if (!contains("switch_dfu_version_check")) {
            set("switch_dfu_version_check", false);
            return false;
        }

        return getBoolean("switch_dfu_version_check", false);
    }


    public boolean isDfuBatteryCheckEnabled() {
        if (!contains("switch_dfu_battery_check")) {
            set("switch_dfu_battery_check", true);
            return true;
        }
        return getBoolean("switch_dfu_battery_check", true);
    }

    /**
     * When the value is missing or empty, "0" is stored. A non-numeric stored string is not caught
     * here, so Integer.parseInt throws NumberFormatException to the caller.
     */
    public int getDfuBatteryLevelFormat() {
        String result = getString("dfu_battery_check_format", null);
        if (TextUtils.isEmpty(result)) {
            this.set("dfu_battery_check_format", String.valueOf(0));
            return 0;
        }
        return Integer.parseInt(result);
    }

    /**
     * A missing key is seeded with true, so automatic activation is on until it is turned off.
     */
    public boolean isDfuAutomaticActiveEnabled() {
        if (!contains("switch_dfu_automatic_active")) {
            set("switch_dfu_automatic_active", true);
            return true;
        }
        return getBoolean("switch_dfu_automatic_active", true);
    }

    /**
     * Same pattern as getDfuBatteryLevelFormat: "0" is stored when the value is empty, and a
     * non-numeric value throws to the caller.
     */
    public int getDfuSpeedControlLevel() {
        String result = getString("dfu_speed_control_level_v2", null);
        if (TextUtils.isEmpty(result)) {
            set("dfu_speed_control_level_v2", String.valueOf(0));
            return 0;
        }
        return Integer.parseInt(result);
    }

    /**
     * The default 0x10 is stored through String.valueOf as "16", so a later read parses it back as
     * 16.
     */
    public int getDfuBufferCheckLevel() {
        String result = getString("dfu_buffer_check_level_v3", null);
        if (TextUtils.isEmpty(result)) {
            set("dfu_buffer_check_level_v3", String.valueOf(0x10));
            return 0x10;
        }
        return Integer.parseInt(result);
    }

    /**
     * A missing value and an unparsable one (e.g. "abc", or " 5" with a leading space) are both
     * reset to "3" in the store, and 3 is returned. Any valid integer, zero or negative included,
     * is returned unchanged.
     */
    public int getDfuMaxReconnectTimes() {
        String result = getString(KEY_DFU_MAX_RECONNECT_TIMES, null);
        if (TextUtils.isEmpty(result)) {
            set(KEY_DFU_MAX_RECONNECT_TIMES, "3");
            return 3;
        } else {
            try {
                return Integer.parseInt(result);
            } catch (Exception e) {
                set(KEY_DFU_MAX_RECONNECT_TIMES, "3");
                return 3;
            }
        }
    }

    public boolean isDfuHidDeviceEnabled() {
        if (!contains("switch_hid_auto_pair")) {
            set("switch_hid_auto_pair", false);
            return false;
        }
        return getBoolean("switch_hid_auto_pair", false);
    }


    public boolean isWorkModePromptEnabled() {
        if (!contains("switch_dfu_work_mode_prompt")) {
            set("switch_dfu_work_mode_prompt", true);
            return true;
        }
        return getBoolean("switch_dfu_work_mode_prompt", true);
    }

    public boolean isUploadFilePromptEnabled() {
        if (!contains("switch_dfu_upload_file_prompt")) {
            set("switch_dfu_upload_file_prompt", false);
            return false;
        }
        return getBoolean("switch_dfu_upload_file_prompt", false);
    }

    public boolean isDfuBankLinkEnabled() {
        if (!contains("switch_dfu_backlink")) {
            set("switch_dfu_backlink", false);
            return false;
        }
        return getBoolean("switch_dfu_backlink", false);
    }

    /**
     * Defaults to true; isAutoTestStopWithException defaults to false. The constructor logs both.
     */
    public boolean isAutoTestStopWithError() {
        if (!contains("switch_ota_auto_test_stop_with_error")) {
            set("switch_ota_auto_test_stop_with_error", true);
            return true;
        }
        return getBoolean("switch_ota_auto_test_stop_with_error", true);
    }

    public boolean isAutoTestStopWithException() {
        if (!contains("switch_ota_auto_test_stop_with_exception")) {
            set("switch_ota_auto_test_stop_with_exception", false);
            return false;
        }
        return getBoolean("switch_ota_auto_test_stop_with_exception", false);
    }


    public boolean isDfuSuccessHintEnabled() {
        if (!contains("switch_dfu_success_hint")) {
            set("switch_dfu_success_hint", false);
            return false;
        }
        return getBoolean("switch_dfu_success_hint", false);
    }

    public boolean isFixedImageFileEnabled() {
        if (!contains("switch_dfu_fixed_image_file")) {
            set("switch_dfu_fixed_image_file", false);
            return false;
        }
        return getBoolean("switch_dfu_fixed_image_file", false);
    }

    /**
     * Same reset-on-failure pattern as getDfuMaxReconnectTimes with default 4; e.g. a stored "x"
     * is overwritten with "4" and 4 is returned.
     */
    public int getKeyAssistantPowerOnTime() {
        String result = getString(KEY_ASSIST_POWER_ON_TIME, null);
        if (TextUtils.isEmpty(result)) {
            set(KEY_ASSIST_POWER_ON_TIME, "4");
            return 4;
        } else {
            try {
                return Integer.parseInt(result);
            } catch (Exception e) {
                set(KEY_ASSIST_POWER_ON_TIME, "4");
                return 4;
            }
        }
    }

    /**
     * Same pattern with default 7: an empty or unparsable value is replaced by "7".
     */
    public int getKeyAssistantPairTime() {
        String result = getString(KEY_ASSIST_PAIR_TIME, null);
        if (TextUtils.isEmpty(result)) {
            set(KEY_ASSIST_PAIR_TIME, "7");
            return 7;
        } else {
            try {
                return Integer.parseInt(result);
            } catch (Exception e) {
                set(KEY_ASSIST_PAIR_TIME, "7");
                return 7;
            }
        }
    }

    /**
     * Same pattern with default 5: an empty or unparsable value is replaced by "5".
     */
    public int getKeyAssistantPowerOffTime() {
        String result = getString(KEY_ASSIST_POWER_OFF_TIME, null);
        if (TextUtils.isEmpty(result)) {
            set(KEY_ASSIST_POWER_OFF_TIME, "5");
            return 5;
        } else {
            try {
                return Integer.parseInt(result);
            } catch (Exception e) {
                set(KEY_ASSIST_POWER_OFF_TIME, "5");
                return 5;
            }
        }
    }

    public boolean isDfuProductionPhoneBanklinkEnabled() {
        if (!contains("switch_dfu_production_phone_banklink")) {
            set("switch_dfu_production_phone_banklink", false);
            return false;
        }
        return getBoolean("switch_dfu_production_phone_banklink", false);
    }

    /**
     * Like getDfuBufferCheckLevel, the default 0x10 is saved as "16". A non-numeric stored value
     * is not caught and throws NumberFormatException.
     */
    public int getDfuProductionPriorityWorkMode() {
        String result = getString("dfu_production_priotiry_work_mode", null);
        if (TextUtils.isEmpty(result)) {
            set("dfu_production_priotiry_work_mode", String.valueOf(0x10));
            return 0x10;
        }
        return Integer.parseInt(result);
    }

    public boolean isDfuProductionSuccessInspectionEnabled() {
        if (!contains("switch_dfu_production_success_inspection")) {
            set("switch_dfu_production_success_inspection", false);
            return false;
        }
        return getBoolean("switch_dfu_production_success_inspection", false);
    }

    public boolean isDfuProductionSuccessAutoScanEnabled() {
        if (!contains("switch_dfu_production_success_auto_scan")) {
            set("switch_dfu_production_success_auto_scan", false);
            return false;
        }
        return getBoolean("switch_dfu_production_success_auto_scan", false);
    }

    public String getSelectFileType() {
        String result = getString("rtk_select_file_type", null);
        if (TextUtils.isEmpty(result)) {
            set("rtk_select_file_type", "*/*");
            return "*/*";
        }
        return result;
    }

    public boolean isAutomatorSwitchOtaVersionEnabled() {
        if (!contains("switch_ota_automator_ota_version")) {
            set("switch_ota_automator_ota_version", false);
            return false;
        }
        return getBoolean("switch_ota_automator_ota_version", false);
    }

    public boolean isAutomatorSwitchWorkModeEnabled() {
        if (!contains("switch_ota_automator_work_mode")) {
            set("switch_ota_automator_work_mode", false);
            return false;
        }
        return getBoolean("switch_ota_automator_work_mode", false);
    }

    /**
     * Same reset-on-failure pattern with default 1: an empty or unparsable count becomes "1".
     */
    public int getAutomatorTestTimes() {
        String result = getString(KEY_DFU_AUTOMATOR_TEST_TIMES, null);
        if (TextUtils.isEmpty(result)) {
            set(KEY_DFU_AUTOMATOR_TEST_TIMES, "1");
            return 1;
        } else {
            try {
                return Integer.parseInt(result);
            } catch (Exception e) {
                set(KEY_DFU_AUTOMATOR_TEST_TIMES, "1");
                return 1;
            }
        }
    }


    // always syncs the stored address with the device's current IP
    public String getHrpUdpIp(boolean force) {
        // The stored value is replaced and saved when it is empty, when NetworkHelper.isIpAddress
        // rejects it, or when it is not equal to NetworkHelper.getIpAddress(). E.g. if A is stored
        // and the device now reports B, then B is written and returned.
        String ip = getString(KEY_HRP_UDP_IP, null);
        String currentIp = NetworkHelper.getIpAddress();
        if (TextUtils.isEmpty(ip) || !NetworkHelper.isIpAddress(ip) || !ip.equals(currentIp)) {
            ip = currentIp;
            setHrpUdpIp(ip);
        }
        return ip;
    }

    /**
     * Unlike getHrpUdpIp(boolean), this keeps a valid stored address even when it is no longer the
     * device's current one. Only an empty or invalid value is replaced with the current address
     * and saved.
     */
    public String getHrpUdpIp() {
        String ip = getString(KEY_HRP_UDP_IP, null);
        if (TextUtils.isEmpty(ip) || !NetworkHelper.isIpAddress(ip)) {
            ip = NetworkHelper.getIpAddress();
            setHrpUdpIp(ip);
        }
        return ip;
    }

    /**
     * Stores the value as given, with no IP format check.
     */
    public void setHrpUdpIp(String ip) {
        set(KEY_HRP_UDP_IP, ip);
    }

    /**
     * The port is kept as a string. A missing or empty value becomes "1230" and is saved, and a
     * stored value gets no numeric or range check.
     */
    public String getHrpUdpPort() {
        String port = getString(KEY_HRP_UDP_PORT, null);
        if (TextUtils.isEmpty(port)) {
            port = String.valueOf(1230);
            setHrpUdpPort(port);
        }
        return port;
    }

    public void setHrpUdpPort(String port) {
        set(KEY_HRP_UDP_PORT, port);
    }
}
