package com.main.modify.bracelet.bean;

import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;

/**
 * One minute of sport data as the buddy watch sent it, kept in its own table.
 */
public class BuddyMinuteInfo extends MinuteInfo {
}
