package com.meltelio.sdk.ble.keepfit.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.meltelio.sdk.ble.keepfit.service.ApacheHttpRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Through the receiver the manifest declares, as the system would send its broadcasts. */
@RunWith(ApacheHttpRunner.class)
public class SmsCallReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A GSM SMS-DELIVER PDU from +49170123456 whose text is UCS-2. */
	private static byte[] pdu(String text) {
		// UTF_16BE gives two bytes per character, so "Call me" becomes a 14-byte body.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The last header byte carries the body length in bytes.
		byte[] head = {0x00, 0x04, 0x0b, (byte) 0x91, (byte) 0x94, 0x71, 0x10, 0x32, 0x54, (byte) 0xf6, 0x00, 0x08,
				0x42, 0x10, 0x21, 0x51, 0x30, 0x00, 0x00, (byte) body.length};
		byte[] pdu = new byte[head.length + body.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		System.arraycopy(body, 0, pdu, head.length, body.length);
		return pdu;
	}

	private List<String> sent(String action) {
		// Idle the main looper first so that queued broadcasts reach the receiver before its
		// output is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Absent extras print as "null", which is why the SMS entries start with null/.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
				.map(i -> i.getExtras().get("state") + "/" + i.getStringExtra("number") + "/" + i.getStringExtra("content"))
				.collect(Collectors.toList());
	}

	@Test
	public void smsIsForwardedOncePerMessage() {
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu("Running late"), pdu("Call me")}));
		assertEquals(List.of("null/+49170123456/Running late", "null/+49170123456/Call me"),
				sent("WANNAFIT.NEWSMS_BROADCAST"));
	}

	@Test
	public void callStatesAreForwardedButNotRingingWithoutNumber() {
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		// Android hands each broadcast to a new instance of a manifest receiver
		new SmsCallReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a registered listener, the call states below would reach nothing.
		assertNotNull(shadowOf(tm).getListener());
		// A ringing state with an empty number yields no broadcast; the expected list has only one
		// ringing entry.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// the first two are the idle state the listener hears as it is registered; each state after
		// that comes once; only ringing carries a number
		assertEquals(List.of("0/null/null", "0/null/null", "1/5550100/null", "2/null/null", "0/null/null"),
				sent("WANNAFIT.NEWCALL_BROADCAST"));
	}
}
