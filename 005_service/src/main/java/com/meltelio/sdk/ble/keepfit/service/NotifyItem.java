package com.meltelio.sdk.ble.keepfit.service;

/**
 * A notification sent to the band under its four-digit uid: its type and action, the sender
 * (title or phone number), the sender's name and the text.
 */
public class NotifyItem {
	private String uid;
	private int type;
	private int actionId;
	private String title;
	private String name;
	private String content;

	/**
	 * Nothing is validated. Strings, null included, and the uid's format are kept as given.
	 */
	public NotifyItem(String uid, int type, int actionId, String title, String name, String content) {
		this.uid = uid;
		this.type = type;
		this.actionId = actionId;
		this.title = title;
		this.name = name;
		this.content = content;
	}

	public String getUid() {
		return uid;
	}
}
