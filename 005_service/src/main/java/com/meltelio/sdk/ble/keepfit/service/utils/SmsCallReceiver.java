/*
 * Receives SMS, phone-state and boot broadcasts and republishes SMS and call details as broadcasts
 * limited to this app. For SMS, each PDU in the extras is parsed, and one broadcast per message
 * carries its sender and body. For a phone-state intent, the application context is stored in a
 * static field and a static PhoneStateListener is registered. That listener later uses the stored
 * context to broadcast each call-state change with its number, so it can send only after a
 * phone-state broadcast has set the context. The boot intent is only logged.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SmsCallReceiver extends BroadcastReceiver {

    private static final String TAG = "ReceiverHelper";
    
    private static final String SMS_ACTION  = "android.provider.Telephony.SMS_RECEIVED";
    private static final String PHONE_STATE_ACTION  = "android.intent.action.PHONE_STATE";
    private static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    /**
     * Set only in the phone-state branch. The application context is stored instead of the
     * receiver's context so that it stays valid after onReceive returns.
     */
    private static Context context;

    public void onReceive(Context context, Intent intent) {
        
        if ( intent.getAction().equals(SMS_ACTION) ) {
            Log.e(TAG, "receive sms intent.");
            
            boolean bProcces = false;
            
            Bundle bundleSms = intent.getExtras();
            if (bundleSms != null) {
                Object[] pdus = (Object[]) bundleSms.get("pdus");
                // One entry per PDU, so a long message split into several parts yields one
                // broadcast per part, not one joined text.
                SmsMessage[] msg = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                	msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                
                for (SmsMessage currMsg : msg) {
                	String content = currMsg.getDisplayMessageBody();
                    
                    // Forward the SMS sender and text as a broadcast
                    Intent intentRecvNewSms = new Intent("WANNAFIT.NEWSMS_BROADCAST");
                    intentRecvNewSms.putExtra("number", currMsg.getDisplayOriginatingAddress());
                    intentRecvNewSms.putExtra("content", content);
                    // Limiting the intent to this package means only components of this app
                    // receive it.
                    intentRecvNewSms.setPackage(context.getPackageName());
                    context.sendBroadcast(intentRecvNewSms);
                 }
            }else{
            	//receive no sms content.
            }
        } else if ( intent.getAction().equals(PHONE_STATE_ACTION) ) {
            Log.e(TAG, "receive phone call intent.");
            SmsCallReceiver.context = context.getApplicationContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
            // Each broadcast comes to a new receiver, so the one shared listener is registered
            // again, which replaces its registration.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); 
        } else if ( intent.getAction().equals(BOOT_ACTION) ) {
            Log.e(TAG, "receive boot completed intent.");
        }
    }
    
    /**
     * Shared by every receiver instance for the life of the process, so it keeps getting
     * call-state changes after the receiver that registered it is gone.
     */
    static PhoneStateListener phoneStateListener = new PhoneStateListener(){
    	@Override 
        public void onCallStateChanged(int state, String incomingNumber) { 
            super.onCallStateChanged(state, incomingNumber); 
            switch(state){ 
                case TelephonyManager.CALL_STATE_IDLE: 
                    System.out.println("\ufffd\u04b6\ufffd"); 
                    break; 
                case TelephonyManager.CALL_STATE_OFFHOOK: 
                    System.out.println("\ufffd\ufffd\ufffd\ufffd"); 
                    break; 
                case TelephonyManager.CALL_STATE_RINGING: 
                    System.out.println("\ufffd\ufffd\ufffd\ufffd:\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+incomingNumber); 
                    // A ringing call with an empty number returns before broadcasting, so no event
                    // is sent for it. Idle and off-hook states always reach the broadcast below.
                    if(0 == incomingNumber.length() ){
                    	return;
                    }
                    break; 
            } 
            // Forward the call state and number as a broadcast
            Intent intentNewCall = new Intent("WANNAFIT.NEWCALL_BROADCAST");
            // The state is the raw TelephonyManager constant, for example CALL_STATE_RINGING, so
            // receivers compare against those values.
            intentNewCall.putExtra("state", state);
            intentNewCall.putExtra("number", incomingNumber);
            intentNewCall.setPackage(SmsCallReceiver.context.getPackageName());
            SmsCallReceiver.context.sendBroadcast(intentNewCall);
        } 
    	
    };

}
