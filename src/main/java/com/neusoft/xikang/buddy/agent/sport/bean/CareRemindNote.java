/*
 * Pairs a group's parent object with its reminder list. Both public fields start null.
 */
package com.neusoft.xikang.buddy.agent.sport.bean;

import java.util.List;

/**
 * A group of the care page: parent is the group's CareRemind, childList its reminders.
 */
public class CareRemindNote {
	public Object parent;
	public List<CareRemind> childList;
}
