/*
 * Hosts one of two information fragments under a toolbar used as the app bar, picking which from
 * the launching intent's action. The toolbar title follows the chosen fragment, and the navigation
 * arrow acts like the back key.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

public class LocalActivity extends BaseActivity {

    /**
     * Starts the activity with no action set, so onCreate falls through to the default branch and
     * shows device information.
     */
    public static void startIntent(Context context) {
        Intent starter = new Intent(context, LocalActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.rtk_activity_fragment);

        Intent intent = getIntent();

        String action = intent.getAction();
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.rtk_title_device_info);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Registered after setSupportActionBar, which installs its own navigation handler on the
        // toolbar; this later call replaces it so the arrow reaches onBackClick.
        toolbar.setNavigationOnClickListener(view -> onBackClick(view));

        // The constant is compared first, so a null action, as sent by startIntent, simply fails
        // both tests.
        if ("rtk.action.local.DEVICE_INFO".equals(action)) {
            toolbar.setTitle(R.string.rtk_title_device_info);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, DeviceInfoFragment.newInstance(), "DeviceInfoFragment")
                    .commit();
        } else if ("rtk.action.local.DEPENDENCE_INFO".equals(action)) {
            toolbar.setTitle(R.string.rtk_title_dependences_library);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, DependenceFragment.newInstance(), "DependenceFragment")
                    .commit();
        } else {
            // Any other or missing action shows device information under the title set above.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, DeviceInfoFragment.newInstance(), "DeviceInfoFragment")
                    .commit();
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }
}
