/*
 * Keeps process-wide mutable settings for the BLE service: the log level and file names, plus
 * intent action and extra-key strings that are each built by putting packageName in front of a
 * fixed suffix. These are public statics, not constants, so setPackageName must run before any
 * code reads or copies an action string; code that copied one earlier keeps the old text.
 */
package com.meltelio.sdk.ble.keepfit.service;

public class BleConstants {
    public static int logLevel = 1;
    public static String logFileName = "data.log";
    public static String logFileExtension = ".bin";
    public static String packageName = "";
    public static String logDir = ("/" + packageName + "/logs/");
    public static String actionSendCmdTimeout = packageName + ".ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT";
    public static String actionGattConnected = packageName + ".ACTION_GATT_CONNECTED";
    public static String actionGattDisconnected = packageName + ".ACTION_GATT_DISCONNECTED";
    public static String actionServicesDiscovered = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static String actionServicesDiscoveredError = packageName + ".ACTION_GATT_SERVICES_DISCOVERED_ERROR";
    public static String actionDataAvailable = packageName + ".ACTION_DATA_AVAILABLE";
    public static String extraData = packageName + ".EXTRA_DATA";
    public static String actionGattBattery = packageName + ".ACTION_GATT_BATTERY";

    /**
     * Replaces packageName and rebuilds every action and extra string declared above from it. For
     * example, setPackageName("com.app") makes actionGattConnected equal
     * "com.app.ACTION_GATT_CONNECTED". A second call replaces them all again.
     */
    public static void setPackageName(String appPackage) {
        packageName = appPackage;
        actionSendCmdTimeout = packageName + ".ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT";
        String actionSleepingMode = packageName + ".ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE";
        actionGattConnected = packageName + ".ACTION_GATT_CONNECTED";
        actionGattDisconnected = packageName + ".ACTION_GATT_DISCONNECTED";
        actionServicesDiscovered = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
        actionServicesDiscoveredError = packageName + ".ACTION_GATT_SERVICES_DISCOVERED_ERROR";
        actionDataAvailable = packageName + ".ACTION_DATA_AVAILABLE";
        extraData = packageName + ".EXTRA_DATA";
        actionGattBattery = packageName + ".ACTION_GATT_BATTERY";
    }
}
