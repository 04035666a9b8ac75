/*
 * Holds one APN configuration as a mutable bean with a name, proxy host, port, type string and WAP
 * flag. Strings start empty rather than null and the port starts at zero until a setter runs.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

public class ApnSettings {
	private String apn = "";
	private String proxy = "";
	private String typeName = "";
	private int port = 0;
	private boolean wap = false;

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public boolean isWap() {
		return wap;
	}

	public void setWap(boolean isWap) {
		this.wap = isWap;
	}

	public String getType() {
		return typeName;
	}

	public void setType(String typeName) {
		this.typeName = typeName;
	}

}
