/*
 * Runs when the validate_sdk post made by registerCallback completes, and uses the binder to reach
 * the service's statusCode and registered callback. A non-200 transport code goes straight to the
 * client. Otherwise the response's own errcode becomes statusCode, and on 200 the time and expiry
 * are stored so that later registerCallback calls can skip the request.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.os.RemoteException;

import com.meltelio.sdk.ble.keepfit.service.util.HttpJsonClient;
import com.meltelio.sdk.ble.keepfit.service.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the validate_sdk response and updates the shared statusCode and its cache timestamps.
 */
class SdkAuthCallback implements HttpJsonClient.AuthResultListener {
    final RemoteServiceBinder binder;

    SdkAuthCallback(RemoteServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onResult(int errcode, String ret) {
        this.binder.service.warnSafe("BluetoothLeService", "validate_sdk " + errcode + " " + ret);
        // A transport error is passed to the client, but statusCode is left unchanged.
        if (errcode != 200) {
            try {
                if (this.binder.service.callback != null) {
                    this.binder.service.callback.onAuthSdkResult(errcode);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jObject = new JSONObject(ret);
                // statusCode is set before the 200 check, so a response with any other errcode at
                // once blocks setOption, scanDevice and connectBt.
                this.binder.service.statusCode = jObject.getInt("errcode");
                if (this.binder.service.statusCode == 200) {
                    Preferences.put("SDK_TIME", Long.valueOf(System.currentTimeMillis()));
                    // If a 200 response has no body object, JSONException is thrown after
                    // statusCode and SDK_TIME are already stored, and the client gets no
                    // onAuthSdkResult.
                    JSONObject data = jObject.getJSONObject("body");
                    if (data.has("expire")) {
                        Preferences.put("SDK_EXPIRE", Integer.valueOf(data.getInt("expire")));
                    }
                }
                if (this.binder.service.callback != null) {
                    this.binder.service.callback.onAuthSdkResult(this.binder.service.statusCode);
                }
            } catch (RemoteException e3) {
                e3.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }
}
