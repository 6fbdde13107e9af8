/*
 * Checks that SppTools.getProtocol and getEvent round-trip every Event field unchanged, and that
 * getEvent still returns an Event for truncated or empty text.
 */
package com.neusoft.xikang.buddy.agent.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.neusoft.xikang.buddy.agent.event.Event;

import org.junit.Test;

/** The watch protocol keeps every field whatever it holds, and reads anything it is given. */
public class SppToolsTest {

	@Test
	public void awkwardFieldsComeBackUnchangedInOneFrame() {
		// Holds a pipe, a quote, backslashes, a literal backslash-n and real line breaks, so any
		// unescaped separator would split or alter the field.
		String content = "Recevier:123 Content:say \"hi\" | a\\b\\n\nnext line\r\n";
		Event sent = new Event("SMS.ANSWER", "+86 10|20", "2024-01-01 12:00", content, 42);
		String message = SppTools.getProtocol(sent, null);

		// the END char only closes the frame
		assertEquals(message.length() - 1, message.indexOf(SppTools.END));
		Event back = SppTools.getEvent(message);
		assertEquals("SMS.ANSWER", back.getType());
		assertEquals(42, back.getId());
		assertEquals("+86 10|20", back.getAddress());
		assertEquals("2024-01-01 12:00", back.getDate());
		assertEquals(content, back.getContent());
	}

	@Test
	public void aMalformedMessageStillGivesAnEvent() {
		Event e = SppTools.getEvent("WARN|x");
		assertNotNull(e);
		assertEquals("WARN", e.getType());
		// An id that is absent or not a number is expected to read as 0.
		assertEquals(0, e.getId());
		assertEquals("", SppTools.getEvent("").getType());
	}
}
