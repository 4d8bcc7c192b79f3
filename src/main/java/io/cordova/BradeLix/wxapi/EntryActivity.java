package io.cordova.BradeLix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes the WeChat callback intent and closes; the WeChat sign-in and pay service is not part of
 * this build, so nothing is forwarded.
 */
public class EntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once, so no screen is shown.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest callback when the running instance is reused.
        setIntent(intent);
        finish();
    }
}
