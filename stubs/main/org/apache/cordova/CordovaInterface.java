// Stand-in for the Cordova framework's CordovaInterface (org.apache.cordova): the served framework is
// built on AndroidX, which cannot join the support library here. Only what BleSdkPlugin calls.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
