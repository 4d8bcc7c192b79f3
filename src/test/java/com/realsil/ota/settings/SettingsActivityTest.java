/*
 * Drives SettingsActivity under Robolectric and checks two things. The first is that its
 * preference screen writes values that SettingsHelper reads back. The second is that the indicator
 * extra decides which preference groups the screen holds. The first test starts the screen the way
 * the app does, through SettingsActivity.newInstance, then taps a checkbox row and types into a
 * text field; the second builds the intent by hand. indexOf turns a preference key into the list
 * position that a tap needs.
 */
package com.realsil.ota.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsScreenChangesWhatSettingsHelperReads() {
        Application app = RuntimeEnvironment.getApplication();
        // SettingsHelper must be initialized with the application before getInstance is used; the
        // two asserts then pin the stored defaults, off and 30, so the later changes are seen to
        // come from the screen.
        SettingsHelper.initialize(app);
        SettingsHelper settings = SettingsHelper.getInstance();
        assertFalse(settings.isDfuSuccessHintEnabled());
        assertEquals(30, settings.getDfuLowBatteryThreshold());

        // the USB screen's menu opens the settings with indicator 3
        SettingsActivity.newInstance(app, SettingsHelper.PREF_DFU | SettingsHelper.PREF_FUNCTION_TEST);
        // newInstance only starts the activity, so the shadow application hands back the intent it
        // sent; that intent, extras included, then builds the activity below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(com.realsil.ota.R.id.fragment_content);

        // Simulates a tap on the row at the adapter position of the hint's key, which flips the
        // checkbox and stores the new value where SettingsHelper reads it.
        fragment.getPreferenceScreen().onItemClick(null, null,
                indexOf(fragment, SettingsHelper.KEY_DFU_SUCCESS_HINT), 0);
        assertTrue(settings.isDfuSuccessHintEnabled());

        EditTextPreference threshold = (EditTextPreference) fragment.findPreference(SettingsHelper.KEY_DFU_LOW_BATTERY_THRESHOLD);
        // setText stores the string and the helper parses it, so "45" reads back as the number 45.
        threshold.setText("45");
        assertEquals(45, settings.getDfuLowBatteryThreshold());
        // text that is no number falls back to the default and is stored again
        threshold.setText("x");
        assertEquals(30, settings.getDfuLowBatteryThreshold());
        controller.pause().stop().destroy();
    }

    @Test
    public void indicatorSelectsTheGroups() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_INDICATOR, SettingsHelper.PREF_DFU);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(com.realsil.ota.R.id.fragment_content);
        assertTrue(fragment.findPreference(SettingsHelper.KEY_DFU_VERSION_CHECK) != null);
        assertNull(fragment.findPreference(SettingsHelper.KEY_SELECT_FILE_TYPE));
    }

    /**
     * Walks the screen's flattened root adapter, where category headers are rows too, and returns
     * the first position whose preference key matches, or -1 when none does; calling key.equals on
     * the given key keeps rows without a key from throwing.
     */
    private static int indexOf(PreferenceFragment fragment, String key) {
        android.widget.ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                return i;
            }
        }
        return -1;
    }
}
