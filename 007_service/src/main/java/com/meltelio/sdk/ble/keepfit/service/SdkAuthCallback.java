package com.meltelio.sdk.ble.keepfit.service;

import android.os.RemoteException;

import com.meltelio.sdk.ble.keepfit.service.util.HttpRequester;
import com.meltelio.sdk.ble.keepfit.service.util.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the validate_sdk response and updates the shared successCode and its cache timestamps.
 */
class SdkAuthCallback implements HttpRequester.ResponseCallback {
    final RemoteServiceBinder binder;

    SdkAuthCallback(RemoteServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onAuthResult(int errcode, String ret) {
        this.binder.service.warnSafe("BluetoothLeService", "validate_sdk " + errcode + " " + ret);
        // A transport error is passed to the client, but successCode is left unchanged.
        if (errcode != 200) {
            try {
                if (this.binder.service.serviceCallback != null) {
                    this.binder.service.serviceCallback.onAuthSdkResult(errcode);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jObject = new JSONObject(ret);
                // The server's errcode becomes the authorization state for every gated command.
                this.binder.service.successCode = jObject.getInt("errcode");
                if (this.binder.service.successCode == 200) {
                    // The cache time is recorded only on success; a failed result is validated
                    // again on the next registerCallback.
                    PreferencesHelper.put("SDK_TIME", Long.valueOf(System.currentTimeMillis()));
                    JSONObject data = jObject.getJSONObject("body");
                    if (data.has("expire")) {
                        PreferencesHelper.put("SDK_EXPIRE", Integer.valueOf(data.getInt("expire")));
                    }
                }
                if (this.binder.service.serviceCallback != null) {
                    this.binder.service.serviceCallback.onAuthSdkResult(this.binder.service.successCode);
                }
            } catch (RemoteException e3) {
                e3.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }
}
