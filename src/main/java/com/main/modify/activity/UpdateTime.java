/*
 * A plain holder. Its three strings are stored and returned as given, with no parsing or checks,
 * so the formats described are kept only by the code that fills it.
 */
package com.main.modify.activity;

/**
 * When the sport data of one day (page date "yyyy-MM-dd") was last received for a user.
 */
public class UpdateTime {
	private String pageDate;
	private String updateTime;
	private String user;

	public String getPageDate() {
		return pageDate;
	}

	public void setPageDate(String pageDate) {
		this.pageDate = pageDate;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
