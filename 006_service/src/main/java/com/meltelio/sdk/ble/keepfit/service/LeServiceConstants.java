/*
 * Holds mutable static settings for logging and the broadcast action and extra names, each name
 * built as packageName plus a fixed suffix. The initializers use packageName as it is when the
 * class loads. setPackageName rebuilds every action and extra name, so it must run before any of
 * them is read. GattCallback reads these fields at each broadcast, so they pick up the rebuilt
 * values.
 */
package com.meltelio.sdk.ble.keepfit.service;

public class LeServiceConstants {
    public static int logLevel = 1;
    public static String logFileName = "data.log";
    public static String logFileExtension = ".bin";
    public static String packageName = "";
    /**
     * logDirectory is computed once at class load and is not rebuilt by setPackageName; openSDKLog
     * can replace it directly.
     */
    public static String logDirectory = "/" + packageName + "/logs/";

    public static String actionSendCmdTimeout = packageName + ".ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT";
    public static String actionSleepingModeChange = packageName + ".ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE";
    public static String actionGattConnected = packageName + ".ACTION_GATT_CONNECTED";
    public static String actionGattDisconnected = packageName + ".ACTION_GATT_DISCONNECTED";
    public static String actionGattServicesDiscovered = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static String actionGattServicesDiscoveredError = packageName + ".ACTION_GATT_SERVICES_DISCOVERED_ERROR";
    public static String actionDataAvailable = packageName + ".ACTION_DATA_AVAILABLE";
    public static String extraData = packageName + ".EXTRA_DATA";
    public static String actionGattBattery = packageName + ".ACTION_GATT_BATTERY";

    /**
     * A value copied out before this call keeps the old prefix; for example,
     * setPackageName("com.example.app") makes actionGattConnected
     * "com.example.app.ACTION_GATT_CONNECTED".
     */
    public static void setPackageName(String name) {
        packageName = name;
        actionSendCmdTimeout = packageName + ".ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT";
        actionSleepingModeChange = packageName + ".ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE";
        actionGattConnected = packageName + ".ACTION_GATT_CONNECTED";
        actionGattDisconnected = packageName + ".ACTION_GATT_DISCONNECTED";
        actionGattServicesDiscovered = packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
        actionGattServicesDiscoveredError = packageName + ".ACTION_GATT_SERVICES_DISCOVERED_ERROR";
        actionDataAvailable = packageName + ".ACTION_DATA_AVAILABLE";
        extraData = packageName + ".EXTRA_DATA";
        actionGattBattery = packageName + ".ACTION_GATT_BATTERY";
    }
}
