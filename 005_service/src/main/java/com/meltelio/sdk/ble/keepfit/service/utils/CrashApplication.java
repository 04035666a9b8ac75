/*
 * Application subclass that installs a crash handler when the process starts and offers static log
 * helpers. onCreate passes the application context and itself to the CrashHandler singleton. Each
 * log method checks two static switches independently: logcat output is on by default and file
 * output is off. When both are on, a message goes to both outputs. File lines carry a level prefix
 * and the tag, and are appended to one fixed directory and file name.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

public class CrashApplication extends Application {
	
    public int launchCount = 1;
    /**
     * Static, so switching it changes output for every caller in the process at once.
     */
    public static boolean logToLogcat = true;
    public static boolean logToFile = false;
    public static boolean unusedFlag = false;
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	CrashHandler crashHandler = CrashHandler.getInstance();
    	crashHandler.init(getApplicationContext(), this);
    	Log.i("CrashApplication", "onCreate");
    	
    }
    
    @Override
    public void onTerminate(){
    	super.onTerminate();
		Log.i("CrashApplication", "onTerminate");
		
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    public void onLowMemory(){
    	super.onLowMemory();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    }
    
    public static void logInfo(String tag, String content) {
    	if (logToLogcat ){
            Log.i(tag, content);
    	}
    	if (logToFile ){
    		// Format example: tag "Ble" and content "up" write the line "[info]Ble:up".
    		FileLogger.writeLog("[info]" + tag + ":" + content, "/jy/logs/", "data.log");
    	}
    }
    
    public static void logDebug(String tag, String content){
    	if (logToLogcat ){
            Log.d(tag, content);
    	}
    	if (logToFile ){
    		FileLogger.writeLog("[debug]" + tag + ":" + content, "/jy/logs/", "data.log");
    	}
    }
    
    public static void logWarn(String tag, String content){
    	if (logToLogcat ){
            Log.w(tag, content);
    	}
    	if (logToFile ){
    		FileLogger.writeLog("[warn]" + tag + ":" + content, "/jy/logs/", "data.log");
    	}
    }
    
    public static void logError(String tag, String content){
    	if (logToLogcat ){
            Log.e(tag, content);
    	}
    	if (logToFile ){
    		FileLogger.writeLog("[error]" + tag + ":" + content, "/jy/logs/", "data.log");
    	}
    }
    
}
