/*
 * Implements the IRemoteService binder for BluetoothLeService, so client apps bound to the service
 * drive Bluetooth work through these calls. registerCallback stores the client callback and runs
 * an authorization check. If the cached result is still inside its expiry window it is reported at
 * once; otherwise config values and app details are posted as JSON, and the reply's errcode
 * becomes service.statusCode. setOption, scanDevice and connectBt act only when statusCode is 200;
 * the other methods forward to the matching service methods and return their results. Asynchronous
 * results reach the client through the same callback that GattCallback uses.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.service.util.ConfigReader;
import com.meltelio.sdk.ble.keepfit.service.util.DeviceUtils;
import com.meltelio.sdk.ble.keepfit.service.util.HttpJsonClient;
import com.meltelio.sdk.ble.keepfit.service.util.Logger;
import com.meltelio.sdk.ble.keepfit.service.util.Preferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

abstract class RemoteServiceStub extends IRemoteService.Stub {

    final BluetoothLeService service;

    RemoteServiceStub(BluetoothLeService svc) {
        super();
        this.service = svc;
    }


    @Override
    public void registerCallback(IServiceCallback cb) throws RemoteException {
        Logger.debug("BluetoothLeService", "registerCallback 1.1.9");
        // The callback is replaced, not added, so only the last registered client receives
        // results.
        service.callback = cb;

        // If nothing is stored, the defaults are time 0 and a 24-hour window; with time 0 the
        // elapsed time is the whole epoch in milliseconds, so a first registration falls through
        // to the network check.
        long sdkTime = (Long) Preferences.get("SDK_TIME", Long.valueOf(0L));
        int sdkExpire = (Integer) Preferences.get("SDK_EXPIRE", Integer.valueOf(24));
        // the previous authorization is still valid for sdkExpire hours
        if(System.currentTimeMillis() - sdkTime < sdkExpire*3600*1000){
            if(service.callback != null){
                // The cached path reports the statusCode held in memory; the preferences keep only
                // the time and the window, not the code itself.
                service.callback.onAuthSdkResult(service.statusCode);
            }
            return;
        }

        ConfigReader configreader = new ConfigReader(service);
        // Vendor id, app id and secret come from an XML config read through ConfigReader; the
        // request below sends whatever that map returns for each key.
        HashMap<String, String> hashMap = configreader.readConfig("JySDK.xml");
        service.vendorId = hashMap.get("vid");
        service.appId = hashMap.get("appid");
        service.appSecret = hashMap.get("secret");

        String appName = "";
        int appBuild = 0;
        String appVersion = "";
        // If the package lookup fails, the request still goes out with an empty app name, empty
        // version and build 0.
        try {
            PackageManager pm = service.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(service.getPackageName(), 0);
            appName = service.getString(applicationInfo.labelRes);

            PackageManager packageManager = service.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(service.getPackageName(), 0);
            appBuild = packageInfo.versionCode;
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String url = "https://openapi.sdkvendor.example/developer";
        JSONObject req = new JSONObject();
        try {
            req.put("action_cmd", "validate_sdk");
            // seq_id is the current time in milliseconds, as a string.
            req.put("seq_id", String.valueOf(System.currentTimeMillis()));
            req.put("version", DeviceUtils.getVersion());

            JSONObject body = new JSONObject();
            body.put("appid", service.appId);
            body.put("secret", service.appSecret);
            body.put("vid", service.vendorId);
            body.put("phone_id", DeviceUtils.getPhoneId(service));
            body.put("phone_name", DeviceUtils.getPhoneName());
            body.put("package_name", service.getPackageName());
            body.put("app_name", appName);
            body.put("app_version", appVersion);
            body.put("app_build", appBuild);
            body.put("sdk_version", "1.1.9");
            body.put("sdk_build", 12);

            req.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("BluetoothLeService", "validate_sdk url " + url);

        // Only an HTTP 200 reply is parsed. Any other HTTP code is passed to onAuthSdkResult
        // without touching statusCode; for example, an HTTP 500 reply reports 500 to the client
        // while statusCode keeps its previous value.
        HttpJsonClient.post(url, req, new HttpJsonClient.AuthResultListener() {
            @Override
            public void onResult(int code, String body) {
                Logger.debug("BluetoothLeService", "validate_sdk " + code + " " + body);
                if (code == 200) {
                    JSONObject resp = null;
                    try {
                        resp = new JSONObject(body);
                        // statusCode is updated before the checks below. If the reply then lacks
                        // "body", the JSONException skips the client callback, but statusCode and
                        // SDK_TIME have already changed.
                        service.statusCode = resp.getInt("errcode");
                        if (service.statusCode == 200) {
                            // Only errcode 200 stamps the time, which starts a new cache window;
                            // the window length changes only if the reply carries "expire".
                            Preferences.put("SDK_TIME", System.currentTimeMillis());

                            JSONObject respBody = resp.getJSONObject("body");
                            if (respBody.has("expire")) {
                                Preferences.put("SDK_EXPIRE", respBody.getInt("expire"));
                            }

                        }

                        if (service.callback != null) {
                            service.callback.onAuthSdkResult(service.statusCode);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (service.callback != null) {
                            service.callback.onAuthSdkResult(code);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void unregisterCallback(IServiceCallback cb) throws RemoteException {
        Logger.debug("BluetoothLeService", "unregisterCallback");
        // The argument is ignored; any unregister clears whichever callback is currently set.
        service.callback = null;
    }


    @Override
    public int setOption(BleClientOption option) throws RemoteException {
        // Returns statusCode in both branches, so a caller can tell a refused call (anything but
        // 200) from an applied one.
        if(service.statusCode == 200){
            service.setOption(option);
        }else{
            Log.e("BluetoothLeService", "called setOption error:" + service.statusCode);
        }
        return service.statusCode;
    }


    @Override
    public int setScanMode(int scan_mode) throws RemoteException {
        // Unlike scanning, storing the scan mode is not gated on authorization.
        service.scanMode = scan_mode;
        return service.statusCode;
    }


    @Override
    public int scanDevice(boolean scan_enable) throws RemoteException {
        Logger.info("BluetoothLeService", "called RemoteService scanDevice");
        if(service.statusCode == 200){
            service.scanLeDevice(scan_enable);
            // scanTimes is reset after the scan starts; GattCallback resets the same counter on
            // its status-133 recovery path.
            service.scanTimes = 0;
        }else{
            Log.e("BluetoothLeService", "called scanDevice error:" + service.statusCode);
        }
        return service.statusCode;
    }


    @Override
    public boolean isConnectBt() throws RemoteException {
        return service.isConnected();
    }


    @Override
    public int connectBt(String name, String address) throws RemoteException {
        Logger.info("BluetoothLeService", "connectBt " + address);
        // userDisconnected is cleared before the authorization check, so even a refused call makes
        // a later drop count as unexpected in GattCallback.
        service.userDisconnected = false;
        if(service.statusCode == 200){
            service.deviceName = name;
            service.deviceAddress = address;
            // The address is persisted under DEVICE_ADDRESS, and silentReconnect stays true until
            // GattCallback sees STATE_CONNECTED.
            Preferences.put("DEVICE_ADDRESS", service.deviceAddress);
            service.silentReconnect = true;
            service.reconnectDevice(false);
        }else{
            Log.e("BluetoothLeService", "called connect error:" + service.statusCode);
        }
        return service.statusCode;
    }


    @Override
    public String getConnectedDevice() throws RemoteException {
        // Returns the last address requested through connectBt, whether or not the link is up; it
        // is null after disconnectBt(true).
        return service.deviceAddress;
    }


    @Override
    public int isAuthrize() throws RemoteException {
        return service.statusCode;
    }


    /**
     * From here on, the device commands forward with no statusCode check in this class and return
     * the service's own result.
     */
    @Override
    public int setDeviceInfo() throws RemoteException {
        return service.setDeviceInfo();
    }


    @Override
    public int setDeviceTime() throws RemoteException {
        return service.setDeviceTime();
    }


    @Override
    public int setUserInfo() throws RemoteException {
        return service.setUserInfo();
    }


    @Override
    public void disconnectBt(boolean user) throws RemoteException {
        Logger.info("BluetoothLeService", "disconnectBt " + user);
        // A user disconnect forgets the device, in memory and in preferences; a non-user
        // disconnect keeps name and address so a reconnect can target them.
        if (user) {
            service.deviceName = null;
            service.deviceAddress = null;
            Preferences.put("DEVICE_ADDRESS", "");
        }
        // Must be set before disconnect(), because the STATE_DISCONNECTED callback reads it to
        // decide between closing and reconnecting.
        service.userDisconnected = user;
        service.disconnect();
    }

    @Override
    public int setAlarm() throws RemoteException {
        return service.setAlarms();
    }


    @Override
    public int getCurSportData() throws RemoteException {
        return service.getCurSportData();
    }


    @Override
    public int getDataByDay(int type, int day) throws RemoteException {
        return service.getDataByDay(type, day);
    }


    @Override
    public int getDeviceBatery() throws RemoteException {
        return service.getDeviceBattery();
    }


    @Override
    public int getDeviceInfo() throws RemoteException {
        return service.getDeviceInfo();
    }


    @Override
    public int sendVibrationSignal(int type) throws RemoteException {
        return service.sendVibration(type);
    }


    @Override
    public int setAutoHeartMode(boolean autoheart_enable, int autoheart_gap, int start_hour, int start_minute,
                                int end_hour, int end_minute, int userid) throws RemoteException {
        return service.setAutoHeartMode(autoheart_enable, autoheart_gap, start_hour, start_minute, end_hour, end_minute, userid);
    }


    @Override
    public int setDeviceMode(int mode) throws RemoteException {
        return service.setDeviceMode(mode);
    }


    @Override
    public int setHeartRateMode(boolean heartrate_enable, int heartrate_gap) throws RemoteException {
        return service.setHeartRateMode(heartrate_enable, heartrate_gap);
    }


    @Override
    public int setHourFormat(int format) throws RemoteException {
        return service.setHourFormat(format);
    }


    @Override
    public int setIdleTime(int start_hour, int start_minute, int end_hour, int end_minute, int gap_minute) throws RemoteException {
        return service.setIdleTime(start_hour, start_minute, end_hour, end_minute, gap_minute);
    }


    @Override
    public int setPhontMode(boolean phont_enable) throws RemoteException {
        return service.setPhotoMode(phont_enable);
    }


    @Override
    public int setSleepTime(int ss_start_hour, int ss_start_minute, int ss_end_hour, int ss_end_minute,
                            int ds_start_hour, int ds_start_minute, int ds_end_hour, int ds_end_minute) throws RemoteException {
        return service.setSleepTime(ss_start_hour, ss_start_minute, ss_end_hour, ss_end_minute,
                ds_start_hour, ds_start_minute, ds_end_hour, ds_end_minute);
    }


    @Override
    public boolean setNotify(String pkg_name, int notify_style, String notify_item, String notify_content) throws RemoteException {
        return service.notifyMessage(pkg_name, notify_style, notify_item, notify_content);
    }


    @Override
    public int setLanguage() throws RemoteException {
        return service.setLanguage();
    }


    @Override
    public int sendWeather() throws RemoteException {
        return service.sendWeather();
    }


    @Override
    public int setAntiLost(boolean enable) throws RemoteException {
        return service.setAntiLost(enable);
    }


    @Override
    public int getMultipleSportData(int index) throws RemoteException {
        return service.getMultipleSportData(index);
    }


    @Override
    public int setBloodPressureMode(boolean bpEnable) throws RemoteException {
        return service.setBloodPressureMode(bpEnable);
    }


    @Override
    public int setGoalStep(int step) throws RemoteException {
        return service.setGoalStep(step);
    }


    @Override
    public int getBandFunction() throws RemoteException {
        return service.getBandFunction();
    }


    @Override
    public int setDeviceHeartRateArea(boolean enable, int upper, int lower) throws RemoteException {
        return service.setHeartRateArea(enable, upper, lower);
    }


    @Override
    public int openSDKLog(boolean enable, String directory, String file) throws RemoteException {
        // Changes process-wide static logging state; a null or empty directory or file keeps the
        // current value, and the method always returns 1, not statusCode.
        Logger.enabled = enable;
        if (directory != null && directory.length() > 0) {
            LeServiceConstants.logDirectory = directory;
        }
        if (file != null && file.length() > 0) {
            LeServiceConstants.logFileName = file;
        }
        return 1;
    }


    @Override
    public int getOtaInfo(boolean isExternalFlash) throws RemoteException {
        return service.getOtaInfo(isExternalFlash);
    }


    @Override
    public int setDeviceCode(byte[] qrcode) throws RemoteException {
        return service.setDeviceCode(qrcode);
    }


    @Override
    public int getDeviceCode() throws RemoteException {
        return service.getDeviceCode();
    }


    @Override
    public int setUuid(String[] services, String[] characters, boolean broadcast) throws RemoteException {
        return service.setUuids(services, characters, broadcast);
    }


    @Override
    public int writeCharacteristic(String character, byte[] data) throws RemoteException {
        // GattCallback.onCharacteristicWrite sets the service's write-ready flag again once each
        // write completes.
        return service.writeToService(character, data);
    }


    @Override
    public int setEcgMode(boolean enable, int sampling) throws RemoteException {
        return service.setEcgMode(enable, sampling);
    }


    @Override
    public int getEcgHistory(int ecgId) throws RemoteException {
        return service.getEcgData(ecgId);
    }


    @Override
    public int setDeviceName(String name) throws RemoteException {
        return service.setDeviceName(name);
    }


    @Override
    public int getDeviceRssi() throws RemoteException {
        // The returned int is the service's result for the request; the RSSI value itself reaches
        // the client through onGetDeviceRssi from GattCallback.onReadRemoteRssi.
        return service.getDeviceRssi();
    }


    /**
     * No range checks happen in this class; hour, minute, index and week values reach the service
     * exactly as given.
     */
    @Override
    public int setReminder(int type, int index, int enable, int time_format, int time_hour, int time_minute, int week) throws RemoteException {
        return service.setReminder(type, index, enable, time_format, time_hour, time_minute, week);
    }


    @Override
    public int setReminderText(int type, String text) throws RemoteException {
        return service.setReminderText(type, text);
    }


    @Override
    public int setBPAdjust(int temp_bp_sys_comp, int temp_bp_dia_comp) throws RemoteException {
        // Both compensation values pass through unchanged; any limits are left to the service.
        return service.setBPAdjust(temp_bp_sys_comp, temp_bp_dia_comp);
    }

    @Override
    public int setTemperatureMode(boolean enable) throws RemoteException {
        return service.setTemperatureMode(enable);
    }

}
