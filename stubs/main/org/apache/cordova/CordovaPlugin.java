// Stand-in for the Cordova framework's CordovaPlugin (org.apache.cordova): the host sets `cordova` and
// calls execute(); an action the plug-in does not know returns false.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
