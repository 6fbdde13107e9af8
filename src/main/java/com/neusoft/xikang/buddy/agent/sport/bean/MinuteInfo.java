/*
 * Plain holder for one minute of sport data. Every measure is kept as a string, so callers parse
 * it themselves. SportFragment, for example, parses its day total with BigDecimal and
 * Float.parseFloat.
 */
package com.neusoft.xikang.buddy.agent.sport.bean;

/**
 * One minute of sport data as a device reports it: start time "yyyyMMddHHmm", steps, distance,
 * calorie and sport type, with the device type ("1" watch, "2" bracelet) and the user it belongs to.
 */
public class MinuteInfo {
	private int id;
	private String startTime;
	/**
	 * Steps, distance and calorie stay as text. A non-numeric value fails only where a caller
	 * parses it.
	 */
	private String steps;
	private String distance;
	private String calorie;
	private String type;
	private String deviceType;
	private String user;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getSteps() {
		return steps;
	}

	public void setSteps(String steps) {
		this.steps = steps;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
