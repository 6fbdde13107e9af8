/*
 * A plain holder filled by SyncBraceletService from one sleep answer. The date and the deep and
 * light minutes are the first three comma-separated items, with the minutes parsed as int.
 */
package com.main.modify.bracelet.bean;

/**
 * One night's sleep: the day it belongs to ("yyyyMMdd") and its deep and light sleep in minutes.
 */
public class SleepInfo {
	private String date;
	private int deepMinutes;
	private int lightMinutes;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getDeepMinutes() {
		return deepMinutes;
	}

	public void setDeepMinutes(int deepMinutes) {
		this.deepMinutes = deepMinutes;
	}

	public int getLightMinutes() {
		return lightMinutes;
	}

	public void setLightMinutes(int lightMinutes) {
		this.lightMinutes = lightMinutes;
	}
}
