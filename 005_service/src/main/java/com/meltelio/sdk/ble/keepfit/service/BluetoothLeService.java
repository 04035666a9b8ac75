/*
 * Runs as an Android service that links a phone app to a wristband over Bluetooth LE, exposing an
 * AIDL binder whose calls become 20-byte command frames. Frames pass the filters in enqueueBleCmd
 * into a shared queue that cmdRunnable drains one write at a time, holding session commands until
 * a reply or a timeout. GATT callbacks rebroadcast events as intents that gattEventReceiver
 * handles on the main thread: connect, discover services, enable notifications, then set time and,
 * on its acknowledgement, language. Notifications arrive as hex text, are parsed by opcode in
 * parseReceivedData and reported through IServiceCallback, while two HTTP checks set authState or
 * force a disconnect.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.CrashApplication;
import com.meltelio.sdk.ble.keepfit.service.utils.FileLogger;
import com.meltelio.sdk.ble.keepfit.service.utils.ScanRecordParser;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State below is shared by binder threads, the main thread, and the command, RSSI and sync
 * threads; only cmdQueue and the synchronized GATT helpers are guarded, so changes that add
 * readers or writers should keep that split in mind.
 */
public class BluetoothLeService extends Service {

	private final static String TAG = "BluetoothLeService";

	/**
	 * Values 0, 1 and 2 equal BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING and
	 * STATE_CONNECTED, which onConnectionStateChange depends on when it compares the platform's
	 * newState directly with connectionState.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt bluetoothGatt = null;

	/**
	 * Actions the GATT callback broadcasts to this same service; buildIntentFilter registers them
	 * so gattEventReceiver handles every connection event on the main thread instead of the
	 * Bluetooth binder thread that delivers GATT callbacks.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED_ERROR = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_ERROR";
	public final static String ACTION_DATA_AVAILABLE = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_GATT_BATTERY = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_BATTERY";
	public final static String ACTION_GATT_RSSI = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_RSSI";
	public final static String ACTION_GATT_RSSI_ERROR = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_RSSI_ERROR";
	/**
	 * Extra holding the payload: a hex text for characteristic data or heart rate, or an int for
	 * RSSI and error status.
	 */
	public final static String EXTRA_DATA = "com.jaga.ibraceletplus.wannafit.bluetooth.le.EXTRA_DATA";
	public final static String ACTION_GATT_STACK_ERROR = "com.jaga.ibraceletplus.wannafit.bluetooth.le.ACTION_GATT_STACK_ERROR";
	public final static String ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
	public final static UUID HEART_RATE_UUID = UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT);
	/**
	 * Receive characteristics for BleConfig.bleType 1 and 2; setCharacteristicNotify writes the
	 * notification descriptor only for the one matching the current type.
	 */
	public final static UUID RX_UUID = UUID.fromString(GattUuids.RX_CHARACTERISTIC);// 收
	public final static UUID RX_UUID_ALT = UUID.fromString(GattUuids.RX_CHARACTERISTIC_2);// 收
	public final static UUID BATTERY_UUID = UUID.fromString(GattUuids.BATTERY_LEVEL);
	/**
	 * Runs cmdRunnable, the single consumer of cmdQueue; started once in onCreate and interrupted
	 * in onDestroy.
	 */
	private Thread cmdThread = null;
	/**
	 * Rebuilt on every successful checkGattServices call with one inner list per discovered
	 * service; enableNotifyByUuid searches it, so it must be filled before initCharacteristic
	 * runs.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private final String KEY_NAME = "NAME";
	private final String KEY_UUID = "UUID";
	private Thread syncThread = null;
	private Thread rssiThread = null;

	/**
	 * Start of the history sync window in epoch milliseconds; startSyncHistory converts its
	 * seconds argument into this.
	 */
	private long syncStartTime = 0;
	/**
	 * Static, so every instance in the process reads the same value; isConnected treats only
	 * STATE_CONNECTED as connected.
	 */
	private static int connectionState = STATE_DISCONNECTED;
	/**
	 * Set by a failed service discovery and read and reset by the disconnect branch of
	 * gattEventReceiver, where the value 129 selects an adapter off/on cycle instead of a timed
	 * reconnect.
	 */
	private static int lastErrorStatus = BluetoothGatt.GATT_SUCCESS;

	private String deviceAddress;
	private String deviceName;
	/**
	 * Length of one scan period before scanTimeoutRunnable retries or gives up.
	 */
	private static final long SCAN_TIMEOUT_MS = 10000;
	public boolean scanning = false;
	/**
	 * Set by the disconnect handler; stateRunnable polls both and re-announces the current state
	 * to the client once the flag is older than 2 seconds.
	 */
	private boolean stateChanging = false;
	private long stateChangeTime = 0;
	private boolean userDisconnected = false;
	/**
	 * Value 1 selects the strict path: commands are dropped while disconnected, session resets may
	 * clear the queue, the RSSI thread may start and disconnects schedule a reconnect. Other
	 * values let opcodes F1 and 85 through while disconnected and make the command loop report the
	 * disconnected state.
	 */
	private int connectMode = 1;
	private int discoveryState = 0;
	private Handler mainHandler = null;
	private Handler stateHandler;
	private Runnable timeoutRunnable;
	private Handler scanHandler;
	private Runnable scanTimeoutRunnable;
	private Handler sessionHandler;
	private Runnable sessionRunnable;
	/**
	 * Static handler and task for delayed reconnects; the disconnect handler removes the pending
	 * task before posting a new one so repeated disconnects leave one attempt queued.
	 */
	private static Handler reconnectHandler;
	private static Runnable reconnectRunnable;
	/**
	 * The one registered client; each call site checks it for null because registration can change
	 * on a binder thread at any time.
	 */
	private IServiceCallback callback;
	/**
	 * Binder methods run on binder threads. Only setOption, scanDevice and connectBt are gated on
	 * authState being 200; the rest hand off to frame builders gated by isCommandAllowed and
	 * return its code.
	 */
	private final IRemoteService.Stub binder = new IRemoteService.Stub() {
		@Override
		public void registerCallback(IServiceCallback cb)
				throws RemoteException {
			// Replaces any earlier client, then reads vid, appid and secret from JySDK.xml and
			// runs the network check on a new thread because authorizeCore blocks; the result
			// reaches the client later through authHandler.
			callback = cb;
			SdkConfigParser configParser = new SdkConfigParser(BluetoothLeService.this);
			HashMap<String, String> maps = configParser.readConfig("JySDK.xml");
			String vid = maps.get("vid");
			String appId = maps.get("appid");
			String appSecret = maps.get("secret");
			new Thread(new AuthCoreTask(vid, appId, appSecret)).start();
		}

		@Override
		public void unregisterCallback(IServiceCallback cb)
				throws RemoteException {
			// Clears the client whatever callback is passed in.
			callback = null;
		}

		@Override
		public int setOption(BleClientOption opt) throws RemoteException {
			// applyClientOption repeats this authState test, so both checks must change together.
			if (authState == 200) {
				applyClientOption(opt);
			} else {
				Log.e(TAG, "called setOption error:" + authState);
			}
			// The caller sees 200 when the options were applied; any other value is the last
			// server error code.
			return authState;
		}

		@Override
		public int scanDevice(boolean isenable) throws RemoteException {
			Log.i(TAG, "called RemoteService scanDevice()");
			if (authState==200) {
				scanDevices(isenable);
			}else {
				Log.e(TAG, "called scanDevice error:" + authState);
			}
			return authState;
		}

		@Override
		public boolean isConnectBt() throws RemoteException {
			// Answers false while connecting as well as when disconnected.
			return isConnected();
		}

		@Override
		public int connectBt(String bleName, String bleMac)
				throws RemoteException {
			Log.i(TAG,"called RemoteService connect()");
			if (authState==200) {
				// The target is stored before restartConnection so that call and every later
				// automatic reconnect use it.
				deviceName = bleName;
				deviceAddress = bleMac;
				restartConnection();
			}else {
				Log.e(TAG, "called connect error:" + authState);
			}
			return authState;
		}

		@Override
		public String getConnectedDevice() throws RemoteException {
			// Returns the remembered target address, which stays set after a disconnect unless
			// disconnectBt(true) cleared it.
			return deviceAddress;
		}

		@Override
		public int isAuthrize() throws RemoteException {
			return authState;
		}

		@Override
		public int setDeviceInfo() throws RemoteException {
			return setDeviceInfo2();
		}

		@Override
		public int setDeviceTime() throws RemoteException {
			return setDeviceTime2();
		}

		@Override
		public int setUserInfo() throws RemoteException {
			return setUserInfo2();
		}

		@Override
		public void disconnectBt(boolean closeservice) throws RemoteException {
			// With closeservice true the target is forgotten, so a later restartConnection from
			// the reconnect timer or an adapter STATE_ON finds deviceAddress null and does not
			// reconnect.
			if (closeservice) {
				deviceName = null;
				deviceAddress = null;
			}
			disconnectDevice();
		}

		@Override
		public int setAlarm() throws RemoteException {
			return setAlarmList();
		}

		@Override
		public int getCurSportData() throws RemoteException {
			return getCurSportData2();
		}

		@Override
		public int getDataByDay(int type, int dayindex) throws RemoteException {
			return getDataByDay2(type, dayindex);
		}

		@Override
		public int getDeviceBatery() throws RemoteException {
			return getDeviceBattery();
		}

		@Override
		public int getDeviceInfo() throws RemoteException {
			return getDeviceInfo2();
		}

		@Override
		public int sendVibrationSignal(int num) throws RemoteException {
			return sendVibration(num);
		}

		@Override
		public int setAutoHeartMode(boolean enable, int startHour,
				int startMinute, int endHour, int endMinute, int interval,
				int duration) throws RemoteException {
			return setAutoHeartMode2(enable, startHour, startMinute, endHour,
					endMinute, interval, duration);
		}

		@Override
		public int setDeviceMode(int mode) throws RemoteException {
			return setDeviceMode2(mode);
		}

		@Override
		public int setHeartRateMode(boolean enable, int interval)
				throws RemoteException {
			return setHeartRateMode2(enable, interval);
		}

		@Override
		public int setHourFormat(int hour) throws RemoteException {
			return setHourFormat2(hour);
		}

		@Override
		public int setIdleTime(int interval, int startHour, int startMinute,
				int endHour, int endMinute) throws RemoteException {
			return setIdleTime2(interval, startHour, startMinute, endHour,
					endMinute);
		}

		@Override
		public int setPhontMode(boolean enable) throws RemoteException {
			return setPhotoMode(enable);
		}

		@Override
		public int setSleepTime(int startHour, int startMinute, int endHour,
				int endMinute, int startHour2, int startMinute2, int endHour2,
				int endMinute2) throws RemoteException {
			return setSleepTime2(startHour, startMinute, endHour, endMinute,
					startHour2, startMinute2, endHour2, endMinute2);
		}

		@Override
		public boolean setNotify(String nl_id, int type, String pname,
				String content) throws RemoteException {
			return pushNotifyText(nl_id, type, pname, content);
		}

		@Override
		public int setLanguage() throws RemoteException {
			return setLanguage2();
		}

		@Override
		public int sendWeather() throws RemoteException {
			return sendWeather2();
		}

		@Override
		public int setAntiLost(boolean isenable) throws RemoteException {
			return setAntiLost2(isenable);
		}

		@Override
		public int getMultipleSportData(int index) throws RemoteException {
			// Sends the 0x25 frame; the device answers with opcode 25 frames that
			// parseReceivedData splits into five per-minute entries.
			return setSportDay(index);
		}

		@Override
		public int setBloodPressureMode(boolean isenable)
				throws RemoteException {
			return setBloodPressureMode2(isenable);
		}

		@Override
		public int setGoalStep(int step) throws RemoteException {
			return setGoalStep2(step);
		}

		@Override
		public int getBandFunction() throws RemoteException {
			return getBandFunction20();
		}

		@Override
		public int setDeviceHeartRateArea(boolean isenable, int max, int min)
				throws RemoteException {
			return setHeartRateArea(isenable, max, min);
		}

		@Override
		public int openSDKLog(boolean isopen) throws RemoteException {
			// Toggles file logging for the SDK and reports 1 unconditionally.
			CrashApplication.logToFile=isopen;
			return 1;
		}
	};

	@Override
	public void onCreate() {
		CrashApplication.logInfo(TAG, "BluetoothLeService-onCreate");

		// The command loop starts first so it is already polling, though it idles until
		// gattServicesReady turns true.
		if (cmdThread == null) {
			cmdThread = new Thread(cmdRunnable);
			cmdThread.start();
		}
		// Reports the disconnected state to a client only if one is already registered, which in
		// onCreate is usually not the case.
		setConnectState(STATE_DISCONNECTED, false);
		initBluetoothAdapter();
		//初始化Handler
		initHandlers();
		//注册广播接收器
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(gattEventReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(gattEventReceiver, buildIntentFilter());
		}

		// Created here, on the main thread, before the first connect so the status-133 path in
		// onConnectionStateChange can post its scan stop.
		scanHandler = new Handler();

		//开始连接
		restartConnection();
		super.onCreate();
	}

	/**
	 * Gate used by every frame builder. It blocks only when errorFlag is nonzero and
	 * commandErrorCode is not 200; both start at 0 and 200, so commands pass until something
	 * changes them. Builders return commandErrorCode whether or not they enqueue.
	 */
	private boolean isCommandAllowed(String command){
		CrashApplication.logWarn(TAG,"called RemoteService : "+command);
		if (errorFlag != 0 && commandErrorCode != 200) {
			CrashApplication.logError(TAG,
					"called " + command + " error:" + commandErrorCode);
			return false;
		}
		return true;
	}

	/**
	 * STATE_CONNECTED is set only after service discovery succeeds, so frames are not queued
	 * during the link-up phase.
	 */
	private boolean isConnected() {
		if (connectionState == STATE_DISCONNECTED
				|| connectionState == STATE_CONNECTING) {
			return false;
		}
		return true;
	}
	/**
	 * authState starts at 200, so gated binder calls work before the server check finishes and
	 * keep working if it fails; only a parsed response replaces it.
	 */
	private int authState = 200;
	private  int errorFlag=0;
	private  int commandErrorCode=200;
	/**
	 * Blocking HTTP POST, so it must run off the main thread, which AuthCoreTask provides. The
	 * response's errcode is read as a string and parsed into authState; any failure, such as no
	 * network, a missing key or a non-string errcode, is swallowed and leaves the previous
	 * authState in place, which is then returned.
	 */
	private int authorizeCore(String vid, String appId, String appSecret) {
		String url = "https://openapi.vendor.example/developer";

		// 创建HttpPost连接对象
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "validate_sdk");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", FileLogger.getAppVersion());
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("appid", appId);
			bodyInfo.put("secret", appSecret);
			bodyInfo.put("vid", vid);
			bodyInfo.put("phone_id", FileLogger
					.getPhoneId(BluetoothLeService.this));
			bodyInfo.put("phone_name", FileLogger.getPhoneName());
			param.put("body", bodyInfo);

			// 日志中不输出secret
			JSONObject logParam = new JSONObject(param.toString());
			logParam.getJSONObject("body").put("secret", "***");
			CrashApplication.logError(TAG, "authrizeCore request:" + logParam.toString());
			// 实例化HTTPEntity
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			// 发出HTTP Request
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			// 获取返回内容...
			String result = EntityUtils.toString(httpResponse.getEntity());
			CrashApplication.logInfo(TAG, "authrizeCore response:" + result);

			JSONObject resultObj = new JSONObject(result);
			int errorCode = Integer.valueOf((String) resultObj.get("errcode"));
			Log.e(TAG, "ble auth result : " + errorCode);

			authState = errorCode;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return authState;
	}
	/**
	 * Built during field initialization, so it binds to the Looper of the thread that constructs
	 * the service, the main thread, and the client receives onAuthSdkResult there rather than on
	 * the network thread.
	 */
	private Handler authHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			int result = data.getInt("result");

			try {
				if (callback!=null) {
					callback.onAuthSdkResult(result);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return true;
		}
	});
	
	/**
	 * Carries the three config values to a worker thread and posts the result to authHandler as a
	 * Bundle under the key result.
	 */
	private class AuthCoreTask implements Runnable {
		
		String vid ;
		String appId ;
		String appSecret ;
		
		AuthCoreTask(String vid, String appId, String appSecret){
			this.vid = vid;
			this.appId = appId;
			this.appSecret = appSecret;
		}

		@Override
		public void run() {
			int result = authorizeCore(vid, appId, appSecret);
			// 发送结果消息
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("result", result);
			msg.setData(data);
			authHandler.sendMessage(msg);
		}
	}

	/**
	 * Options cached here are read later by setDeviceInfo2, setQuietMode, setUserInfo2,
	 * setAlarmList and sendWeather2, so those frames reflect the most recent setOption call.
	 */
	private BleClientOption clientOption;
	private boolean enableLight = false;
	private boolean enableVibrate = false;
	private boolean enableQuiet = false;
	private int quietStartHour = 0;
	private int quietEndHour = 0;
	private int quietStartMin = 0;
	private int quietEndMin = 0;
	private int gender;
	private int height;
	private int weight;
	private int stride;
	private int unit;
	private int age;
	private Weather weather;
	private List<AlarmInfoItem> alarmItems = new ArrayList<AlarmInfoItem>();

	/**
	 * Copies the device profile, user profile, alarms and weather out of the option; a null option
	 * only replaces clientOption and leaves every cached field as it was.
	 */
	private int applyClientOption(BleClientOption opt) {
		if (authState != 200) {
			Log.e(TAG, "called setOption error:" + authState);
			return authState;
		}
		clientOption = opt;
		CrashApplication.logInfo(TAG, "setOption");
		if (clientOption != null) {
			if (clientOption.getDeviceProfile() != null) {
				enableLight = clientOption.getDeviceProfile().isEnableLight();
				enableVibrate = clientOption.getDeviceProfile()
						.isEnableVibrate();
				enableQuiet = clientOption.getDeviceProfile().isEnableQuite();
				quietStartHour = clientOption.getDeviceProfile()
						.getQuiteStartHour();
				quietEndHour = clientOption.getDeviceProfile()
						.getQuiteEndHour();
				quietStartMin = clientOption.getDeviceProfile()
						.getQuiteStartMin();
				quietEndMin = clientOption.getDeviceProfile().getQuiteEndMin();
			}
			if (clientOption.getUserProfile() != null) {
				height = clientOption.getUserProfile().getHeight();
				weight = clientOption.getUserProfile().getWeight();
				stride = clientOption.getUserProfile().getStride();
				unit = clientOption.getUserProfile().getUnit();
				gender = clientOption.getUserProfile().getGender();
				age = clientOption.getUserProfile().getAge();
			}
			// A null or empty alarm list keeps the previously stored alarms rather than clearing
			// them.
			if (clientOption.getItemsTimer() != null
					&& clientOption.getItemsTimer().size() > 0) {
				alarmItems = clientOption.getItemsTimer();
			}
			if (clientOption.getWeather() != null) {
				// Only the first weather entry is kept; an empty list keeps the previous weather.
				weather = clientOption.getWeather().isEmpty() ? weather : clientOption.getWeather().get(0);
			}
		}
		return authState;
	}


	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the intent's extras
	 * are not read here.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		CrashApplication.logDebug(TAG, "onStartCommand");
		return START_STICKY;
	}

	/**
	 * Sums the first totalLen-1 bytes as signed values and stores the low 8 bits in the last slot,
	 * changing the array in place. Example: a frame of 0xFB followed by zeros sums to -5, stored
	 * as 0xFB; 0xA5 (-91) plus 0x11 (17) gives -74, stored as 0xB6.
	 */
	private byte[] appendChecksum(byte[] params, int totalLen) {
		int checksum = 0;
		for (int i = 0; i < totalLen - 1; i++) {
			checksum += params[i];
		}
		params[totalLen - 1] = (byte) checksum;
		return params;
	}

	private int queryDeviceVersion() {
		if (!isCommandAllowed("getDeviceVer")) {
			return commandErrorCode;
		}
		// connectReady is read by the disconnect handler as one of the conditions for scheduling a
		// reconnect.
		connectReady = true;
		int totalLen = 20;
		byte[] params = new byte[totalLen];

		params[0] = (byte) 0xfb;
		params[1] = (byte) 0x00;
		params[2] = (byte) 0x00;
		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int setCalorie(float cal) {
		if (!isCommandAllowed("setCalorie")) {
			return commandErrorCode;
		}

		// The int bytes from ByteUtils.toBytes are written in index order 3, 2, 1, 0, the reverse
		// of the order setDeviceTime2 uses; the float is truncated toward zero first, so 12.9
		// becomes 12.
		byte[] calorHex = ByteUtils.toBytes((int) cal);

		int totalLen = 20;
		byte[] params = new byte[totalLen];

		params[0] = (byte) 0xa5;
		params[1] = (byte) 0x11;
		params[2] = calorHex[3];
		params[3] = calorHex[2];
		params[4] = calorHex[1];
		params[5] = calorHex[0];

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Sends two frames per stored alarm in list order; an empty list queues nothing but still
	 * returns the gate code.
	 */
	private int setAlarmList() {
		if (!isCommandAllowed("setCalorie")) {
			return commandErrorCode;
		}

		for (int i = 0; i < alarmItems.size(); i++) {
			sendAlarm(alarmItems.get(i));
		}

		return commandErrorCode;
	}

	/**
	 * Each alarm becomes a 0x0D schedule frame followed by a 0x1C label frame sharing the alarm id
	 * at byte 1; neither carries a checksum. Bytes 5 to 11 hold one enable flag per weekday from
	 * Sunday to Saturday.
	 */
	private int sendAlarm(AlarmInfoItem alarmDetail) {
		if (!isCommandAllowed("setCalorie")) {
			return commandErrorCode;
		}
		int id = (int) alarmDetail.getAlarm_id();
		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++)
			params[i] = (byte) 0x00;
		params[0] = (byte) 0x0D;
		params[1] = (byte) alarmDetail.getAlarm_id();
		params[2] = (byte) alarmDetail.getEnableType();
		params[3] = (byte) alarmDetail.getHour();
		params[4] = (byte) alarmDetail.getMinute();
		params[5] = (byte) alarmDetail.getEnableSunday();
		params[6] = (byte) alarmDetail.getEnableMonday();
		params[7] = (byte) alarmDetail.getEnableTuesday();
		params[8] = (byte) alarmDetail.getEnableWednesday();
		params[9] = (byte) alarmDetail.getEnableThursday();
		params[10] = (byte) alarmDetail.getEnableFriday();
		params[11] = (byte) alarmDetail.getEnableSaturday();
		if (alarmDetail.isSingle()) {
			params[12] = (byte) 0x01;
		} else {
			params[12] = (byte) 0x00;
		}

		enqueueBleCmd(params);

		try {
			// If getContent throws, for example on a null label, the schedule frame has already
			// been queued and only the label frame is skipped.
			byte[] content = alarmDetail.getContent().getBytes("UTF-8");
			byte[] params2 = new byte[totalLen];
			for (int i = 0; i < totalLen; i++)
				params2[i] = (byte) 0x00;

			params2[0] = (byte) 0x1C;
			params2[1] = (byte) alarmDetail.getAlarm_id();

			// The label is cut to 18 UTF-8 bytes to fill bytes 2..19; a 25-byte label keeps its
			// first 18 bytes, which can split a multi-byte character.
			System.arraycopy(content, 0, params2, 2, content.length > 18 ? 18
					: content.length);

			enqueueBleCmd(params2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return commandErrorCode;
	}

	/**
	 * The tag lands at bytes 3 onward and the checksum at byte 19, so a tag must be at most 16
	 * bytes; a 17th byte is overwritten by the checksum and an 18th throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void sendTagPacket(int id, byte[] tag) {
		int totalLen = 20;
		byte[] params = new byte[totalLen];

		params[0] = (byte) 0xA6;
		params[1] = (byte) 0x01;
		params[2] = (byte) id;
		for (int i = 0; i < tag.length; i++) {
			params[3 + i] = tag[i];
		}

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);
	}

	private void sendClearTag(int id) {
		int totalLen = 20;
		byte[] params = new byte[totalLen];

		params[0] = (byte) 0xA6;
		params[1] = (byte) 0x02;
		params[2] = (byte) id;

		params = appendChecksum(params, totalLen);
		enqueueBleCmd(params);
	}

	/**
	 * Every client gets the same binder, so all clients share the one callback slot.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		CrashApplication.logInfo(TAG, "BluetoothLeService-onBind");
		return binder;
	}

	@Override
	public void onDestroy() {
		CrashApplication.logInfo(TAG, "BluetoothLeService-onDestroy");
		// Stopping sync and entering silence mode first means frames enqueued during teardown are
		// filtered: history frames are no longer exempt and 0xC6 frames are dropped.
		syncingHistory = false;
		silenceMode = true;
		CrashApplication.logInfo(TAG, " user disconnect device.");
		disconnectDevice();
		userDisconnected = true;
		CrashApplication.logError(TAG, " enter silence mode : " + silenceMode + ", mUserDisconnected : " + userDisconnected);
		//关闭连接设备定时器
		if (reconnectHandler != null) {
			reconnectHandler.removeCallbacks(reconnectRunnable);
		}
		//取消扫描超时
		if (scanHandler != null) {
			scanHandler.removeCallbacks(scanTimeoutRunnable);
		}
		// Stopping the scan after removing its timeout ensures no retry restarts scanning once the
		// service is gone.
		scanDevices(false);
		//销毁Session定时器
		if (sessionHandler != null) {
			sessionHandler.removeCallbacks(sessionRunnable);
		}
		//取消等待中的回调
		cancelPendingCallbacks();
		//重置相关参数
		resetDiscoveryState();
		//停止RSSI轮询
		startRssiThread(false);
		// Clearing the flag ends the loop; the interrupt wakes its 100 ms sleep, the
		// InterruptedException is caught inside the loop, and the next condition check exits.
		cmdLoopRunning = false;
		//停止Command线程
		if (cmdThread != null) {
			cmdThread.interrupt();
			cmdThread = null;
		}
		CrashApplication.logError(TAG, "Ble Service-onDestroy");
		//解除事件绑定
		unregisterReceiver(gattEventReceiver);
		stopForeground(true);
		super.onDestroy();

		// disconnectDevice already set the state to disconnected, so the process is killed only if
		// something set the static state back to connected during teardown.
		if (isConnected()) {
			CrashApplication.logError(TAG, "will restart service now.");
			//kill掉APP进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		CrashApplication.logError(TAG, "finish now.");

	}

	private void resetDiscoveryState() {
		discoveryState = 0;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		CrashApplication.logWarn(TAG, "service unbind to disconnect device.");
		disconnectDevice();
		return super.onUnbind(intent);
	}

	/**
	 * Runs on a Bluetooth binder thread; every handler turns its event into a broadcast so the
	 * real work happens in gattEventReceiver on the main thread.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		// 3, 当连接状态设备改变，连接或者断开
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			try {
				//日志输出
				CrashApplication.logError(TAG, "onConnectionStateChange status : " + status + " , new state : " + newState);

				//连接状态相等，退出
				if (newState == connectionState) {
					return;
				}

				//状态等于133，断开并重新扫描
				if (status == 133) {
					disconnectDevice();
					scanDevices(true);
					scanHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (scanning) {
								scanDevices(false);
							}
						}
					}, 5000);
					return;
				}

				// 蓝牙异常关闭，重新开启
				if (status == 257) {
					bluetoothAdapter.disable();
					reconnectHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							bluetoothAdapter.enable();
						}
					}, 2 * 1000);
				}

				//连接GATT服务器
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					String intentAction = ACTION_GATT_CONNECTED;
					broadcastAction(intentAction);
					CrashApplication.logInfo(TAG, "Connected to GATT server.");
					CrashApplication.logDebug(TAG, String.format(
							"on changed discovery state[%1$d] connectState[%2$d] ",
							discoveryState, connectionState));
					boolean bResult = bluetoothGatt.discoverServices();
					CrashApplication.logWarn(TAG,
							"Attempting to start service discovery : "
									+ bResult);
					if (!userDisconnected) {
						CrashApplication.logError(TAG,
								"Disable alarm timer");
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					if (status == 2 && !userDisconnected) {
						CrashApplication.logError(TAG,
								"enable alarm timer");
					}

					String intentAction = ACTION_GATT_DISCONNECTED;
					broadcastAction(intentAction);
					CrashApplication.logWarn(TAG,
							"Disconnected from GATT server.");

					try {
						gatt.close();
					} catch (Exception e) {
						CrashApplication.logError(
								TAG, "close ignoring: " + e);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		// 4,发现新服务
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Success leads the receiver to check characteristics and mark the link connected; on
			// failure the status is kept for the disconnect handler and the error broadcast is
			// only logged by the receiver.
			if (status == BluetoothGatt.GATT_SUCCESS) {// 如果发现服务
				CrashApplication.logDebug(TAG,
						"BluetoothLeService onServicesDiscovered success status : "
								+ status);
				broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				lastErrorStatus = status;
				CrashApplication.logError(TAG,
						"BluetoothLeService onServicesDiscovered error status : "
								+ status);
				broadcastAction(ACTION_GATT_SERVICES_DISCOVERED_ERROR);
			}
		}

		@Override
		// 5,特征读取
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			CrashApplication.logInfo(TAG,
					"BluetoothLeService onCharacteristicRead : "
							+ characteristic.getUuid() + ", status : " + status);
			// Failed reads are dropped without any broadcast; successful ones go to the battery or
			// the data action by UUID.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (BATTERY_UUID.equals(characteristic.getUuid())) {// 电量
					broadcastCharacteristic(ACTION_GATT_BATTERY,
							characteristic);
				} else {
					broadcastCharacteristic(ACTION_DATA_AVAILABLE,
							characteristic);
				}
			}
		}

		@Override
		// 6,特征通知
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) { // 处理由硬件发送过来的广播,特征改变
			// Same routing as reads, with no status to check; device replies to command frames
			// arrive through this path and end in parseReceivedData.
			if (BATTERY_UUID.equals(characteristic.getUuid())) {// 电量信号
				broadcastCharacteristic(ACTION_GATT_BATTERY, characteristic);
			} else {
				broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		// 7,读取RSSI
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			try {
				// RSSI results reach gattEventReceiver, which has no branch for them, so they are
				// delivered without further handling there.
				super.onReadRemoteRssi(gatt, rssi, status);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					broadcastRssi(ACTION_GATT_RSSI, rssi);
				} else {
					broadcastError(ACTION_GATT_RSSI_ERROR, status);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		// 8,特征写入
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			try {
				// pendingCmd is the frame the command loop wrote last. An F4 frame additionally
				// triggers a broadcast carrying its raw bytes; the finally block marks the write
				// done even when status reports failure, which releases the command loop.
				if (pendingCmd != null) {
					String action = Integer.toHexString(pendingCmd[0] & 0xff);

					if (action.equalsIgnoreCase("F4")) {
						Intent intent_data = new Intent(
								"WANNAFIT.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE");
						intent_data.putExtra("bin_data", pendingCmd);
						sendBroadcast(intent_data);
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				setSending(true);
			}

		}

	};

	/**
	 * The 15-second timer from connectDevice; when it fires it broadcasts a disconnect, which runs
	 * cleanup and reschedules a connect.
	 */
	private Handler connectHandler;
	private Runnable connectTimeoutRunnable;

	/**
	 * Stores the state and forwards it to the registered client; a RemoteException from a dead
	 * client is only logged.
	 */
	private void setConnectState(int state, boolean ifCallback) {
		connectionState = state;
		try {
			if (callback == null) {
				return;
			}
			callback.onConnectStateChanged(state);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-insensitive search over the discovered characteristics; the first match gets
	 * notifications enabled, and false means the UUID was not discovered.
	 */
	private boolean enableNotifyByUuid(String targetUuid) {
		for (ArrayList<BluetoothGattCharacteristic> charas : characteristicGroups) {
			for (BluetoothGattCharacteristic chara : charas) {
				String discoverUuid = chara.getUuid().toString();
				if (targetUuid.equalsIgnoreCase(discoverUuid)) {
					setCharacteristicNotify(chara, true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when the receive and transmit characteristics for the current
	 * BleConfig.bleType were discovered; the battery characteristic is optional and only logged.
	 * Any other bleType value finds neither and returns false. As a side effect it rebuilds
	 * characteristicGroups.
	 */
	private boolean checkGattServices(List<BluetoothGattService> gattServices) {
		try {
			CrashApplication.logDebug(TAG, String.format(
					"discoveryServiceState: [%1$s]", discoveryState));
			if (gattServices == null)
				return false;
			String uuid = null;
			String unknownServiceString = "Unknown service";
			String unknownCharaString = "Unknown characteristic";
			ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
			ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
			characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

			// Loops through available GATT Services.
			for (BluetoothGattService gattService : gattServices) {
				HashMap<String, String> currentServiceData = new HashMap<String, String>();
				uuid = gattService.getUuid().toString();
				currentServiceData.put(KEY_NAME,
						GattUuids.lookupName(uuid, unknownServiceString));
				currentServiceData.put(KEY_UUID, uuid);
				gattServiceData.add(currentServiceData);

				ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
					HashMap<String, String> currentCharaData = new HashMap<String, String>();
					uuid = gattCharacteristic.getUuid().toString();
					currentCharaData.put(KEY_NAME,
							GattUuids.lookupName(uuid, unknownCharaString));
					currentCharaData.put(KEY_UUID, uuid);
					gattCharacteristicGroupData.add(currentCharaData);
				}

				characteristicGroups.add(charas);
				gattCharacteristicData.add(gattCharacteristicGroupData);
			}

			boolean rxCharacteristic = false;
			boolean txCharacteristic = false;
			boolean batteryCharacteristic = false;
			for (ArrayList<BluetoothGattCharacteristic> charas : characteristicGroups) {
				for (BluetoothGattCharacteristic chara : charas) {
					String discoverUuid = chara.getUuid().toString();
					CrashApplication.logDebug(TAG, String.format(
							"find characteristic: [%1$s]", discoverUuid));
					if (GattUuids.BATTERY_LEVEL.equalsIgnoreCase(discoverUuid)) {
						batteryCharacteristic = true;
					} else {
						// bleType chooses which UUID pair counts as the receive and transmit
						// characteristics.
						if (BleConfig.bleType == 1) {
							if (GattUuids.RX_CHARACTERISTIC.equalsIgnoreCase(discoverUuid)) {
								rxCharacteristic = true;
							}
							if (GattUuids.TX_CHARACTERISTIC.equalsIgnoreCase(discoverUuid)) {
								txCharacteristic = true;
							}
						} else if (BleConfig.bleType == 2) {
							if (GattUuids.RX_CHARACTERISTIC_2.equalsIgnoreCase(discoverUuid)) {
								rxCharacteristic = true;
							}
							if (GattUuids.TX_CHARACTERISTIC_2.equalsIgnoreCase(discoverUuid)) {
								txCharacteristic = true;
							}
						}
					}
				}
			}

			CrashApplication.logWarn(
					TAG,
					String.format(
							"displayGattServices: find battery[%1$b], read[%2$b], write[%3$b]",
							batteryCharacteristic, rxCharacteristic,
							txCharacteristic));
			// Both must be present; with either missing the link stays without gattServicesReady
			// and the command loop keeps idling.
			if (!rxCharacteristic || !txCharacteristic)
				return false;

			// On success the connect timeout is cancelled and userDisconnected cleared, so the
			// 15-second timer no longer tears down a working link.
			resetDiscoveryState();
			cancelPendingCallbacks();
			CrashApplication.logInfo(TAG, String.format(
					"on changed discovery state[%1$d] connectState[%2$d] ",
					discoveryState, connectionState));
			userDisconnected = false;
			CrashApplication.logError(TAG, " enter silence mode : " + silenceMode + ", mUserDisconnected : " + userDisconnected);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reuses an existing manager but always refetches the adapter. Returns false when the system
	 * service or adapter is missing or the adapter is off; in the last case bluetoothAdapter is
	 * still assigned so callers can test isEnabled themselves.
	 */
	private boolean initBluetoothAdapter() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				CrashApplication.logError(TAG,
						" Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			CrashApplication
					.logError(TAG, " Unable to obtain a BluetoothAdapter.");
			return false;
		}
		if (!bluetoothAdapter.isEnabled()) {
			return false;
		}
		CrashApplication.logError(TAG, "Initialize BluetoothManager.");
		return true;
	}

	// 连接设备
	private synchronized boolean connectDevice(String name, String address) {
		deviceName = name;
		deviceAddress = address;
		try {
			CrashApplication.logDebug(TAG,
					String.format("trying connect to [%1$s].", address));
			// Without an adapter or address nothing is attempted and the client is told
			// disconnected.
			if (bluetoothAdapter == null || address == null) {
				setConnectState(STATE_DISCONNECTED, false);
				CrashApplication
						.logWarn(TAG,
								"BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
			// getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
			// below turns that into a disconnected state.
			final BluetoothDevice device = bluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				CrashApplication.logWarn(TAG,
						"Device not found.  Unable to connect.");
				setConnectState(STATE_DISCONNECTED, false);
				return false;
			}
			// Fires 15 seconds after the attempt unless ACTION_GATT_CONNECTED, checkGattServices
			// or disconnectDevice removes it; its disconnect broadcast runs the same cleanup and
			// reconnect path as a real drop.
			connectTimeoutRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						String intentAction = ACTION_GATT_DISCONNECTED;
						broadcastAction(intentAction);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			connectHandler.postDelayed(connectTimeoutRunnable, 15000);
			// 连接远程设备
			bluetoothGatt = device.connectGatt(this, false,
					gattCallback);
			CrashApplication.logInfo(TAG,
					"Trying to create a new connection.");
			// The state turns connecting only after connectGatt returns, so isConnected stays
			// false until discovery succeeds.
			setConnectState(STATE_CONNECTING, false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setConnectState(STATE_DISCONNECTED, false);
			return false;
		}
	}

	// 断开连接设备
	private void disconnectDevice() {
		try {
			cancelPendingCallbacks();

			CrashApplication
					.logError(TAG, " bluetoothLeService disconnect.");
			setConnectState(STATE_DISCONNECTED, false);
			if (bluetoothGatt == null) {
				CrashApplication.logWarn(TAG, " mBluetoothGatt is null");
				return;
			}
			CrashApplication.logError(TAG,
					" bluetooth gatt disconnect");
			disconnectGatt();
			closeGatt();
			releaseGatt();

			bluetoothGatt = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the service together with closeGatt, releaseGatt and refreshGattCache, so
	 * these calls on the shared bluetoothGatt do not overlap.
	 */
	public synchronized void disconnectGatt() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	public synchronized void closeGatt() {
		if (bluetoothGatt != null)
			bluetoothGatt.close();
	}

	public synchronized void releaseGatt() {
		disconnectGatt();
		refreshGattCache();
		closeGatt();
	}

	/**
	 * Calls BluetoothGatt's hidden refresh method by reflection to drop the cached service table;
	 * when the method does not exist getMethod throws, the exception is logged and false is
	 * returned.
	 */
	public synchronized boolean refreshGattCache() {
		try {
			Method refreshMethod = null;
			if ((refreshMethod = BluetoothGatt.class.getMethod("refresh")) != null
					&& bluetoothGatt != null) {
				boolean success = ((Boolean) refreshMethod
						.invoke(bluetoothGatt)).booleanValue();
				Log.i("mytest", "Refreshing result: " + success);
				return success;
			}
		} catch (Exception e) {
			Log.i(TAG, "An exception occured while refreshing device", e);
		}
		return false;
	}

	/**
	 * Enables local delivery for the characteristic, then writes the notification-enable value to
	 * its client configuration descriptor only for the receive characteristic of the current type.
	 * A missing descriptor throws NullPointerException, which is caught and printed.
	 */
	private void setCharacteristicNotify(
			BluetoothGattCharacteristic characteristic, boolean isEnable) {
		try {
			if (bluetoothAdapter == null || bluetoothGatt == null) {
				CrashApplication
						.logWarn(TAG, "BluetoothAdapter not initialized");
				return;
			}

			boolean bResult = bluetoothGatt.setCharacteristicNotification(
					characteristic, isEnable);
			CrashApplication.logError(TAG,
					String.format(
							"setCharacteristicNotification [%1$s] enable: [%2$s] result: [%3$s]",
							characteristic.getUuid().toString(),
							String.valueOf(isEnable), String.valueOf(bResult)));
			if (BleConfig.bleType == 1) {
				if (RX_UUID.equals(characteristic.getUuid())) {
					BluetoothGattDescriptor descriptor = characteristic
							.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					bluetoothGatt.writeDescriptor(descriptor);
				}
			} else if (BleConfig.bleType == 2) {
				if (RX_UUID_ALT.equals(characteristic.getUuid())) {
					BluetoothGattDescriptor descriptor = characteristic
							.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					bluetoothGatt.writeDescriptor(descriptor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one frame to the transmit characteristic chosen by bleType. sending is cleared first
	 * and set again by onCharacteristicWrite; each return inside the try leaves it cleared, and
	 * only a thrown exception reaches the reset at the end, so a missing service or characteristic
	 * is recovered by the command loop's 5-second write timeout.
	 */
	private void writeCmdCharacteristic(byte[] value) {
		setSending(false);
		try {

			if (bluetoothGatt == null) {
				CrashApplication.logWarn(TAG, "mBluetoothGatt null");
				return;
			}
			Log.i(TAG, "ble_type:" + String.valueOf(BleConfig.bleType));
			if (BleConfig.bleType == 1) {
				BluetoothGattService gattService = bluetoothGatt
						.getService(UUID.fromString(GattUuids.SERVICE));
				if (gattService == null) {
					CrashApplication.logWarn(TAG, "gap_service null");
					return;
				}

				BluetoothGattCharacteristic characteristic = gattService
						.getCharacteristic(UUID.fromString(GattUuids.TX_CHARACTERISTIC));
				if (characteristic == null) {
					CrashApplication.logWarn(TAG, "dev_name null");
					return;
				}
				characteristic.setValue(value);
				boolean status = bluetoothGatt.writeCharacteristic(characteristic);
				CrashApplication.logInfo(TAG, "writeCharacteristic" + status);
			} else if (BleConfig.bleType == 2) {
				BluetoothGattService gattService = bluetoothGatt
						.getService(UUID.fromString(GattUuids.SERVICE_2));
				if (gattService == null) {
					CrashApplication.logWarn(TAG, "gap_service null");
					return;
				}

				BluetoothGattCharacteristic characteristic = gattService
						.getCharacteristic(UUID.fromString(GattUuids.TX_CHARACTERISTIC_2));
				if (characteristic != null) {
					characteristic.setValue(value);
					boolean status = bluetoothGatt.writeCharacteristic(characteristic);
					CrashApplication.logInfo(TAG, "writeCharacteristic" + status);
				} else {
					CrashApplication.logWarn(TAG, "dev_name null");
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			CrashApplication
					.logWarn(TAG, "writeCharacteristic exception : ");
		}
		setSending(true);
	}

	/**
	 * Returns null when there is no link, which checkGattServices treats as a failed check.
	 */
	private List<BluetoothGattService> getGattServices() {
		try {
			if (bluetoothGatt == null)
				return null;
			return bluetoothGatt.getServices();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The characteristic is not used; readRemoteRssi is asynchronous and its result arrives in
	 * onReadRemoteRssi. Every path returns 0.
	 */
	private int requestRssi(BluetoothGattCharacteristic characteristic) {

		try {
			if (bluetoothAdapter == null || bluetoothGatt == null) {
				CrashApplication
						.logWarn(TAG, "BluetoothAdapter not initialized");
				return 0;
			}
			bluetoothGatt.readRemoteRssi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * sending is true when no characteristic write is outstanding; cmdRunnable writes only while
	 * it is true.
	 */
	private boolean isSending() {
		return sending;
	}

	private void setSending(boolean isSending) {
		sending = isSending;
	}

	/**
	 * While true, enqueueBleCmd drops a1 and most F-range frames, and cmdRunnable discards every
	 * dequeued frame except a3.
	 */
	private boolean syncingHistory = false;
	/**
	 * False while a session command awaits its reply; parseReceivedData or a timeout sets it back
	 * through resetCmdSession.
	 */
	private boolean sessionCompleted = true;
	/**
	 * Producers on several threads add, and cmdRunnable is the sole consumer, so its
	 * size-then-remove sequence cannot race another remover.
	 */
	private List<byte[]> cmdQueue = Collections.synchronizedList(new ArrayList<byte[]>());
	private String pendingCmdTag = "";
	private boolean sending = true;
	private boolean connectReady = true;
	/**
	 * The opcode text comes from Integer.toHexString, which is lowercase with no leading zero:
	 * 0x0D gives d and 0xF1 gives f1, so the filter lists can only match opcodes from 0x10 up.
	 * Returns false when the frame is dropped; the builders ignore this and still return their
	 * gate code.
	 */
	private boolean enqueueBleCmd(byte[] bCmd) {
		String action = Integer.toHexString(bCmd[0] & 0xff);
		// Outside mode 1, F1 and 85 frames may queue while disconnected; every other opcode needs
		// the connected state.
		if ( connectMode != 1 ) {
			String[] ignoreConnectStateCmd = { "F1", "85" };
			boolean bIgnoreConnectState = false;
			for (int i = 0; i < ignoreConnectStateCmd.length; i++) {
				String ignoreConnectStateAction = ignoreConnectStateCmd[i];
				if (action.equalsIgnoreCase(ignoreConnectStateAction)) {
					bIgnoreConnectState = true;
					break;
				}
			}

			if (!isConnected() && !bIgnoreConnectState) {
				CrashApplication.logError(TAG,
						"writeBleCmd : connect state is false, drop cmd : "
								+ FileLogger.bytesToHex(bCmd));
				return false;
			}
		} else {
			if (!isConnected()) {
				CrashApplication.logError(TAG,
						"writeBleCmd : connect state is false, drop cmd : "
								+ FileLogger.bytesToHex(bCmd));
				return false;
			}
		}
		// Silence mode only blocks 0xC6 frames, and only in mode 1.
		if (silenceMode && connectMode == 1 ) {
			String[] silenceNotAllowCmd = { "c6" };
			boolean bAllow = true;
			for (int i = 0; i < silenceNotAllowCmd.length; i++) {
				String notAllowAction = silenceNotAllowCmd[i];
				if (action.equalsIgnoreCase(notAllowAction)) {
					bAllow = false;
					break;
				}
			}

			if (!bAllow) {
				CrashApplication.logInfo(
						TAG,
						"writeBleCmd : silence mode, not allow cmd : "
								+ FileLogger.bytesToHex(bCmd));
				return false;
			}
		}

		// history sync mode cmd filter
		String[] syncNotAllowCmd = { "a1", "f1", "f2", "f3", "f4", "f5", "f6",
				"f7", "f8", "f9", "fb", "fc", "fd", "fe", "ff" };
		boolean bAllow = true;
		if (syncingHistory) {
			for (int i = 0; i < syncNotAllowCmd.length; i++) {
				String syncNotAllowAction = syncNotAllowCmd[i];
				if (action.equalsIgnoreCase(syncNotAllowAction)) {
					bAllow = false;
					break;
				}
			}

			if (!bAllow) {
				CrashApplication.logInfo(TAG,
						"writeBleCmd : sync history mode, not allow cmd : "
								+ FileLogger.bytesToHex(bCmd));
				return false;
			}
		}

		CrashApplication.logDebug(TAG,
				"writeBleCmd : add cmd : " + FileLogger.bytesToHex(bCmd));
		// New frames go to the tail; handleCmdTimeout puts a timed-out frame back at the head so
		// it is retried first.
		cmdQueue.add(bCmd);
		return true;
	}

	/**
	 * Ends any awaited session so the loop may send the next frame; the queue is emptied only when
	 * asked and in mode 1, so outside mode 1 queued frames survive a disconnect.
	 */
	private void resetCmdSession(boolean isResetQueue) {
		pendingCmdTag = "";
		sessionCompleted = true;
		if (isResetQueue && (connectMode == 1)) {
			CrashApplication.logInfo(TAG, "clear cmd list");
			cmdQueue.clear();
		}
	}

	// 判断蓝牙状态是否异常
	Runnable stateRunnable = new Runnable() {
		private boolean running = true;

		@Override
		public void run() {
			while (running) {
				CrashApplication.logInfo(TAG,
						"process_state_changing_runnable: running");
				try {
					long curTimeMillis = System.currentTimeMillis();
					if (stateChanging
							&& (curTimeMillis - stateChangeTime > 2000)) {

						stateChangeTime = curTimeMillis;
						stateChanging = false;

						CrashApplication.logInfo(TAG,
								"process_state_changing_runnable timeout.");
						setConnectState(connectionState, false);
					}

					SystemClock.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();

					CrashApplication.logError(TAG,
							"process_state_changing_runnable: exception");
				}
			}
		}
	};

	/**
	 * Sent without a package, unlike broadcastCharacteristic; gattEventReceiver picks these up
	 * through its filter.
	 */
	private void broadcastAction(String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * 读取broadcast中的信息
	 * 
	 * @param action
	 * @param characteristic
	 */
	private void broadcastCharacteristic(String action,
										 BluetoothGattCharacteristic characteristic) {
		try {
			final Intent intent = new Intent(action);
			if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
				int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				int format = -1;
				if ((flag & 0x01) != 0) {
					format = BluetoothGattCharacteristic.FORMAT_UINT16;
					CrashApplication.logDebug(TAG, "Heart rate format UINT16.");
				} else {
					format = BluetoothGattCharacteristic.FORMAT_UINT8;
					CrashApplication.logDebug(TAG, "Heart rate format UINT8.");
				}
				final int heartRate = characteristic.getIntValue(format, 1);
				CrashApplication.logDebug(TAG,
						String.format("Received heart rate: %d", heartRate));
				intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
			} else {
				// For all other profiles, writes the data formatted in HEX.
				final byte[] data = characteristic.getValue();
				if (data != null && data.length > 0) {
					final StringBuilder stringBuilder = new StringBuilder(
							data.length);
					for (byte byteChar : data)
						stringBuilder.append(String.format("%02X ", byteChar));
					intent.putExtra(EXTRA_DATA, stringBuilder.toString());
				}
			}
			// Restricting the package keeps device data inside this app.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The RSSI goes out as an int extra, not a string.
	 */
	private void broadcastRssi(String action, int rssi) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, rssi);
		sendBroadcast(intent);
	}

	private void broadcastError(String action, int states) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, states);
		sendBroadcast(intent);
	}

	/**
	 * Cleared by restartConnection and set after the first successful characteristic check; it
	 * gates both the command loop and the one-time notification setup.
	 */
	private boolean gattServicesReady = false;
	/**
	 * Runs on the main thread, so its sleeps and the adapter restart below block that thread. This
	 * is where connection state actually changes: connect cancels the timeout, disconnect cleans
	 * up and may reconnect, discovery marks the link ready, and data goes to parseReceivedData.
	 */
	private final BroadcastReceiver gattEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_GATT_CONNECTED.equals(action)) {
				// The link is up, so the 15-second connect timeout must not fire.
				cancelPendingCallbacks();
			} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
				CrashApplication.logInfo(TAG, "disconnected");
				// Clears the queue in mode 1, stops RSSI polling, reports disconnected, marks a
				// state change for stateRunnable, then releases the link.
				resetCmdSession(true);
				startRssiThread(false);
				setConnectState(STATE_DISCONNECTED, true);
				stateChangeTime = System.currentTimeMillis();
				stateChanging = true;
				resetDiscoveryState();
				CrashApplication.logInfo(TAG, "disconnected");
				disconnectDevice();
				// After discovery status 129 the adapter is cycled, sleeping 2.5 seconds on the
				// main thread; the STATE_ON broadcast that follows triggers restartConnection.
				if (lastErrorStatus == 129) {
					CrashApplication.logWarn(TAG, "----129----");
					bluetoothAdapter.disable();
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bluetoothAdapter.enable();
				} else {
					// Otherwise a reconnect is scheduled 2 seconds out when in mode 1, before
					// connectReady, or during history sync; the earlier pending task is removed
					// first so only one attempt stays queued.
					if ((connectMode == 1)
							|| !connectReady || syncingHistory) {
						if (reconnectHandler != null) {
							reconnectHandler.removeCallbacks(reconnectRunnable);
						}
						reconnectRunnable = new Runnable() {

							@Override
							public void run() {
								restartConnection();
							}
						};
						reconnectHandler
								.postDelayed(reconnectRunnable, 2 * 1000);
					}
				}
				// Reset so the next disconnect does not reuse a stale discovery error.
				lastErrorStatus = BluetoothGatt.GATT_SUCCESS;

			} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				CrashApplication.logWarn(TAG, "services discovered");
				// Any frames queued for an earlier link are dropped in mode 1, the link counts as
				// connected from here, and lastSessionTime restarts the command loop's timeout
				// clock.
				resetCmdSession(true);
				setConnectState(STATE_CONNECTED, false);
				CrashApplication.logDebug(TAG, "connected");
				lastSessionTime = System.currentTimeMillis();



				// Setup runs once per restartConnection: wait 500 ms, mark ready so the command
				// loop may write, enable notifications, wait again, then send the time. The time
				// acknowledgement in turn sends the language.
				if (checkGattServices(getGattServices())) {
					if (!gattServicesReady) {
						CrashApplication.logWarn(TAG,
								"services discovered find useful charactistic.");
						resetDiscoveryState();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						gattServicesReady = true;
						charaInitCount = 0;

						initCharacteristic();

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						onServicesReady();
					}
				}

				//鉴权
				new Thread(new AuthDeviceTask(deviceName, deviceAddress, "")).start();

			} else if (ACTION_GATT_SERVICES_DISCOVERED_ERROR.equals(action)) {
				CrashApplication.logWarn(TAG,
						"restart bluetooth adapter.");
			} else if (ACTION_DATA_AVAILABLE.equals(action)) {
				// The extra is the hex text built by broadcastCharacteristic; a value without data
				// gives null, which the parser ignores.
				parseReceivedData(intent.getStringExtra(EXTRA_DATA));
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Adapter off releases the link; adapter on reconnects to the remembered device,
				// which also completes the 129 and 257 adapter cycles.
				switch (bluetoothAdapter.getState()) {
					case BluetoothAdapter.STATE_OFF:
						disconnectDevice();
						break;
					case BluetoothAdapter.STATE_ON:
						restartConnection();
						break;
					default:
						break;
				}
			}
		}
	};
	
	/**
	 * resultHandler is created when the task is constructed inside gattEventReceiver, so it binds
	 * to the main Looper and onAuthDeviceResult is delivered there.
	 */
	private class AuthDeviceTask implements Runnable{
		String deviceName;
		String macAddress;
		String tid;
		
		AuthDeviceTask(String deviceName, String macAddress, String tid){
			this.deviceName = deviceName;
			this.macAddress = macAddress;
			this.tid = tid;
		}

		@Override
		public void run() {
			int result = authorizeDevice(deviceName, macAddress, tid);
			// 发送结果消息
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("result", result);
			msg.setData(data);
			resultHandler.sendMessage(msg);
		}
		Handler resultHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle data = msg.getData();
				int result = data.getInt("result");
				try {
					if (callback != null) {
						callback.onAuthDeviceResult(result);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}
	
	/**
	 * Blocking POST run on the AuthDeviceTask thread. The device name is URI-encoded before it
	 * goes into the JSON body, error_code is only logged, and any enforcement happens in
	 * handleAuthResult. Every path returns 0, so the client's onAuthDeviceResult always receives
	 * 0.
	 */
	private  int authorizeDevice(String deviceName, String macAddr, String tid) {
		String url = "http://api.vendor.example:8081/gearcenter";

		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			SdkConfigParser configParser = new SdkConfigParser(BluetoothLeService.this);
			HashMap<String, String> maps = configParser.readConfig("JySDK.xml");
			String vid = maps.get("vid");
			param.put("action_cmd", "gear_auth");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", FileLogger.getAppVersion());
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", tid);
			bodyInfo.put("mac_id", macAddr);
			deviceName = Uri.encode(deviceName);
			bodyInfo.put("device_name",   deviceName);
			bodyInfo.put("vid", vid);
			bodyInfo.put("phone_id", FileLogger.getPhoneId(BluetoothLeService.this));
			bodyInfo.put("phone_name", FileLogger.getPhoneName());
			bodyInfo.put("phone_os", FileLogger.getPhoneOs(BluetoothLeService.this));
			param.put("body", bodyInfo);

			CrashApplication.logInfo(TAG, "auth request:" + param.toString());

			// 实例化HTTPEntity
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			// 发出HTTP Request
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			// 获取返回内容...
			String result = EntityUtils.toString(httpResponse.getEntity());

			JSONObject resultObj = new JSONObject(result);
			int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
			Log.i(TAG, "auth String deviceName = " + result);
			Log.w(TAG, "ble auth result : " + errorCode);
			
			handleAuthResult(resultObj);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Acts on body.auth_flag: 1 releases the link and exits the process, 2 and 3 release the link,
	 * and any other value or a null flag does nothing. A missing body throws JSONException, caught
	 * here; a non-integer flag throws ClassCastException, which reaches the catch in
	 * authorizeDevice.
	 */
	private void handleAuthResult(JSONObject resultObj) {
		try {
			if( !resultObj.getJSONObject("body").isNull("auth_flag")) {
				int auth_flag = (Integer)resultObj.getJSONObject("body").get("auth_flag");
				switch( auth_flag) {
				case 1:
					disconnectDevice();
					System.exit(0);
					break;
				case 2:
					disconnectDevice();
					break;
				case 3:
					disconnectDevice();
					break;
				default:
					break;
				}
			}
		} catch (NumberFormatException e) {			
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent notifications in order; generateNotifyUid reads the last entry to choose the next id,
	 * and the list is cleared once it reaches 9999 entries.
	 */
	private ArrayList<NotifyItem> notifyItems = new ArrayList<NotifyItem>();
	/**
	 * Same text as BluetoothAdapter.ACTION_STATE_CHANGED, which the receiver compares against.
	 */
	public final static String ACTION_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

	/**
	 * Removes only the runnables currently held in the two fields; both calls are skipped while
	 * their handlers are null.
	 */
	private void cancelPendingCallbacks() {
		if (stateHandler != null){
			stateHandler.removeCallbacks(timeoutRunnable);
		}
		if (connectHandler != null) {
			connectHandler.removeCallbacks(connectTimeoutRunnable);
		}
	}

	/**
	 * Drops the manager, adapter and old gatt so a link after an adapter restart starts from fresh
	 * objects, and clears gattServicesReady so the one-time setup runs again. Nothing happens
	 * while the adapter is off or no address is remembered.
	 */
	private void restartConnection() {
		gattServicesReady = false;
		bluetoothManager = null;
		bluetoothAdapter = null;
		closeGatt();
		bluetoothGatt = null;
		//获取Manager、Adapter
		initBluetoothAdapter();
		//判断APP是否开启蓝牙
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return;
		}
		if (deviceAddress != null) {
			connectDevice(deviceName, deviceAddress);
		}
	}

	/**
	 * Starts this service with extras cmd=connect and the address; onStartCommand here does not
	 * read them.
	 */
	private void startServiceWithConnect() {
		// Start service now.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "connect");
		bundle.putString("address", deviceAddress);
		gattServiceIntent.putExtras(bundle);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(gattServiceIntent);
	}

	private int queryDeviceTime() {
		if (!isCommandAllowed("getDeviceTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];

		// Byte 1 carries the payload length, 20 minus opcode, length and checksum bytes, which is
		// 17.
		params[0] = (byte) 0x89;
		params[1] = (byte) (totalLen - 3);

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The receiver has branches for connect, disconnect, discovery, discovery error, data and
	 * adapter state; the other registered actions arrive and fall through without effect.
	 */
	private static IntentFilter buildIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_BATTERY);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_RSSI);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_RSSI_ERROR);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_STACK_ERROR);
		intentFilter.addAction(BluetoothLeService.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Only a non-empty nl_id equal to this one is rejected as a repeat; null or empty ids skip the
	 * check but still overwrite it.
	 */
	private String lastNotifyId = "";
	/**
	 * Also read when an opcode 12 ack arrives: onSetNotify(1) fires only for the ack whose packet
	 * index equals this count.
	 */
	private int notifyPacketCount;

	/**
	 * Splits a notification into 0x12 packets: byte 1 holds the packet count, byte 2 the 1-based
	 * index, packet 1 the type and a four-digit id, packet 2 the title and the rest the body.
	 * These packets carry no checksum.
	 */
	private boolean pushNotifyText(String nl_id, int type, String title,
			String msg) {

		if (nl_id != null && nl_id.length() > 0){
			if (nl_id.equals(lastNotifyId)){
				CrashApplication.logError(TAG, "same nl_id , id:"
						+ lastNotifyId + " , nl_id ：" + nl_id + ",type:" + type
						+ ",title:" + title + " , content :" + msg);
				return false;
			}
		}

		CrashApplication.logError(TAG, "not same nl_id , id:"
				+ lastNotifyId + " , nl_id ：" + nl_id + ",type:" + type
				+ ",title:" + title + " , content :" + msg);
		lastNotifyId = nl_id;

		// Packet count is 2 plus the body split into 17-byte slices, rounded up, with one empty
		// body packet when the body is empty. A 40-byte body gives 40/17 = 2 remainder 6, so 3
		// body packets and 5 in all; 34 bytes gives 4 in all; an empty body gives 3.
		int content_length = msg.getBytes().length;
		notifyPacketCount = 2;
		int totalLen = 20;
		if (content_length %(totalLen-3) == 0) {
			if (content_length == 0) {
				notifyPacketCount = notifyPacketCount + 1;
			} else if (content_length / (totalLen-3) <= 4) {
				notifyPacketCount = notifyPacketCount + content_length / (totalLen-3);
			} else {
				notifyPacketCount = notifyPacketCount + (content_length / (totalLen-3));
			}
		} else {
			if ((content_length / (totalLen-3) + 1) <= 4) {
				notifyPacketCount = notifyPacketCount + (content_length / (totalLen-3) + 1);
			} else {
				notifyPacketCount = notifyPacketCount + (content_length / (totalLen-3) + 1);
			}
		}
		
		final String ancsUid = generateNotifyUid();
		// Recorded before sending so the next id continues from this one.
		NotifyItem item = new NotifyItem(ancsUid, type, 0, title, title, msg);
		notifyItems.add(item);

		// send packet
		byte[] contentBytes = msg.getBytes();

		for (int i = 1; i <= notifyPacketCount; i++) {
			byte[] params = new byte[totalLen];
			for (int j = 0; j < totalLen; j++) {
				params[j] = 0;
			}

			params[0] = (byte) 0x12;
			params[1] = (byte) notifyPacketCount;
			params[2] = (byte) i;
			if (i == 1) {// 类型和UID
				params[3] = 0;
				params[4] = (byte) type;
				final byte[] ancsUidBytes = ancsUid.getBytes();
				// The id is four ASCII digits, filling bytes 5 to 8.
				System.arraycopy(ancsUidBytes, 0, params, 5, ancsUidBytes.length);
			} else if (i == 2) {// 标题
				// Titles longer than 17 bytes are cut at 17, which fills bytes 3 to 19.
				byte[] titlebytes = title.getBytes();
				if (titlebytes.length > 17) {
					System.arraycopy(titlebytes, 0, params, 3, 17);
				} else {
					System.arraycopy(titlebytes, 0, params, 3,
							titlebytes.length);
				}
			} else {// 正文
				// Packet i carries body bytes from (i-3)*17; for a 40-byte body packet 3 holds
				// 0..16, packet 4 holds 17..33, and packet 5 holds 34..39.
				if (content_length != 0) {
					int strt = (i - 3) * (totalLen-3);
					int end = strt + ((content_length - strt) > totalLen-3 ? totalLen-3: (content_length - strt));
					System.arraycopy(contentBytes, strt, params, 3, end - strt);
				}
			}

			enqueueBleCmd(params);
		}

		return true;
	}

	/**
	 * Sends an a1 sequence: a header with type, action id and a four-digit id, then title packets,
	 * body packets and an end packet, each checksummed like appendChecksum. Outside mode 1 a
	 * disconnected link first starts the service with a connect request.
	 */
	private boolean sendNotification(byte action, int type, String phoneNumber,
			String name, String msg) {

		CrashApplication.logInfo(TAG,
				String.format("alertNotification alarm sended."));
		if (connectMode == 2 && !isConnected()) {
			startServiceWithConnect();
		}
		int actionId = 0;
		// With no phone number nothing is queued and true is still returned.
		if (phoneNumber == null || phoneNumber.isEmpty())
			return true;

		int totalLen = 20;
		byte[] params0 = new byte[totalLen];

		params0[0] = (byte) 0xa1;
		params0[1] = (byte) 0x00;
		params0[2] = (byte) type;
		params0[3] = (byte) actionId;
		final String ancsUid = generateNotifyUid();
		NotifyItem item = new NotifyItem(ancsUid, type, actionId, phoneNumber,
				name, msg);
		notifyItems.add(item);
		final byte[] ancsUidBytes = ancsUid.getBytes();
		System.arraycopy(ancsUidBytes, 0, params0, 4, ancsUidBytes.length);

		int checksum = 0;
		for (int i = 0; i < totalLen - 1; i++) {
			checksum += params0[i];
		}
		params0[totalLen - 1] = (byte) checksum;

		enqueueBleCmd(params0);

		// Each continuation packet holds 17 bytes at offsets 2 to 18, leaving byte 19 for the
		// checksum; a 20-byte title becomes packets of 17 and 3 bytes. An empty name falls back to
		// the phone number.
		int maxLenPerPacket = 17;
		String titleName = name;
		if (titleName.isEmpty()) {
			titleName = phoneNumber;
		}
		for (int pos = 0; pos < titleName.getBytes().length; pos += maxLenPerPacket) {
			byte[] params = new byte[totalLen];
			params[0] = (byte) 0xa1;
			params[1] = (byte) 0x01;

			int leftLen = titleName.getBytes().length - pos;
			if (leftLen > maxLenPerPacket) {
				leftLen = maxLenPerPacket;
			}
			System.arraycopy(titleName.getBytes(), pos, params, 2, leftLen);
			checksum = 0;
			for (int i = 0; i < totalLen - 1; i++) {
				checksum += params[i];
			}
			params[totalLen - 1] = (byte) checksum;

			enqueueBleCmd(params);
		}

		// An empty body still sends one empty a1 02 packet so the device sees a body section.
		if (msg.getBytes().length == 0) {
			byte[] params = new byte[totalLen];
			params[0] = (byte) 0xa1;
			params[1] = (byte) 0x02;
			checksum = 0;
			for (int i = 0; i < totalLen - 1; i++) {
				checksum += params[i];
			}
			params[totalLen - 1] = (byte) checksum;

			enqueueBleCmd(params);
		}
		for (int pos = 0; pos < msg.getBytes().length; pos += maxLenPerPacket) {
			byte[] params = new byte[totalLen];
			params[0] = (byte) 0xa1;
			params[1] = (byte) 0x02;

			int leftLen = msg.getBytes().length - pos;
			if (leftLen > maxLenPerPacket) {
				leftLen = maxLenPerPacket;
			}
			System.arraycopy(msg.getBytes(), pos, params, 2, leftLen);
			checksum = 0;
			for (int i = 0; i < totalLen - 1; i++) {
				checksum += params[i];
			}
			params[totalLen - 1] = (byte) checksum;

			enqueueBleCmd(params);
		}

		// end packet
		byte[] params3 = new byte[totalLen];
		params3[0] = (byte) 0xa1;
		params3[1] = (byte) 0x03;
		checksum = 0;
		for (int i = 0; i < totalLen - 1; i++) {
			checksum += params3[i];
		}
		params3[totalLen - 1] = (byte) checksum;

		enqueueBleCmd(params3);

		return true;
	}

	/**
	 * 生成四位数字的通知UID，按上一条递增
	 */
	private String generateNotifyUid() {
		String uid = "";
		int uidVal = 0;
		if (notifyItems.size() == 0) {
			uidVal = 0;
		} else if (notifyItems.size() >= 9999) {
			uidVal = 0;
			notifyItems.remove(0);
			notifyItems.clear();
		} else {
			String lastUid = notifyItems.get(notifyItems.size() - 1).getUid();
			uidVal = Integer.valueOf(lastUid) + 1;
		}
		uid = String.format(Locale.ENGLISH, "%1$04d", uidVal);
		return uid;
	}

	// 5,蓝牙扫描更改的方法
	public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				boolean discoverableRequired = false;
				UUID serviceUuid = null;
				if (ScanRecordParser.matchesScanRecord(scanRecord, serviceUuid,
						discoverableRequired)) {
					if( callback !=null){
						callback.onScanCallback(ScanRecordParser.parseScanRecord(scanRecord), device.getAddress(), rssi);
					}
				}
			} catch (Exception e) {
				CrashApplication.logError(TAG,
						"Invalid data in Advertisement packet " + e.toString());
			}
		}
	};

	/**
	 * Counts timed-out scan periods since the last give-up.
	 */
	private int scanRetryCount = 0;

	// 1,扫描周边设备
	private void scanDevices(boolean enable) {
		if (bluetoothAdapter == null)
			return;
		try {
			if (enable) {
				// 扫描超时后重试，最多3次
				scanTimeoutRunnable = new Runnable() {

					@Override
					public void run() {
						if (scanRetryCount >= 3) {
							CrashApplication
									.logInfo(TAG,
											String.format(
													"scan ble device timeout [%1$d].",
													scanRetryCount));
							final Intent timeoutIntent = new Intent(
									"WANNAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
							sendBroadcast(timeoutIntent);
							scanRetryCount = 0;
							scanDevices(false);
							return;
						}
						scanRetryCount++;
						CrashApplication.logInfo(TAG,
								String.format(
										"retry scan ble device at times [%1$d].",
										scanRetryCount));

						scanDevices(true);
					}
				};

				scanHandler.postDelayed(scanTimeoutRunnable,
						SCAN_TIMEOUT_MS);

				scanning = true;
				bluetoothAdapter.startLeScan(leScanCallback);
			} else {
				if (scanHandler != null)
					scanHandler.removeCallbacks(scanTimeoutRunnable);

				scanning = false;
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the characteristic only to confirm the link's service layout before asking for
	 * RSSI; a missing service or characteristic just logs and returns.
	 */
	private void readRssiByUuid(String uuid) {
		try {
			if (!isConnected())
				return;

			if (BleConfig.bleType == 1) {
				BluetoothGattService gattService = bluetoothGatt
						.getService(UUID.fromString(GattUuids.SERVICE));
				if (gattService == null) {
					CrashApplication.logWarn(TAG, "gap_service null");
					return;
				}

				BluetoothGattCharacteristic characteristic = gattService
						.getCharacteristic(UUID.fromString(uuid));
				if (characteristic == null) {
					CrashApplication.logWarn(TAG, "dev_name null");
					return;
				}

				requestRssi(characteristic);
			} else if (BleConfig.bleType == 2) {
				BluetoothGattService gattService = bluetoothGatt
						.getService(UUID.fromString(GattUuids.SERVICE_2));
				if (gattService == null) {
					CrashApplication.logWarn(TAG, "gap_service null");
					return;
				}

				BluetoothGattCharacteristic characteristic = gattService
						.getCharacteristic(UUID.fromString(uuid));
				if (characteristic != null) {
					requestRssi(characteristic);
				} else {
					CrashApplication.logWarn(TAG, "dev_name null");
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// readBleRssi runnable
	private boolean rssiRunning = true;

	/**
	 * Every second, while connected and not syncing history, asks for RSSI through the receive
	 * characteristic of the current type; clearing rssiRunning ends it after its current sleep.
	 */
	Runnable rssiRunnable = new Runnable() {
		@Override
		public void run() {
			while (rssiRunning) {
				try {
					CrashApplication.logDebug(TAG,
							"read_ble_rssi_runnable: proceeding");
					if (!syncingHistory && isConnected()) {
						if (BleConfig.bleType == 1) {
							readRssiByUuid(GattUuids.RX_CHARACTERISTIC);
						} else {
							readRssiByUuid(GattUuids.RX_CHARACTERISTIC_2);
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
					CrashApplication.logInfo(TAG,
							"read_ble_rssi_runnable: exception");
				}
			}
		}
	};

	/**
	 * Set in onDestroy; while set in mode 1, enqueueBleCmd drops 0xC6 frames.
	 */
	private boolean silenceMode = false;
	/**
	 * The frame last written by the loop, read by onCharacteristicWrite and by handleCmdTimeout
	 * for its broadcast and resend.
	 */
	private byte[] pendingCmd;
	private boolean cmdLoopRunning = true;
	private int charaInitCount = 0;
	/**
	 * Time of the last write or of service discovery; every write and session timeout in
	 * cmdRunnable is measured from it.
	 */
	private long lastSessionTime;

	/**
	 * Runs once per link setup; the device's time acknowledgement then triggers setLanguage2.
	 */
	private void onServicesReady() {
		// 设置当前时间
		setDeviceTime2();
	}

	/**
	 * Opcode 1E; when the device answers with 1E, parseReceivedData replies by sending the current
	 * time.
	 */
	private int sendTimeSyncRequest() {
		if (!isCommandAllowed("setDeviceTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		params[0] = (byte) 0x1e;
		params[1] = (byte) 0x01;
		for (int i = 2; i < totalLen; i++) {
			params[i] = (byte) 0x00;
		}
		enqueueBleCmd(params);

		return commandErrorCode;
	}
	
	/**
	 * Replies 1F and 9F match an empty branch and only end the session.
	 */
	private int sendTimeSyncCancel() {
		if (!isCommandAllowed("setDeviceTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		params[0] = (byte) 0x1f;
		for (int i = 1; i < totalLen; i++) {
			params[i] = (byte) 0x00;
		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Single consumer of cmdQueue, polling every 100 ms. Only after gattServicesReady, it writes
	 * one frame at a time, waits for the write callback, and for session opcodes also waits for a
	 * reply; stalls end through handleCmdTimeout after 5 seconds, or 10 during history sync.
	 */
	Runnable cmdRunnable = new Runnable() {
		@Override
		public void run() {

			lastSessionTime = System.currentTimeMillis();
			while (cmdLoopRunning) {
				try {
					Thread.sleep(100);
					// Frames queue up but stay unsent until the first successful link setup.
					if (!gattServicesReady)
						continue;
					boolean connectState = isConnected();
					boolean sending = isSending();
					int cmdSize = cmdQueue.size();
					long curTimeMillis = System.currentTimeMillis();

					// In mode 1 a dropped link ends the session but leaves the queue for the
					// disconnect handler to clear.
					if (!connectState && (connectMode == 1)) {
						resetCmdSession(false);
						continue;
					}

					if (sessionCompleted) {
						// A write whose callback never came is abandoned after 5 seconds, so a
						// lost write does not stall the queue forever.
						if (!sending) {
							if (curTimeMillis - lastSessionTime > 5000) {
								CrashApplication
										.logWarn(TAG,
												"process_cmd_runnable writeCharacteristic time out.");

								handleCmdTimeout();
							}
							continue;
						} else if (connectState) {
							if (cmdSize > 0) {
								byte[] paramCmd = cmdQueue.remove(0);
								String action = Integer.toHexString(paramCmd[0] & 0xff);

								// During history sync each dequeued frame other than a3 is
								// discarded, not requeued.
								if (syncingHistory
										&& !action.equalsIgnoreCase("a3")) {
									continue;
								}

								boolean bRequireSessionControl = requiresSession( action );

								CrashApplication.logInfo(TAG,
										"process_cmd_runnable : process command "
												+ FileLogger.bytesToHex(paramCmd)
												+ ", waiting session result : "
												+ bRequireSessionControl);
								// Recorded before the write so onCharacteristicWrite and
								// handleCmdTimeout see this frame.
								pendingCmd = paramCmd;

								lastSessionTime = curTimeMillis;
								writeCmdCharacteristic(paramCmd);
								// Session opcodes block the queue until parseReceivedData or a
								// timeout resets the session; other frames free it immediately.
								if (requiresSession(action)) {
									sessionCompleted = false;
								} else {
									resetCmdSession(false);
								}
							}
							continue;
						} else {
							// connection state callback.
							if (callback != null) {
								callback.onConnectStateChanged(STATE_DISCONNECTED);
							}
							continue;
						}
					} else {
						// A reply is awaited: history sync allows 10 seconds, anything else 5.
						if (syncingHistory){
							if (curTimeMillis - lastSessionTime > 10000) {
								CrashApplication.logInfo(
										TAG,
										"process_cmd_runnable time out check sync mode: "
												+ syncingHistory);
								handleCmdTimeout();
							}
						}else{
							if (curTimeMillis - lastSessionTime > 5000) {
								CrashApplication.logInfo(TAG,
										"process_cmd_runnable : session time out.");
								handleCmdTimeout();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					setSending(true);
					resetCmdSession(false);
					CrashApplication.logError(TAG,
							"process_cmd_runnable: exception");
				}
			}
		}
	};

	/**
	 * While false, a timed-out frame is put back at the head of the queue; handleCmdTimeout sets
	 * it false after each timeout.
	 */
	private boolean resendAllowed = false;

	private long lastTimeoutTime;

	/**
	 * Decides whether a frame must wait for a device reply. With BleConfig.sessionType 2 the
	 * F-range opcodes and c4 wait; otherwise only c4, fc and fd do. For example, f1 waits only
	 * under type 2, while c4 waits under both.
	 */
	private boolean requiresSession( String action ){
		boolean bRequireSessionControl = false;
		String[] requireSessionControlNoResponse = { "c4", "fc", "fd" };
		String[] requireSessionControlHasResponse = { "c4", "f1", "f2", "f3",
				"f4", "f5", "f6", "f7", "f8", "f9", "fb", "fc", "fd", "fe", "ff" };
		if (BleConfig.sessionType == 2) {
			for (int i = 0; i < requireSessionControlHasResponse.length; i++) {
				if (action
						.equalsIgnoreCase(requireSessionControlHasResponse[i])) {
					CrashApplication
							.logDebug(
									TAG,
									"process_cmd_runnable running has response type require session response : "
											+ action);
					bRequireSessionControl = true;
					break;
				}
			}
		} else {
			for (int i = 0; i < requireSessionControlNoResponse.length; i++) {
				if (action
						.equalsIgnoreCase(requireSessionControlNoResponse[i])) {
					CrashApplication
							.logDebug(
									TAG,
									"process_cmd_runnable running no response type require session response : "
											+ action);
					bRequireSessionControl = true;
					break;
				}
			}
		}
		return bRequireSessionControl;
	}

	/**
	 * Ends the session, releases the write flag, broadcasts the stalled frame, and, unless its
	 * opcode is c6, puts it back at the head of the queue so it is retried before anything newer.
	 */
	private void handleCmdTimeout() {
		resetCmdSession(false);
		setSending(true);
		final Intent intent_data = new Intent(
				"WANNAFIT.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		intent_data.putExtra("bin_data", pendingCmd);
		sendBroadcast(intent_data);

		if (!resendAllowed && pendingCmd != null) {
			String action = Integer.toHexString(pendingCmd[0] & 0xff);
			String[] lowPriority = { "c6" };
			boolean bLowPriority = false;
			for (int i = 0; i < lowPriority.length; i++) {
				String lowPriorityAction = lowPriority[i];
				if (action.equalsIgnoreCase(lowPriorityAction)) {
					bLowPriority = true;
					break;
				}
			}
			if (!bLowPriority) {
				cmdQueue.add(0, pendingCmd);
				String data = "resending 1 data : "
						+ FileLogger.bytesToHex(pendingCmd)
						+ ", bBleCmdSessionCompleted : " + sessionCompleted;
				CrashApplication.logWarn(TAG, data);
			}
		}
		resendAllowed = false;
		pendingCmd = null;
	}

	// 服务获得返回处理
	private int heartPageTotal = -1;
	private int heartPageIndex = -1;
	private int heartSeqTotal = -1;
	private int heartSeqIndex = -1;
	/**
	 * Offset used when the time or the sync start was last sent; replies subtract it in seconds to
	 * turn device local seconds back into UTC. At UTC+8 it is 28,800,000, so 28,800 seconds are
	 * removed.
	 */
	private int tzOffsetMillis;

	/**
	 * Parses the hex text of one notification and dispatches on its first byte; success opcodes
	 * are usually the request opcode and failures add 0x80. Multi-byte fields are little-endian,
	 * so tokens are joined from the highest index down. Any exception ends the session.
	 */
	private void parseReceivedData(String asciiStr) {
		try {
			if (asciiStr == null)
				return;

			String[] strCmd = asciiStr.split(" ");

			String action = "";
			// A text with a single token leaves the opcode empty, so no branch can match.
			if (strCmd.length > 1)
				action = strCmd[0];
			CrashApplication.logInfo(TAG, "displayData : " + asciiStr);

			// Frames with fewer than 20 bytes are ignored completely and do not end the session.
			if( strCmd.length >= 20 ){
				// 服务返回参数
				if (action.equalsIgnoreCase("01")) {
					// A successful time set is followed by a language set, completing link setup.
					setLanguage2();
					if (callback != null) {
						callback.onSetDeviceTime(1);
					}
				}
				else if (action.equalsIgnoreCase("81")) {
					if (callback != null) {
						callback.onSetDeviceTime(0);
					}
				}
				else if (action.equalsIgnoreCase("02")) {
					CrashApplication.logInfo(TAG, "onSetUserInfo: success");
					if (callback != null) {
						callback.onSetUserInfo(1);
					}
				}
				else if (action.equalsIgnoreCase("82")) {
					CrashApplication.logInfo(TAG, "onSetUserInfo: failed");
					if (callback != null) {
						callback.onSetUserInfo(0);
					}
				}
				else if (action.equalsIgnoreCase("03")) {
					CrashApplication.logInfo(TAG, "ongetcursportdata: success");
					// Joining tokens 4, 3, 2, 1 reads a little-endian value: bytes 10 32 54 76
					// give 76543210 hex.
					String time = strCmd[4] + strCmd[3] + strCmd[2] + strCmd[1];
					long devicetime = Integer.parseInt(time, 16) - tzOffsetMillis
							/ 1000;
					String totalstep = strCmd[8] + strCmd[7] + strCmd[6]
							+ strCmd[5];
					int step = Integer.parseInt(totalstep, 16);
					String totaldistance = strCmd[12] + strCmd[11] + strCmd[10]
							+ strCmd[9];
					int distance = Integer.parseInt(totaldistance, 16);
					String totalCal = strCmd[16] + strCmd[15] + strCmd[14]
							+ strCmd[13];
					int cal = Integer.parseInt(totalCal, 16);
					// Sleep time uses only three bytes, 17 to 19.
					String curSleepTime = strCmd[19] + strCmd[18] + strCmd[17];
					int sleepTime = Integer.parseInt(curSleepTime, 16);
					if (callback != null) {
						callback.onGetCurSportData(0, devicetime, step,
								distance, cal, sleepTime, 0, 0);
					}

				}
				else if (action.equalsIgnoreCase("13")) {
					CrashApplication.logInfo(TAG, "ongetcursportdata: success");
					String time = strCmd[4] + strCmd[3] + strCmd[2] + strCmd[1];
					int devicetime = Integer.parseInt(time, 16) - tzOffsetMillis
							/ 1000;
					String totalstep = strCmd[8] + strCmd[7] + strCmd[6]
							+ strCmd[5];
					int step = Integer.parseInt(totalstep, 16);
					String totalTime = strCmd[12] + strCmd[11] + strCmd[10]
							+ strCmd[9];
					int totaltime = Integer.parseInt(totalTime, 16);
					String stepTime = strCmd[16] + strCmd[15] + strCmd[14]
							+ strCmd[13];
					int steptime = Integer.parseInt(stepTime, 16);
					if (callback != null) {
						callback.onGetCurSportData(1, devicetime, step, 0, 0,
								0, totaltime, steptime);
					}

				}
				else if (action.equalsIgnoreCase("83")) {
					CrashApplication.logInfo(TAG, "ongetcursportdata: failed");
				}
				else if (action.equalsIgnoreCase("04")) {
					CrashApplication.logInfo(TAG, "sendVibrationSignal: success");
					if (callback != null) {
						callback.onSendVibrationSignal(1);
					}
				}
				else if (action.equalsIgnoreCase("84")) {
					CrashApplication.logInfo(TAG, "sendVibrationSignal: failed");
					if (callback != null) {
						callback.onSendVibrationSignal(0);
					}
				}
				else if (action.equalsIgnoreCase("06")) {
					CrashApplication.logInfo(TAG, "onGetDeviceAction ");
					// Only action codes 1, 2 and 4 are forwarded; other values are ignored.
					int deviceAction = Integer.parseInt(strCmd[1], 16);
					if (deviceAction == 1) {
						if (callback != null) {
							callback.onGetDeviceAction(1);
						}
					}
					else if (deviceAction == 2) {
						if (callback != null) {
							callback.onGetDeviceAction(2);
						}
					}
					else if (deviceAction == 4) {
						if (callback != null) {
							callback.onGetDeviceAction(4);
						}
					}

				}
				else if (action.equalsIgnoreCase("07")) {
					CrashApplication.logInfo(TAG, "setphotomode success");
					if (callback != null) {
						callback.onSetPhontMode(1);
					}
				}
				else if (action.equalsIgnoreCase("87")) {
					CrashApplication.logInfo(TAG, "setphotomode failed");
					if (callback != null) {
						callback.onSetPhontMode(0);
					}
				}
				else if (action.equalsIgnoreCase("08")) {
					CrashApplication.logInfo(TAG, "setidletime success");
					if (callback != null) {
						callback.onSetIdleTime(1);
					}
				}
				else if (action.equalsIgnoreCase("88")) {
					CrashApplication.logInfo(TAG, "setidletime failed");
					if (callback != null) {
						callback.onSetIdleTime(0);
					}
				}
				else if (action.equalsIgnoreCase("09")) {
					CrashApplication.logInfo(TAG, "setsleeptime success");
					if (callback != null) {
						callback.onSetSleepTime(1);
					}
				}
				else if (action.equalsIgnoreCase("89")) {
					CrashApplication.logInfo(TAG, "setsleeptime failed");
					if (callback != null) {
						callback.onSetSleepTime(0);
					}
				}
				else if (action.equalsIgnoreCase("0B")) {
					CrashApplication.logInfo(TAG, "read battery success");
					int batery = Integer.parseInt(strCmd[1], 16); // 电量
					int statu = Integer.parseInt(strCmd[2], 16);
					if (callback != null) {
						callback.onGetDeviceBatery(batery, statu);
					}
				}
				else if (action.equalsIgnoreCase("8B")) {
					CrashApplication.logInfo(TAG, "read battery failed");
				}
				else if (action.equalsIgnoreCase("0C")) {
					CrashApplication.logInfo(TAG, "read deviceinfo success");
					// Version comes from bytes 2 and 1, the MAC from bytes 3 to 8 in order, and
					// the vendor and product codes from byte pairs read high index first.
					int version = Integer.parseInt(strCmd[2] + strCmd[1], 16);
					String macaddress = strCmd[3] + strCmd[4] + strCmd[5]
							+ strCmd[6] + strCmd[7] + strCmd[8];// macaddress
					String vendorCode = strCmd[10] + strCmd[9];// 厂商编号
					String productCode = strCmd[12] + strCmd[11];// 产品编号
					String CRC32 = strCmd[19] + strCmd[18] + strCmd[17]
							+ strCmd[16];
					// A CRC over payload bytes 1 to 15 is compared with bytes 19 down to 16; the
					// client receives 1 on a match and 0 otherwise.
					long calCrc = CrcUtils.calcCrc(1247391573L, new long[] {
							Long.parseLong(strCmd[1], 16),
							Long.parseLong(strCmd[2], 16),
							Long.parseLong(strCmd[3], 16),
							Long.parseLong(strCmd[4], 16),
							Long.parseLong(strCmd[5], 16),
							Long.parseLong(strCmd[6], 16),
							Long.parseLong(strCmd[7], 16),
							Long.parseLong(strCmd[8], 16),
							Long.parseLong(strCmd[9], 16),
							Long.parseLong(strCmd[10], 16),
							Long.parseLong(strCmd[11], 16),
							Long.parseLong(strCmd[12], 16),
							Long.parseLong(strCmd[13], 16),
							Long.parseLong(strCmd[14], 16),
							Long.parseLong(strCmd[15], 16) });
					boolean result = false;
					if (calCrc == Long.valueOf(CRC32, 16)) {
						result = true;
					}else{
						result = false;
					}
				    Log.i("mytest",
							"  calCrc : " + Long.toHexString(calCrc)
									+ ",return crc :" + CRC32
									+ ",result : " + result);
				    Log.i("mytest",
							"  calCrc : " + calCrc
									+ ",return crc :" + Long.valueOf(CRC32, 16)
									+ ",result : " + result);

					if (callback != null) {
						callback.onGetDeviceInfo(version, macaddress, vendorCode,
								productCode, (result ? 1 : 0));
					}
				}
				else if (action.equalsIgnoreCase("8C")) {
					CrashApplication.logInfo(TAG, "read battery failed");
				}
				else if (action.equalsIgnoreCase("0D")) {
					CrashApplication.logInfo(TAG, "set alarm success");
					if (callback != null) {
						callback.onSetAlarm(1);
					}
				}
				else if (action.equalsIgnoreCase("8D")) {
					CrashApplication.logInfo(TAG, "set alarm failed");
					if (callback != null) {
						callback.onSetAlarm(0);
					}
				}
				else if (action.equalsIgnoreCase("0E")) {
					CrashApplication.logInfo(TAG, "setdevicemode success");
					if (callback != null) {
						callback.onSetDeviceMode(1);
					}
				}
				else if (action.equalsIgnoreCase("8E")) {
					CrashApplication.logInfo(TAG, "setdevicemode failed");
					if (callback != null) {
						callback.onSetDeviceMode(0);
					}
				}
				else if (action.equalsIgnoreCase("10")) {
					CrashApplication.logInfo(TAG, "getdayabyday success");
					boolean isEnd = false;
					// Each opcode 10 frame holds 15 one-minute samples in bytes 5 to 19, starting
					// at the timestamp in bytes 1 to 4.
					long timestamp = Integer.parseInt(strCmd[4] + strCmd[3]
							+ strCmd[2] + strCmd[1], 16) - tzOffsetMillis / 1000;
					Date date = new Date(timestamp * 1000);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String recorddate = sdf.format(date);
					// A frame whose first sample is at 23:45 local time is the last of the day;
					// its final sample, at 23:59, is passed to onGetDataByDayEnd.
					if (recorddate.substring(11, 16).equalsIgnoreCase("23:45")) {
						isEnd = true;
					}
					for (int i = 0; i < 15; i++) {
						if (callback != null) {
							callback.onGetDataByDay(1, timestamp, Integer
									.parseInt(strCmd[5 + i], 16), 0);
						}
						timestamp = timestamp + 60;
					}
					if (isEnd) {
						if (callback != null) {
							callback.onGetDataByDayEnd(1, timestamp - 60);
						}
					}

					// Each page ends the session so the next request can go out.
					resetCmdSession(false);
				}
				else if (action.equalsIgnoreCase("11")) {
					CrashApplication.logInfo(TAG, "getdayabyday success");
					boolean isEnd = false;
					long timestamp = Integer.parseInt(strCmd[4] + strCmd[3]
							+ strCmd[2] + strCmd[1], 16) - tzOffsetMillis / 1000;
					Date date = new Date(timestamp * 1000);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String recorddate = sdf.format(date);
					if (recorddate.substring(11, 16).equalsIgnoreCase("23:45")) {
						isEnd = true;
					}
					for (int i = 0; i < 15; i++) {
						if (callback != null) {
							callback.onGetDataByDay(2, timestamp, Integer
									.parseInt(strCmd[5 + i], 16), 0);
						}
						timestamp = timestamp + 60;
					}
					if (isEnd) {
						if (callback != null) {
							callback.onGetDataByDayEnd(2, timestamp - 60);
						}
					}
					resetCmdSession(false);
				}
				else if (action.equalsIgnoreCase("90")) {
					CrashApplication.logInfo(TAG, "getdayabyday failed");
					if (callback != null) {
						callback.onGetDataByDayEnd(0, 0);
					}
				}
				else if (action.equalsIgnoreCase("14")) {
					long timestamp = Integer.parseInt(strCmd[4] + strCmd[3]
							+ strCmd[2] + strCmd[1], 16) - tzOffsetMillis / 1000;
					int heartrate = Integer.parseInt(strCmd[5], 16);
					int sleepstatu = Integer.parseInt(strCmd[6], 16);
					if (callback != null) {
						callback
								.onGetSenserData(1, timestamp, heartrate, sleepstatu);
					}

				}
				else if (action.equalsIgnoreCase("94")) {
					CrashApplication.logInfo(TAG, "open hearttest failed");
					if (callback != null) {
						callback.onGetSenserData(0, 0, 0, 0);
					}
				}
				else if (action.equalsIgnoreCase("15")) {
					CrashApplication.logInfo(TAG, "close hearttest success");
					if (callback != null) {
						callback.onGetSenserData(1, 0, 0, 0);
					}
				}
				else if (action.equalsIgnoreCase("95")) {
					CrashApplication.logInfo(TAG, "close hearttest failed");
					if (callback != null) {
						callback.onGetSenserData(0, 0, 0, 0);
					}
				}
				else if (action.equalsIgnoreCase("16")) {
					CrashApplication.logInfo(TAG, "getheartdata detail success");
					// Sub-frames by byte 1: FF ends the stream, F0 carries the page total, AA the
					// page index and sequence total, and A0 two minutes of samples.
					if (strCmd[1].equalsIgnoreCase("FF")) {
						if (callback != null) {
							callback.onGetDataByDayEnd(3, 0);
						}
					}
					else if (strCmd[1].equalsIgnoreCase("F0")) {
						heartPageTotal = Integer.parseInt(strCmd[7] + strCmd[6],
								16);
					}
					else if (strCmd[1].equalsIgnoreCase("AA")) {
						heartPageIndex = Integer.parseInt(strCmd[2], 16);
						heartSeqTotal = Integer.parseInt(strCmd[8] + strCmd[7],
								16);
					}
					else if (strCmd[1].equalsIgnoreCase("A0")) {
						long timestamp = Integer.parseInt(strCmd[5] + strCmd[4]
								+ strCmd[3] + strCmd[2], 16)
								- tzOffsetMillis / 1000;
						// Each minute's value is the integer average of six bytes, so six samples
						// of 0x40 give 64; the second minute uses bytes 14 to 19.
						int value = (Integer.parseInt(strCmd[8], 16)
								+ Integer.parseInt(strCmd[9], 16)
								+ Integer.parseInt(strCmd[10], 16)
								+ Integer.parseInt(strCmd[11], 16)
								+ Integer.parseInt(strCmd[12], 16) + Integer
								.parseInt(strCmd[13], 16)) / 6;

						if (callback != null) {
							callback.onGetDataByDay(3, timestamp, 0, value);
						}
						timestamp += 60;
						value = (Integer.parseInt(strCmd[14], 16)
								+ Integer.parseInt(strCmd[15], 16)
								+ Integer.parseInt(strCmd[16], 16)
								+ Integer.parseInt(strCmd[17], 16)
								+ Integer.parseInt(strCmd[18], 16) + Integer
								.parseInt(strCmd[19], 16)) / 6;

						if (callback != null) {
							callback.onGetDataByDay(3, timestamp, 0, value);
						}
						// The sequence number in bytes 6 and 7 is 0-based, so adding 1 makes it
						// comparable with the sequence total.
						heartSeqIndex = Integer.parseInt(strCmd[7] + strCmd[6], 16) + 1;
						if (heartPageIndex == heartPageTotal
								&& heartSeqTotal == heartSeqIndex) {
							if (callback != null) {
								callback.onGetDataByDayEnd(3, timestamp);
							}
						}
					}

				}

				else if (action.equalsIgnoreCase("96")) {
					CrashApplication.logInfo(TAG, "getheartdata detail failed");
					if (callback != null) {
						callback.onGetDataByDayEnd(3, 0);
					}
				}
				else if (action.equalsIgnoreCase("19")) {
					CrashApplication.logInfo(TAG, "autohearttest success");
					if (callback != null) {
						callback.setAutoHeartMode(1);
					}
				}
				else if (action.equalsIgnoreCase("99")) {
					CrashApplication.logInfo(TAG, "autohearttest failed");
					if (callback != null) {
						callback.setAutoHeartMode(0);
					}
				}
				else if (action.equalsIgnoreCase("1B")) {
					if (callback != null) {
						callback.onSetDeviceInfo(1);
					}
				}
				else if (action.equalsIgnoreCase("9B")) {
					if (callback != null) {
						callback.onSetDeviceInfo(0);
					}
				}
				else if (action.equalsIgnoreCase("1D")) {
					CrashApplication.logInfo(TAG, "sethorformat success");
					if (callback != null) {
						callback.onSetHourFormat(1);
					}
				}
				else if (action.equalsIgnoreCase("21")) {
					CrashApplication.logInfo(TAG, "setLanguage success");
					if (callback != null) {
						callback.onSetLanguage(1);
					}
				}
				else if (action.equalsIgnoreCase("A1")) {
					CrashApplication.logInfo(TAG, "setLanguage failed");
					if (callback != null) {
						callback.onSetLanguage(0);
					}
				}
				else if (action.equalsIgnoreCase("9D")) {
					CrashApplication.logInfo(TAG, "sethorformat failed");
					if (callback != null) {
						callback.onSetHourFormat(0);
					}
				}
				else if (action.equalsIgnoreCase("1F") || action.equalsIgnoreCase("9F")) {

				}
				else if (action.equalsIgnoreCase("1E")) {
					setDeviceTime2();

				}
				else if (action.equalsIgnoreCase("9E")) {

				}
				else if (action.equalsIgnoreCase("12")) {
					// Acks arrive per packet; only the ack for the last packet reports success.
					int number = Integer.parseInt(strCmd[2], 16);
					if (notifyPacketCount == number) {
						if (callback != null) {
							callback.onSetNotify(1);
						}
					}

				}
				else if (action.equalsIgnoreCase("92")) {
					if (callback != null) {
						callback.onSetNotify(0);
					}
				}
				else if (action.equalsIgnoreCase("20")) {
					// The three bitmask bytes are turned into flag arrays and merged in order into
					// one array for the client.
					int bandOne = Integer.parseInt(strCmd[1], 16);
					int bandTwo = Integer.parseInt(strCmd[2], 16);
					int bandThree = Integer.parseInt(strCmd[3], 16);
					if (callback != null) {
						boolean[] flags1 = FileLogger.intToBits(bandOne);
						boolean[] flags2 = FileLogger.intToBits(bandTwo);
						boolean[] flags3 = FileLogger.intToBits(bandThree);
						boolean[] result = FileLogger.mergeBits(FileLogger
								.mergeBits(flags1, flags2), flags3);
						callback.onGetBandFunction(1, result);
					}
				}
				else if (action.equalsIgnoreCase("A0")) {
					if (callback != null) {
						callback.onGetBandFunction(0, new boolean[] {});
					}
				}
				else if (action.equalsIgnoreCase("22")) {
					if (callback != null) {
						callback.onGetDeviceAction(5);
					}
				}
				else if (action.equalsIgnoreCase("05")) {
					if (callback != null) {
						callback.onSetAntiLost(1);
					}
				}
				else if (action.equalsIgnoreCase("85")) {
					if (callback != null) {
						callback.onSetAntiLost(0);
					}
				}
				else if (action.equalsIgnoreCase("23")) {
					if (callback != null) {
						callback.onSetBloodPressureMode(1);
					}
				}
				else if (action.equalsIgnoreCase("A3")) {
					if (callback != null) {
						callback.onSetBloodPressureMode(0);
					}
				}
				else if (action.equalsIgnoreCase("24")) {
					int heartrate = Integer.parseInt(strCmd[1], 16);
					int Systolicpressure = Integer.parseInt(strCmd[2], 16);
					int Diastolicpressure = Integer.parseInt(strCmd[3], 16);
					int Oxygen = Integer.parseInt(strCmd[4], 16);
					int Fatiguevalue = Integer.parseInt(strCmd[5], 16);
					if (callback != null) {
						callback.onReceiveSensorData(heartrate, Systolicpressure,
								Diastolicpressure, Oxygen, Fatiguevalue);
					}
				}
				else if (action.equalsIgnoreCase("25")) {
					if (callback != null) {
						callback.onSetBloodPressureMode(1);
						if( strCmd.length >= 20 ){
							long timestamp = Integer.parseInt(strCmd[4] + strCmd[3]
									+ strCmd[2] + strCmd[1], 16)
									- tzOffsetMillis / 1000;
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							for (int i = 0; i < 5; i++) {
								Date date = new Date(timestamp * 1000L + i * 60 * 1000);
								String recorddate = sdf.format(date);
								// Each entry is two bytes: the low nibble of the first is head,
								// and the high nibble of the first plus the second shifted left 4
								// is the heart value. Bytes 5A 07 give head 10 and heart 5 + 112 =
								// 117.
								int index1=Integer.parseInt(strCmd[5+i*2], 16);
								int index2=Integer.parseInt(strCmd[6+i*2], 16);
								int head =  index1&0xf  ;
								int heart = index1>>4 ;
								int emotion = index2<<4;
								int heartvalue = heart + emotion ;
								// The entry stamped 23:54 is reported with code 2, every other
								// entry with code 1.
								if (recorddate.substring(11, 16).equalsIgnoreCase(
										"23:54")) {
									if (callback != null) {
										callback.onGetMultipleSportData(2, recorddate,
												head, heartvalue);
									}
								} else {
									if (callback != null) {
										callback.onGetMultipleSportData(1, recorddate,
												head, heartvalue);
									}
								}
							}
						}
					}
				}
				else if (action.equalsIgnoreCase("A5")) {
					if (strCmd[1].equalsIgnoreCase("FF")) {
						if (callback != null) {
							callback.onGetMultipleSportData(0, "", 0, 0);
						}
					}
				}
				else if (action.equalsIgnoreCase("1A")) {
					if (callback != null) {
						callback.onSetGoalStep(1);
					}
				}
				else if (action.equalsIgnoreCase("9A")) {
					if (callback != null) {
						callback.onSetGoalStep(0);
					}
				}
				else if (action.equalsIgnoreCase("26")) {
					if (callback != null) {
						callback.onSetDeviceHeartRateArea(1);
					}
				}
				else if (action.equalsIgnoreCase("A6")) {
					if (callback != null) {
						callback.onSetDeviceHeartRateArea(0);
					}
				}
				else if (action.equalsIgnoreCase("27")) {
					if (callback != null) {
						callback.onSensorStateChange(1, 0);
					}
				}
				else if (action.equalsIgnoreCase("28")) {
					if (callback != null) {
						callback.onSensorStateChange(2, 0);
					}
				}
				else if (action.equalsIgnoreCase("29")) {
					if (callback != null) {
						int mode = Integer.parseInt(strCmd[1], 16);
						long timestamp = Integer.parseInt(strCmd[5] + strCmd[4]
								+ strCmd[3] + strCmd[2], 16)
								- tzOffsetMillis / 1000;
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						Date date = new Date(timestamp * 1000L);
						String recorddate = sdf.format(date);

						int step = Integer.parseInt(strCmd[9] + strCmd[8]
								+ strCmd[7] + strCmd[6], 16);
						int cal = Integer.parseInt(strCmd[13] + strCmd[12]
								+ strCmd[11] + strCmd[10], 16);
						callback.onReadCurrentSportData(mode, recorddate, step, cal);
					}
				}

				// Every frame of 20 or more bytes ends the session, whether or not an opcode
				// matched.
				resetCmdSession(false);

			}
		} catch (Exception e) {
			resetCmdSession(false);
			CrashApplication.logError(TAG, "read exception:" + e);
			// A parse error during history sync restarts the sync, which clears the queue and
			// re-sends the a3 request from syncStartTime.
			if (syncingHistory) {
				setSyncHistory(false);
				setSyncHistory(true);
			}
		}
	}

	/**
	 * Starting is allowed only in mode 1 and only when no thread reference exists; stopping clears
	 * the flag and the reference, and the old thread exits after its current sleep.
	 */
	private void startRssiThread(boolean enable) {
		CrashApplication.logInfo(TAG,
				"startBleRssiThread : " + String.valueOf(enable));

		rssiRunning = enable;
		if (enable) {
			if (connectMode == 1) {
				if (rssiThread == null) {
					rssiThread = new Thread(rssiRunnable);
					rssiThread.setDaemon(true);
					rssiThread.start();
				}
			}
		} else {
			rssiThread = null;
		}
	}

	/**
	 * Each handler binds to the Looper of the calling thread, the main thread when called from
	 * onCreate; existing handlers are kept.
	 */
	private void initHandlers() {
		if (mainHandler == null){
			mainHandler = new Handler();
		}
		if (reconnectHandler == null) {
			reconnectHandler = new Handler();
		}
		if (connectHandler == null) {
			connectHandler = new Handler();
		}
	}

	/**
	 * One-shot task on its own thread: it either ends the sync because the window is too short or
	 * enqueues a single a3 request carrying the window start.
	 */
	private Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				CrashApplication.logWarn(TAG,
						"sync_history_data_runnable_once");
				final Calendar calendar = Calendar.getInstance();
				long curTimeMillis = calendar.getTimeInMillis();

				// Elapsed time is whole minutes by integer division, so 119 seconds count as 1
				// minute and end the sync without a request.
				long expiredHours = (curTimeMillis - syncStartTime) / 3600000;
				long expiredMinute = (curTimeMillis - syncStartTime) / 60000;
				CrashApplication.logInfo(TAG, "time expired hours: "
						+ String.valueOf(expiredHours));
				CrashApplication.logInfo(TAG, "time expired minutes: "
						+ String.valueOf(expiredMinute));
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// With no newer data it waits 3 seconds and turns sync off.
				if (expiredMinute <= 1) {
					final Date recordDateObj = new Date(syncStartTime);
					final String recordDate = sdf.format(recordDateObj);
					SystemClock.sleep(3000);
					CrashApplication.logInfo(TAG,
							"writeCharacteristic : no newer data to sync at "
									+ recordDate);
					setSyncHistory(false);
					return;
				}
				calendar.setTimeInMillis(syncStartTime);
				CrashApplication.logDebug(TAG,
						sdf.format(calendar.getTime()));
				int totalLen = 20;

				byte[] params = new byte[totalLen];

				params[0] = (byte) 0xa3;
				params[1] = (byte) (totalLen - 3);

				tzOffsetMillis = getTimezoneOffset(calendar.getTimeInMillis());

				// The start time is sent as local seconds, UTC plus the zone offset, with the int
				// bytes in index order 3, 2, 1, 0; the a3 opcode is the one frame the loop still
				// passes during sync.
				int secondsFrom1970 = (int) ((calendar.getTimeInMillis() + tzOffsetMillis) / 1000);
				CrashApplication.logWarn(TAG, "last: " + secondsFrom1970);
				byte[] dataBytes = ByteUtils.toBytes(secondsFrom1970);
				params[2] = dataBytes[3];
				params[3] = dataBytes[2];
				params[4] = dataBytes[1];
				params[5] = dataBytes[0];

				params = appendChecksum(params, totalLen);

				enqueueBleCmd(params);
			} catch (Exception e) {
				e.printStackTrace();

				CrashApplication.logError(TAG,
						"sync_history_data_runnable: excption");
			}
		}
	};

	/**
	 * timestamp is in seconds. Starting clears the queue in mode 1 and launches the sync thread;
	 * stopping only ends it.
	 */
	private int startSyncHistory(boolean enable, long timestamp) {
		if (!isCommandAllowed("getSportData")) {
			return commandErrorCode;
		}

		syncStartTime = timestamp * 1000l;

		resetCmdSession(enable);
		if (enable) {
			setSyncHistory(true);
		} else {
			setSyncHistory(false);
		}
		return commandErrorCode;
	}

	/**
	 * Each enable starts a new sync thread after emptying the queue in mode 1; disable interrupts
	 * and forgets the current one.
	 */
	private void setSyncHistory(boolean syncThreadHistory) {
		syncingHistory = syncThreadHistory;
		if (syncThreadHistory) {
			resetCmdSession(true);
			syncThread = new Thread(syncRunnable);
			syncThread.start();
		} else {
			if (syncThread != null) {
				CrashApplication.logWarn(TAG,
						"syncHistoryDataNow : " + syncThreadHistory);
				syncThread.interrupt();
				syncThread = null;
			}
		}
	}

	/**
	 * Opcode AF with a fixed eight-byte pattern and a checksum.
	 */
	private int setOtaMode() {
		if (!isCommandAllowed("setOtaMode")) {
			return commandErrorCode;
		}

		int length = 20;
		byte[] params = new byte[length];

		params[0] = (byte) 0xaf;
		params[1] = (byte) 0x12;
		params[2] = (byte) 0x34;
		params[3] = (byte) 0x56;
		params[4] = (byte) 0x78;
		params[5] = (byte) 0xfe;
		params[6] = (byte) 0xdc;
		params[7] = (byte) 0xba;
		params[8] = (byte) 0x98;

		params = appendChecksum(params, length);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Picks the receive characteristic for the current bleType; failure is only logged, leaving
	 * the link without notifications.
	 */
	private void initCharacteristic() {
		CrashApplication.logWarn(TAG, "service initCharacteristic.");
		// enable notification
		boolean result = enableNotifyByUuid(BleConfig.bleType == 2 ? GattUuids.RX_CHARACTERISTIC_2 : GattUuids.RX_CHARACTERISTIC);
		if (!result) {
			CrashApplication.logError(TAG,
					"connect hjt 1 charactistic error.");
		}
	}

	/**
	 * Opcode 93 with the sensor type at byte 2 and the enable flag repeated in bytes 6 and 7.
	 */
	private int setSensorMode(int type, boolean bEnable) {
		if (!isCommandAllowed("getSenserData")) {
			return commandErrorCode;
		}

		int totalLen = 20;

		byte[] params = new byte[totalLen];

		params[0] = (byte) 0x93;

		params[1] = (byte) 0x11;
		params[2] = (byte) type;

		params[3] = (byte) 0x00;
		params[4] = (byte) 0x00;

		params[5] = (byte) 0x00;

		if (bEnable) {
			params[6] = (byte) 0x01;
			params[7] = (byte) 0x01;
		} else {
			params[6] = (byte) 0x00;
			params[7] = (byte) 0x00;
		}

		for (int i = 8; i < totalLen - 1; i++) {
			params[i] = (byte) 0x00;
		}

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Quiet hours come from the cached device profile, so setOption must run first for meaningful
	 * values.
	 */
	private int setQuietMode() {
		if (!isCommandAllowed("setQuietMode")) {
			return commandErrorCode;
		}

		int totalLen = 20;

		byte[] params = new byte[totalLen];
		params[0] = (byte) 0x39;

		params[1] = (byte) quietStartHour;
		params[2] = (byte) quietStartMin;
		params[3] = (byte) quietEndHour;
		params[4] = (byte) quietEndMin;

		// others 0
		params[5] = (byte) 0x00;
		params[6] = (byte) 0x00;
		params[7] = (byte) 0x00;

		// Builds an eight-character bit string with quiet, vibrate and light in the last three
		// places; quiet on, vibrate off, light on gives 00000101, passed to ByteUtils.toByte for
		// byte 8.
		String quiet = "00000" + (enableQuiet ? 1 : 0) + (enableVibrate ? 1 : 0)
				+ (enableLight ? 1 : 0);

		params[8] = ByteUtils.toByte(quiet);

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Opcode AF again, with a different fixed pattern, and a checksum.
	 */
	private int setDefaultMode() {
		if (!isCommandAllowed("setDefaultMode")) {
			return commandErrorCode;
		}

		int totalLen = 20;

		byte[] params = new byte[totalLen];
		params[0] = (byte) 0xaf;

		params[1] = (byte) 0x87;
		params[2] = (byte) 0x65;
		params[3] = (byte) 0x43;
		params[4] = (byte) 0x21;
		params[5] = (byte) 0x89;
		params[6] = (byte) 0xab;
		params[7] = (byte) 0xcd;
		params[8] = (byte) 0xef;

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Opcode F6 with camera, music and find bytes; F6 is in the history-sync block list.
	 */
	private int setDeviceAction(int camera, int music, int find) {
		if (!isCommandAllowed("setDeviceAction")) {
			return commandErrorCode;
		}

		int totalLen = 20;

		byte[] params = new byte[totalLen];

		params[0] = (byte) 0xf6;
		params[1] = (byte) 0x11;

		params[2] = (byte) camera;
		params[3] = (byte) music;
		params[4] = (byte) find;

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int stopDeviceAction() {
		if (!isCommandAllowed("setDeviceAction")) {
			return commandErrorCode;
		}

		int totalLen = 20;

		byte[] params = new byte[totalLen];

		params[0] = (byte) 0xf5;

		params = appendChecksum(params, totalLen);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Sends the current local time as seconds, UTC plus the zone offset, with int bytes in index
	 * order 0 to 3 and no checksum; the offset is kept so replies can be converted back.
	 */
	private int setDeviceTime2() {
		if (!isCommandAllowed("setDeviceTime")) {
			return commandErrorCode;
		}

		Calendar calendar = Calendar.getInstance();
		int totalLen = 20;
		byte[] params = new byte[totalLen];
		tzOffsetMillis = getTimezoneOffset(calendar.getTimeInMillis());
		// At UTC+8 the offset adds 28,800 seconds to the UTC seconds before the cast to int.
		int secondsFrom1970 = (int) ((calendar.getTimeInMillis() + tzOffsetMillis) / 1000);
		CrashApplication.logWarn(TAG, "last: " + secondsFrom1970);
		byte[] dataBytes = ByteUtils.toBytes(secondsFrom1970);

		params[0] = (byte) 0x01;
		params[1] = dataBytes[0];
		params[2] = dataBytes[1];
		params[3] = dataBytes[2];
		params[4] = dataBytes[3];
		for (int i = 5; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The offset includes daylight saving at the given instant.
	 */
	private int getTimezoneOffset(long timeMillis) {
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getOffset(timeMillis);
	}

	/**
	 * Age shares byte 1 with gender: gender 1 sets the top bit, so age 30 becomes 0x9E. Age must
	 * stay below 128 or it collides with that bit.
	 */
	private int setUserInfo2() {
		if (!isCommandAllowed("setUserInfo")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x02;
		int ageByte = 0b00000000;
		if (gender == 1) {
			ageByte = 0b10000000 | age;
		} else {
			ageByte = age;
		}
		params[1] = (byte) ageByte;
		params[2] = (byte) height;
		params[3] = (byte) weight;
		params[4] = (byte) unit;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The device answers with opcode 03 (steps, distance, calories, sleep) or 13 (steps with time
	 * fields).
	 */
	private int getCurSportData2() {
		if (!isCommandAllowed("getCurSportData")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x03;
		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int sendVibration(int times) {
		if (!isCommandAllowed("sendVibrationSignal")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		// Counts outside 0 to 10 become 10, so -1 and 15 both send 10.
		if (times < 0 || times > 10) {
			times = 10;
		}
		params[0] = (byte) 0x04;
		params[1] = (byte) times;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int callPhoneOrPhoto(int state) {
		if (!isCommandAllowed("callPhoneOrphoto")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		// Opcode 06; device frames with this opcode are also parsed as device actions 1, 2 and 4.
		params[0] = (byte) 0x06;
		params[1] = (byte) state;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int setPhotoMode(boolean enable) {
		if (!isCommandAllowed("setPhontMode")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x07;
		if (enable) {
			params[1] = (byte) 0x01;
		} else {
			params[1] = (byte) 0x00;
		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The interval's int bytes fill bytes 1 to 4 in index order, then the start and stop times
	 * fill bytes 5 to 8.
	 */
	private int setIdleTime2(int intervalMinutes,int startHour, int startMin, int stopHour, int stopMin) {
		if (!isCommandAllowed("setIdleTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		byte[] dataBytes = ByteUtils.toBytes(intervalMinutes);

		params[0] = (byte) 0x08;

		params[1] = dataBytes[0];
		params[2] = dataBytes[1];
		params[3] = dataBytes[2];
		params[4] = dataBytes[3];

		params[5] = (byte) startHour;
		params[6] = (byte) startMin;
		params[7] = (byte) stopHour;
		params[8] = (byte) stopMin;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Two sleep windows, each as start hour, start minute, stop hour and stop minute.
	 */
	private int setSleepTime2(int startHour, int startMin, int stopHour,
			int stopMin, int startHour2, int startMin2, int stopHour2,
			int stopMin2) {
		if (!isCommandAllowed("setSleepTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x09;
		params[1] = (byte) startHour;
		params[2] = (byte) startMin;
		params[3] = (byte) stopHour;
		params[4] = (byte) stopMin;
		params[5] = (byte) startHour2;
		params[6] = (byte) startMin2;
		params[7] = (byte) stopHour2;
		params[8] = (byte) stopMin2;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The reply 0B carries the level in byte 1 and a status in byte 2.
	 */
	private int getDeviceBattery() {
		if (!isCommandAllowed("getDeviceBatery")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x0B;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The reply 0C is CRC-checked before onGetDeviceInfo is called.
	 */
	private int getDeviceInfo2() {
		if (!isCommandAllowed("getDeviceInfo2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x0C;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Re-sends every stored alarm as a schedule frame and a label frame.
	 */
	private int resendAlarmList() {
		if (!isCommandAllowed("setCalorie")) {
			return commandErrorCode;
		}

		for (int i = 0; i < alarmItems.size(); i++) {
			sendAlarm(alarmItems.get(i));
		}

		return commandErrorCode;
	}

	/**
	 * Modes 1 to 4 each pick a fixed eight-byte pattern; any other mode sends the opcode with zero
	 * bytes.
	 */
	private int setDeviceMode2(int mode) {
		if (!isCommandAllowed("setDeviceMode2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i]=(byte)0x00;
		}

		params[0] = (byte) 0x0E;
		if (mode == 1) {
			params[1] = (byte) 0x12;
			params[2] = (byte) 0x34;
			params[3] = (byte) 0x56;
			params[4] = (byte) 0x78;
			params[5] = (byte) 0xfe;
			params[6] = (byte) 0xdc;
			params[7] = (byte) 0xba;
			params[8] = (byte) 0x98;
		} else if (mode == 2) {
			params[1] = (byte) 0xfe;
			params[2] = (byte) 0xdc;
			params[3] = (byte) 0xba;
			params[4] = (byte) 0x98;
			params[5] = (byte) 0x76;
			params[6] = (byte) 0x54;
			params[7] = (byte) 0x32;
			params[8] = (byte) 0x10;
		} else if (mode == 3) {
			params[1] = (byte) 0x12;
			params[2] = (byte) 0x34;
			params[3] = (byte) 0x56;
			params[4] = (byte) 0x78;
			params[5] = (byte) 0x9A;
			params[6] = (byte) 0xBC;
			params[7] = (byte) 0xDE;
			params[8] = (byte) 0xF0;
		} else if (mode == 4) {
			params[1] = (byte) 0x12;
			params[2] = (byte) 0x34;
			params[3] = (byte) 0x12;
			params[4] = (byte) 0x34;
			params[5] = (byte) 0x12;
			params[6] = (byte) 0x34;
			params[7] = (byte) 0x12;
			params[8] = (byte) 0x34;
		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Enabling sends 14 with the interval's int bytes, disabling sends 15; replies 14/94 and 15/95
	 * report the outcome.
	 */
	private int setHeartRateMode2(boolean enable, int intervalMinutes) {
		if (!isCommandAllowed("setHeartRateMode2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		if (enable) {
			params[0] = (byte) 0x14;
			byte[] dataBytes = ByteUtils.toBytes(intervalMinutes);

			params[1] = dataBytes[0];
			params[2] = dataBytes[1];
			params[3] = dataBytes[2];
			params[4] = dataBytes[3];

		} else {
			params[0] = (byte) 0x15;

		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Type 1 sends 10 with the page clamped to 0..27, type 2 sends 16 with the page clamped to
	 * 0..1; a page of 40 becomes 27 for type 1.
	 */
	private int getDataByDay2(int dataType, int pageIndex) {
		if (!isCommandAllowed("getDataByDay2")) {
			return commandErrorCode;
		}
		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		if (dataType == 1) {
			params[0] = (byte) 0x10;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
			if (pageIndex > 27) {
				pageIndex = 27;
			}
			params[1] = (byte) pageIndex;
		} else if (dataType == 2) {
			params[0] = (byte) 0x16;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
			if (pageIndex > 1) {
				pageIndex = 1;
			}
			params[1] = (byte) pageIndex;
		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int setAutoHeartMode2(boolean enable, int startHour, int startMin,
			int stopHour, int stopMin, int free, int test) {
		if (!isCommandAllowed("setAutoHeartMode2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x19;
		params[1] = (byte) startHour;
		params[2] = (byte) startMin;
		params[3] = (byte) stopHour;
		params[4] = (byte) stopMin;
		if (enable) {
			params[5] = (byte) 0x01;
		} else {
			params[5] = (byte) 0x00;
		}

		// When the test time is not shorter than the interval it is reduced to interval minus 1,
		// so 10 and 12 become 10 and 9; when the interval is 1 or less both fall back to 15 and 2.
		if (test >= free) {
			if (free > 1) {
				test = free - 1;
			} else {
				free = 15;
				test = 2;
			}
		}

		params[6] = (byte) free;
		params[7] = (byte) test;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Bytes 3 and 4 stay zero; the flags and quiet hours come from the cached device profile.
	 */
	private int setDeviceInfo2() {
		if (!isCommandAllowed("setDeviceInfo2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x1B;
		params[1] = (byte) (enableLight ? 1 : 0);
		params[2] = (byte) (enableVibrate ? 1 : 0);
		params[5] = (byte) (enableQuiet ? 1 : 0);
		params[6] = (byte) quietStartHour;
		params[7] = (byte) quietStartMin;
		params[8] = (byte) quietEndHour;
		params[9] = (byte) quietEndMin;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int setHourFormat2(int value) {
		if (!isCommandAllowed("setHourFormat2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x1D;
		params[1] = (byte) value;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	private int getBandFunction20() {
		if (!isCommandAllowed("getBandFunction20")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x20;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Sends the locale's language code in UTF-8 from byte 1, such as en as two bytes; the locale
	 * is read before the gate check.
	 */
	private int setLanguage2() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (!isCommandAllowed("setLanguage2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		try {
			byte[] content = language.getBytes("UTF-8");

			params[0] = (byte) 0x21;
			System.arraycopy(content, 0, params, 1,
					content.length > 19 ? 18 : content.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * With no cached weather the zero frame is still sent, opcode byte included; byte 1 stays zero
	 * either way.
	 */
	private int sendWeather2() {
		if (!isCommandAllowed("sendWeather2")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}
		try {
			if (weather != null) {
				params[0] = (byte) 0x22;

				// Timestamp and the 16-bit fields take the first bytes returned by
				// ByteUtils.toBytes in index order.
				byte[] dataBytes = ByteUtils.toBytes(weather.getTimestamp());
				params[2] = dataBytes[0];
				params[3] = dataBytes[1];
				params[4] = dataBytes[2];
				params[5] = dataBytes[3];

				byte[] DaytimeWeather = ByteUtils.toBytes(weather
						.getDaytimeWeather());
				params[6] = DaytimeWeather[0];
				params[7] = DaytimeWeather[1];

				byte[] Eveningweather = ByteUtils.toBytes(weather
						.getEveningweather());
				params[8] = Eveningweather[0];
				params[9] = Eveningweather[1];

				int lowest = weather.getLowestT();
				params[10] = (byte) lowest;
				int hightest = weather.getHightestT();
				params[11] = (byte) hightest;
				params[12] = (byte) weather.getAirQuality();
				byte[] pm25 = ByteUtils.toBytes(weather.getPM25());
				params[13] = pm25[0];
				params[14] = pm25[1];
				params[15] = (byte) weather.getUV();
				byte[] aqi = ByteUtils.toBytes(weather.getAQI());
				params[16] = aqi[0];
				params[17] = aqi[1];
				int CurT = weather.getCurT();
				params[18] = (byte) CurT;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		enqueueBleCmd(params);
		return commandErrorCode;
	}

	/**
	 * The device answers 05 on success and 85 on failure; 85 is also allowed into the queue while
	 * disconnected outside mode 1.
	 */
	private int setAntiLost2(boolean enable) {
		if (!isCommandAllowed("setIdleTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x05;
		params[1] = (byte) (enable ? 1 : 0);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Replies 23 and A3 report success and failure to onSetBloodPressureMode.
	 */
	private int setBloodPressureMode2(boolean Mode) {
		if (!isCommandAllowed("setIdleTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x23;
		params[1] = (byte) (Mode ? 1 : 0);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Opcode 24 with an on/off byte; device frames with opcode 24 are parsed as sensor readings.
	 */
	private int setSecondaryMode(boolean Mode) {
		if (!isCommandAllowed("setIdleTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x24;
		params[1] = (byte) (Mode ? 1 : 0);

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The day index goes in byte 1; replies arrive as opcode 25 frames of five per-minute entries.
	 */
	private int setSportDay(int day) {
		if (!isCommandAllowed("setIdleTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x25;
		params[1] = (byte) day;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * The goal's int bytes fill bytes 1 to 4 in index order.
	 */
	private int setGoalStep2(int step) {
		if (!isCommandAllowed("setIdleTime")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x1A;
		byte[] dataBytes = ByteUtils.toBytes(step);

		params[1] = dataBytes[0];
		params[2] = dataBytes[1];
		params[3] = dataBytes[2];
		params[4] = dataBytes[3];

		enqueueBleCmd(params);

		return commandErrorCode;
	}

	/**
	 * Byte 2 holds the upper limit and byte 3 the lower, each cut to 8 bits.
	 */
	private int setHeartRateArea(boolean enable, int max, int min) {
		if (!isCommandAllowed("setHeartRateArea")) {
			return commandErrorCode;
		}

		int totalLen = 20;
		byte[] params = new byte[totalLen];
		for (int i = 0; i < totalLen; i++) {
			params[i] = (byte)0x00;
		}

		params[0] = (byte) 0x26;
		params[1] = (byte) (enable ? 1 : 0);
		params[2] = (byte) max;
		params[3] = (byte) min;

		enqueueBleCmd(params);

		return commandErrorCode;
	}

}
