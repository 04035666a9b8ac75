package com.meltelio.sdk.ble.keepfit.aidl;

import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;

/**
 * The first-generation service's interface: exactly the methods its BluetoothLeService's stub implements.
 * Commands return the SDK authorisation code (200 when allowed).
 */
interface IRemoteService {
	void registerCallback(IServiceCallback cb);
	void unregisterCallback(IServiceCallback cb);
	int setOption(in BleClientOption opt);
	int scanDevice(boolean isenable);
	boolean isConnectBt();
	int connectBt(String bleName, String bleMac);
	String getConnectedDevice();
	int isAuthrize();
	int setDeviceInfo();
	int setDeviceTime();
	int setUserInfo();
	void disconnectBt(boolean closeservice);
	int setAlarm();
	int getCurSportData();
	int getDataByDay(int type, int dayindex);
	int getDeviceBatery();
	int getDeviceInfo();
	int sendVibrationSignal(int num);
	int setAutoHeartMode(boolean enable, int startHour, int startMinute, int endHour, int endMinute, int interval, int duration);
	int setDeviceMode(int mode);
	int setHeartRateMode(boolean enable, int interval);
	int setHourFormat(int hour);
	int setIdleTime(int interval, int startHour, int startMinute, int endHour, int endMinute);
	int setPhontMode(boolean enable);
	int setSleepTime(int startHour, int startMinute, int endHour, int endMinute, int startHour2, int startMinute2, int endHour2, int endMinute2);
	boolean setNotify(String nl_id, int type, String pname, String content);
	int setLanguage();
	int sendWeather();
	int setAntiLost(boolean isenable);
	int getMultipleSportData(int index);
	int setBloodPressureMode(boolean isenable);
	int setGoalStep(int step);
	int getBandFunction();
	int setDeviceHeartRateArea(boolean isenable, int max, int min);
	int openSDKLog(boolean isopen);
}
