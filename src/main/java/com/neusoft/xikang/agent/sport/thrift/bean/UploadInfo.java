/*
 * Holds one upload batch: a type fixed at construction, the record text set afterwards, and the
 * ids of the source rows collected with addId. getIds returns the live list, so changes made
 * through it change the batch.
 */
package com.neusoft.xikang.agent.sport.thrift.bean;

import java.util.ArrayList;

/**
 * One upload batch for the sport server: its type (1 minute data, 2 effect data), the record text
 * it carries (v="..." or e="...") and the ids of the rows that text was built from.
 */
public class UploadInfo {
	private int type;
	private String content;
	private ArrayList<Integer> ids = new ArrayList<Integer>();

	public UploadInfo(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void addId(int id) {
		ids.add(id);
	}

	public ArrayList<Integer> getIds() {
		return ids;
	}
}
