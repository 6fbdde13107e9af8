/*
 * Turns Events into the escaped, pipe-separated text messages of the watch link and back again.
 * getProtocol escapes each text field through append and ends the message with END. getEvent
 * undoes the escapes while splitting on unescaped separators, so any field text survives a round
 * trip.
 */
package com.neusoft.xikang.buddy.agent.spp;

import android.content.Context;

import com.neusoft.xikang.buddy.agent.event.Event;

/**
 * The text protocol between phone and watch over the classic Bluetooth serial link.
 * <p>
 * One message per Event: {@code type|id|address|date|content} followed by {@link #END}. Inside a
 * field a backslash, '|', newline and carriage return are written as {@code \\}, {@code \|},
 * {@code \n} and {@code \r}, so the END byte never occurs inside a message and the receiver cuts
 * the byte stream at it (BluetoothThreadManager).
 */
public class SppTools {

	/** Ends each message. */
	public static final char END = '\n';

	private static final char SEPARATOR = '|';

	private static final char ESCAPE = '\\';

	private static final int FIELD_COUNT = 5;

	/**
	 * Encodes the event's type, id, address, date and content as one message, END included.
	 */
	public static String getProtocol(Event event, Context context) {
		StringBuilder sb = new StringBuilder();
		append(sb, event.getType());
		sb.append(SEPARATOR);
		// The id is an int, so it holds no character that needs escaping.
		sb.append(event.getId());
		sb.append(SEPARATOR);
		append(sb, event.getAddress());
		sb.append(SEPARATOR);
		append(sb, event.getDate());
		sb.append(SEPARATOR);
		append(sb, event.getContent());
		sb.append(END);
		return sb.toString();
	}

	/**
	 * Decodes one message (with or without its END). Missing fields read as "" and a missing or
	 * malformed id as 0, so the result is never null.
	 */
	public static Event getEvent(String message) {
		String[] fields = new String[FIELD_COUNT];
		int field = 0;
		StringBuilder sb = new StringBuilder();
		int length = message.length();
		// Only one trailing END is dropped; the rest of the message is decoded as it stands.
		if (length > 0 && message.charAt(length - 1) == END) {
			length--;
		}
		for (int i = 0; i < length; i++) {
			char c = message.charAt(i);
			// A backslash as the last character has nothing to escape and is kept as a literal
			// one; any other escaped character is taken as it is, so \| gives | and \\ gives a
			// single backslash.
			if (c == ESCAPE && i + 1 < length) {
				char next = message.charAt(++i);
				sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else if (c == SEPARATOR && field < FIELD_COUNT - 1) {
				fields[field++] = sb.toString();
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// Fields the message never reached stay null; "A|7|b" leaves date and content null, which
		// orEmpty turns into "".
		fields[field] = sb.toString();

		int id = 0;
		try {
			// A non-numeric id, an empty one or a null one throws NumberFormatException and leaves
			// id 0.
			id = Integer.parseInt(fields[1]);
		} catch (NumberFormatException e) {
			// no id: 0
		}
		return new Event(orEmpty(fields[0]), orEmpty(fields[2]), orEmpty(fields[3]),
				orEmpty(fields[4]), id);
	}

	private static void append(StringBuilder sb, String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case ESCAPE:
			case SEPARATOR:
				sb.append(ESCAPE).append(c);
				break;
			case '\n':
				sb.append(ESCAPE).append('n');
				break;
			case '\r':
				sb.append(ESCAPE).append('r');
				break;
			default:
				sb.append(c);
				break;
			}
		}
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
