/*
 * Runs a bound Android service that keeps a BLE link to one band, turns client requests into
 * 20-byte packets whose first byte is an opcode, and turns the band's notifications back into
 * calls on an IServiceCallback. Command builders pass packets to enqueueCmd, which may drop them
 * depending on connection, silence and history-sync state. A thread started in onCreate writes
 * queued packets one at a time and, for opcodes that expect an answer, holds the session until a
 * reply arrives or a 5 or 10 second timeout usually re-queues the packet. The GATT callbacks here
 * report events as broadcasts to the receiver registered in onCreate, which sets up
 * characteristics after discovery, starts authentication and hands hex text to parseReceivedData,
 * whose handling of a known reply frees the session again. Disconnect broadcasts can schedule
 * reconnects, and periodic scan windows find the device again or an OTA target.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.annotation.TargetApi;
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.model.GattUuids;
import com.meltelio.sdk.ble.keepfit.service.model.NotifyMessage;
import com.meltelio.sdk.ble.keepfit.service.util.AdvertisementParser;
import com.meltelio.sdk.ble.keepfit.service.util.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.util.Crc;
import com.meltelio.sdk.ble.keepfit.service.util.DeviceUtils;
import com.meltelio.sdk.ble.keepfit.service.util.HttpJsonClient;
import com.meltelio.sdk.ble.keepfit.service.util.Logger;
import com.meltelio.sdk.ble.keepfit.service.util.Preferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is held in instance fields that the main thread (receiver and handlers), the command loop
 * thread, the history sync thread and calls coming in through the binder all touch; cmdQueue is
 * the only collection wrapped for synchronization, and connectDevice and connectDeviceAuto are the
 * only synchronized methods, so any change to shared fields has to keep those threads in mind.
 */
public class BluetoothLeService extends Service {

    /**
     * Static, so every instance and the rest of the package read one connection state.
     * setConnectState writes it; isConnected treats only STATE_DISCONNECTED and STATE_CONNECTING
     * as not connected, and enqueueCmd and the command loop use that to decide whether packets may
     * be queued or sent.
     */
    static int connectState = BluetoothProfile.STATE_DISCONNECTED;
	
	/**
	 * onGattDisconnected compares this with 129 to choose a direct mGatt.connect() after a
	 * two-second pause instead of a scheduled reconnect, and sets it back to 0 at the end of every
	 * disconnect handling, as closeConnection also does.
	 */
	static int disconnectReason = 0;
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	/**
	 * Handler on the main looper, created once by initHandlers; reconnectRunnable is posted and
	 * removed through it. Being static, it outlives a single service instance.
	 */
	static Handler mainHandler;

	private BluetoothManager bluetoothManager = null;
    
    /**
     * Runs processCmdRunnable for the whole life of the service. onCreate starts it only when it
     * is null, and onDestroy clears bRunning before interrupting it so the loop ends instead of
     * going round again.
     */
    private Thread processCmdThread = null;
    
    /**
     * One list of characteristics per discovered GATT service, in service order. checkGattServices
     * replaces the whole structure on each discovery, and enableNotificationByUuid searches it
     * front to back for the first matching UUID.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private Thread syncHistoryThread = null;

    /**
     * Start of the history range in epoch milliseconds. syncHistoryRunnable ends the sync without
     * sending anything when fewer than 120,000 ms have passed since it, because its whole-minute
     * difference is then 0 or 1.
     */
    private long nSyncHistoryTime = 0;

	String deviceName;

	/**
	 * True when no GATT write is outstanding. writeCmdCharacteristic clears it before writing;
	 * onCharacteristicWrite, handleCmdTimeout, the loop's exception handler and a write that
	 * throws set it again. The command loop sends nothing while it is false.
	 */
	private boolean writeCompleted = true;

	/**
	 * False while the last sent opcode still waits for its reply, and the command loop sends
	 * nothing else meanwhile. resetCmdState sets it back to true, which parseReceivedData does
	 * after any recognised reply and handleCmdTimeout does after 5 or 10 seconds.
	 */
	private boolean cmdSessionIdle = true;

	/**
	 * Only the value 1 is ever assigned to this private field. Under mode 1, enqueueCmd drops
	 * every packet while disconnected, the command loop resets the session while disconnected,
	 * resetCmdState(true) clears the queue, silence mode applies and a disconnect schedules a
	 * reconnect.
	 */
	private int sessionMode = 1;

	int discoveryServiceState = 0;

	/**
	 * Pending 20-byte packets, head first. enqueueCmd appends from caller threads, the command
	 * loop removes the head, and handleCmdTimeout pushes a timed-out packet back to the front. The
	 * wrapper makes each single call atomic; the loop's size() check and its remove(0) are two
	 * separate calls.
	 */
	private List<byte[]> cmdQueue = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Weather entries sent by sendWeather, one packet per entry; setOption replaces the list with
     * the client's list whenever that list is not null, even an empty one.
     */
    private List<Weather> weatherList = new ArrayList<>();

    /**
     * Alarms sent by setAlarms; setOption replaces them only with a non-empty list, so an empty
     * list from the client keeps the previous alarms.
     */
    private List<AlarmInfoItem> alarmList = new ArrayList<>();

	String deviceAddress;

	private String pendingCmdKey = "";

	Handler delayHandler = null;

	/**
	 * Handler created in onCreate on which the scan timeout and scan restart runnables are posted;
	 * scanLeDevice(true) needs it to exist.
	 */
	private Handler scanHandler;

	private boolean autoReconnect = true;
	
	private Runnable scanRestartRunnable;

	private Runnable scanTimeoutRunnable;

	/**
	 * Set by onGattDisconnected and closeConnection together with stateChangingTime;
	 * stateCheckRunnable clears it once more than 2,000 ms have passed and pushes the current
	 * connectState to the callback again.
	 */
	private boolean stateChanging = false;

	private long stateChangingTime = 0;

	/**
	 * Set true in onDestroy and back to false when checkGattServices finds both the read and the
	 * write characteristic.
	 */
	boolean userDisconnected = false;

	/**
	 * Picks the kind of reconnect that onGattDisconnected schedules: false, the initial value,
	 * gives reconnectDevice(true), an autoConnect attempt, and true gives a direct one.
	 */
	boolean silentReconnect = false;

	/**
	 * Set only in onDestroy. While it is true and sessionMode is 1, enqueueCmd refuses packets
	 * with opcode 0xc6 and accepts all others.
	 */
	private boolean silenceMode = false;

    /**
     * GATT callback that turns connection, discovery and notification events into broadcasts, so
     * the real work happens in the registered receiver on the main thread rather than on the
     * Bluetooth callback thread; only a finished write acts directly, by unblocking the command
     * loop.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        	try {
        		// Stays empty for STATE_CONNECTING and STATE_DISCONNECTING, so an Intent with an
        		// empty action is broadcast; the receiver's filter lists no such action and it is
        		// not handled.
        		String intentAction = "";
	            Logger.debug(TAG, "onConnectionStateChange newState" + newState+" mGatt "+mGatt);
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
	                intentAction = LeServiceConstants.actionGattConnected;
	                // Discovery starts as soon as the link is up; its outcome comes back through
	                // onServicesDiscovered, whose broadcast makes the receiver look up the
	                // characteristics and enable notifications.
	                gatt.discoverServices();
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                intentAction = LeServiceConstants.actionGattDisconnected;
	            }
	            sendBroadcastAction(intentAction);
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Logger.debug(TAG, "onServicesDiscovered received: " + status); 
            // Only a successful discovery sends the action the receiver uses to set up
            // characteristics, mark the link connected and start authentication; any other status
            // sends the error action instead and none of that setup runs.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcastAction(LeServiceConstants.actionGattServicesDiscovered);
            } else {
                Logger.debug(TAG, "onServicesDiscovered received: " + status);
                sendBroadcastAction(LeServiceConstants.actionGattServicesDiscoveredError);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        	try {
				 Logger.verbose(TAG, "onCharacteristicChanged "+" state "+" characteristic "+DeviceUtils.toHexString(characteristic.getValue()));
	        	 // The value is turned into text and broadcast, and parseReceivedData handles it
	        	 // later in the receiver; this callback does no parsing itself.
	        	 broadcastCharacteristic(LeServiceConstants.actionDataAvailable,characteristic);
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        	try {
        		// The write flag is set before the status check, so a failed write unblocks the
        		// command loop just like a successful one; a failed packet is only re-queued later
        		// by handleCmdTimeout if its session times out.
        		setWriteReady(true);
        		if(status==BluetoothGatt.GATT_SUCCESS) {
                	Logger.verbose(TAG, "atomic onCharacteristicWrite result success ");
                } else {
                	Logger.verbose(TAG, "onCharacteristicWrite result failed");
                }
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }

    };

    /**
     * Cancels reconnect timers and scanning, reports STATE_DISCONNECTED to the client and asks the
     * GATT to drop the link, but keeps mGatt so it can still be reconnected or closed; closeGatt
     * is the variant that also releases it. With no mGatt only the state change happens.
     */
    protected void disconnect() {
        try {
        	Logger.error(TAG, "bluetooth gatt disconnect");
        	stopReconnect();
        	setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
            if (mGatt == null) {
                Logger.debug(TAG, "mBluetoothGatt is null");
                return;
            }else {
            	mGatt.disconnect();
            }
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * With enable true, opens a scan window: an active scan and its timers are stopped first, then
     * the scan runs 10 s until scanTimeoutRunnable stops it and scanRestartRunnable reopens it at
     * 15 s, so it scans 10 s of every 15 s; false only stops. Example while reconnecting: the
     * first window times out with scanTimes 0 and does nothing, the restart raises scanTimes to 1,
     * and the second window's timeout calls reconnectDevice(true).
     */
    protected void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null)
            return;
        Logger.info(TAG, "scanLeDevice "+ enable);
        try {
        	mScanning = enable;
	    	// Timers are only cancelled while a scan runs. Once the 10 s timeout has already
	    	// stopped the scan, a later call leaves the pending restart in place, which is why the
	    	// restart reads mScanning.
	    	if(bScanActive) {
	    		if(scanHandler !=null) {
		    		scanHandler.removeCallbacks(scanRestartRunnable);
					scanHandler.removeCallbacks(scanTimeoutRunnable);
	    		}
	    		stopScan();
	    	}
	    	if (enable) {
				scanTimeoutRunnable = new Runnable() {
					@Override
					public void run() {
						stopScan();
						if(reconnecting) {
							Logger.info(TAG, "b133 scanTimes "+scanTimes);
							if(scanTimes >=1) {
								reconnectDevice(true);
							}
						}
					}
				};
				scanHandler.postDelayed(scanTimeoutRunnable, 10 * 1000);
	    		scanRestartRunnable = new Runnable() {
	    			@Override
	    		    public void run() {
						scanTimes ++;
	    				// Reads mScanning rather than passing true: if scanLeDevice(false) ran
	    				// after the timeout had already stopped the scan, this restart still fires
	    				// but then only stops instead of opening a new window.
	    				scanLeDevice(mScanning);
	    		    }
	    		};
	    		scanHandler.postDelayed(scanRestartRunnable, 15 * 1000);
				startScan();
			}
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
	/**
	 * Like disconnect but also closes mGatt and sets it to null, so writeCmdCharacteristic,
	 * writeToService and getDeviceRssi find no GATT until the next connect. gattConnections still
	 * holds the closed object until the next connect or a Bluetooth-off event clears the list.
	 */
	protected void closeGatt() {
		try {
        	Logger.error(TAG, " bluetooth gatt close");
        	stopReconnect();
			setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
        	if (mGatt == null) {
                Logger.debug(TAG, " mBluetoothGatt is null");
                return;
            }else {
	        	mGatt.close();
	        	mGatt =null;
            }
        }catch(Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Legacy scan callback used by startScan and stopScan below API 21; it feeds the same
	 * onLeScanResult as the API 21 ScanCallback.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> onLeScanResult(device, rssi, scanRecord);

    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * mBluetoothAdapter and mGatt are reset to null by reconnectDevice before every new attempt;
     * mGatt is the GATT of the latest connect call and the one every command is written to.
     */
    BluetoothGatt mGatt = null;

	private ScanCallback scanCallback;

	/**
	 * Counts scan restarts; onLeScanResult only reconnects directly while it is below 3, and the
	 * scan timeout only reconnects once it is at least 1.
	 */
	int scanTimes = 0;

	private boolean bScanActive = false;

	/**
	 * Scan mode passed to the API 21 scanner; low latency scans continuously during each window at
	 * the cost of more power.
	 */
	int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

	/**
	 * Last value passed to scanLeDevice, read by scanRestartRunnable to decide whether a restart
	 * reopens the scan or only stops it.
	 */
	public boolean mScanning = false;

 	/**
 	 * The reconnect currently scheduled on mainHandler; kept so onGattDisconnected and onDestroy
 	 * can cancel it before posting a new one or shutting down.
 	 */
 	private static Runnable reconnectRunnable;

 	/**
 	 * Packet the command loop wrote last; handleCmdTimeout puts it into the timeout broadcast and
 	 * may re-queue it, then clears it. resetCmdState(true) also clears it, so a queue reset
 	 * forgets the packet in flight.
 	 */
 	private byte[] pendingCmd;

	private boolean bRunning = true;

	private int nRetry = 0;

    /**
     * Guard at the top of each command builder: it logs the call and fails only when serviceCode
     * is non-zero and statusResult differs from 200. On failure the caller returns statusResult
     * without queueing anything.
     */
    private  boolean checkServiceReady(String methodName) {
		Logger.info(TAG, "called "+"RemoteService "+methodName);
    	if(serviceCode != 0 && statusResult != 200) {
    		Logger.error(TAG, "called "+methodName+" error:"+statusResult);
    		return false;
    	}
    	return true;
    }
    
    /**
     * CONNECTED and DISCONNECTING both count as connected here, so packets keep being queued and
     * sent while a disconnect is still in progress.
     */
    final boolean isConnected() {
    	if(connectState == BluetoothProfile.STATE_DISCONNECTED||connectState == BluetoothProfile.STATE_CONNECTING) {
    		return false;
    	}
    	return true;
    }
    
	/**
	 * Result returned by setOption, setUuids and writeToService and passed to onAuthDeviceResult
	 * after the server answers with HTTP 200; setOption refuses to store options while it is not
	 * 200.
	 */
	int statusCode = 200;

	private int serviceCode = 0;

	private int statusResult = 200;

	/**
	 * Last options given to setOption; its device and user profile values are copied into the
	 * fields below, which setDeviceInfo and setUserInfo encode.
	 */
	private BleClientOption clientOption;

	private boolean enableLight = false, enableVibrate = false, enableQuiet = false;

	/**
	 * Quiet-period bounds from the device profile, sent by setDeviceInfo as start hour, start
	 * minute, end hour and end minute.
	 */
	private int startHour = 0, endHour = 0, startMin = 0,endMin = 0;

	/**
	 * User profile values from setOption; setUserInfo sends age (with gender folded in), height,
	 * weight and unit.
	 */
	private int height, weight, stride, unit, gender, age;
    
	/**
	 * Client-side AIDL callback. It can be null, so most uses in this class check for null first,
	 * and every call may throw RemoteException if the client has gone.
	 */
	protected IServiceCallback callback;

	String lastDeviceName, lastDeviceId;

	/**
	 * Copies the client options into fields that later command builders encode; nothing is sent
	 * here. A null option just stores null and leaves every earlier value in place, and a null
	 * profile leaves its group of fields unchanged. Returns statusCode, and only logs when
	 * statusCode is not 200.
	 */
	int setOption(BleClientOption option) {
		if (statusCode != 200) {
			Log.e(TAG, "called setOption error:" + statusCode);
			return statusCode;
		}
		clientOption = option;
		Logger.info(TAG, "setOption");
		if (clientOption != null) {
			if (clientOption.getDeviceProfile() != null) {
				enableLight = clientOption.getDeviceProfile().isEnableLight();
				enableVibrate = clientOption.getDeviceProfile().isEnableVibrate();
				enableQuiet = clientOption.getDeviceProfile().isEnableQuite();
				startHour = clientOption.getDeviceProfile().getQuiteStartHour();
				endHour = clientOption.getDeviceProfile().getQuiteEndHour();
				startMin = clientOption.getDeviceProfile().getQuiteStartMin();
				endMin = clientOption.getDeviceProfile().getQuiteEndMin();
			}
			if (clientOption.getUserProfile() != null) {
				height = clientOption.getUserProfile().getHeight();
				weight = clientOption.getUserProfile().getWeight();
				stride = clientOption.getUserProfile().getStride();
				unit = clientOption.getUserProfile().getUnit();
				gender = clientOption.getUserProfile().getGender();
				age = clientOption.getUserProfile().getAge();
			}
			if (clientOption.getItemsTimer() != null && clientOption.getItemsTimer().size() > 0) {
				alarmList = clientOption.getItemsTimer();
			}
			if (clientOption.getWeather() != null) {
				weatherList = clientOption.getWeather();
			}
		}
		return statusCode;
	}

	/**
	 * Queues two packets per stored alarm, in list order; an empty list queues nothing. The result
	 * is statusResult even when enqueueCmd dropped the packets, so it does not confirm delivery;
	 * the band's answers arrive as onSetAlarm.
	 */
	final int setAlarms() {
		if(!checkServiceReady("setAlarms")) {
			return statusResult;
		}
		for (int i = 0; i < alarmList.size(); i++) {
			setAlarm(alarmList.get(i));
		}
		return statusResult;
	}

	/**
	 * Sends the schedule packet (opcode 0x0D: id, enable type, hour, minute, seven day flags
	 * starting with Sunday, then the single-shot flag) followed by the name packet (opcode 0x1C:
	 * id and the content text). Each value is cut to one byte, so an id of 300 arrives as 44.
	 */
	private int setAlarm(AlarmInfoItem item) {
		if(!checkServiceReady("setNormalAlarm0")) {
			return statusResult;
		}
		item.getAlarm_id();
		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		bytes[0] = 0x0D;
		bytes[1] = (byte) item.getAlarm_id();
		bytes[2] = (byte) item.getEnableType();
		bytes[3] = (byte) item.getHour();
		bytes[4] = (byte) item.getMinute();
		bytes[5] = (byte) item.getEnableSunday();
		bytes[6] = (byte) item.getEnableMonday();
		bytes[7] = (byte) item.getEnableTuesday();
		bytes[8] = (byte) item.getEnableWednesday();
		bytes[9] = (byte) item.getEnableThursday();
		bytes[10] = (byte) item.getEnableFriday();
		bytes[11] = (byte) item.getEnableSaturday();
		if (item.isSingle()) {
			bytes[12] = 0x01;
		} else {
			bytes[12] = 0x00;
		}
		enqueueCmd(bytes);
		try {
			// UTF-8 content fills name[2] onward, at most 18 bytes: "Gym" fills name[2..4], and a
			// 25-byte text keeps its first 18 bytes even if that splits a character. A null
			// content throws here, so only the name packet is skipped; the schedule packet is
			// already queued.
			byte[] content = item.getContent().getBytes("UTF-8");
			byte[] name = new byte[size];
			for(int i=0;i<size;i++) {
				name[i] =0;
			}
			name[0] = 0x1C;
			name[1] = (byte) item.getAlarm_id();
			int len = 18;
			if (content.length <= 18) {
				len = content.length;
			}
			System.arraycopy(content, 0, name, 2, len);
			enqueueCmd(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusResult;
	}

	/**
	 * Actions the receiver handles: the GATT events broadcast by this service, the system adapter
	 * state change used to close or reconnect, the OTA progress action, and screen on and off,
	 * which are only logged.
	 */
	private static IntentFilter buildIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(LeServiceConstants.actionGattConnected);
		filter.addAction(LeServiceConstants.actionGattDisconnected);
		filter.addAction(LeServiceConstants.actionGattServicesDiscovered);
		filter.addAction(LeServiceConstants.actionDataAvailable);
		filter.addAction(LeServiceConstants.actionGattBattery);
       	filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
       	filter.addAction("ProgressUpdate");
       	filter.addAction("android.intent.action.SCREEN_ON");
       	filter.addAction("android.intent.action.SCREEN_OFF");

       	return filter;
    }

    /**
     * Sends opcode 0x0E followed by one of four fixed eight-byte patterns for modes 1 to 4; any
     * other mode sends the opcode with zero bytes. The patterns go to the band unchanged. 0E is
     * not in needsSessionResponse's non-verbose list, so the loop does not wait for the 0E or 8E
     * reply before the next packet.
     */
    protected int setDeviceMode(int mode) {
		if(!checkServiceReady("setDeviceMode2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
		bytes[0] = 14;
		if(mode == 1) {
			bytes[1] = (byte) 0x12;
			bytes[2] = (byte) 0x34;
			bytes[3] = (byte) 0x56;
			bytes[4] = (byte) 0x78;
			bytes[5] = (byte) 0xfe;
			bytes[6] = (byte) 0xdc;
			bytes[7] = (byte) 0xba;
			bytes[8] = (byte) 0x98;
		} else if(mode == 2) {
			bytes[1] = (byte) 0xfe;
			bytes[2] = (byte) 0xdc;
			bytes[3] = (byte) 0xba;
			bytes[4] = (byte) 0x98;
			bytes[5] = (byte) 0x76;
			bytes[6] = (byte) 0x54;
			bytes[7] = (byte) 0x32;
			bytes[8] = (byte) 0x10;
		} else if(mode == 3) {
			bytes[1] = (byte) 0x12;
			bytes[2] = (byte) 0x34;
			bytes[3] = (byte) 0x56;
			bytes[4] = (byte) 0x78;
			bytes[5] = (byte) 0x9a;
			bytes[6] = (byte) 0xbc;
			bytes[7] = (byte) 0xde;
			bytes[8] = (byte) 0xf0;
		} else if(mode == 4) {
			bytes[1] = (byte) 0x12;
			bytes[2] = (byte) 0x34;
			bytes[3] = (byte) 0x12;
			bytes[4] = (byte) 0x34;
			bytes[5] = (byte) 0x12;
			bytes[6] = (byte) 0x34;
			bytes[7] = (byte) 0x12;
			bytes[8] = (byte) 0x34;
		}
		enqueueCmd(bytes);

	    return statusResult;
    }

     /**
      * Opcode 0x2a; byte 1 is 1 only when enabling and byte 2 is the interval cut to one byte, so
      * 300 is sent as 44. The 2a reply echoes the mode from byte 1 into onSetEcgMode.
      */
     int setEcgMode(boolean enable, int interval) {
		if(!checkServiceReady("setEcgMode0")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
		bytes[0] = (byte)0x2a;
		if(enable) {
			bytes[1] = (byte)0x01;
		}
		bytes[2] = (byte)interval;
		enqueueCmd(bytes);
    	
	    return statusResult;
    }

    /**
     * Adds the zone's raw offset (no daylight saving) to the given seconds and sends them
     * little-endian in bytes 1 to 4 after opcode 0x2c. Example: 1,000 in a UTC+8 zone becomes
     * 29,800 = 0x7468, sent as 68 74 00 00. The 2c reply subtracts the same raw offset.
     */
    int getEcgData(int currT) {
		if(!checkServiceReady("getEcgData0")) {
    		return statusResult;
    	}
        byte[] bytes = new byte[20];
		currT += TimeZone.getDefault().getRawOffset() / 1000;
		bytes[0] = (byte)0x2c;
		bytes[4] = (byte)((currT & 0xFF000000) >> 24);
		bytes[3] = (byte)((currT & 0xFF0000) >> 16);
		bytes[2] = (byte)((currT & 0xFF00) >> 8);
		bytes[1] = (byte)((currT & 0xFF));
		enqueueCmd(bytes);

	    return statusResult;
    }

    /**
     * Opcode 0x30 followed by at most 11 bytes of the name (indexes 0 to 10) in the platform
     * default charset; bytes 12 to 19 stay zero. A 12-byte name such as "MyBandName12" loses its
     * last byte, and a null name throws before anything is queued.
     */
    int setDeviceName(String devName) {
		if(!checkServiceReady("setDeviceName0")) {
    		return statusResult;
    	}
        byte[] bytes = new byte[20];
		bytes[0] = (byte)0x30;
		byte[] name = devName.getBytes();
		for (int i = 0; i < name.length; i++) {
			if (i > 10) break;
			bytes[i+1] = name[i];
		}

		enqueueCmd(bytes);
		return statusResult;
    }

    /**
     * Only starts an RSSI read on the current GATT; the value arrives through the GATT callback,
     * not in this return value, and without mGatt nothing is requested.
     */
    final int getDeviceRssi() {
		if(!checkServiceReady("getDeviceRssi0")) {
    		return statusResult;
    	}
    	if(mGatt!=null) {
    		mGatt.readRemoteRssi();
    	}
    	return statusResult;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info(TAG, "onStartCommand");

		return Service.START_STICKY;
	}


	/**
	 * While true, a scan result from deviceAddress during the first three scan windows triggers a
	 * direct reconnect, and a scan timeout after the first restart triggers an autoConnect one.
	 * stopReconnect clears it.
	 */
	boolean reconnecting = false;

	/**
	 * Writes the shared static state before telling the client, so isConnected sees the change
	 * even with no client bound; a RemoteException from a dead client is only printed.
	 */
	private void setConnectState(final int state,final boolean force) {
    	connectState = state;
    	try {
    		if(BluetoothLeService.this.callback==null) {
    			return;
    		}
    		callback.onConnectStateChanged(state);
    	}catch(RemoteException rex) {
    		rex.printStackTrace();
    	}
    }

	/**
	 * Set by setUuids. After discovery initCharacteristics enables notifications on each
	 * notifyUuids entry, and checkGattServices records the service of each extraUuids entry so
	 * writeToService can reach it. Both start empty.
	 */
	private String[] notifyUuids = new String[0];
	private String[] extraUuids = new String[0];

	/**
	 * Picks the scanner by API level: from API 21 the BluetoothLeScanner with scanMode and one
	 * empty ScanFilter, which matches every device; below it the legacy startLeScan. bScanActive
	 * is set even when the API 21 scanner is null and nothing started, as happens while the
	 * adapter is off.
	 */
	@TargetApi(21)
	private void startScan() {
    	if (Build.VERSION.SDK_INT >= 21) {
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
			ScanFilter scanFilter = new ScanFilter.Builder().build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);

            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
				mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
			}
        }else {
        	mBluetoothAdapter.startLeScan(leScanCallback);
		}
    	bScanActive = true;
	    Logger.debug(TAG, "startScan "+scanTimes);
    }
    
	/**
	 * Mirror of startScan for the same callbacks; bScanActive becomes false even when no scanner
	 * was available to stop.
	 */
	private void stopScan() {
    	if (Build.VERSION.SDK_INT >= 21){
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
            	mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
			}
        }else{
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
    	bScanActive = false;
    	Logger.debug(TAG, "stopScan "+scanTimes);
    }
    
    /**
     * Handles one advertisement from either scan API. Only records that AdvertisementParser
     * accepts go further: they are reported to a live client, then checked against the OTA target
     * and, while reconnecting, against the saved device address. Any exception is logged and that
     * result is skipped.
     */
    private void onLeScanResult(BluetoothDevice device,int rssi, byte[] scanRecord) {
		try {
			if (AdvertisementParser.isCompatible(scanRecord,null, false)) {
				String dname = AdvertisementParser.parseDeviceName(scanRecord);
				Logger.info(TAG, "onLeScan " + device.getAddress() + "," + dname + "," + rssi);
				if(callback!=null&&callback.asBinder().isBinderAlive()) {
					callback.onScanCallback(dname, device.getAddress(), rssi);
				}
				// With address matching, the advertised name is compared to deviceAddress without
				// colons, so "AA:BB:CC:DD:EE:FF" matches a name "aabbccddeeff"; with name matching
				// it is compared to deviceName. A match stops scanning before OtaManager gets the
				// device.
				if ((otaManager.matchByAddress&&dname.equalsIgnoreCase(deviceAddress.replace(":","")))||(otaManager.matchByName&&dname.equalsIgnoreCase(deviceName))) {
					Logger.info(TAG, "connect ota device " + device.getAddress());
					scanLeDevice(false);
					otaManager.onDeviceFound(device);
				}
                if(reconnecting) {
                	// Direct reconnects from scan results are limited to scan windows while
                	// scanTimes is below 3; afterwards only the scan timeout's autoConnect
                	// reconnect remains.
                	if(scanTimes <3) {
        				if(device.getAddress().equals(deviceAddress)) {
        					reconnectDevice(false);
        					Logger.info(TAG, "b133 reconnectDevice");
        				}
                	}
                }
			}
		} catch (Exception ex) {
			Logger.error( TAG, "onLeScan " + ex.toString());
		}
	}
    
	@TargetApi(21)
	private void initCallbacks() {
		scanCallback = new ScanCallback() {
	        @Override
	        public void onScanResult(int callbackType, final ScanResult result) {
	            super.onScanResult(callbackType, result);
				Logger.verbose(TAG, "onScanResult " + callbackType);
				onLeScanResult(result.getDevice(), result.getRssi(),	result.getScanRecord().getBytes());
	        }

	        @Override
	        public void onBatchScanResults(List<ScanResult> results) {
	            super.onBatchScanResults(results);
	        }

	        @Override
	        public void onScanFailed(int errorCode) {
	            super.onScanFailed(errorCode);
				Logger.info(TAG, "onScanFailed "+errorCode);
	        }
	    };
	}

	/**
	 * Gets the BluetoothManager once and re-reads the adapter every time. A disabled adapter
	 * returns false, but mBluetoothAdapter is already assigned by then, so connect calls that
	 * follow still reach getRemoteDevice.
	 */
	private boolean initBluetooth() {
	    if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        if (bluetoothManager == null) {
				Logger.error(TAG, " Unable to initialize BluetoothManager.");
				return false;
	        }
	    }
		mBluetoothAdapter = bluetoothManager.getAdapter();
	    if (mBluetoothAdapter == null) {
			Logger.error(TAG, " Unable to obtain a BluetoothAdapter.");
	        return false;
	    }
	    if (!mBluetoothAdapter.isEnabled())return false;
		Logger.error(TAG, "Initialize BluetoothManager.");
	    return true;
	}
	
	final void setDeviceTimeNow() {
    	setDeviceTime();
    }
	
	/**
	 * UTC offset of the default zone in milliseconds at the given instant, daylight saving
	 * included; e.g. 3,600,000 for a UTC+1 zone and 7,200,000 while that zone is on summer time.
	 */
	private int getTimeZoneOffset(long timeMs) {
		return TimeZone.getDefault().getOffset(timeMs);
	}

	/**
	 * Offset in ms used by the last time or history request; parseReceivedData subtracts
	 * offset/1000 seconds from every band timestamp to get UTC seconds. It stays 0 until
	 * setDeviceTime or syncHistoryRunnable runs.
	 */
	private int timeZoneOffset;

	/**
	 * Decides whether the command loop waits for a reply to the given lower-case hex opcode. Which
	 * list is searched depends on LeServiceConstants.logLevel: at Log.VERBOSE only the second
	 * list, otherwise only the first, and matching ignores case. Example at a non-verbose level:
	 * "0d" matches "0D" and waits, while "0e", "10" or "a3" do not.
	 */
	private boolean needsSessionResponse(String cmd) {
		String[] bleCmdFilter = {"01","02","03","04","05","06","07","08","09","0A","0B","0C","0D","0F","11","12","13","14","15","16","17","18","19","1A","1B","1C","1D","1E","1F","21","23","24","25","26","27","28","29","2A","2B","2C","2D","2E","2F"};
		String[] bleEcgFilter = {"c4","f1","f2","f3","f4","f5","f6","f7","f8","f9","fb","fc","fd","fe","ff"};
		if(LeServiceConstants.logLevel == Log.VERBOSE) {
			for (int i = 0; i < bleEcgFilter.length; i++) {
				if(cmd.equalsIgnoreCase(bleEcgFilter[i])){
					Logger.verbose(TAG, "process_cmd_runnable running has response type require session response "+ cmd);
					return true;
				}
			}
		} else {
			for (int i = 0; i < bleCmdFilter.length; i++) {
				if(cmd.equalsIgnoreCase(bleCmdFilter[i])){
					Logger.verbose(TAG, "process_cmd_runnable running no response type require session response "+ cmd);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Time of the last send, or of the last services-discovered event; both the write timeout and
	 * the reply timeout in the command loop count from it.
	 */
	private long tsLastCmdTime;

	/**
	 * Command loop run on processCmdThread. It sends at most one packet per 100 ms pass, and only
	 * when the session is idle and the previous write has completed, so packets reach the band in
	 * queue order with one write and at most one awaited reply outstanding.
	 */
	Runnable processCmdRunnable = new Runnable() {
		
	    @Override
	    public void run() {
	        tsLastCmdTime = System.currentTimeMillis();
			while (BluetoothLeService.this.bRunning) {
	            try{
	            	// The sleep also lets the interrupt from onDestroy break in: the exception
	            	// lands in the catch below, and the loop then ends because bRunning is false.
	            	Thread.sleep(100);
	            	// Nothing is sent until the receiver has found the read and write
	            	// characteristics; reconnectDevice clears the flag before each new connection,
	            	// so queued packets wait for the next discovery.
	            	if(!servicesDiscovered) {
	            		continue;
	            	}
	            	boolean bConnectState = isConnected();
	                boolean bWriteReady = isWriteReady();
	                int cmdCount = cmdQueue.size();
	                long time_current = System.currentTimeMillis();
	                // Under mode 1 a lost link frees the session on every pass but leaves the
	                // queue; onGattDisconnected empties the queue through resetCmdState(true).
	                if(!bConnectState&&sessionMode ==1) {
	                	resetCmdState(false);
	                	continue;
	                }
	                if(cmdSessionIdle) {
	                	if (!bWriteReady) {
	                		// A write that has not completed 5,000 ms after the last send is
	                		// treated as lost and goes through handleCmdTimeout, which may resend
	                		// it.
	                		if(time_current - tsLastCmdTime > 5000) {
		 						Logger.debug(TAG, "process_cmd_runnable writeCharacteristic time out.");
		 						handleCmdTimeout();
		 					}
	                        continue;
	                    }
	                    if(bConnectState) {
	                        if (cmdCount > 0 ) {
								// The head is removed before the sync check, so during history
								// sync any packet other than 0xA3 is discarded rather than kept
								// for later.
								byte[] sendBytes = cmdQueue.remove(0);
								// %02x yields two lower-case digits, e.g. 0x0D becomes "0d", which
								// the case-insensitive comparisons still match.
								String sendCmd = String.format("%02x", sendBytes[0]&0xff);
								if (syncingHistory && !sendCmd.equalsIgnoreCase("a3")) {
									continue;
								}
								boolean bReading = needsSessionResponse(sendCmd);
								Logger.info(TAG, "set cmd : "+DeviceUtils.toHexString(sendBytes) + ", waiting session result "+bReading);
								// tsLastCmdTime restarts at this send, so the write and reply
								// timeouts both measure from it.
								pendingCmd = sendBytes;
								tsLastCmdTime = time_current;
								writeCmdCharacteristic(sendBytes);
								// Opcodes that expect a reply keep the session busy until
								// parseReceivedData or a timeout frees it; others free it at once,
								// so the next packet goes out as soon as this write completes.
								if (needsSessionResponse(sendCmd)) {
									cmdSessionIdle = false;
								} else {
									resetCmdState(false);
								}
	                        }
	                    }else {
	                    	// Reached only when sessionMode is not 1, since mode 1 already looped
	                    	// back above; the client is told about the disconnect on every 100 ms
	                    	// pass while the link stays down.
	                    	if(callback!=null) {
	                    		callback.onConnectStateChanged(BluetoothProfile.STATE_DISCONNECTED);
	                    	}
	                    }
	                }else {
                    	// A busy session times out after 10,000 ms during history sync and after
                    	// 5,000 ms otherwise, both measured from the last send.
                    	if(syncingHistory) {
                			if(time_current - tsLastCmdTime > 10000) {
            					Logger.info(TAG,"process_cmd_runnable time out check sync mode: "+syncingHistory);
     	                    	handleCmdTimeout();
     	                    }
                    	}else {
                    		if(time_current - tsLastCmdTime >5000) {
                    			Logger.info(TAG, "process_cmd_runnable : session time out.");
                    			handleCmdTimeout();
                    		}
                    	}
	                }
	            }catch (Exception e) {
	            	// Any exception, including the interrupt from onDestroy, frees the write flag
	            	// and the session but keeps the queue, so the loop carries on with the next
	            	// packet.
	            	e.printStackTrace();
                    setWriteReady(true);
					resetCmdState(false);
					Logger.error(TAG, "process_cmd_runnable: exception");
	            }
	        }
	    }
	};

	/**
	 * Runs when a write or a reply is overdue. It frees the session and write flag, broadcasts the
	 * timed-out packet under actionSendCmdTimeout with extra "bin_data", and puts the packet back
	 * at the front of the queue unless skipResend was set or its opcode is 0xc6. pendingCmd and
	 * skipResend are cleared either way.
	 */
	private void handleCmdTimeout() {
		resetCmdState(false);
	    setWriteReady(true);
		Intent intent = new Intent(LeServiceConstants.actionSendCmdTimeout);
		intent.putExtra("bin_data", pendingCmd);
		sendBroadcast(intent);
		boolean resend = !skipResend;
		if (resend && pendingCmd != null) {
			// Integer.toHexString drops a leading zero (0x0D gives "d"), which does not matter for
			// the two-digit "c6" it is compared with.
			String strPendingCmd = Integer.toHexString(pendingCmd[0] & 0xff);
			String[] filters = new String[]{"c6"};
			resend = true;
			for (int i = 0; i < filters.length; i++) {
				if (strPendingCmd.equalsIgnoreCase(filters[i])) {
					resend = false;
					break;
				}
			}
			if (resend) {
				// Put back at the head so it is retried before anything queued after it, with its
				// timers restarting at the next send.
				cmdQueue.add(0, pendingCmd);
				Logger.debug(TAG, "resending 1 data " + DeviceUtils.toHexString(pendingCmd)
						+ ", bBleCmdSessionCompleted " + cmdSessionIdle);
			}
		}
		skipResend = false;
		pendingCmd = null;
    }

	/**
	 * Lets the next timeout skip the re-queue; handleCmdTimeout sets it back to false each time it
	 * runs.
	 */
	private boolean skipResend = false;

	/**
	 * Dispatches one notification by its first byte. For most request opcodes the same value with
	 * the high bit set reports failure (01 and 81, 21 and A1), and multi-byte numbers are rebuilt
	 * by joining hex tokens in reverse order. After any recognised opcode the session is freed so
	 * the command loop can move on; unknown opcodes leave it busy.
	 */
	private void parseReceivedData(String data) {
    	try {
    		if(data!=null) {
    			// The text comes from broadcastCharacteristic as upper-case hex bytes each
    			// followed by a space, e.g. "0B 5A 01 ..."; split drops the trailing empty piece,
    			// so a 20-byte notification gives exactly 20 tokens and bytes[i] is byte i in hex.
    			String [] bytes = data.split(" ");
				String cmd = "";
    			if (bytes.length > 1) {
    				cmd = bytes[0];
				}
				Logger.info(TAG, "get cmd : "+data);
				// Notifications shorter than 20 bytes, including the decimal number sent for the
				// standard heart rate characteristic, are dropped without freeing the session.
				if(bytes.length<20) {
    				return;
    			}else {
    				if(cmd.equalsIgnoreCase("01")) {
						// A successful time set also queues the language packet, so every accepted
						// setDeviceTime is followed by setLanguage.
						setLanguage();
						if (BluetoothLeService.this.callback != null) {
							callback.onSetDeviceTime(1);
						}
    				}else if(cmd.equalsIgnoreCase("81")) {
						if (BluetoothLeService.this.callback != null) {
							callback.onSetDeviceTime(0);
						}
    				}else if(cmd.equalsIgnoreCase("02")) {
						Logger.info(TAG, "onSetUserInfo: success");
    					if(BluetoothLeService.this.callback != null) {
							callback.onSetUserInfo(1);
        				}
    				}else if(cmd.equalsIgnoreCase("82")) {
						Logger.info(TAG, "onSetUserInfo: failed");
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetUserInfo(0);
        				}
    				}else if(cmd.equalsIgnoreCase("03")) {
						Logger.info(TAG, "ongetcursportdata: success");
						// Four tokens read little-endian, then shifted from band-local to UTC
						// seconds. Example: tokens 1 to 4 "00 E1 F5 05" give 0x05F5E100 =
						// 100,000,000, and with timeZoneOffset 3,600,000 ms the reported time is
						// 99,996,400.
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						int steps = Integer.parseInt(bytes[8] + bytes[7] + bytes[6] + bytes[5], 16);
						int calories = Integer.parseInt(bytes[12] + bytes[11] + bytes[10] + bytes[9], 16);
						int distance = Integer.parseInt(bytes[16] + bytes[15] + bytes[14] + bytes[13], 16);
						// Heart rate takes three bytes (19, 18, 17, little-endian), unlike the
						// four-byte counters before it.
						int heartRate = Integer.parseInt(bytes[19] + bytes[18] + bytes[17], 16);
    					if(BluetoothLeService.this.callback != null) {
							callback.onGetCurSportData(0, time, steps, calories, distance, heartRate, 0, 0);
        				}
    				}else if(cmd.equalsIgnoreCase("13")) {
						Logger.info(TAG, "ongetcursportdata: success");
						// Same layout as the 03 reply, but the first callback argument is 1 and
						// the third and fourth counters go into the last two callback slots
						// instead.
						int time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						int steps = Integer.parseInt(bytes[8] + bytes[7] + bytes[6] + bytes[5], 16);
						int calories = Integer.parseInt(bytes[12] + bytes[11] + bytes[10] + bytes[9], 16);
						int distance = Integer.parseInt(bytes[16] + bytes[15] + bytes[14] + bytes[13], 16);
    					if(BluetoothLeService.this.callback != null) {
							callback.onGetCurSportData(1, time, steps, 0, 0, 0, calories, distance);
        				}
    				}else if(cmd.equalsIgnoreCase("83")) {
						Logger.info(TAG, "ongetcursportdata: failed");
    				}else if(cmd.equalsIgnoreCase("04")) {
						Logger.info(TAG, "sendVibrationSignal: success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSendVibrationSignal(1);
        				}
    				}else if(cmd.equalsIgnoreCase("84")) {
						Logger.info(TAG, "sendVibrationSignal: failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSendVibrationSignal(0);
        				}
    				}else if(cmd.equalsIgnoreCase("06")) {
						Logger.info(TAG, "onGetDeviceAction ");
						// Byte 1 is passed on unchanged as the device action code; the 22 reply
						// reuses the same callback with the fixed value 5.
						int action = Integer.parseInt(bytes[1], 16);
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetDeviceAction(action);
        				}
    				}else if(cmd.equalsIgnoreCase("07")) {
						Logger.info(TAG, "setphotomode success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetPhontMode(1);
        				}
    				}else if(cmd.equalsIgnoreCase("87")) {
						Logger.info(TAG, "setphotomode failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetPhontMode(0);
        				}
    				}else if(cmd.equalsIgnoreCase("08")) {
						Logger.info(TAG, "setidletime success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetIdleTime(1);
        				}
    				}else if(cmd.equalsIgnoreCase("88")) {
						Logger.info(TAG, "setidletime failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetIdleTime(0);
        				}
    				}else if(cmd.equalsIgnoreCase("09")) {
						Logger.info(TAG, "setsleeptime success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetSleepTime(1);
        				}
    				}else if(cmd.equalsIgnoreCase("89")) {
						Logger.info(TAG, "setsleeptime failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetSleepTime(0);
        				}
    				}else if(cmd.equalsIgnoreCase("0B")) {
						Logger.info(TAG, "read battery success");
						// Byte 1 is the battery percentage and byte 2 the work status, both single
						// unsigned bytes.
						int batteryPercent = Integer.parseInt(bytes[1], 16);
						int workStatus = Integer.parseInt(bytes[2], 16);
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetDeviceBatery(batteryPercent, workStatus);
        				}
    				}else if(cmd.equalsIgnoreCase("8B")) {
						Logger.info(TAG, "read battery failed");
    				}else if(cmd.equalsIgnoreCase("0C")) {
						Logger.info(TAG, "read deviceinfo success");
						// Vendor id from bytes 2 and 1 little-endian; the device id is bytes 3 to
						// 8 joined in order as hex, e.g. "AABBCCDDEEFF", and the hardware and
						// software versions are two bytes each, joined high byte first as text.
						int vid = Integer.parseInt(bytes[2] + bytes[1], 16);
						String deviceId = bytes[3] + bytes[4] + bytes[5] + bytes[6]+ bytes[7] + bytes[8];
						Logger.info(TAG, "mac " + deviceId);
						String hardware = bytes[10] + bytes[9];
						String software = bytes[12] + bytes[11];
						String crc = bytes[19] + bytes[18] + bytes[17] + bytes[16];
						long v1 = Long.parseLong(bytes[1], 16);
						long v2 = Long.parseLong(bytes[2], 16);
						long v3 = Long.parseLong(bytes[3], 16);
						long v4 = Long.parseLong(bytes[4], 16);
						long v5 = Long.parseLong(bytes[5], 16);
						long v6 = Long.parseLong(bytes[6], 16);
						long v7 = Long.parseLong(bytes[7], 16);
						long v8 = Long.parseLong(bytes[8], 16);
						long v9 = Long.parseLong(bytes[9], 16);
						long v10 = Long.parseLong(bytes[10], 16);
						long v11 = Long.parseLong(bytes[11], 16);
						long v12 = Long.parseLong(bytes[12], 16);
						long v13 = Long.parseLong(bytes[13], 16);
						long v14 = Long.parseLong(bytes[14], 16);
						long v15 = Long.parseLong(bytes[15], 16);
						// The check runs over bytes 1 to 15 as unsigned values and is compared
						// with the 4-byte value from bytes 19 to 16; only the outcome, 1 or 0, is
						// reported, and the device information is reported either way.
						long crcv = Crc.calculate(1247391573L, new long[]{v1, v2, v3,v4,v5,v6,v7,v8,v9,v10,v11,v12,v13,v14,v15});
						boolean result = crcv == Long.valueOf(crc, 16);
                        Log.i(TAG, "cal crc " + crcv + " return crc " + Long.valueOf(crc, 16) + " result " + result);
        				if(BluetoothLeService.this.callback != null) {
							callback.onGetDeviceInfo(vid, deviceId, hardware, software, result ? 1 : 0);
							// A pending getOtaInfo turns this reply into an OTA start with the
							// device id, hardware and software joined, and the vendor id. It
							// happens only while a client is bound, and vid 100 also switches OTA
							// scan matching to the device name.
							if (otaInfoPending) {
								otaManager.startOta(deviceId, hardware + software, vid);
								otaInfoPending = false;
								otaManager.matchByName = vid == 100;
							}
        				}
					}else if(cmd.equalsIgnoreCase("8C")) {
						Logger.info(TAG, "read battery failed");
					}else if(cmd.equalsIgnoreCase("0D")) {
						Logger.info(TAG, "set alarm id success");
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetAlarm(1);
        				}
					}else if(cmd.equalsIgnoreCase("8D")) {
						Logger.info(TAG, "set alarm id failed");
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetAlarm(0);
        				}
					}else if(cmd.equalsIgnoreCase("1C")) {
						Logger.info(TAG, "set alarm name success");
					}else if(cmd.equalsIgnoreCase("9C")) {
						Logger.info(TAG, "set alarm name failed");
    				}else if(cmd.equalsIgnoreCase("0E")) {
						Logger.info(TAG, "setdevicemode success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceMode(1);
        				}
    				}else if(cmd.equalsIgnoreCase("8E")) {
						Logger.info(TAG, "setdevicemode failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceMode(0);
        				}
    				}else if(cmd.equalsIgnoreCase("10")) {
        				Logger.info(TAG, "getdayabyday success "+timeZoneOffset);
						// Band time of the first minute in UTC seconds; the formatted strings here
						// only feed the log.
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						Date date = new Date(time*1000L);
						SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String time1 = Format.format(date);
						// Each packet carries 15 one-byte minute values in bytes 5 to 19 starting
						// at the packet time, so a packet at time T reports T, T+60, …, T+840;
						// 0x10 reports them as type 1 and 0x11 as type 2.
						for(int i=0;i<15;i++) {
							if(BluetoothLeService.this.callback != null) {
			    				callback.onGetDataByDay(1, time,Integer.parseInt(bytes[i+5], 16), 0);
			    				Logger.info(TAG, "getdayabyday sport "+time+" "+Format.format(new Date(time*1000L)) +" step "+Integer.parseInt(bytes[i+5], 16));
			    			}
							time = time + 60;
						}
						// The end callback is re-armed by every packet, so onGetDataByDayEnd fires
						// once, 2,000 ms after the last packet of the transfer, with that packet's
						// time and type opcode minus 0x0F (0x10 gives 1, 0x11 gives 2).
						scheduleDataEndCallback(bytes, true);
					}else if(cmd.equalsIgnoreCase("11")) {
        				Logger.info(TAG, "getdayabyday success");
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						Date date = new Date(time*1000L);
						SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String time1 = Format.format(date);
						for(int i=0;i<15;i++) {
							if(BluetoothLeService.this.callback != null) {
			    				callback.onGetDataByDay(2, time,Integer.parseInt(bytes[i+5], 16), 0);
			    				Logger.info(TAG, "getdayabyday sleep "+Format.format(new Date(time*1000L)) +" step "+Integer.parseInt(bytes[i+5], 16));
			    			}
							time = time + 60;
						}
						scheduleDataEndCallback(bytes, true);
					}else if(cmd.equalsIgnoreCase("90")) {
        				Logger.info(TAG, "getdayabyday failed");
        				if(BluetoothLeService.this.callback != null) {
	    					callback.onGetDataByDayEnd(0, 0L);
        				}
    				}else if(cmd.equalsIgnoreCase("14")) {
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						int heart = Integer.parseInt(bytes[5], 16);
						int status = Integer.parseInt(bytes[6], 16);
        				if(BluetoothLeService.this.callback != null) {
			    			callback.onGetSenserData(1, time, heart, status);
        				}
					}else if(cmd.equalsIgnoreCase("94")) {
						Logger.info(TAG, "open hearttest failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetSenserData(0, 0L, 0, 0);
        				}
    				}else if(cmd.equalsIgnoreCase("15")) {
        				Logger.info(TAG, "close hearttest success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetSenserData(1, 0L, 0, 0);
        				}
    				}else if(cmd.equalsIgnoreCase("95")) {
        				Logger.info(TAG, "close hearttest failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetSenserData(0, 0L, 0, 0);
        				}
    				}else if(cmd.equalsIgnoreCase("16")) {
        				Logger.info(TAG, "getheartdata detail success");
						// Byte 1 selects the packet kind: FF means no data and ends at once, AA is
						// the header with the start marker and page count, F0 the trailer with the
						// end marker, and A0 a data page.
						if (bytes[1].equalsIgnoreCase("FF")) {
							if(BluetoothLeService.this.callback != null) {				
								callback.onGetDataByDayEnd(3, 0L);
							}
						}else if (bytes[1].equalsIgnoreCase("F0")) {// end
							end = Integer.parseInt(bytes[7] + bytes[6], 16);
						}else if (bytes[1].equalsIgnoreCase("AA")) {
							start = Integer.parseInt(bytes[2], 16);
							lentimes = Integer.parseInt(bytes[8] + bytes[7], 16);
						}else if (bytes[1].equalsIgnoreCase("A0")) {// data
							long time = (Integer.parseInt(bytes[5] + bytes[4] + bytes[3] + bytes[2], 16) - timeZoneOffset / 1000);
							int heartvalue = 0;
							// Each data page holds two minutes of six readings each, averaged and
							// rounded. Example: 60, 62, 61, 63, 64 and 60 sum to 370, and 370 / 6
							// = 61.67 rounds to 62.
							heartvalue = Integer.parseInt(bytes[8], 16) + Integer.parseInt(bytes[9], 16) + Integer.parseInt(bytes[10], 16) + Integer.parseInt(bytes[11], 16) + Integer.parseInt(bytes[12], 16) + Integer.parseInt(bytes[13], 16);
							heartvalue = Math.round((float) heartvalue / 6);
							if(BluetoothLeService.this.callback != null) {				
								callback.onGetDataByDay(3, time, 0, heartvalue);
							}
							time += 60;
							heartvalue = Integer.parseInt(bytes[14], 16) + Integer.parseInt(bytes[15], 16) + Integer.parseInt(bytes[16], 16) + Integer.parseInt(bytes[17], 16) + Integer.parseInt(bytes[18], 16) + Integer.parseInt(bytes[19], 16);
							heartvalue = Math.round((float) heartvalue / 6);
							if(BluetoothLeService.this.callback != null) {				
								callback.onGetDataByDay(3, time, 0, heartvalue);
							}
							// The page index in bytes 7 and 6 is zero-based, hence the +1. The
							// transfer ends when the header's start equals the trailer's end and
							// this is the last page: with lentimes 5, the page reading 4 ends it.
							int getPage = Integer.parseInt(bytes[7] + bytes[6], 16);
							getPage += 1;

							if (start == end && lentimes == getPage) {
								if(BluetoothLeService.this.callback != null) {				
									callback.onGetDataByDayEnd(3, time);
								}
							}
						}
					}else if(cmd.equalsIgnoreCase("96")) {
        				Logger.info(TAG, "getheartdata detail failed");
        				if(BluetoothLeService.this.callback != null) {	
        					callback.onGetDataByDayEnd(3, 0L);
        				}
    				}else if(cmd.equalsIgnoreCase("19")) {
        				Logger.info(TAG, "autohearttest success");
        				if(BluetoothLeService.this.callback != null) {	
        					callback.setAutoHeartMode(1);
        				}
    				}else if(cmd.equalsIgnoreCase("99")) {
        				Logger.info(TAG, "autohearttest failed");
        				if(BluetoothLeService.this.callback != null) {	
        					callback.setAutoHeartMode(0);
        				}
    				}else if(cmd.equalsIgnoreCase("1B")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceInfo(1);
        				}
					}else if(cmd.equalsIgnoreCase("9B")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceInfo(0);
        				}
    				}else if(cmd.equalsIgnoreCase("1D")) {
						Logger.info(TAG, "onSetHourFormat success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetHourFormat(1);
        				}
					}else if(cmd.equalsIgnoreCase("21")) {
						Logger.info(TAG, "setLanguage success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetLanguage(1);
        				}
					}else if(cmd.equalsIgnoreCase("A1")) {
						Logger.info(TAG, "setLanguage failed");
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetLanguage(0);
        				}
					}else if(cmd.equalsIgnoreCase("9D")) {
						Logger.info(TAG, "onSetHourFormat failed");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetHourFormat(0);
        				}
					}else if(cmd.equalsIgnoreCase("1F")) {
						Logger.info(TAG, "onGetDeviceCode success");
        				if(BluetoothLeService.this.callback != null) {
        					byte[] code = new byte[18];
        					// Copies tokens 1 to 18 into the 18-byte code; the loop stops at the
        					// second-to-last token, so token 19 is never copied.
        					for (int i = 1; i < bytes.length - 1; i++) {
        						if (i >= 19) break;
        						code[i - 1] = (byte) Integer.parseInt(bytes[i], 16);
							}
        					callback.onGetDeviceCode(code);
        				}
					}else if(cmd.equalsIgnoreCase("9F")) {
						Logger.info(TAG, "onGetDeviceCode failure");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetDeviceCode(new byte[18]);
        				}
					}else if(cmd.equalsIgnoreCase("1E")) {
						Logger.info(TAG, "onSetDeviceCode success");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceCode(1);
        				}
					}else if(cmd.equalsIgnoreCase("9E")) {
						Logger.info(TAG, "onSetDeviceCode failure");
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceCode(0);
        				}
					}else if(cmd.equalsIgnoreCase("12")) {
						// A multi-packet notification is acknowledged per packet; only the
						// acknowledgement whose position in byte 2 equals notifyPacketCount, that
						// is the last packet, reports success.
						int pos = Integer.parseInt(bytes[2], 16);
						if (notifyPacketCount == pos) {
	        				if(BluetoothLeService.this.callback != null) {
	        					callback.onSetNotify(1);
	        				}
						}
					}else if(cmd.equalsIgnoreCase("92")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetNotify(0);
        				}
					}else if(cmd.equalsIgnoreCase("20")) {
						int b1 = Integer.parseInt(bytes[1], 16);
						int b2 = Integer.parseInt(bytes[2], 16);
						int b3 = Integer.parseInt(bytes[3], 16);
						int b4 = Integer.parseInt(bytes[4], 16);
        				if(BluetoothLeService.this.callback != null) {
        					// Bytes 1 to 4 are expanded to bit flags by DeviceUtils and merged in
        					// that order into one array for the client.
        					boolean[] bb1 = DeviceUtils.parseBits(b1);
							boolean[] bb2 = DeviceUtils.parseBits(b2);
							boolean[] bb3 = DeviceUtils.parseBits(b3);
							boolean[] bb4 = DeviceUtils.parseBits(b4);
							boolean[] bitsarr = DeviceUtils.mergeBits(bb1, bb2, bb3, bb4);
        					callback.onGetBandFunction(1, bitsarr);
        				}
    				}else if(cmd.equalsIgnoreCase("A0")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetBandFunction(0,new boolean[0]);
        				}
    				}else if(cmd.equalsIgnoreCase("22")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onGetDeviceAction(5);
        				}
    				}else if(cmd.equalsIgnoreCase("05")) {
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetAntiLost(1);
        				}
					}else if(cmd.equalsIgnoreCase("85")) {
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetAntiLost(0);
        				}
					}else if(cmd.equalsIgnoreCase("23")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetBloodPressureMode(1);
        				}
					}else if(cmd.equalsIgnoreCase("A3")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetBloodPressureMode(0);
        				}
    				}else if(cmd.equalsIgnoreCase("24")) {
						int heartrate = Integer.parseInt(bytes[1], 16);
						int blood_pressure = Integer.parseInt(bytes[2], 16);
						int blood_oxygen = Integer.parseInt(bytes[3], 16);
						int sbp = Integer.parseInt(bytes[4], 16);
						int dbp = Integer.parseInt(bytes[5], 16);
        				if(BluetoothLeService.this.callback != null) {
        					callback.onReceiveSensorData(heartrate, blood_pressure, blood_oxygen, sbp, dbp);
        				}
    				}else if(cmd.equalsIgnoreCase("25")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetBloodPressureMode(1);
							// A sport packet holds a start time and six one-minute entries of two
							// bytes each in bytes 5 to 16; onSetBloodPressureMode(1) is also
							// reported for every such packet.
							long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
							SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							for (int i = 0; i < 6; i++) {
								Date date = new Date(time * 1000L + i*60*1000);
								String time1 = Format.format(date);

								int high = Integer.parseInt(bytes[i * 2 + 5], 16);
								int low = Integer.parseInt(bytes[i * 2 + 6], 16);
								int heart = high & 0xF;
								// The low nibble of the first byte is the heart value; its high
								// nibble plus the second byte shifted left by four form the other
								// value. Example: 5A 03 gives heart 0xA = 10 and 5 + (3 << 4) =
								// 53.
								int bloodPressure = (high >> 4) + (low << 4);
								if(BluetoothLeService.this.callback != null) {
									callback.onGetMultipleSportData(1, time1, heart, bloodPressure);
								}
							}
							// Re-armed by every packet, so the type 2 callback fires once, 2,000
							// ms after the last packet, repeating only the first entry of that
							// packet.
							scheduleSportDataCallback(bytes, true);
        				}
					}else if(cmd.equalsIgnoreCase("A5")) {
								if (bytes[1].equalsIgnoreCase("FF")) {
									if(BluetoothLeService.this.callback != null) {					
										callback.onGetMultipleSportData(0, "", 0, 0);
									}
								}
					}else if(cmd.equalsIgnoreCase("1A")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetGoalStep(1);
        				}
					}else if(cmd.equalsIgnoreCase("9A")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetGoalStep(0);
        				}
    				}else if(cmd.equalsIgnoreCase("26")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceHeartRateArea(1);
        				}
					}else if(cmd.equalsIgnoreCase("A6")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceHeartRateArea(0);
        				}
					}else if(cmd.equalsIgnoreCase("27")) {
        				if(BluetoothLeService.this.callback != null) {
							callback.onSensorStateChange(1, 0);
        				}
					} else if(cmd.equalsIgnoreCase("28")) {
        				if(BluetoothLeService.this.callback != null) {
							callback.onSensorStateChange(2, 0);
        				}
					} else if(cmd.equalsIgnoreCase("29")) {
        				if(BluetoothLeService.this.callback != null) {
							int mode = Integer.parseInt(bytes[1], 16);
							long time = (Integer.parseInt(bytes[5] + bytes[4] + bytes[3] + bytes[2], 16) - timeZoneOffset / 1000);
							SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							String timeString = Format.format(new Date(time*1000L));
							int step = Integer.parseInt(bytes[9] + bytes[8] + bytes[7] + bytes[6], 16);
							int cal = Integer.parseInt(bytes[13] + bytes[12] + bytes[11] + bytes[10], 16);
							callback.onReadCurrentSportData(mode, timeString, step, cal);
        				}
					}else if(cmd.equalsIgnoreCase("2a")) {
						if(BluetoothLeService.this.callback != null) {
							int ecgMode = Integer.parseInt(bytes[1], 16);
							callback.onSetEcgMode(1, ecgMode);
        				}
					}else if(cmd.equalsIgnoreCase("aa")) {
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetEcgMode(0, 0);
        				}
					} else if(cmd.equalsIgnoreCase("2b")) {
						if(BluetoothLeService.this.callback != null) {
							int type = Integer.parseInt(bytes[1], 16), temp1, temp2, temp3;
							int ecgVal[] = new int[12];
							// Example: bytes 34 12 AB give 0x34 + 0x2 × 256 = 564 and 0xAB × 16 +
							// 0x1 = 2,737, so the 18 data bytes yield 12 samples in order.
							for (int i = 0; i < 6; i++) {
								temp1 = Integer.parseInt(bytes[2 + 3 * i], 16);
								temp2 = Integer.parseInt(bytes[3 + 3 * i], 16);
								temp3 = Integer.parseInt(bytes[4 + 3 * i], 16);
								// two 12-bit samples packed into three bytes
								int val1 = temp1+(temp2&0x0f)*256;
								int val2 = (temp3*16)+(temp2&0xf0)/16;
								ecgVal[i*2] = val1;
								ecgVal[i*2 + 1] = val2;
							}
							callback.onGetEcgValue(type, ecgVal);
						}
					} else if(cmd.equalsIgnoreCase("2c")) {
						if(BluetoothLeService.this.callback != null) {
							// Removes the raw zone offset (no daylight saving), matching what
							// getEcgData added, rather than timeZoneOffset.
							long currT = Long.parseLong(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - TimeZone.getDefault().getRawOffset() / 1000;
							int status = Integer.parseInt(bytes[5], 16);
							callback.onGetEcgHistory(currT, status);
						}
					} else if(cmd.equalsIgnoreCase("2d")) {
						if(BluetoothLeService.this.callback != null) {
							int type = Integer.parseInt(bytes[1], 16);
							int status = Integer.parseInt(bytes[2], 16);
							long currT = Long.parseLong(bytes[6] + bytes[5] + bytes[4] + bytes[3], 16) - TimeZone.getDefault().getRawOffset() / 1000;
							callback.onGetEcgStartEnd(type, status, currT);
						}
					} else if(cmd.equalsIgnoreCase("2e")) {
						if(BluetoothLeService.this.callback != null) {
							int type = Integer.parseInt(bytes[1], 16), temp1, temp2, temp3;
							int ecgVal[] = new int[12];
							for (int i = 0; i < 6; i++) {
								temp1 = Integer.parseInt(bytes[2 + 3 * i], 16);
								temp2 = Integer.parseInt(bytes[3 + 3 * i], 16);
								temp3 = Integer.parseInt(bytes[4 + 3 * i], 16);
								int val1 = temp1+(temp2&0x0f)*256;
								int val2 = (temp3*16)+(temp2&0xf0)/16;
								ecgVal[i*2] = val1;
								ecgVal[i*2 + 1] = val2;
							}
							callback.onGetEcgHistoryData(type, ecgVal);
						}
					} else if(cmd.equalsIgnoreCase("30")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetDeviceName(1);
        				}
					} else if(cmd.equalsIgnoreCase("31")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetReminder(1);
        				}
					} else if(cmd.equalsIgnoreCase("32")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetReminderText(1);
        				}
					} else if(cmd.equalsIgnoreCase("33")) {
        				if(BluetoothLeService.this.callback != null) {
        					callback.onSetBPAdjust(1);
        				}
					} else if(cmd.equalsIgnoreCase("3a")) {
							// The band's 3a is answered by queueing a 3a packet back;
							// sendSettingsSync builds it with all other bytes zero and skips
							// checkServiceReady.
							sendSettingsSync();
					} else if(cmd.equalsIgnoreCase("37")) {
							int type = Integer.parseInt(bytes[1], 16);
        				if(BluetoothLeService.this.callback != null) {
							callback.onSetTemperatureMode(type);
        				}
					} else if(cmd.equalsIgnoreCase("38")) {
							// Two little-endian 16-bit values from bytes 2–1 and 4–3, passed
							// unscaled, e.g. "6E 01" gives 0x016E = 366.
							int temperature = Integer.parseInt(bytes[2] + bytes[1], 16);
							int value = Integer.parseInt(bytes[4]+ bytes[3], 16);
        				if(BluetoothLeService.this.callback != null) {
							callback.onGetTemperatureData(temperature, value);
        				}
					}else if(cmd.equalsIgnoreCase("39")) {
        				Logger.info(TAG, "getdayabyday success "+timeZoneOffset);
						// A temperature history packet holds three entries five minutes apart:
						// entry i reads its temperature from bytes 5+4i and 6+4i and its second
						// value from 7+4i and 8+4i, both little-endian, so the entries span bytes
						// 5 to 16.
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						Date date = new Date(time*1000L);
						SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String time1 = Format.format(date);
						for(int i=0;i<3;i++) {
							if(BluetoothLeService.this.callback != null) {
								int temp = Integer.parseInt(bytes[i*4 + 6] + bytes[i*4 + 5], 16);
								int value = Integer.parseInt(bytes[i*4 + 8] + bytes[i*4 + 7], 16);
								callback.onGetDataByDay(12, time, temp, value);
			    				Logger.info(TAG, "onGetTemperatureData temp " + temp + ", " + value);
			    			}
							time = time + 60*5;
						}
						// Type 12 end callback, re-armed by each packet and fired 2,000 ms after
						// the last one with that packet's time.
						scheduleTemperatureEndCallback(bytes, true);
					}else if(cmd.equalsIgnoreCase("b9")) {
									Logger.info(TAG, "getdayabyday failed");
						if(BluetoothLeService.this.callback != null) {
							callback.onGetDataByDayEnd(12, 0L);
						}
					} else if(cmd.equalsIgnoreCase("3b")) {
							int temp = Integer.parseInt(bytes[1], 16);
        				if(BluetoothLeService.this.callback != null) {
							callback.onTemperatureModeChange(temp);
        				}
    				} else {
						// An unknown opcode returns before the session is freed, so a command
						// waiting for its reply keeps waiting until the 5 or 10 second timeout.
						Log.i(TAG, "unknown command");
						return;
					}
                	// Any recognised reply frees the session, including data that does not answer
                	// the packet in flight, such as ECG samples.
                	resetCmdState(false);
    			}
        	}            
        }
        catch(Exception e)
        {
			// A malformed reply, e.g. a token that is not hex, also frees the session so the queue
			// keeps moving.
			resetCmdState(false);
            e.printStackTrace();
            StringWriter writer = new StringWriter();
            PrintWriter writerw = new PrintWriter(writer);
            e.printStackTrace(writerw);
			Logger.error(TAG, "read exception: "+ writer.toString());
            writerw.close();
            // During history sync a parse failure restarts it: stopping interrupts the sync
            // thread, and starting clears the queue and sends a fresh 0xA3 request.
            if(syncingHistory) {
            	syncHistoryData(false);
                syncHistoryData(true);
            }
        }
    }
    
    /**
     * Starts a fresh connection to deviceAddress. It clears the discovery flag so the command loop
     * pauses, drops the manager, adapter and GATT references, re-initialises Bluetooth and cancels
     * scanning and timers, then connects with autoConnect or directly. The previous GATT is closed
     * by the connect method through gattConnections. A null address only resets state.
     */
    void reconnectDevice(boolean autoConnect) {
    	this.servicesDiscovered =false;
		bluetoothManager =null;
		mBluetoothAdapter =null;
	    mGatt =null;
	    initBluetooth();
    	stopReconnect();
    	String address = deviceAddress;
    	if(address!=null) {
    		if(autoConnect) {
	        	connectDeviceAuto(deviceName,address);
    		}else {
        		connectDevice(deviceName,address);
	    	}
    	}
    }
    
    /**
     * Cancels the pending connect timeout, leaves reconnecting mode and stops scanning; called
     * before every new connection and once a link is up.
     */
    private void stopReconnect() {
    	if(timeoutHandler!=null) {
    		timeoutHandler.removeCallbacks(connectTimeoutRunnable);
    	}
    	reconnecting =false;
    	scanLeDevice(false);
    }
    
    private Handler timeoutHandler;
    private Runnable connectTimeoutRunnable;

	private HashMap<String, BluetoothGattService> serviceMap = new HashMap<>();

	private boolean servicesDiscovered = false;
    /**
     * Direct connection attempt, storing the name and address used by later reconnects and by OTA
     * matching. initHandlers must have run, since it posts on timeoutHandler. Returns false and
     * reports DISCONNECTED when no adapter or address is available; true only means connectGatt
     * was called.
     */
    private synchronized boolean connectDevice(String deviceName,final String address) {
    	this.deviceName = deviceName;
		this.deviceAddress = address;
    	try {
    		Logger.info(TAG, String.format("trying connect to [%1$s].", address));
    		if (mBluetoothAdapter == null || address == null) {
				setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
				Logger.debug(TAG, "BluetoothAdapter not initialized or unspecified address.");
    			return false;
    		}
	        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	        if (device == null) {
				Logger.debug(TAG, "Device not found.  Unable to connect.");
				setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
	            return false;
	        }
	        // If nothing calls stopReconnect within 15,000 ms, such as the connected broadcast or
	        // a successful service check, the attempt is reported as a disconnect, which runs
	        // onGattDisconnected and may schedule another reconnect.
	        connectTimeoutRunnable = new Runnable() {
				public void run() {
					try {
						sendBroadcastAction(LeServiceConstants.actionGattDisconnected);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        };
	        timeoutHandler.postDelayed(connectTimeoutRunnable, 15000);
		    // Every earlier GATT is closed before connecting, so at most one GATT from these
		    // connect methods stays open; gattConnections holds only the new one afterwards.
		    for(BluetoothGatt gatt:gattConnections) {
		    	if(gatt!=null) {
		    		gatt.close();
		    	}
		    }
		    gattConnections.clear();
    		// autoConnect false makes a single direct attempt; each attempt gets a new
    		// GattCallback bound to this service.
    		mGatt = device.connectGatt(this, false, new GattCallback(this));
    		gattConnections.add(mGatt);
    		Logger.info(TAG, "Trying to create a new connection.");
    		setConnectState(BluetoothProfile.STATE_CONNECTING,false);
    		return true;
    	}catch(Exception e) {
    		e.printStackTrace();
			setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
    		return false;
    	}
    }
    
    private ArrayList<BluetoothGatt> gattConnections = new ArrayList<BluetoothGatt>();
    /**
     * Same as connectDevice but with autoConnect true and a 10-minute timeout (1000 × 60 × 10 =
     * 600,000 ms); an empty or null address returns false without touching the saved name or
     * address.
     */
    private synchronized boolean connectDeviceAuto(String deviceName,final String address) {
    	Logger.info(TAG, String.format("trying connect to auto [%1$s] ", address));
    	if(address ==null||address.isEmpty()) {
			return false;
		}
    	this.deviceName = deviceName;
		this.deviceAddress = address;
    	try {
    		if (mBluetoothAdapter == null || address == null) {
	            setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
	            Logger.debug(TAG, "BluetoothAdapter not initialized or unspecified address.");
	            return false;
	        }
	        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	        if (device == null) {
				Logger.debug(TAG, "Device not found.  Unable to connect.");
				setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
				return false;
	        }
	        connectTimeoutRunnable = new Runnable() {
				public void run() {
					try {
						sendBroadcastAction(LeServiceConstants.actionGattDisconnected);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        };
	        timeoutHandler.postDelayed(connectTimeoutRunnable, 1000*60*10);
		    for(BluetoothGatt gatt:gattConnections) {
		    	if(gatt!=null) {
		    		gatt.close();
		    	}
		    }
		    gattConnections.clear();
    		// With autoConnect true the platform keeps waiting for the device to come into range
    		// rather than giving up after one attempt.
    		mGatt = device.connectGatt(this, true, new GattCallback(this));
    		gattConnections.add(mGatt);
    		Logger.info(TAG, "Trying to create a new connection auto");
    		setConnectState(BluetoothProfile.STATE_CONNECTING,false);
    		return true;
    	}catch(Exception e) {
    		e.printStackTrace();
			setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
    		return false;
    	}
    }
    /**
     * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor when the characteristic has one; the band only sends notifications
     * once that descriptor write reaches it. Without adapter or GATT it logs and does nothing.
     */
    private void setCharacteristicNotify(BluetoothGattCharacteristic characteristic,boolean enabled) {
    	try {
    		if (mBluetoothAdapter == null || mGatt == null) {
	            Logger.error(TAG, "BluetoothAdapter not initialized");
	            return;
	        }

            boolean result = mGatt.setCharacteristicNotification(characteristic, enabled);
            Logger.info(TAG, String.format("setCharacteristicNotification [%s] enable [%s] result [%s]",characteristic.getUuid().toString(),String.valueOf(enabled),String.valueOf(result)));

	        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR));
            if (descriptor != null) {
            	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            	mGatt.writeDescriptor(descriptor);
            }
    		Logger.info(TAG, "descriptor "+descriptor);
    	}catch(Exception e) {
			e.printStackTrace();
		}
    }

    private void resetDiscovery() {
    	this.discoveryServiceState =0;
    }
	
    /**
     * Enables notifications on the first characteristic, across all services, whose UUID matches
     * case-insensitively; returns false when none matches.
     */
    private boolean enableNotificationByUuid(String uuid) {
    	for (ArrayList<BluetoothGattCharacteristic> characteristics : characteristicGroups) {
            for(BluetoothGattCharacteristic characteristic : characteristics) {
            	if(uuid.equalsIgnoreCase(characteristic.getUuid().toString())) {
            		setCharacteristicNotify(characteristic,true);
            		return true;
            	}
            }
        }
		return false;
	}
    
    /**
     * Enables notifications on the read characteristic and then on every custom notify UUID; a
     * missing read characteristic is only logged, and missing custom ones are passed over.
     */
    private void initCharacteristics() {
		Logger.info(TAG, "service initCharacteristic.");
    	boolean bcharacteristic = enableNotificationByUuid(GattUuids.READ_CHARACTERISTIC);
    	for(int i=0; i< notifyUuids.length;i++) {
    		enableNotificationByUuid(notifyUuids[i]);
    	}
    	if(!bcharacteristic) {
			Logger.error(TAG, "connect charactistic error.");
    	}
    }

	/**
	 * Rebuilds characteristicGroups from the discovered services and records in serviceMap which
	 * service owns the write characteristic and each extraUuids entry. Returns true only when both
	 * the read and the write characteristic exist, and then also cancels reconnect timers and
	 * scanning. A null service list or an exception returns false.
	 */
	private boolean checkGattServices(List<BluetoothGattService> gattServices) {
        try
        {
        	Logger.info(TAG, String.format("discoveryServiceState [%1$s]", discoveryServiceState));
			if(gattServices == null){
				return false;
			}
            characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

            Logger.info(TAG, "gattServices "+gattServices.size());
            for (BluetoothGattService service : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
                Logger.info(TAG, "gattCharacteristics "+gattCharacteristics.size());
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics){
                    chars.add(characteristic);
                    String uuid = characteristic.getUuid().toString();
                    if(uuid.equalsIgnoreCase(GattUuids.WRITE_CHARACTERISTIC)){
                    	// serviceMap is keyed by the characteristic's own UUID text, which
                    	// UUID.toString gives in lower case, while writeCmdCharacteristic looks it
                    	// up with GattUuids.WRITE_CHARACTERISTIC as it stands, so the two strings
                    	// must match exactly.
                    	serviceMap.put(uuid, service);
					}
                    for (int i = 0; i < extraUuids.length; i++) {
                    	if(uuid.equalsIgnoreCase(extraUuids[i])){
                    		serviceMap.put(uuid,service);
							Logger.info(TAG, "hmBgs " + uuid);
                    	}
					}
                }
                characteristicGroups.add(chars);
            }
            boolean bread = false;
            boolean bwrite = false;
            boolean bbattery = false;
            String findUnuid = "";
            for (ArrayList<BluetoothGattCharacteristic> gattCharacteristics : characteristicGroups) {
                for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics) {
                	String uuid = gattCharacteristic.getUuid().toString();
                	findUnuid = uuid;
					Logger.info(TAG, String.format("find characteristic [%1$s]", findUnuid));
                	if(GattUuids.READ_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
                		bread = true;
                	}
                	if(GattUuids.WRITE_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
                		bwrite = true;
                	}
                }
            }
            Logger.debug(TAG, String.format("displayGattServices: find battery[%1$b], read[%2$b], write[%3$b]", bbattery,bread,bwrite));
            // Success only needs both characteristics to exist; notifications are enabled
            // afterwards by the receiver.
            if((bread&&bwrite)) {
            	resetDiscovery();
            	stopReconnect();
				Logger.info(TAG, String.format("changed discovery state[%1$d] connectState[%2$d] ", discoveryServiceState, connectState));
            	userDisconnected = false;
				Logger.info(TAG, "enter silence mode " + silenceMode + " userDisconnected " + userDisconnected);
            	return true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
		return false;
    }

    /**
     * Packs a characteristic value into an Intent for the receiver. For the standard heart rate
     * measurement it puts the decimal rate as text, which parseReceivedData drops as too short;
     * for all others the bytes as upper-case hex, each followed by a space. An empty or null value
     * sends the Intent with no extra.
     */
    void broadcastCharacteristic(final String action,final BluetoothGattCharacteristic characteristic) {
    	try {
    		final Intent intent = new Intent(action);

            if (UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT).equals(characteristic.getUuid())) {
            	 int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                 int format = -1;
                 // Bit 0 of the flags byte selects the rate width. Example: flags 0x00 then 0x48
                 // gives UINT8 72, sent as "72"; flags 0x01 then 0x48 0x00 gives UINT16 72.
                 if ((flag & 0x01) != 0) {
                     format = BluetoothGattCharacteristic.FORMAT_UINT16;
					Logger.verbose(TAG, "Heart rate format UINT16.");
                 } else {
                     format = BluetoothGattCharacteristic.FORMAT_UINT8;
					Logger.verbose(TAG, "Heart rate format UINT8.");
                 }
                 final int heartRate = characteristic.getIntValue(format, 1);
				Logger.verbose(TAG, String.format("Received heart rate: %d", heartRate));
                 intent.putExtra(LeServiceConstants.extraData, String.valueOf(heartRate));
            } else {
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for(byte byteChar : data) {
                    	stringBuilder.append(String.format("%02X ", byteChar));
                    }
                    intent.putExtra(LeServiceConstants.extraData, stringBuilder.toString());
                }
            }
            // Restricts delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }catch(Exception e) {
        	e.printStackTrace();
        }
	}
    

    /**
     * Unlike broadcastCharacteristic, no target package is set on these action-only intents.
     */
    void sendBroadcastAction(final String action) {
    	sendBroadcast(new Intent(action));
    }
    
    private boolean isWriteReady() {
    	return writeCompleted;
    }
    final void setWriteReady(boolean mode) {
		writeCompleted =mode;
    }

	/**
	 * Creates each handler once; delayHandler and timeoutHandler bind to the looper of the calling
	 * thread, which is the main thread when onCreate calls it. It must run before any connect
	 * call, since those post on timeoutHandler.
	 */
	private void initHandlers() {
		if(delayHandler ==null) {
			delayHandler = new Handler();
		}
		if(mainHandler ==null) {
			mainHandler  = new Handler(getMainLooper());
		}
		if (timeoutHandler == null) {
			timeoutHandler = new Handler();
		}
	}

	/**
	 * True while a history sync runs; enqueueCmd then refuses several opcodes, the command loop
	 * discards every queued packet except 0xA3, and the reply timeout grows to 10 s.
	 */
	private boolean syncingHistory = false;

	/**
	 * Starting clears the queue and runs syncHistoryRunnable once on a new thread, which queues a
	 * single 0xA3 request; stopping only interrupts that thread. The flag is set first, so the
	 * queue filters apply before the request is queued.
	 */
	private void syncHistoryData(boolean enable) {
		this.syncingHistory = enable;
		if (enable) {
			resetCmdState(true);
			syncHistoryThread = new Thread(syncHistoryRunnable);
			syncHistoryThread.start();
		} else if (syncHistoryThread != null) {
			Logger.debug(TAG, "syncHistoryDataNow " + enable);
			syncHistoryThread.interrupt();
			syncHistoryThread = null;
		}
	}

	/**
	 * Writes one packet to the write characteristic. The write flag is cleared first; if the GATT,
	 * service or characteristic is missing the method returns with the flag still cleared, so the
	 * command loop's 5,000 ms check later calls handleCmdTimeout, while a thrown exception sets
	 * the flag again at once.
	 */
	private void writeCmdCharacteristic(byte[] val) {
		setWriteReady(false);
    	try {
            if (mGatt == null) {
                Logger.debug(TAG, "mBluetoothGatt null");
                return;
            }else {
				BluetoothGattService bluetoothGattService = serviceMap.get(GattUuids.WRITE_CHARACTERISTIC);
				if (bluetoothGattService == null) {
					Logger.debug(TAG, "gap_service null");
					return;
				}
				BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(GattUuids.WRITE_CHARACTERISTIC));
				if (characteristic == null) {
					Logger.debug(TAG, "dev_name null");
					return;
				}
				characteristic.setValue(val);
				boolean isSendOk = mGatt.writeCharacteristic(characteristic);
				Logger.info(TAG, "writeCharacteristic " + isSendOk);
            }
        }catch(Exception e) {
        	e.printStackTrace();
			Logger.debug(TAG, "writeCharacteristic exception");
			setWriteReady(true);
        }
	}

	/**
	 * Writes straight to a characteristic whose service checkGattServices recorded, bypassing the
	 * queue, the write flag and the session. Returns 0 without a GATT, 1 when the UUID has no
	 * recorded service, 2 when the service lacks it, 3 on an exception, and statusCode once the
	 * write was started, whatever writeCharacteristic returned.
	 */
	int writeToService(String characteristicUuid, byte[] val) {
		try {
			if (mGatt == null) {
				Logger.debug(TAG, "mBluetoothGatt null");
				return 0;
			}
			BluetoothGattService bluetoothGattService = serviceMap.get(characteristicUuid);
			if (bluetoothGattService == null) {
				Logger.debug(TAG, "gap_service null");
				return 1;
			}
			BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicUuid));
			if (characteristic == null) {
				Logger.debug(TAG, "dev_name null");
				return 2;
			}
			characteristic.setValue(val);
			boolean isSendOk = mGatt.writeCharacteristic(characteristic);
			Logger.info(TAG, "writeCharacteristic0" + isSendOk);
		}catch(Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "writeCharacteristic0 exception");
			return 3;
		}

		return statusCode;
	}

    /**
     * Services of the current GATT, or null without one or on an exception; checkGattServices
     * treats null as failure.
     */
    private List<BluetoothGattService> getGattServices() {
    	try {
    		if (mGatt == null) return null;
    		return mGatt.getServices();
    	}catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Gate for the queue, returning false when a packet is dropped: while disconnected
     * (sessionMode 1 allows nothing, other modes let F1 and 85 through), for 0xc6 in silence mode,
     * and for a1 and f1 to ff except fa during history sync. Accepted packets go to the tail; the
     * array itself is stored, not copied, so callers must not change it afterwards.
     */
    boolean enqueueCmd(byte[] val) {
		// toHexString drops a leading zero (0x0D gives "d"), but every opcode compared below has
		// two digits.
		String strCmd = Integer.toHexString(val[0] & 0xFF);
		if (sessionMode != 1) {
			String[] cmd = new String[] {"F1", "85"};
			boolean isAllowedCmd = false;
			for (int i = 0; i < cmd.length; i++) {
				if (strCmd.equalsIgnoreCase(cmd[i])) {
					isAllowedCmd = true;
					break;
				}
			}
			if (!isConnected() && !isAllowedCmd) {
				Logger.error(TAG, "writeBleCmd : connect state is false, drop cmd " + DeviceUtils.toHexString(val));
				return false;
			}
		} else {
			if (!isConnected()) {
				Logger.error(TAG, "writeBleCmd : connect state is false, drop cmd " + DeviceUtils.toHexString(val));
				return false;
			}
		}
		if (silenceMode && sessionMode == 1) {
			String[] cmd = new String[] {"c6"};
			boolean isAllowedCmd = true;
			for (int i = 0; i < cmd.length; i++) {
				if (strCmd.equalsIgnoreCase(cmd[i])) {
					isAllowedCmd = false;
					break;
				}
			}
			if (!isAllowedCmd) {
				Logger.info(TAG, "writeBleCmd : silence mode, not allow cmd " + DeviceUtils.toHexString(val));
				return false;
			}
		}
		String[] cmd = new String[] {"a1","f1","f2","f3","f4","f5","f6","f7","f8","f9","fb","fc","fd","fe","ff"};
		if (syncingHistory) {
			boolean isAllowedCmd = true;
			for (int i = 0; i < cmd.length; i++) {
				if (strCmd.equalsIgnoreCase(cmd[i])) {
					isAllowedCmd = false;
					break;
				}
			}
			if (!isAllowedCmd) {
				Logger.info(TAG, "writeBleCmd : sync history mode, not allow cmd " + DeviceUtils.toHexString(val));
				return false;
			}
		}
		cmdQueue.add(val);
		return true;
    }
    
    /**
     * Frees the session; with resetQueue under sessionMode 1 it also empties the queue and forgets
     * the packet in flight, so nothing is resent after a disconnect or a new discovery.
     */
    private void resetCmdState(boolean resetQueue) {
        this.pendingCmdKey ="";
        this.cmdSessionIdle =true;
        if(resetQueue&&sessionMode ==1) {
        	Logger.info(TAG, "clear cmd list");
	        cmdQueue.clear();
			pendingCmd = null;
        }
    }

	/**
	 * Sends the phone's local time as band seconds: UTC milliseconds plus the zone offset, divided
	 * by 1,000. The offset is kept in timeZoneOffset so later replies can be turned back into UTC;
	 * byte order is whatever ByteConverter.toBytes produces.
	 */
	final int setDeviceTime() {
		if(!checkServiceReady("setDeviceTime")) {
    		return statusResult;
    	}
        Calendar mCalendar= Calendar.getInstance();
        int size = 20;
        byte[] bytes = new byte[size];
        timeZoneOffset = getTimeZoneOffset(mCalendar.getTimeInMillis());
        // Example: UTC time 10,000,000 ms in a zone with offset 7,200,000 gives (10,000,000 +
        // 7,200,000) / 1,000 = 17,200 seconds, and a reply carrying 17,200 is reported as 17,200 −
        // 7,200 = 10,000.
        int last= (int) ((mCalendar.getTimeInMillis()+timeZoneOffset)/1000);
		Logger.debug(TAG, "last: "+last);
        byte[] times = ByteConverter.toBytes(last);
        bytes[0] =0x01;
        bytes[1] =times[0];
        bytes[2] =times[1];
        bytes[3] =times[2];
        bytes[4] =times[3];
        for(int i=5;i<size;i++) {
            bytes[i] =0;
        }
        enqueueCmd(bytes);
    	return statusResult;
    }

	/**
	 * Byte 1 holds the age and sets its top bit when gender is 1; height, weight and unit follow,
	 * each cut to one byte. Example: age 30 is 0x1E, or 0x9E for gender 1. Stride is not sent.
	 */
	final int setUserInfo() {
    	if(!checkServiceReady("setUserInfo")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
		bytes[0] = (byte) 0x02;
		bytes[1] = (byte) (gender == 1 ? age | 0x80 : age);
		bytes[2] = (byte) height;
		bytes[3] = (byte) weight;
		bytes[4] = (byte) unit;

		enqueueCmd(bytes);

		return statusResult;
    }

	final int getCurSportData() {

		if(!checkServiceReady("getCurSportData")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] = (byte) 0x03;
        enqueueCmd(bytes);
        
    	return statusResult;
    }

	int sendVibration(int signal) {
		if(!checkServiceReady("sendVibrationSignal")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        // Signals outside 0 to 10 are replaced by 10, so −1 and 11 both send 10.
        if(signal<0||signal>10) {
			signal = 10;
        }
		bytes[0] = (byte) 0x04;
		bytes[1] = (byte) signal;
    	enqueueCmd(bytes);

    	return statusResult;
    }

    /**
     * Opcode 0x07 with 1 to enable the photo mode and 0 to disable it; the 07 or 87 reply reports
     * the outcome.
     */
    int setPhotoMode(boolean state) {
		if(!checkServiceReady("setPhontMode")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x07;
        if(state) {
			bytes[1] =0x01;
        }else {
			bytes[1] =0x00;
        }
    	enqueueCmd(bytes);

		return statusResult;
    }

    /**
     * Opcode 0x08: the interval as four bytes from ByteConverter, then start hour and minute and
     * end hour and minute, one byte each.
     */
    final int setIdleTime(int interval, int hourStart, int minuteStart, int hourEnd, int minuteEnd) {

		if(!checkServiceReady("setIdleTime")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        byte[] times =ByteConverter.toBytes(interval);

        bytes[0] = 0x08;
		bytes[1] = times[0];
		bytes[2] = times[1];
		bytes[3] = times[2];
		bytes[4] = times[3];
		bytes[5] = (byte) hourStart;
		bytes[6] = (byte) minuteStart;
        bytes[7] =(byte) hourEnd;
        bytes[8] =(byte) minuteEnd;

		enqueueCmd(bytes);
    	return statusResult;
    }

    /**
     * Opcode 0x09 carries two periods, each as start hour, start minute, end hour and end minute:
     * the four ld values in bytes 1 to 4 and the four d values in bytes 5 to 8.
     */
    final int setSleepTime(int ldstarth, int ldstartm, int ldendh, int ldendm, int dstarth, int dstartm, int dendh, int dendm) {
		if(!checkServiceReady("setSleepTime")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x09;
        bytes[1] =(byte) ldstarth;
        bytes[2] =(byte) ldstartm;
        bytes[3] =(byte) ldendh;
        bytes[4] =(byte) ldendm;
        bytes[5] =(byte) dstarth;
        bytes[6] =(byte) dstartm;
        bytes[7] =(byte) dendh;
        bytes[8] =(byte) dendm;
		enqueueCmd(bytes);

    	return statusResult;
    }

    /**
     * Opcode 0x0B with no data; the 0B reply brings the percentage and work status.
     */
    final int getDeviceBattery() {
		if(!checkServiceReady("getDeviceBatery")) {
			return statusResult;
		}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x0B;
        enqueueCmd(bytes);
    	return statusResult;
    }

	/**
	 * OTA helper sharing this service; onLeScanResult reads its match flags and hands it the found
	 * device, and the 0C reply starts it when getOtaInfo asked for that.
	 */
	private OtaManager otaManager = new OtaManager(this);

	/**
	 * Opcode 0x0C with no data; the reply is checked against its CRC and may start OTA when
	 * otaInfoPending is set.
	 */
	final int getDeviceInfo() {
    	if(!checkServiceReady("getDeviceInfo2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x0C;
        enqueueCmd(bytes);
    	return statusResult;
    }

	/**
	 * Set by getOtaInfo and cleared by the first 0C reply handled while a client is bound.
	 */
	private boolean otaInfoPending = false;

	/**
	 * Marks the next device-info reply for OTA, chooses whether OTA scans compare the advertised
	 * name with the address, and requests device information; the OTA start itself happens in
	 * parseReceivedData.
	 */
	int getOtaInfo(boolean addressFilter) {
		if(!checkServiceReady("getOtaInfo")) {
    		return statusResult;
    	}
		otaInfoPending = true;
		otaManager.matchByAddress = addressFilter;
		getDeviceInfo();
		return statusResult;
	}

	/**
	 * Enabling sends opcode 0x14 with the four interval bytes; disabling sends 0x15 and no data.
	 * The 14 reply carries time, heart value and status, the 15 reply only success.
	 */
	int setHeartRateMode(boolean enable, int interval) {
		if(!checkServiceReady("setHeartRateMode2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        if(enable) {
            byte[] times = ByteConverter.toBytes(interval);
            bytes[0] =0x14;
            bytes[1] =times[0];
            bytes[2] =times[1];
            bytes[3] =times[2];
            bytes[4] =times[3];
        }else {
        	bytes[0] =0x15;
        }
        enqueueCmd(bytes);
        
    	return statusResult;
    }

	/**
	 * Maps dataType 1 to opcode 0x10, 2 to 0x16 and 12 to 0x39; any other type queues a packet
	 * whose opcode is 0. Byte 1 is the day index, cut to one byte.
	 */
	int getDataByDay(int dataType, int day) {
		if(!checkServiceReady("getDataByDay2")) {
			return statusResult;
		}
		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		if (dataType == 1) {
			bytes[0] = 0x10;
		} else if (dataType == 2) {
			bytes[0] = 0x16;
		} else if (dataType == 12) {
			bytes[0] = 0x39;
		}
		bytes[1] = (byte) day;
		enqueueCmd(bytes);
		return statusResult;
	}

	/**
	 * One 0x22 packet per weather entry with its list index in byte 1: a four-byte timestamp, then
	 * the first two ByteConverter bytes each for daytime and evening weather, PM2.5 and AQI, and
	 * single bytes for lowest, highest and current temperature, air quality and UV. A null entry,
	 * or one whose getter throws part way, is still queued, all zero or partly filled.
	 */
	final int sendWeather() {
		if(!checkServiceReady("sendWeather2")) {
			return statusResult;
		}
		int size = 20;
		for (int i = 0; i < weatherList.size(); i++) {
			Weather weather = weatherList.get(i);
			byte[] bytes = new byte[size];
			for(int j=0;j<size;j++) {
				bytes[j] =0;
			}
			if (weather != null) {
				try {
					bytes[0] = (byte) 0x22;
					bytes[1] = (byte) i;
					byte[] times = ByteConverter.toBytes(weather.getTimestamp());
					bytes[2] = times[0];
					bytes[3] = times[1];
					bytes[4] = times[2];
					bytes[5] = times[3];

					times = ByteConverter.toBytes(weather.getDaytimeWeather());
					bytes[6] = times[0];
					bytes[7] = times[1];
					times = ByteConverter.toBytes(weather.getEveningweather());
					bytes[8] = times[0];
					bytes[9] = times[1];
					bytes[10] = (byte) weather.getLowestT();
					bytes[11] = (byte) weather.getHightestT();
					bytes[12] = (byte) weather.getAirQuality();
					times = ByteConverter.toBytes(weather.getPM25());
					bytes[13] = times[0];
					bytes[14] = times[1];
					bytes[15] = (byte) weather.getUV();
					times = ByteConverter.toBytes(weather.getAQI());
					bytes[16] = times[0];
					bytes[17] = times[1];
					bytes[18] = (byte) weather.getCurT();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			enqueueCmd(bytes);
		}
		return statusResult;
	}

	/**
	 * Opcode 0x05 with 1 or 0; the 05 or 85 reply reports the outcome.
	 */
	int setAntiLost(boolean enable) {
		if(!checkServiceReady("setIdleTime")) {
			return statusResult;
		}
		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		bytes[0] = 0x05;
		bytes[1] = (byte) (enable ? 1 : 0);

		enqueueCmd(bytes);
		return statusResult;
	}

	/**
	 * Opcode 0x1B: light and vibrate flags in bytes 1 and 2, bytes 3 and 4 left zero, then the
	 * quiet flag and the quiet period as start hour, start minute, end hour and end minute, all
	 * taken from the last setOption.
	 */
	final int setDeviceInfo() {
		if(!checkServiceReady("setDeviceInfo2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] = 0x1B;
        bytes[1] = (byte)(enableLight?1:0);
        bytes[2] = (byte)(enableVibrate?1:0);
        bytes[5] = (byte)(enableQuiet?1:0);
        bytes[6] = (byte)startHour;
        bytes[7] = (byte)startMin;
        bytes[8] = (byte)endHour;
        bytes[9] = (byte)endMin;

		enqueueCmd(bytes);
		return statusResult;
    }

	/**
	 * Opcode 0x1D with the format code in byte 1; the 1D and 9D replies report the outcome.
	 */
	int setHourFormat(int format) {
		if(!checkServiceReady("setHourFormat2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] = (byte) 0x1D;
        bytes[1] = (byte) format;

        enqueueCmd(bytes);
        
    	return statusResult;
    }

	/**
	 * Opcode 0x23 with 1 or 0; the band's 24 packets then carry live heart, pressure and oxygen
	 * values.
	 */
	int setBloodPressureMode(boolean enable) {
		if(!checkServiceReady("setIdleTime")) {
			return statusResult;
		}
		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		bytes[0] = 0x23;
		bytes[1] = (byte)(enable?1:0);

		enqueueCmd(bytes);
		return statusResult;
	}

	/**
	 * Opcode 0x25 with a day index; the answer comes as 25 packets of six one-minute entries
	 * ending with the delayed type 2 callback, or A5 FF when there is nothing.
	 */
	int getMultipleSportData(int day) {
		if(!checkServiceReady("getMultipleSportDataByDay")) {
			return statusResult;
		}
		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		bytes[0] = 0x25;
		bytes[1] = (byte) day;

		enqueueCmd(bytes);
		return statusResult;
	}

    /**
     * Opcode 0x20 with no data; the reply's bytes 1 to 4 come back as a flag array.
     */
    final int getBandFunction() {
		if(!checkServiceReady("getBandFunction20")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x20;

		enqueueCmd(bytes);

    	return statusResult;
    }

	/**
	 * Sends the tag built as language, hyphen, country, e.g. "en-US" in bytes 1 to 5 after opcode
	 * 0x21. Up to 19 UTF-8 bytes fit whole; a longer tag is cut to 18. An empty country leaves a
	 * trailing hyphen, as in "en-".
	 */
	final int setLanguage() {
		Locale locale = getResources().getConfiguration().locale;
		String strLanguage = locale.getLanguage();
		String country = locale.getCountry();
		strLanguage = strLanguage + "-" + country;
		Log.i(TAG, "setLanguage2 " + strLanguage);
		if(!checkServiceReady("setLanguage2")) {
			return statusResult;
		}

		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		try {
			byte[] info = strLanguage.getBytes("UTF-8");
			bytes[0] = 0x21;
			int len = 18;
			if (info.length <= 19) {
				len = info.length;
			}
			System.arraycopy(info, 0, bytes, 1, len);
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		enqueueCmd(bytes);

		return statusResult;
    }

	/**
	 * Opcode 0x37 with 1 or 0; the 37 reply echoes the mode from byte 1.
	 */
	final int setTemperatureMode(boolean enable) {
		if(!checkServiceReady("setTemperatureMode2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x37;
		if(enable) {
			bytes[1] =0x01;
		}else {
			bytes[1] =0x00;
		}
        
    	enqueueCmd(bytes);
    	return statusResult;
    }

	private Runnable dataEndRunnable, temperatureEndRunnable;

	/**
	 * Debounces the end of a by-day transfer: the pending runnable is removed and a new one posted
	 * 2,000 ms later, so only the last packet's runs. Type is the opcode minus 0x0F and time that
	 * packet's time in UTC seconds. With enable false the previous one is only cancelled.
	 */
	private void scheduleDataEndCallback(final String bytes[], boolean enable) {
		if (dataEndRunnable != null) {
			callbackHandler.removeCallbacks(dataEndRunnable);
		}
		dataEndRunnable = new Runnable() {
			public void run() {
				if(BluetoothLeService.this.callback != null) {
					try {
						int type = Integer.parseInt(bytes[0], 16) - 0x0F;
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						callback.onGetDataByDayEnd(type, time);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		if (enable) {
			callbackHandler.postDelayed(dataEndRunnable, callbackDelay);
		}
	}

	/**
	 * Same debounce for temperature history, always reporting type 12 with the last packet's time.
	 */
	private void scheduleTemperatureEndCallback(final String bytes[], boolean enable) {
		if (temperatureEndRunnable != null) {
			callbackHandler.removeCallbacks(temperatureEndRunnable);
		}
		temperatureEndRunnable = new Runnable() {
			public void run() {
				if(BluetoothLeService.this.callback != null) {
					int type = 12;
					try {
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						callback.onGetDataByDayEnd(type, time);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		if (enable) {
			callbackHandler.postDelayed(temperatureEndRunnable, callbackDelay);
		}
	}

	private Runnable sportDataRunnable;

	/**
	 * Same debounce for multi-sport data: after the last packet it reports type 2 once, with the
	 * time and the first two-byte entry of that packet decoded as in the 25 handler.
	 */
	private void scheduleSportDataCallback(final String bytes[], boolean enable) {
		if (sportDataRunnable != null) {
			callbackHandler.removeCallbacks(sportDataRunnable);
		}
		sportDataRunnable = new Runnable() {
			public void run() {
				if(BluetoothLeService.this.callback != null) {
					try {
						long time = (Integer.parseInt(bytes[4] + bytes[3] + bytes[2] + bytes[1], 16) - timeZoneOffset / 1000);
						SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String time1 = Format.format(new Date(time*1000L + 0));
						int high = Integer.parseInt(bytes[5], 16);
						int low = Integer.parseInt(bytes[6], 16);
						int heart = high & 0xF;
						int bloodPressure = (high >> 4) + (low << 4);
						callback.onGetMultipleSportData(2, time1, heart, bloodPressure);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		if (enable) {
			callbackHandler.postDelayed(sportDataRunnable, callbackDelay);
		}
	}

    /**
     * Set-up order matters: the command thread starts first but idles until discovery, handlers
     * come before reconnectDevice because connect calls post on timeoutHandler, the receiver is
     * registered before any GATT broadcast can arrive, and scanHandler exists before a scan can be
     * opened.
     */
    @Override
    public void onCreate() {
        super.onCreate();    
        Logger.info(TAG, "onCreate 1.1.9");
		LeServiceConstants.setPackageName(getPackageName());
		Preferences.init(this);
		if (processCmdThread == null) {
            processCmdThread = new Thread(processCmdRunnable);
            processCmdThread.start();
        }
		setConnectState(BluetoothProfile.STATE_DISCONNECTED,false);
		initHandlers();
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, buildIntentFilter());
		}
        scanHandler = new Handler();
        // Reads the saved device address, empty by default, and tries an autoConnect reconnect at
        // once; an empty address makes connectDeviceAuto return false, so no connection starts.
        deviceAddress= (String) Preferences.get("DEVICE_ADDRESS", "");
		reconnectDevice(true);

		if(Build.VERSION.SDK_INT >= 21) {
	    	initCallbacks();
	    }
    }

	protected String vendorId, appId, appSecret;

	/**
	 * Opcode 0x1E followed by up to 19 bytes of the given code; longer input is cut, shorter input
	 * leaves zeros.
	 */
	int setDeviceCode(byte[] bytes) {
		if(!checkServiceReady("setDeviceCode0")) {
    		return statusResult;
    	}
        byte[] code = new byte[20];
		code[0] = 0x1E;
		for (int i = 0; i < bytes.length; i++) {
			if (i >= 19) break;
			code[i + 1] = bytes[i];
		}

		enqueueCmd(code);
		return statusResult;
	}

	/**
	 * Opcode 0x1F with no data; the 1F reply returns 18 bytes and 9F returns 18 zero bytes.
	 */
	final int getDeviceCode() {
		if(!checkServiceReady("getDeviceCode0")) {
    		return statusResult;
    	}
        byte[] code = new byte[20];
        code[0] = 0x1F;

		enqueueCmd(code);
		return statusResult;
	}

	/**
	 * Opcode 0x31: the sport value as four bytes from ByteConverter, then breath, sleep, timer,
	 * repeat, start and end, one byte each.
	 */
	int setReminder(int sport, int breath, int sleep, int timer, int repeat, int startMin, int endMin) {
		if(!checkServiceReady("setReminder0")) {
    		return statusResult;
    	}
        byte[] bytes = new byte[20];
        byte[] times =ByteConverter.toBytes(sport);
        bytes[0] = 0x31;
		bytes[1] = times[0];
		bytes[2] = times[1];
		bytes[3] = times[2];
		bytes[4] = times[3];
		bytes[5] = (byte) breath;
		bytes[6] = (byte) sleep;
		bytes[7] = (byte) timer;
		bytes[8] = (byte) repeat;
		bytes[9] = (byte) startMin;
		bytes[10] = (byte) endMin;

		enqueueCmd(bytes);
		return statusResult;
	}

	/**
	 * Opcode 0x32 with the index in byte 1 and up to 18 bytes of the text, in the platform default
	 * charset, from byte 2.
	 */
	int setReminderText(int index, String reminder) {
    	if(!checkServiceReady("setReminderText0")) {
    		return statusResult;
    	}
    	byte[] code = new byte[20];
    	code[0] = 0x32;
    	code[1] = (byte)index;
    	byte[] bytes = reminder.getBytes();
    	for (int i = 0; i < bytes.length; i++) {
			if (i >= 18) break;
			code[i + 2] = bytes[i];
		}

    	enqueueCmd(code);
    	return statusResult;
	}

	/**
	 * Opcode 0x33 with the first two ByteConverter bytes of each value: sbp in bytes 1 and 2, dbp
	 * in bytes 3 and 4.
	 */
	int setBPAdjust(int sbp, int dbp) {
    	if(!checkServiceReady("setBPAdjust0")) {
    		return statusResult;
    	}
    	byte[] code = new byte[20];
    	code[0] = 0x33;
    	byte[] bytes = ByteConverter.toBytes(sbp);
    	code[1] = bytes[0];
    	code[2] = bytes[1];
    	bytes = ByteConverter.toBytes(dbp);
    	code[3] = bytes[0];
    	code[4] = bytes[1];

    	enqueueCmd(code);
    	return statusResult;
	}

	/**
	 * Queues an all-zero 0x3a packet; it is called only when the band sends 3a.
	 */
	private int sendSettingsSync() {
		int size = 20;
		byte[] bytes = new byte[size];
		for(int i=0;i<size;i++) {
			bytes[i] =0;
		}
		bytes[0] = 0x3a;

		enqueueCmd(bytes);
		return statusResult;
	}
	
    /**
     * Runs once per sync on its own thread. When the start point is under two minutes old it
     * pauses 3,000 ms and ends the sync without a request; otherwise it queues one 0xA3 0x11
     * request carrying the start point in band seconds and a checksum byte.
     */
    private Runnable syncHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            try{
				Logger.debug(TAG, "sync_history_data_runnable_once");
                Calendar calendar = Calendar.getInstance();
                long currTime = calendar.getTimeInMillis();
                long sumHour = (currTime - BluetoothLeService.this.nSyncHistoryTime) / (1000 * 60 * 60);
                long sumMinute = (currTime - BluetoothLeService.this.nSyncHistoryTime) / (60 * 1000);
				Logger.info(TAG, "time expired hours: " + String.valueOf(sumHour));
				Logger.info(TAG, "time expired minutes: " + String.valueOf(sumMinute));
                SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                if(sumMinute <=1) {
                    String time = Format.format(new Date(BluetoothLeService.this.nSyncHistoryTime));
                    SystemClock.sleep(3000);
					Logger.info(TAG, "writeCharacteristic : no newer data to sync at " + time);
                    syncHistoryData(false);                
                    return;
                }
            	calendar.setTimeInMillis(nSyncHistoryTime);
				Logger.verbose(TAG, Format.format(calendar.getTime()));
                byte[] bytes = new byte[20];
                bytes[0] =(byte) 0xA3;
                bytes[1] = 0x11;
                // Also replaces timeZoneOffset, using the offset at the start point, so replies
                // during the sync are converted with it.
                timeZoneOffset = getTimeZoneOffset(calendar.getTimeInMillis());
                int last= (int)((calendar.getTimeInMillis()+timeZoneOffset)/1000);
				Logger.debug(TAG, "last: "+last);
                byte[] times = ByteConverter.toBytes(last);
                // The four time bytes are placed in the reverse of the order setDeviceTime uses.
                bytes[2] = times[3];
                bytes[3] = times[2];
                bytes[4] = times[1];
                bytes[5] = times[0];
                // Fills the final byte, index 19, with the checksum over bytes 0 to 18.
                bytes = appendChecksum(bytes, bytes.length);
                enqueueCmd(bytes);
            }catch (Exception e) {                
                e.printStackTrace();

				Logger.error(TAG, "sync_history_data_runnable: excption");
            }
        }
    };

    /**
     * Loops every 2,000 ms: once a disconnect or close has been flagged for more than 2,000 ms, it
     * clears the flag and reports the current connectState to the client again.
     */
    Runnable stateCheckRunnable = new Runnable() {
        private boolean runThread = true;
        @Override
        public void run() {
            while (runThread) {
				Logger.info(TAG, "process_state_changing_runnable: running");
                try {
                	long occuredTime = System.currentTimeMillis();
                    if (stateChanging && occuredTime - BluetoothLeService.this.stateChangingTime > 2000) {
						BluetoothLeService.this.stateChangingTime = occuredTime;
                        stateChanging =false;
                        
						Logger.info(TAG, "process_state_changing_runnable timeout.");
                        setConnectState(BluetoothLeService.connectState, false);
                    }
                    SystemClock.sleep(2000);
                }catch(Exception e) {
                    e.printStackTrace();
					Logger.error(TAG, "process_state_changing_runnable: exception");
                }
            }
        }
    };

    // the last byte holds the sum of all preceding bytes
    private byte[] appendChecksum(byte[] bytes,int size) {
        // Bytes are added as signed values but only the low eight bits are kept, which equals the
        // unsigned sum modulo 256. Example: A3 (−93) and 11 (17) with zeros give −76, stored as
        // 0xB4, the same as 0xA3 + 0x11.
        int crc =0;
        int crcCount = size-1;
        for(int i =0;i< crcCount;i++) {
            crc += bytes[i];    
        }
        bytes[crcCount] = (byte) crc;
        return bytes;
    }

    /**
     * Shutdown order: silence mode is set and history sync flagged off first, then the GATT is
     * closed, reconnects, scans and timers are cancelled, the command loop is stopped, and the
     * receiver is unregistered before the service goes away.
     */
    @Override
    public void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		syncingHistory = false;
	    silenceMode = true;
	    Logger.info(TAG, "user disconnect device.");
	    closeGatt();
	    userDisconnected = true;
	    Logger.info(TAG, "enter silence mode " + silenceMode + " userDisconnected " + userDisconnected);
		if(mainHandler!=null) {
			mainHandler.removeCallbacks(reconnectRunnable);
		}
		if (scanHandler != null) {
			scanHandler.removeCallbacks(scanRestartRunnable);
			scanHandler.removeCallbacks(scanTimeoutRunnable);
		}
	    this.stopReconnect();
	    resetDiscovery();
		bRunning = false;
		if (processCmdThread != null) {
			processCmdThread.interrupt();
			processCmdThread = null;
		}
		Logger.error(TAG, "Ble Service-onDestroy");
	    unregisterReceiver(receiver);
		stopForeground(true);
        super.onDestroy();
		// If the state still counts as connected after all this, the whole process is killed.
		if (isConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
			Logger.error(TAG, "killProcess");
        }
    }
    
    /**
     * Handles this service's GATT broadcasts and the system events on the main thread, one
     * broadcast at a time; connection, discovery and parsing state all change here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(LeServiceConstants.actionGattConnected.equals(action)) {
            	stopReconnect();
            }else if (LeServiceConstants.actionGattDisconnected.equals(action)) {
				onGattDisconnected();
            }else if(LeServiceConstants.actionGattServicesDiscovered.equals(action)) {
				Logger.debug(TAG, "services discovered");
            	// Every discovery clears the queue and restarts the timer, so packets queued
            	// before the link came up are not sent.
            	resetCmdState(true);
            	tsLastCmdTime = System.currentTimeMillis();
				boolean containsUsefulCharacteristic = checkGattServices(BluetoothLeService.this.getGattServices());
				// Notifications are set up only once per connection: servicesDiscovered stays true
				// until reconnectDevice clears it, and the command loop starts sending as soon as
				// it turns true.
				if (containsUsefulCharacteristic && !servicesDiscovered) {
					Logger.info(TAG, "services discovered find useful charactistic.");
					BluetoothLeService.this.resetDiscovery();
					try {
						// The 500 ms pause blocks the main thread before notifications are
						// enabled.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					servicesDiscovered = true;
					nRetry = 0;
					initCharacteristics();
              	}
            	// CONNECTED is reported and authentication started after every discovery, even
            	// when the read and write characteristics were not found.
            	setConnectState(BluetoothProfile.STATE_CONNECTED,false);
				authDevice(deviceName, deviceAddress);
            }else if(LeServiceConstants.actionGattServicesDiscoveredError.equals(action)) {
				Logger.debug(TAG, "restart bluetooth adapter.");
            }else if(LeServiceConstants.actionDataAvailable.equals(action)) {
				parseReceivedData(intent.getStringExtra(LeServiceConstants.extraData));
            }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// On adapter off the link is dropped and all GATT objects are forgotten; on
				// adapter on a direct reconnect to the saved address starts.
				Logger.debug(TAG, "ACTION_BLE_STATE_CHANGE " + mBluetoothAdapter.getState());
				switch (mBluetoothAdapter.getState()) {
					case BluetoothAdapter.STATE_OFF:
            			disconnect();
            			closeGatt();
       					gattConnections.clear();
            			break;
            		case BluetoothAdapter.STATE_ON:
            			reconnectDevice(false);
            			break;
            		default:
            			break;
            		}
            }else if(action.equals("ProgressUpdate")) {
                try {
					if (intent.hasExtra("error")) {
						// An error extra ends the OTA progress and resets it; NO_ERROR_CODE there
						// means success and triggers a direct reconnect. Otherwise a progress
						// value is passed on only when it differs from the last one.
						int err = intent.getIntExtra("error", OtaManager.NO_ERROR_CODE);
						callback.onGetOtaUpdate(OtaManager.PROGRESS_ERROR, err);
						otaProgress = 0;
						if (err == OtaManager.NO_ERROR_CODE) {
							reconnectDevice(false);
						}
					} else {
						int progress = intent.getIntExtra("progress", 0);
						if (progress != otaProgress) {
							callback.onGetOtaUpdate(OtaManager.PROGRESS_UPDATE, progress);
							otaProgress = progress;
						}
					}
                }catch(RemoteException ex) {
                    ex.printStackTrace();
                }
            }else if(action.equals("android.intent.action.SCREEN_ON")) {
            	Logger.debug(TAG, "ACTION_SCREEN_ON");
            }else if(action.equals("android.intent.action.SCREEN_OFF")) {
            	Logger.debug(TAG, "ACTION_SCREEN_OFF");
            }
        }
    };

	/**
	 * Last OTA progress passed to the client, so repeated equal values are not sent again.
	 */
	private int otaProgress = 0;

	/**
	 * Notifications sent so far, used only to number new ones; generateNotifyId empties it when it
	 * reaches 9,999 entries.
	 */
	private ArrayList<NotifyMessage> notifyQueue = new ArrayList<>();

	/**
	 * Packet count of the notification being sent; the 12 acknowledgement carrying this position
	 * reports success.
	 */
	private int notifyPacketCount;

	private String lastNFId = "";

	/**
	 * Splits one phone notification into 0x12 packets: packet 1 has type and message id, packet 2
	 * the title (up to 17 bytes), then the content in 17-byte slices. Each packet carries the
	 * total count and its 1-based position. A non-empty id equal to the last one is refused; empty
	 * or null ids never are. A null content throws.
	 */
	final boolean notifyMessage(String nfId, int type, String title, String content) {
		if(nfId != null && nfId.length() > 0 && nfId.equals(lastNFId)) {
			Logger.error(TAG, "same nl_id , id:"+lastNFId + " , nl_id \uff1a"+nfId+",type:"+type+",title:"+title+" , content :"+content);
			return false;
		}
		Logger.error(TAG, "not same nl_id , id:"+lastNFId + " , nl_id \uff1a"+nfId+",type:"+type+",title:"+title+" , content :"+content);
		lastNFId = nfId;
		byte[] bytes = content.getBytes();
		int size = bytes.length;
		notifyPacketCount = 2;
		// The count is 2 plus the number of 17-byte content slices, with at least one slice.
		// Examples: 0 bytes give 3 packets with an empty third, 34 bytes give 2 + 2 = 4, and 40
		// bytes give 2 + 3 = 5.
		if (size % 17 == 0) {
			if (size == 0) notifyPacketCount ++;
			else if (size / 17 <= 4) notifyPacketCount += size / 17;
			else notifyPacketCount += (size / 17);
		} else {
			if (size / 17 + 1 <= 4) notifyPacketCount += size / 17 + 1;
			else notifyPacketCount += (size / 17 + 1);
		}

		String messageId = generateNotifyId();
		NotifyMessage notifyDto = new NotifyMessage(messageId, type, 0, title, title, content);
		notifyQueue.add(notifyDto);
		bytes = content.getBytes();
		for (int i = 1; i <= notifyPacketCount; i++) {
			byte[] data = new byte[20];
			int len = data.length;
			for (int j = 0; j < len; j++) {
				data[j] = 0;
			}
			data[0] = 18;
			data[1] = (byte)notifyPacketCount;
			data[2] = (byte)i;
			if (i == 1) {
				data[3] = (byte) 0;
				data[4] = (byte)type;
				byte[] lastBytes = messageId.getBytes();
				// The four-digit id, e.g. "0007", fills bytes 5 to 8 as ASCII.
				System.arraycopy(lastBytes,0,data, 5, lastBytes.length);
			} else if (i == 2) {
				byte[] lastBytes = title.getBytes();
				if (lastBytes.length > 17) {
					System.arraycopy(lastBytes,0,data, 3, 17);
				} else {
					System.arraycopy(lastBytes,0,data, 3, lastBytes.length);
				}
			} else {
				if (size != 0) {
					int index = 0;
					// Packet i carries content from byte (i − 3) × 17, up to 17 bytes. Example
					// with 40 bytes: packet 3 takes 0–16, packet 4 17–33, and packet 5 has remain
					// 6 and takes 34–39.
					int remain = size - (i - 3) * 17;
					if (remain > 17) {
						index = (i - 3) * 17 + 17;
					} else {
						index = (i - 3) * 17 + remain;
					}
					System.arraycopy(bytes,(i - 3) * 17,data, 3, index - (i - 3) * 17);
				}
			}
			enqueueCmd(data);
		}
		return true;
	}

	/**
	 * Numbers notifications from "0000" upward by adding one to the last queued id; once the queue
	 * holds 9,999 entries it is emptied and numbering restarts at "0000".
	 */
	private String generateNotifyId() {

		int messageId = 0;
		if (notifyQueue.size() == 0) {
			messageId = 0;
		} else if (notifyQueue.size() < 9999) {
			messageId = Integer.valueOf(notifyQueue.get(notifyQueue.size() - 1).getId()) + 1;
		} else {
			notifyQueue.remove(0);
			notifyQueue.clear();
			messageId = 0;
		}
		return String.format(Locale.ENGLISH, "%1$04d", messageId);
	}

	/**
	 * Disconnect path for both real link loss and connect timeouts. It empties the queue, reports
	 * DISCONNECTED, flags the change for stateCheckRunnable and drops the link. Then it either
	 * reconnects the same GATT after 2,000 ms when disconnectReason is 129, or, under sessionMode
	 * 1, with auto reconnect off or during sync, posts a reconnect 2,000 ms later on the main
	 * handler, replacing any pending one.
	 */
	private void onGattDisconnected() {
		Logger.info(TAG, "ACTION_GATT_DISCONNECTED");
		resetCmdState(true);
		setConnectState(BluetoothProfile.STATE_DISCONNECTED, true);
		stateChangingTime = System.currentTimeMillis();
		stateChanging = true;
		resetDiscovery();
		Logger.info(TAG, "disconnected");
		disconnect();
		if (disconnectReason == 129) {
			Logger.debug(TAG, "----" + disconnectReason + "----");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mGatt.connect();
		}else if (sessionMode ==1||!autoReconnect||syncingHistory) {
			if (mainHandler != null) {
				mainHandler.removeCallbacks(reconnectRunnable);
			}
			reconnectRunnable = new Runnable() {
				public void run() {
					Logger.info(TAG, "reconnectDeviceRunnable");
					reconnectDevice(!silentReconnect);
				}
			};
			mainHandler.postDelayed(reconnectRunnable, 2000);
		}
		disconnectReason = 0;
	}

	/**
	 * Reports the connected band to a remote HTTP endpoint with the device address, name, vendor
	 * id and phone details, then tells the client: a non-200 HTTP code is passed on as it is,
	 * while a 200 reply goes through handleAuthResponse and statusCode is passed on.
	 */
	private void authDevice(String deviceName, String deviceId) {
		String url = "http://api.vendor.example:8081/gear-center";
		JSONObject postParams = new JSONObject();
		try {
			postParams.put("action_cmd", "gear_auth");
			postParams.put("seq_id", String.valueOf(System.currentTimeMillis()));
			postParams.put("version", DeviceUtils.getVersion());
			JSONObject body = new JSONObject();
			body.put("tid", "");
			body.put("mac_id", deviceId);
			// The device name is percent-encoded by Uri.encode before it goes into the JSON body.
			body.put("device_name", Uri.encode(deviceName));
			body.put("vid", vendorId);
			body.put("phone_id", DeviceUtils.getPhoneId(this));
			body.put("phone_name", DeviceUtils.getPhoneName());
			body.put("phone_os", DeviceUtils.getPhoneOs(this));
			postParams.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.debug(TAG, "gear_auth url " + url);
		Logger.debug(TAG, "gear_auth req " + postParams.toString());
		// A 200 reply whose body is not valid JSON throws JSONException, which is printed, and the
		// client is not told.
		HttpJsonClient.post(url, postParams, (code, result) -> {
			Logger.debug(TAG, "gear_auth " + code + " " + result);
			try {
				if (code != 200) {
					if(BluetoothLeService.this.callback!=null) {
						callback.onAuthDeviceResult(code);
					}
					return;
				}
				JSONObject response = new JSONObject(result);
				handleAuthResponse(response);
				if(BluetoothLeService.this.callback!=null) {
					callback.onAuthDeviceResult(statusCode);
				}
			}catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Client-requested teardown: the same state reset as onGattDisconnected, but the GATT is
	 * closed and released and no reconnect is scheduled.
	 */
	final void closeConnection() {
    	Logger.info(TAG, "closeConnection");
		resetCmdState(true);
		setConnectState(BluetoothProfile.STATE_DISCONNECTED, true);
		stateChangingTime = System.currentTimeMillis();
		stateChanging = true;
		resetDiscovery();
		Logger.info(TAG, "close");
		closeGatt();
		disconnectReason = 0;
    }

	/**
	 * A body with a non-zero integer auth_flag closes and releases the GATT; a missing or zero
	 * flag keeps the link. A missing body is only printed.
	 */
	private void handleAuthResponse(JSONObject jsonObject) {
		boolean result = false;
		try {
			if (jsonObject.getJSONObject("body").has("auth_flag")) {
					if (((Integer) jsonObject.getJSONObject("body").get("auth_flag")) != 0) {
						result = true;
					}
			}
			if (result) {
				closeGatt();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Each bind gets a new RemoteServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(TAG, "onBind");
        return new RemoteServiceBinder(this);
	}

	/**
	 * Handler for the delayed end-of-transfer callbacks; created with the service, so it uses the
	 * looper of the thread that constructed it.
	 */
	private Handler callbackHandler = new Handler();

	/**
	 * Quiet time in ms after the last history packet before its end callback fires.
	 */
	private int callbackDelay = 2000;
    
    /**
     * Header and trailer values of the heart detail transfer, compared when a data page arrives;
     * -1 until the first AA and F0 packets.
     */
    private int end = -1, start = -1, lentimes = -1;

	/**
	 * Opcode 0x19: interval, start, end and cycle count, the enable flag, then the point and
	 * section values. A section not below the point is lowered to point − 1, so 12 with point 10
	 * becomes 9; a point of 1 or less in that case resets both to 15 and 2.
	 */
	int setAutoHeartMode(boolean enable, int interval, int start, int end, int cycleTimes, int hrPoint, int hrSection) {
		if(!checkServiceReady("setAutoHeartMode2")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] =0x19;
        bytes[1] =(byte)interval;
        bytes[2] =(byte)start;
        bytes[3] =(byte)end;
        bytes[4] =(byte)cycleTimes;
        if(enable) {
            bytes[5] =0x01;
        }else {
            bytes[5] =0x00;
        }
        if (hrSection >= hrPoint) {
			if (hrPoint > 1) {
				hrSection = hrPoint - 1;
			} else {
				hrPoint = 15;
				hrSection = 2;
			}
		}
        bytes[6] =(byte)hrPoint;
        bytes[7] =(byte)hrSection;

		enqueueCmd(bytes);
		return statusResult;
    }

	boolean useCustomUuids = false;

	/**
	 * Stores the custom UUID lists for discovery; they take effect only when checkGattServices and
	 * initCharacteristics run again after the next connection.
	 */
	int setUuids(String[] notifyUuids, String[] extraUuids, boolean useCustomUuids) {
		Logger.info(TAG, "setUuid0 " + useCustomUuids);
		this.notifyUuids = notifyUuids;
		this.extraUuids = extraUuids;
		this.useCustomUuids = useCustomUuids;
		return statusCode;
    }

	/**
	 * Opcode 0x1A followed by the four bytes ByteConverter gives for the step goal.
	 */
	int setGoalStep(int step) {
		if(!checkServiceReady("setGoal")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        byte[] times = ByteConverter.toBytes(step);
        bytes[0] = 0x1A;
        bytes[1] = times[0];
        bytes[2] = times[1];
        bytes[3] = times[2];
        bytes[4] = times[3];

		enqueueCmd(bytes);

    	return statusResult;
    }
    
    /**
     * Opcode 38 (0x26), answered by 26 or A6: the enable flag, then maximum and minimum heart
     * rate, one byte each.
     */
    int setHeartRateArea(boolean enable, int max, int min) {
		if(!checkServiceReady("setHeartRateArea")) {
    		return statusResult;
    	}
        int size = 20;
        byte[] bytes = new byte[size];
        for(int i=0;i<size;i++) {
            bytes[i] =0;
        }
        bytes[0] = 38;
        bytes[1] = (byte) (enable?1:0);
        bytes[2] = (byte) max;
        bytes[3] = (byte) min;

		enqueueCmd(bytes);
		return statusResult;
    }

	/**
	 * Logging wrappers that pass straight through to Logger.
	 */
	final void debugSafe(String tag, String msg) {
		Logger.debug(tag, msg);
	}

	final void infoSafe(String tag, String msg) {
		Logger.info(tag, msg);
	}

	final void warnSafe(String tag, String msg) {
		Logger.warn(tag, msg);
	}

	final void errorSafe(String tag, String msg) {
		Logger.error(tag, msg);
	}

	/*
	 * Commands that only RemoteServiceBinder sends; the band does not answer them. Their opcodes:
	 * 0x40 get dial, 0x41 dial state, 0x42 wallpaper state, 0x43 edit custom dial, 0x44 get custom
	 * dial, 0x45 phone call state, 0x46 female reminder, 0x47 contact CRC, 0x48 contact, 0x49 app
	 * id, 0x4A phone MAC, 0x4B phone volume, 0x4C bound info, 0x4D e-card CRC, 0x4E e-card, 0x4F SMS
	 * reply CRC, 0x50 SMS reply, 0x51 SMS reply sent (clear).
	 */
	private int sendCommand(String methodName, int... values) {
		// Values fill the packet from index 0, so the first one is the opcode; each is cut to its
		// low eight bits and the rest stays zero. More than 20 values throw
		// ArrayIndexOutOfBoundsException.
		if(!checkServiceReady(methodName)) {
			return statusResult;
		}
		byte[] bytes = new byte[20];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		enqueueCmd(bytes);
		return statusResult;
	}

	// opcode, then up to 19 bytes of the text
	private int sendText(String methodName, int opcode, String text) {
		if(!checkServiceReady(methodName)) {
			return statusResult;
		}
		// Same as textPacket with no id: the UTF-8 text is cut at 19 bytes, even inside a
		// character, and a null text throws.
		enqueueCmd(textPacket(opcode, -1, text));
		return statusResult;
	}

	// opcode, the item id when there is one, then the text cut to the packet
	private byte[] textPacket(int opcode, int id, String text) {
		// Example: opcode 0x48, id 3 and "123\0Ann" give 48 03 followed by the seven text bytes,
		// NUL included; with an id up to 18 text bytes fit, without one 19.
		byte[] bytes = new byte[20];
		bytes[0] = (byte) opcode;
		int at = 1;
		if (id >= 0) {
			bytes[at++] = (byte) id;
		}
		byte[] value = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(value, 0, bytes, at, Math.min(value.length, 20 - at));
		return bytes;
	}

	// one packet per item, or one packet with the CRC over all the items' packets
	private int sendItems(String methodName, int crcOpcode, List<byte[]> items) {
		if(!checkServiceReady(methodName)) {
			return statusResult;
		}
		// A negative crcOpcode sends every packet; otherwise only a summary packet goes out and
		// the items themselves are not sent.
		if (crcOpcode < 0) {
			for (byte[] item : items) {
				enqueueCmd(item);
			}
			return statusResult;
		}
		// Every item's 20 bytes are flattened in order as unsigned values, e.g. two items give 40
		// values, and the CRC runs over all of them. Byte 1 holds the item count cut to one byte,
		// so 256 items read as 0.
		long[] all = new long[items.size() * 20];
		for (int i = 0; i < all.length; i++) {
			all[i] = items.get(i / 20)[i % 20] & 0xFF;
		}
		byte[] bytes = new byte[20];
		bytes[0] = (byte) crcOpcode;
		bytes[1] = (byte) items.size();
		// The CRC is cut to an int and its four ByteConverter bytes fill bytes 2 to 5.
		System.arraycopy(ByteConverter.toBytes((int) Crc.calculate(1247391573L, all)), 0, bytes, 2, 4);
		enqueueCmd(bytes);
		return statusResult;
	}

	final int getDeviceDial() {
		return sendCommand("getDeviceDial", 0x40);
	}

	final int setDeviceDialState(int index) {
		return sendCommand("setDeviceDialState", 0x41, index);
	}

	final int setDeviceWallpaperState(int index) {
		return sendCommand("setDeviceWallpaperState", 0x42, index);
	}

	final int editDeviceDialCustom(int index, int page, int color, int position) {
		byte[] rgb = ByteConverter.toBytes(color);
		// The colour int is split into four bytes by ByteConverter and sent between page and
		// position.
		return sendCommand("editDeviceDialCustom", 0x43, index, page, rgb[0], rgb[1], rgb[2], rgb[3], position);
	}

	final int getDeviceDialCustom() {
		return sendCommand("getDeviceDialCustom", 0x44);
	}

	final int sendPhoneCallState(int callState, int reserve1, int reserve2, int reserve3) {
		return sendCommand("sendPhoneCallState", 0x45, callState, reserve1, reserve2, reserve3);
	}

	final int setFemaleReminder(boolean isOpen, int cycle, int period, int reminder, int month, int day) {
		return sendCommand("setFemaleReminder", 0x46, isOpen ? 1 : 0, cycle, period, reminder, month, day);
	}

	final int setContactCrc(String value) {
		return sendText("setContactCrc", 0x47, value);
	}

	final int setContactInfo(ContactInfo contactInfo) {
		List<byte[]> items = new ArrayList<>();
		for (ContactInfoItem item : contactInfo.getItemsContact()) {
			// Each contact becomes one 0x48 packet: contact id, then phone number, a NUL and the
			// name, cut to fit 18 bytes.
			items.add(textPacket(0x48, item.getContactId(), item.getPhoneNum() + "\0" + item.getContactName()));
		}
		return sendItems("setContactInfo", -1, items);
	}

	final int setAppId(String packageName) {
		return sendText("setAppId", 0x49, packageName);
	}

	final int setPhoneMac(String mac) {
		// Each colon-separated part is read as hex, e.g. "AA:BB:CC:DD:EE:FF" sends 4A AA BB CC DD
		// EE FF; a part that is not hex throws NumberFormatException before anything is queued.
		String[] parts = mac.split(":");
		int[] values = new int[parts.length + 1];
		values[0] = 0x4A;
		for (int i = 0; i < parts.length; i++) {
			values[i + 1] = Integer.parseInt(parts[i], 16);
		}
		return sendCommand("setPhoneMac", values);
	}

	final int sendPhoneVolume(int reserve1, int reserve2, int reserve3, int reserve4) {
		return sendCommand("sendPhoneVolume", 0x4B, reserve1, reserve2, reserve3, reserve4);
	}

	final int setBindedInfo(int reserve1, int reserve2, int reserve3) {
		return sendCommand("setBindedInfo", 0x4C, reserve1, reserve2, reserve3);
	}

	/**
	 * One 0x4E packet per e-card: id, then name, a NUL and content, cut to 18 bytes; the same
	 * packets feed both the CRC summary and the content send.
	 */
	private List<byte[]> eCardPackets(ECardInfo eCardInfo) {
		List<byte[]> items = new ArrayList<>();
		for (ECardInfoItem item : eCardInfo.getItemsECard()) {
			items.add(textPacket(0x4E, item.getEcardId(), item.getName() + "\0" + item.getContent()));
		}
		return items;
	}

	final int setECardInfoCrc(ECardInfo eCardInfo) {
		return sendItems("setECardInfoCrc", 0x4D, eCardPackets(eCardInfo));
	}

	final int setECardInfoContent(ECardInfo eCardInfo) {
		return sendItems("setECardInfoContent", -1, eCardPackets(eCardInfo));
	}

	/**
	 * One 0x50 packet per reply text with its id; shared by the CRC and content sends in the same
	 * way as the e-card packets.
	 */
	private List<byte[]> smsRspPackets(SmsRspInfo smsRspInfo) {
		List<byte[]> items = new ArrayList<>();
		for (SmsRspInfoItem item : smsRspInfo.getItems()) {
			items.add(textPacket(0x50, item.getSmsRspId(), item.getContent()));
		}
		return items;
	}

	final int setSmsRspInfoCrc(SmsRspInfo smsRspInfo) {
		return sendItems("setSmsRspInfoCrc", 0x4F, smsRspPackets(smsRspInfo));
	}

	final int setSmsRspInfoContent(SmsRspInfo smsRspInfo) {
		return sendItems("setSmsRspInfoContent", -1, smsRspPackets(smsRspInfo));
	}

	final int clearSmsRsp(int tagID) {
		// Opcode 0x51 with the tag id cut to one byte in byte 1.
		return sendCommand("clearSmsRsp", 0x51, tagID);
	}

}
