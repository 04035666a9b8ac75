package com.meltelio.sdk.ble.keepfit.aidl;

/**
 * What the service reports to its one registered client. The result codes of the set* replies are
 * 1 for success and 0 for failure.
 */
interface IServiceCallback {
    void onAuthSdkResult(int errorCode);
    void onAuthDeviceResult(int code);
    void onScanCallback(String deviceName, String deviceMacAddress, int rssi);
    void onConnectStateChanged(int state);
    void onCharacteristicChanged(String uuid, in byte[] value);
    void onCharacteristicWrite(String uuid, in byte[] value, int status);
    void onSetDeviceTime(int result);
    void onSetUserInfo(int result);
    void onSetDeviceInfo(int result);
    void onSetAlarm(int result);
    void onSetHourFormat(int result);
    void onSetLanguage(int result);
    void onSetGoalStep(int result);
    void onSetIdleTime(int result);
    void onSetSleepTime(int result);
    void onSetAntiLost(int result);
    void onSetDeviceHeartRateArea(int result);
    void setAutoHeartMode(int result);
    void onSetBloodPressureMode(int result);
    void onSetTemperatureMode(int result);
    void onSetEcgMode(int result, int state);
    void onSetPhontMode(int result);
    void onSetDeviceMode(int result);
    void onSetDeviceName(int result);
    void onSetDeviceCode(int result);
    void onSetReminder(int result);
    void onSetReminderText(int result);
    void onSetBPAdjust(int result);
    void onSendVibrationSignal(int result);
    void onSetNotify(int result);
    void onGetCurSportData(int type, long timestamp, int step, int distance, int cal, int cursleeptime, int totalrunningtime, int steptime);
    void onGetDataByDay(int type, long timestamp, int step, int heartrate);
    void onGetDataByDayEnd(int type, long timestamp);
    void onGetSenserData(int result, long timestamp, int heartrate, int sleepstatu);
    void onGetMultipleSportData(int flag, String recorddate, int mode, int value);
    void onReadCurrentSportData(int mode, String time, int step, int cal);
    void onReceiveSensorData(int heartrate, int pressure, int oxygen, int sbp, int dbp);
    void onSensorStateChange(int type, int state);
    void onGetDeviceAction(int type);
    void onGetDeviceBatery(int batery, int statu);
    void onGetDeviceInfo(int version, String macaddress, String vendorCode, String productCode, int crcResult);
    void onGetBandFunction(int result, in boolean[] functions);
    void onGetDeviceCode(in byte[] code);
    void onGetDeviceRssi(int rssi);
    void onGetEcgValue(int type, in int[] values);
    void onGetEcgHistory(long timestamp, int status);
    void onGetEcgStartEnd(int type, int status, long timestamp);
    void onGetEcgHistoryData(int type, in int[] values);
    void onGetTemperatureData(int temperature, int value);
    void onTemperatureModeChange(int mode);
    void onGetOtaUpdate(int step, int progress);
}
