/*
 * Callback through which CommManager hands each decoded incoming event to registered receivers.
 */
package com.neusoft.xikang.buddy.agent.services;

import com.neusoft.xikang.buddy.agent.event.Event;

public interface EventReceiver {
	public void onReceiverEvent(Event e);
}
