/*
 * Bridges a Cordova JavaScript call to the firmware update screen. execute sends the action
 * "openBleSdkUpdate" to openBleSdkUpdate, which checks the path and MAC address in the first
 * argument object and then starts GattDfuActivity with both as extras.
 */
package com.bradelix.blesdk;

import android.content.Intent;
import android.text.TextUtils;

import com.realsil.ota.function.GattDfuActivity;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleSdkPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("openBleSdkUpdate")) {
            // An empty args array makes getJSONObject throw JSONException out of execute, since
            // only openBleSdkUpdate catches it.
            JSONObject data = args.getJSONObject(0);
            openBleSdkUpdate(data,callbackContext);
            return true;
        }
        // Any other action returns false, which Cordova reports as an invalid action.
        return false;
    }
    private void openBleSdkUpdate(JSONObject data, CallbackContext callbackContext){
       try{
           if(data != null){
               // getString throws JSONException when a key is absent, and the catch below turns
               // that into an error callback.
               String macAddress = data.getString("macAddress");
               String filePath = data.getString("filePath");
               if (TextUtils.isEmpty(filePath)) {
                   callbackContext.error("文件路径不可为空");
                   return;
               }
               File file = new File(filePath);
               // A zero-length file is rejected the same way as a missing one.
               if(!file.exists()|| file.length()<=0){
                   callbackContext.error("文件不存在");
                   return;
               }
               if(TextUtils.isEmpty(macAddress)) {
                   callbackContext.error("Mac地址不能为空");
                   return;
               }
               Intent dfuActivity = new Intent(cordova.getActivity(), GattDfuActivity.class);
               dfuActivity.putExtra("macAddress",macAddress);
               dfuActivity.putExtra("filePath",filePath);
               cordova.getActivity().startActivity(dfuActivity);
               // Success is reported as soon as the activity is launched, before any update runs.
               callbackContext.success();
           }else {
               callbackContext.error("数据获取错误，传入的参数可能为空");
           }

       }catch (JSONException e){
           callbackContext.error(e.getMessage());
           e.printStackTrace();

       }

    }
}
