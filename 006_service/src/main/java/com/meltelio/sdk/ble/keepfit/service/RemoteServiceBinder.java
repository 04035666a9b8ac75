/*
 * Implements the IRemoteService binder that clients use to drive BluetoothLeService.
 * registerCallback stores the client's IServiceCallback and then runs authorization. While
 * SDK_TIME plus SDK_EXPIRE hours has not passed, it reuses the cached result; otherwise it reads
 * credentials from a config file and posts a validate_sdk request, and SdkAuthCallback writes the
 * answer into the service's statusCode. setOption, scanDevice and connectBt act only when
 * statusCode is 200, so a client should register and wait for onAuthSdkResult before issuing those
 * commands.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.service.util.ConfigReader;
import com.meltelio.sdk.ble.keepfit.service.util.DeviceUtils;
import com.meltelio.sdk.ble.keepfit.service.util.HttpJsonClient;
import com.meltelio.sdk.ble.keepfit.service.util.Logger;
import com.meltelio.sdk.ble.keepfit.service.util.Preferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteServiceBinder extends IRemoteService.Stub {
    /**
     * The service that every binder call acts on; SdkAuthCallback also reaches statusCode and
     * callback through this field.
     */
    final BluetoothLeService service;

    RemoteServiceBinder(BluetoothLeService service) {
        this.service = service;
    }

    public void registerCallback(IServiceCallback callback) throws RemoteException {
        this.service.warnSafe("BluetoothLeService", "registerCallback 1.7.5");
        BluetoothLeService targetService = this.service;
        targetService.callback = callback;
        // SDK_TIME defaults to 0, so before any successful authorization the elapsed time is huge
        // and the cache check fails.
        long sdkTime = ((Long) Preferences.get("SDK_TIME", Long.valueOf(0))).longValue();
        // SDK_EXPIRE is in hours and defaults to 24, which gives a window of 24 * 3600 * 1000 =
        // 86,400,000 ms; SdkAuthCallback replaces it with the server's expire value.
        int sdkExpire = ((Integer) Preferences.get("SDK_EXPIRE", Integer.valueOf(24))).intValue();
        // Reuse the last authorization result while it is still within its expiry window (hours)
        if (System.currentTimeMillis() - sdkTime < ((long) (sdkExpire * 3600 * 1000))) {
            BluetoothLeService authService = this.service;
            IServiceCallback currentCallback = authService.callback;
            // callback was just set to the argument, so a null argument ends registration here
            // with no notification and no new request.
            if (currentCallback != null) {
                // Only the callback is notified here; statusCode is not changed, so it reports
                // whatever code the service currently holds.
                currentCallback.onAuthSdkResult(authService.statusCode);
                return;
            }
            return;
        }
        // A key absent from the returned map leaves its field null, and JSONObject.put with a null
        // value leaves that key out of the request body.
        ConfigReader configReader = new ConfigReader(this.service);
        HashMap sdkConfig = configReader.readConfig("JySDK.xml");
        this.service.vendorId = (String) sdkConfig.get("vid");
        this.service.appId = (String) sdkConfig.get("appid");
        this.service.appSecret = (String) sdkConfig.get("secret");
        int versionCode = 0;
        String appLabel = "";
        String versionName = "";
        // Label and version are best effort: if the package lookup throws NameNotFoundException,
        // they stay empty and 0 and the request is still sent.
        try {
            ApplicationInfo applicationInfo = this.service.getPackageManager().getApplicationInfo(this.service.getPackageName(), 0);
            appLabel = this.service.getString(applicationInfo.labelRes);
            PackageInfo packageInfo = this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String url = "https://openapi.sdk-vendor.example/developer";
        JSONObject post = new JSONObject();
        try {
            post.put("action_cmd", "validate_sdk");
            // seq_id is the current time in milliseconds as text, and the same value appears in
            // the request log line below.
            post.put("seq_id", String.valueOf(System.currentTimeMillis()));
            post.put("version", DeviceUtils.getVersion());
            JSONObject body = new JSONObject();
            body.put("appid", this.service.appId);
            body.put("secret", this.service.appSecret);
            body.put("vid", this.service.vendorId);
            body.put("phone_id", DeviceUtils.getPhoneId(this.service));
            body.put("phone_name", DeviceUtils.getPhoneName());
            body.put("package_name", this.service.getPackageName());
            body.put("app_name", appLabel);
            body.put("app_version", versionName);
            body.put("app_build", versionCode);
            body.put("sdk_version", "1.7.5");
            body.put("sdk_build", 67);
            post.put("body", body);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        this.service.warnSafe("BluetoothLeService", "validate_sdk url " + url);
        // Only action_cmd and seq_id are logged from the request, not the body.
        this.service.warnSafe("BluetoothLeService", "validate_sdk req " + post.optString("action_cmd") + " " + post.optString("seq_id"));
        // Asynchronous call; until SdkAuthCallback runs, statusCode keeps its previous value.
        HttpJsonClient.post(url, post, new SdkAuthCallback(this));
    }

    /**
     * The argument is ignored and the single stored callback is cleared. Until registerCallback
     * runs again, any pending or cached auth result reaches no client.
     */
    public void unregisterCallback(IServiceCallback callback) {
        this.service.warnSafe("BluetoothLeService", "unregisterCallback");
        this.service.callback = null;
    }

    /**
     * The option is applied only after successful authorization (statusCode 200); otherwise only
     * an error is logged. Either way the caller gets statusCode back and can tell which case
     * happened.
     */
    public int setOption(BleClientOption option) {
        if (this.service.statusCode == 200) {
            this.service.setOption(option);
        } else {
            Log.e("BluetoothLeService", "called setOption error:" + this.service.statusCode);
        }
        return this.service.statusCode;
    }

    /**
     * Not gated on authorization; the mode is stored even when statusCode is not 200.
     */
    public int setScanMode(int scanMode) {
        // scanMode is only stored here; nothing in this class reads it.
        this.service.scanMode = scanMode;
        return this.service.statusCode;
    }

    /**
     * This runs only on the authorized path; scanTimes is reset to 0 after scanLeDevice has been
     * called.
     */
    public int scanDevice(boolean allScan) {
        this.service.infoSafe("BluetoothLeService", "called RemoteService scanDevice");
        if (this.service.statusCode == 200) {
            this.service.scanLeDevice(allScan);
            this.service.scanTimes = 0;
        } else {
            Log.e("BluetoothLeService", "called scanDevice error:" + this.service.statusCode);
        }
        return this.service.statusCode;
    }

    public boolean isConnectBt() {
        return this.service.isConnected();
    }

    public int connectBt(String devName, String addr) {
        this.service.infoSafe("BluetoothLeService", "connectBt " + addr);
        // userDisconnected is cleared before the statusCode check, so even a refused connect
        // clears an earlier user disconnect.
        this.service.userDisconnected = false;
        if (this.service.statusCode == 200) {
            // The target is kept in memory and saved in Preferences under DEVICE_ADDRESS, and
            // silentReconnect is set before reconnectDevice(false) runs.
            this.service.deviceName = devName;
            this.service.deviceAddress = addr;
            Preferences.put("DEVICE_ADDRESS", this.service.deviceAddress);
            this.service.silentReconnect = true;
            this.service.reconnectDevice(false);
        } else {
            Log.e("BluetoothLeService", "called connect error:" + this.service.statusCode);
        }
        return this.service.statusCode;
    }

    public String getConnectedDevice() {
        // Returns the address stored by connectBt, so it says nothing about whether a link is up;
        // disconnectBt(true) and closeConnection set it to null.
        return this.service.deviceAddress;
    }

    public int isAuthrize() {
        // Returns the current authorization code without checking again; it changes only when
        // SdkAuthCallback parses a server response.
        return this.service.statusCode;
    }

    public int setDeviceInfo() {
        return this.service.setDeviceInfo();
    }

    public int setDeviceTime() {
        return this.service.setDeviceTime();
    }

    public int setUserInfo() {
        return this.service.setUserInfo();
    }

    public void disconnectBt(boolean actively) {
        this.service.infoSafe("BluetoothLeService", "disconnectBt " + actively);
        // With actively true, the remembered device is dropped both in memory and in Preferences;
        // with false it is kept. userDisconnected takes the flag before disconnect() is called.
        if (actively) {
            this.service.deviceName = null;
            this.service.deviceAddress = null;
            Preferences.put("DEVICE_ADDRESS", "");
        }
        this.service.userDisconnected = actively;
        this.service.disconnect();
    }

    public void closeConnection() {
        this.service.infoSafe("BluetoothLeService", "closeConnection");
        // Unlike disconnectBt(false), this always drops the stored device and sets
        // userDisconnected before closeGatt is called.
        this.service.deviceName = null;
        this.service.deviceAddress = null;
        Preferences.put("DEVICE_ADDRESS", "");
        this.service.userDisconnected = true;
        this.service.closeGatt();
    }

    /**
     * From here on, each call passes straight to the service with no statusCode check in this
     * class, and the int returned is the service's own result.
     */
    public int setAlarm() {
        return this.service.setAlarms();
    }

    public int getCurSportData() {
        return this.service.getCurSportData();
    }

    public int getDataByDay(int type, int day) {
        return this.service.getDataByDay(type, day);
    }

    public int getDeviceBatery() {
        return this.service.getDeviceBattery();
    }

    public int getDeviceInfo() {
        return this.service.getDeviceInfo();
    }

    public int sendVibrationSignal(int times) {
        return this.service.sendVibration(times);
    }

    public int setAutoHeartMode(boolean isAuto, int start_type, int hour_start, int minute_start, int hour_end, int minute_end, int rate) {
        return this.service.setAutoHeartMode(isAuto, start_type, hour_start, minute_start, hour_end, minute_end, rate);
    }

    public int setDeviceMode(int mode) {
        return this.service.setDeviceMode(mode);
    }

    public int setHeartRateMode(boolean isOpen, int modeTime) {
        return this.service.setHeartRateMode(isOpen, modeTime);
    }

    public int setHourFormat(int mode) {
        return this.service.setHourFormat(mode);
    }

    public int setIdleTime(int start_type, int hour_start, int minute_start, int hour_end, int minute_end) {
        return this.service.setIdleTime(start_type, hour_start, minute_start, hour_end, minute_end);
    }

    public int setPhontMode(boolean isAuto) {
        return this.service.setPhotoMode(isAuto);
    }

    public int setSleepTime(int num, int hour_start, int minute_start, int hour_end, int minute_end, int hour_start2, int minute_start2, int hour_end2) {
        return this.service.setSleepTime(num, hour_start, minute_start, hour_end, minute_end, hour_start2, minute_start2, hour_end2);
    }

    public boolean setNotify(String packageName, int type, String content, String phoneNum) {
        // Returns the service's boolean result, not a status code like the neighbouring commands.
        return this.service.notifyMessage(packageName, type, content, phoneNum);
    }

    public int setLanguage() {
        return this.service.setLanguage();
    }

    public int sendWeather() {
        return this.service.sendWeather();
    }

    public int setAntiLost(boolean isAnti) {
        return this.service.setAntiLost(isAnti);
    }

    public int getMultipleSportData(int day) {
        return this.service.getMultipleSportData(day);
    }

    public int setBloodPressureMode(boolean isMeasure) {
        return this.service.setBloodPressureMode(isMeasure);
    }

    public int setGoalStep(int stepgoal) {
        return this.service.setGoalStep(stepgoal);
    }

    public int getBandFunction() {
        return this.service.getBandFunction();
    }

    public int setDeviceHeartRateArea(boolean isOpen, int minHR, int maxHR) {
        return this.service.setHeartRateArea(isOpen, minHR, maxHR);
    }

    public int openSDKLog(boolean isWriteFile, String logDir, String logfileName) {
        // Turns file logging on or off whatever the other arguments are. A null or empty directory
        // or file name keeps the current value, and the paths go to LeServiceConstants rather than
        // BleConstants. The result is always 1 and does not depend on statusCode.
        Logger.enabled = isWriteFile;
        if (logDir != null && logDir.length() > 0) {
            LeServiceConstants.logDirectory = logDir;
        }
        if (logfileName == null || logfileName.length() <= 0) {
            return 1;
        }
        LeServiceConstants.logFileName = logfileName;
        return 1;
    }

    public int getOtaInfo(boolean mode) {
        return this.service.getOtaInfo(mode);
    }

    public int setDeviceCode(byte[] data) {
        return this.service.setDeviceCode(data);
    }

    public int getDeviceCode() {
        return this.service.getDeviceCode();
    }

    public int setUuid(String[] readUuiList, String[] writeUuiList, boolean isByteArray) {
        return this.service.setUuids(readUuiList, writeUuiList, isByteArray);
    }

    public int writeCharacteristic(String uuid, byte[] data) {
        return this.service.writeToService(uuid, data);
    }

    public int setEcgMode(boolean isOpen, int vertical) {
        return this.service.setEcgMode(isOpen, vertical);
    }

    public int getEcgHistory(int dataIndex) {
        return this.service.getEcgData(dataIndex);
    }

    public int setDeviceName(String devName) {
        return this.service.setDeviceName(devName);
    }

    public int getDeviceRssi() {
        return this.service.getDeviceRssi();
    }

    public int setReminder(int numberIndex, int isOpen, int hour, int minute, int rep, int isOnlyone, int dataId) {
        return this.service.setReminder(numberIndex, isOpen, hour, minute, rep, isOnlyone, dataId);
    }

    public int setReminderText(int numberIndex, String text) {
        return this.service.setReminderText(numberIndex, text);
    }

    public int setBPAdjust(int sbp, int dbp) {
        return this.service.setBPAdjust(sbp, dbp);
    }

    public int setTemperatureMode(boolean isOpen) {
        return this.service.setTemperatureMode(isOpen);
    }

    public int getDeviceDial() {
        return this.service.getDeviceDial();
    }

    public int setDeviceDialState(int index) {
        return this.service.setDeviceDialState(index);
    }

    public int setDeviceWallpaperState(int index) {
        return this.service.setDeviceWallpaperState(index);
    }

    public int editDeviceDialCustom(int index, int page, int color, int position) {
        return this.service.editDeviceDialCustom(index, page, color, position);
    }

    public int getDeviceDialCustom() {
        return this.service.getDeviceDialCustom();
    }

    public int sendPhoneCallState(int callState, int reserve1, int reserve2, int reserve3) {
        return this.service.sendPhoneCallState(callState, reserve1, reserve2, reserve3);
    }

    public int setFemaleReminder(boolean isOpen, int cycle, int period, int reminder, int month, int day) {
        return this.service.setFemaleReminder(isOpen, cycle, period, reminder, month, day);
    }

    public int setContactCrc(String value) {
        return this.service.setContactCrc(value);
    }

    public int setContactInfo(ContactInfo contactInfo) {
        return this.service.setContactInfo(contactInfo);
    }

    public int setAppId(String packageName) {
        return this.service.setAppId(packageName);
    }

    public int setPhoneMac(String mac) {
        return this.service.setPhoneMac(mac);
    }

    public int sendPhoneVolume(int reserve1, int reserve2, int reserve3, int reserve4) {
        return this.service.sendPhoneVolume(reserve1, reserve2, reserve3, reserve4);
    }

    public int setBindedInfo(int reserve1, int reserve2, int reserve3) {
        return this.service.setBindedInfo(reserve1, reserve2, reserve3);
    }

    public int setECardInfoCrc(ECardInfo eCardInfo) {
        return this.service.setECardInfoCrc(eCardInfo);
    }

    public int setECardInfoContent(ECardInfo eCardInfo) {
        return this.service.setECardInfoContent(eCardInfo);
    }

    public int setSmsRspInfoCrc(SmsRspInfo eCardInfo) {
        return this.service.setSmsRspInfoCrc(eCardInfo);
    }

    public int setSmsRspInfoContent(SmsRspInfo eCardInfo) {
        return this.service.setSmsRspInfoContent(eCardInfo);
    }

    public int setSmsRspSendAck(int tagID) {
        // An acknowledgement for the given tagID is forwarded as clearSmsRsp.
        return this.service.clearSmsRsp(tagID);
    }
}
