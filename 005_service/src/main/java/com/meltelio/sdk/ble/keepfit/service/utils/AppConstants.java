/*
 * Shared string constants: a log tag, a database file name and version, an avatar path, and the
 * intent action names used for broadcasts. The interface has no methods, so classes only read
 * these values by name. A broadcast reaches only receivers whose filters hold the exact same
 * string, so changing any value here changes which senders and receivers still match.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

public  interface AppConstants {
    public static final String APP_TAG = "walknote";

    public static final String DB_NAME = "walknote.db";
    public static final int DB_VERSION = 1;
    
    /**
     * A relative path string, not a full location; it has to be joined to a storage root before
     * use.
     */
    public static final String AVATAR_PATH = "/walknote/avatar.jpg";
    
    /**
     * Actions match by exact text, so the mixed prefixes and spellings in this block must stay as
     * written; making them consistent would stop matching intents built with the old text.
     */
    public static final String CMD_ACTION = "walknot.cmd.s";
    public static final String ACTION_CONNECTION = "walknot.connection";
    public static final String ACTION_DISCONNECTION = "walknot.disconnection";
    public static final String ACTION_CONNECTION_SUCCESS = "walknot.connection.success";
    public static final String ACTION_NO_SCAN = "walknot.noscan";
    public static final String ACTION_SCAN_SUCCESS = "walknot.scan.success";
    public static final String ACTION_STEPS_STOP = "walknot.stepsing.stop";
    public static final String ACTION_STEPS_PAUSE = "walknot.stepsing.pause";
    public static final String ACTION_STEPS_DATA = "walknot.stepsing.data";
    public static final String ACTION_STEPS_RESTART = "walknot.stepsing.restart";
    public static final String ACTION_DATA_UPDATE = "walknot.data.update";
    public static final String ACTION_SYNC_COMPLETE = "walknot.data.update.synchronization.complete";
    public static final String ACTION_SERVICE_SYNC = "walknot.service_synchronization";
    public static final String ACTION_OTA_DOWN = "walknot.service.ota.down";
    public static final String ACTION_OTA_FW = "walknot.service.ota.fw";
    public static final String ACTION_OTA_UPDATE = "walknote.service.ota.updateiii";
    public static final String ACTION_OTA_FW_CONN_SUCCESS = "walknot.service.ota.fw.conn.success";
    public static final String ACTION_BT_INIT_FAIL = "walknot.service.Bluetooth.initfail";
    public static final String ACTION_UPDATE_AVATAR = "com.walknote.updatenewavatar";
    public static final String ACTION_SLEEP_MODE = "com.walknote.sleepmode";
    public static final String ACTION_BATTERY_UPDATE = "com.walknote.battery.update";
    public static final String ACTION_DATA_PROGRESS = "com.walknote.dataprogress.update";
    public static final String ACTION_AUTO_5MIN = "com.walknote.auto5mins";
    public static final String ACTION_AUTO_5MIN_END = "com.walknote.auto5mins.end";
}
