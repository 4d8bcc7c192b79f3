package com.realsil.sdk.bbpro;

import android.content.Context;

import com.realsil.sdk.bbpro.utilities.SettingsPref;

/**
 * Entry of the headset SDK: call once at application start, before BeeProManager.getInstance.
 * It binds nothing.
 */
public class RtkBbpro {
    public static void initialize(Context context) {
        // Passes the application context, so the preferences helper holds no Activity.
        SettingsPref.initialize(context.getApplicationContext());
    }
}
