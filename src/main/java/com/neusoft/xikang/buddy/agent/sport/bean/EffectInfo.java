/*
 * Plain holder for one effective exercise period. It has an id, start and end time strings and the
 * owning user, with plain getters and setters and no checks.
 */
package com.neusoft.xikang.buddy.agent.sport.bean;

/**
 * One period of effective exercise reported by the watch: start and end time, and the user it
 * belongs to.
 */
public class EffectInfo {
	private int id;
	private String startTime;
	private String endTime;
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

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
