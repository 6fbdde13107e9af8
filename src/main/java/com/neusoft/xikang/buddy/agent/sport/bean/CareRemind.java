/*
 * Plain holder for one row of care_remind.db. CareRemindDB.query fills it and insertCareRemindInfo
 * writes it. careId has no column, so objects read from the database keep careId 0 unless a caller
 * sets it.
 */
package com.neusoft.xikang.buddy.agent.sport.bean;

/**
 * A care reminder. A group row of the care page is a CareRemind too: its careId and careType are
 * the care type, and its children point to it through parentId.
 */
public class CareRemind {
	/**
	 * The table's AUTOINCREMENT key. Inserts do not write it, and updateSwitchFlag matches rows by
	 * it.
	 */
	private long _id;
	private int careId;
	/**
	 * For a child row, this is the group's careId, that is, a care type code from 1 to 4.
	 */
	private int parentId;
	private int careType;
	private String careName;
	/** "HH:mm" */
	private String remindTime;
	/** 0 on, 1 off. */
	private int switchFlag;
	private int synState;
	private int mainSwitch;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public int getCareId() {
		return careId;
	}

	public void setCareId(int careId) {
		this.careId = careId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getCareType() {
		return careType;
	}

	public void setCareType(int careType) {
		this.careType = careType;
	}

	public String getCareName() {
		return careName;
	}

	public void setCareName(String careName) {
		this.careName = careName;
	}

	public String getRemindTime() {
		return remindTime;
	}

	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}

	public int getSwitchFlag() {
		return switchFlag;
	}

	public void setSwitchFlag(int switchFlag) {
		this.switchFlag = switchFlag;
	}

	public int getSynState() {
		return synState;
	}

	public void setSynState(int synState) {
		this.synState = synState;
	}

	public int getMainSwitch() {
		return mainSwitch;
	}

	public void setMainSwitch(int mainSwitch) {
		this.mainSwitch = mainSwitch;
	}
}
