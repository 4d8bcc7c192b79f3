/*
 * Sets up the Bluetooth SDK with the server role off and a module setting of 2, then creates the
 * BeeProManager and the preference store.
 */
package com.realsil.sdk.dfu.quality;

import android.content.Context;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.RtkBbpro;

public class DfuQualitySDK {

    public static void initialize(Context context){
        RtkBbpro.initialize(context);
        BeeProManager.SERVER_ROLE_ENABLED = false; // disable the server role
        BeeProManager.MODULE_SUPPORTED = 2;
        BeeProManager.getInstance(context);
        QualityPrefHelper.initialize(context);
    }
}
