/*
 * A plain holder. Every field is a string that is stored and returned as given, so the formats and
 * codes described are kept only by the code that fills and reads it.
 */
package com.main.modify.bracelet.bean;

/**
 * A bound device: its Bluetooth address, its type ("1" buddy watch, "2" bracelet), the time of its
 * last sync ("yyyy-MM-dd HH:mm:ss", empty when never) and its battery (empty when unknown).
 */
public class DeviceInfo {
	private String mac;
	private String type;
	private String updateTime;
	private String battery;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}
}
