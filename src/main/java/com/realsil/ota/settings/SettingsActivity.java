package com.realsil.ota.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.realsil.ota.R;

/**
 * Preference screen over the keys SettingsHelper reads. The extra "indicator" is a bit mask of the
 * groups to show: SettingsHelper.PREF_DFU and SettingsHelper.PREF_FUNCTION_TEST.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String EXTRA_INDICATOR = "indicator";

    public static void newInstance(Context context, int indicator) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(EXTRA_INDICATOR, indicator);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.title_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            // Launched as an entry point without the extra, every group is shown.
            args.putInt(EXTRA_INDICATOR, getIntent().getIntExtra(EXTRA_INDICATOR,
                    SettingsHelper.PREF_DFU | SettingsHelper.PREF_FUNCTION_TEST));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, fragment).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int indicator = getArguments().getInt(EXTRA_INDICATOR);
            if ((indicator & SettingsHelper.PREF_DFU) == SettingsHelper.PREF_DFU) {
                addPreferencesFromResource(R.xml.pref_dfu);
            }
            if ((indicator & SettingsHelper.PREF_FUNCTION_TEST) == SettingsHelper.PREF_FUNCTION_TEST) {
                addPreferencesFromResource(R.xml.pref_function_test);
            }
        }
    }
}
