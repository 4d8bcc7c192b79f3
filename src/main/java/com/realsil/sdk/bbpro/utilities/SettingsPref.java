/*
 * Holds the app's settings in a preference store named PREFERENCE_NAME through a single shared
 * instance, with typed getters and setters for language, EQ index, DSP EQ data and sample rate,
 * vibrator mode and more. initialize must run once with a Context; until then getInstance returns
 * null. Several getters write their default back when the key is absent, so the first read also
 * stores the default, while others only return a fallback. The key strings are the stored names,
 * so changing one leaves values saved under the old key unread.
 */
package com.realsil.sdk.bbpro.utilities;

import android.content.Context;

import com.realsil.sdk.core.base.BaseSharedPrefes;

public class SettingsPref extends BaseSharedPrefes {
    public final static String PREFERENCE_NAME = "preferences_bbpro";
    /**
     * volatile, so a thread that sees a non-null instance in the unlocked check also sees it fully
     * built.
     */
    private static volatile SettingsPref instance = null;

    public final static String PREFERENCE_KEY_CURRENT_LANGUAGE = "current_language";
    public final static String PREFERENCE_KEY_SUPPORTED_LANGUAGE = "supported_language";
    public final static String PREFERENCE_KEY_CURRENT_EQ_INDEX = "current_eq_index";
    public final static String PREFERENCE_KEY_SUPPORTED_EQ_INDEX = "supported_eq_index";
    public final static String PREFERENCE_KEY_DSP_EQ_DATA_DEFAULT = "dsp_eq_data_default_v2";
    public final static String PREFERENCE_KEY_DSP_SAMPLE_RATE_DEFAULT = "dsp_eq_sample_rate_default_v1";
    public final static String PREFERENCE_KEY_DSP_EQ_DATA_CURRENT = "dsp_eq_data_current_v1";

    public final static String PREFERENCE_KEY_VIBRATOR = "switch_vibrator";
    public final static String PREFERENCE_KEY_VIBRATOR_MODE_ON_TIME = "moto_vibrator_mode_on_time";
    public final static String PREFERENCE_KEY_VIBRATOR_MODE_OFF_TIME = "moto_vibrator_mode_off_time";
    public final static String PREFERENCE_KEY_VIBRATOR_MODE_COUNT = "moto_vibrator_mode_count";
    public final static String PREFERENCE_KEY_BAT_STATUS_PRIMARY = "bat_status_primary";
    public final static String PREFERENCE_KEY_BAT_STATUS_SECONDARY = "bat_status_secondary";
    public final static String PREFERENCE_KEY_TONEANDTALK_MFB_STATUS = "tone_and_talk_mfb_status";

    /**
     * Public, so callers can build separate instances with other store names apart from the shared
     * one.
     */
    public SettingsPref(Context context, String name) {
        super(context, name);
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, change
     * nothing. The second check inside the lock stops two racing threads from each creating one.
     */
    public static void initialize(Context context) {
        if (null == instance) {
            synchronized (SettingsPref.class) {
                if (null == instance) {
                    instance = new SettingsPref(context, PREFERENCE_NAME);
                }
            }
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static SettingsPref getInstance() {
        return instance;
    }

    /**
     * When the key is absent, stores 0 and returns it, so later calls find the key; otherwise
     * returns the saved value.
     */
    public int getCurrentLanuage() {
        if (!contains(PREFERENCE_KEY_CURRENT_LANGUAGE)) {
            setCurrentLanuage(0);
            return 0;
        }
        return getInt(PREFERENCE_KEY_CURRENT_LANGUAGE, 0);
    }

    public void setCurrentLanuage(int language) {
        set(PREFERENCE_KEY_CURRENT_LANGUAGE, language);
    }

    /**
     * Unlike getCurrentLanuage, writes nothing when the key is absent and just returns 0.
     */
    public int getSupportedLanuage() {
        return getInt(PREFERENCE_KEY_SUPPORTED_LANGUAGE, 0);
    }

    public void setSupportedLanuage(int language) {
        set(PREFERENCE_KEY_SUPPORTED_LANGUAGE, language);
    }


    /**
     * Same pattern as getCurrentLanuage, with default 1 stored on first read.
     */
    public int getCurrentEqIndex() {
        if (!contains(PREFERENCE_KEY_CURRENT_EQ_INDEX)) {
            setCurrentEqIndex(1);
            return 1;
        }
        return getInt(PREFERENCE_KEY_CURRENT_EQ_INDEX, 1);
    }

    public void setCurrentEqIndex(int index) {
        set(PREFERENCE_KEY_CURRENT_EQ_INDEX, index);
    }

    /**
     * Falls back to 1 without storing it.
     */
    public int getSupportedEqIndex() {
        return getInt(PREFERENCE_KEY_SUPPORTED_EQ_INDEX, 1);
    }

    public void setSupportedEqIndex(int index) {
        set(PREFERENCE_KEY_SUPPORTED_EQ_INDEX, index);
    }

    public void setDefaultDspEqData(String dspData) {
        set(PREFERENCE_KEY_DSP_EQ_DATA_DEFAULT, dspData);
    }

    /**
     * Returns null when nothing was saved, so callers must handle null.
     */
    public String getDefaultDspEqData() {
        return getString(PREFERENCE_KEY_DSP_EQ_DATA_DEFAULT, null);
    }

    public void setDefaultDspSampleRate(int sampleRateIndex) {
        set(PREFERENCE_KEY_DSP_SAMPLE_RATE_DEFAULT, sampleRateIndex);
    }

    /**
     * Falls back to 3 without storing it.
     */
    public int getDefaultDspSampleRate() {
        return getInt(PREFERENCE_KEY_DSP_SAMPLE_RATE_DEFAULT, 3);
    }

    public void setCurrentDspEqData(String dspData) {
        set(PREFERENCE_KEY_DSP_EQ_DATA_CURRENT, dspData);
    }

    public String getCurrentDspEqData() {
        return getString(PREFERENCE_KEY_DSP_EQ_DATA_CURRENT, null);
    }

    /**
     * An absent key is stored as false on first read.
     */
    public boolean isVibratorEnabled() {
        if (!contains(PREFERENCE_KEY_VIBRATOR)) {
            setVibratorEnabled(false);
            return false;
        }
        return getBoolean(PREFERENCE_KEY_VIBRATOR, false);
    }

    public void setVibratorEnabled(boolean enabled) {
        set(PREFERENCE_KEY_VIBRATOR, enabled);
    }

    /**
     * An absent key is stored as 200 on first read.
     */
    public int getMotoVibratorModeOnTime() {
        if (!contains(PREFERENCE_KEY_VIBRATOR_MODE_ON_TIME)) {
            setMotoVibratorModeOnTime(200);
            return 200;
        }
        return getInt(PREFERENCE_KEY_VIBRATOR_MODE_ON_TIME, 200);
    }

    public void setMotoVibratorModeOnTime(int time) {
        set(PREFERENCE_KEY_VIBRATOR_MODE_ON_TIME, time);
    }

    /**
     * An absent key is stored as 100 on first read.
     */
    public int getMotoVibratorModeOffTime() {
        if (!contains(PREFERENCE_KEY_VIBRATOR_MODE_OFF_TIME)) {
            setMotoVibratorModeOffTime(100);
            return 100;
        }
        return getInt(PREFERENCE_KEY_VIBRATOR_MODE_OFF_TIME, 100);
    }

    public void setMotoVibratorModeOffTime(int time) {
        set(PREFERENCE_KEY_VIBRATOR_MODE_OFF_TIME, time);
    }

    /**
     * Stores 1 on first read through setMotoVibratorModeOnCount, the only setter for
     * PREFERENCE_KEY_VIBRATOR_MODE_COUNT.
     */
    public int getMotoVibratorModeCount() {
        if (!contains(PREFERENCE_KEY_VIBRATOR_MODE_COUNT)) {
            setMotoVibratorModeOnCount(1);
            return 1;
        }
        return getInt(PREFERENCE_KEY_VIBRATOR_MODE_COUNT, 1);
    }

    public void setMotoVibratorModeOnCount(int count) {
        set(PREFERENCE_KEY_VIBRATOR_MODE_COUNT, count);
    }

}
