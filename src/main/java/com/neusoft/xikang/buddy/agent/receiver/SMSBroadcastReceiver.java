/*
 * Collects the message parts of one SMS broadcast and joins them per sender in arrival order. For
 * each sender it builds an SMS Event, titled with the contact name or the number, and forwards it
 * through CommManager. Nothing is queued: when no watch is connected, the event is dropped.
 */
package com.neusoft.xikang.buddy.agent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns received SMS broadcasts into "SMS" Events sent to the connected watch. The event's
 * address is the sender's number (the watch answers with SMS.ANSWER to it); its content is
 * "Title: name\nContent: text", the name being the contact name or else the number.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "SMSBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// The parts of a long message arrive in one broadcast; they are joined per sender.
		Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
		// Three parts from one number are appended in order into one builder. Parts from two
		// numbers give two separate events, in first-seen order thanks to LinkedHashMap.
		for (SmsMessage message : messages) {
			String number = message.getDisplayOriginatingAddress();
			if (!texts.containsKey(number)) {
				texts.put(number, new StringBuilder());
			}
			texts.get(number).append(message.getDisplayMessageBody());
		}
		for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
			String number = entry.getKey();
			String text = entry.getValue().toString();
			String name = PhoneUtils.getContactName(context, number);
			// With no contact name, the number itself is shown as the sender name.
			if (name == null || "".equals(name)) {
				name = number;
			}
			VEABuddyLogger.getInstance().debug(TAG, "SMS from:" + number);
			// The event address is always the raw number, even when the title shows a contact
			// name, so an answer from the watch goes to that number.
			Event e = new Event(context, "SMS", number, PhoneUtils.getCurrentDate(),
					Event.TITLE + name + "\n" + Event.CONTENT + text);
			e.setTitle(name);
			e.setMessage(text);
			// Connection is checked per sender, so a link lost partway through the loop drops only
			// the later events.
			if (CommManager.getInstance().isWatchConnected()) {
				CommManager.getInstance().sendMessage(context, e);
			}
		}
	}
}
