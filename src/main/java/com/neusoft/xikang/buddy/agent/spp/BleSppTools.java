/*
 * Builds the hex request packets the phone sends to the bracelet and decodes the bracelet's
 * response bytes into Events. getRequestHex frames any payload, and getSyncTimeHex and
 * getSyncRemindHex build the two payloads that carry data. getRequestType pairs a response with
 * its request. getBleEvent checks header, length, checksum and type range before turning the
 * payload into text, using the shared byte readers checksum, getDay, two and getShort.
 */
package com.neusoft.xikang.buddy.agent.spp;

import android.content.Context;

import com.main.modify.bracelet.utils.NumberUtils;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.sport.bean.CareRemind;

import java.util.Calendar;
import java.util.List;

/**
 * Byte layout of the bracelet link, both ways.
 * <p>
 * Every packet is [0x6E, type, n, payload (n bytes), checksum], where type is an Event.TYPE_REQUEST_*
 * code (phone to bracelet) or an Event.TYPE_RESPONSE_* code (bracelet to phone) and checksum is
 * (type + n + every payload byte) & 0xFF. Numbers of two bytes are big-endian, years count from 2000.
 * <ul>
 * <li>request SYNCTIME: [year, month, day, hour, minute, second]; SYNCREMIND: [careType, hour, minute]
 * per switched-on reminder; BATTERYINFO, SPORTMINUTE, SLEEPINFO: no payload.</li>
 * <li>response BATTERYINFO: [percent]; SPORTMINUTE: [year, month, day] then [hour, minute, steps(2),
 * distance in m(2), calorie in kcal(2)] per minute; SLEEPINFO: [year, month, day, deep minutes(2),
 * light minutes(2)]; SYNCTIME, SYNCREMIND: no payload.</li>
 * </ul>
 */
public class BleSppTools {

	/**
	 * First byte of every packet in both directions; getBleEvent rejects data that does not start
	 * with it.
	 */
	public static final int HEADER = 0x6E;

	/**
	 * Hex string of a request packet, as BluetoothLeService sends it from the event's address.
	 */
	public static String getRequestHex(int type, byte[] payload) {
		// Four bytes surround the payload: header, type, length and checksum. Example: type 0x10
		// with payload [0x01, 0x02] gives a six-byte packet whose checksum is (0x10 + 2 + 1 + 2) &
		// 0xFF = 0x15.
		byte[] packet = new byte[payload.length + 4];
		packet[0] = (byte) HEADER;
		packet[1] = (byte) type;
		packet[2] = (byte) payload.length;
		System.arraycopy(payload, 0, packet, 3, payload.length);
		packet[packet.length - 1] = (byte) checksum(packet, payload.length);
		return NumberUtils.bytes2HexString(packet);
	}

	/**
	 * SYNCTIME request setting the bracelet's clock to the given time.
	 */
	public static String getSyncTimeHex(Calendar c) {
		// Calendar counts MONTH from 0, hence the + 1; 2024-03-05 14:07:09 becomes [24, 3, 5, 14,
		// 7, 9].
		byte[] payload = new byte[] { (byte) (c.get(Calendar.YEAR) - 2000),
				(byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND) };
		return getRequestHex(Event.TYPE_REQUEST_SYNCTIME, payload);
	}

	/**
	 * SYNCREMIND request carrying the given reminders (their times are "HH:mm").
	 */
	public static String getSyncRemindHex(List<CareRemind> reminds) {
		byte[] payload = new byte[reminds.size() * 3];
		for (int i = 0; i < reminds.size(); i++) {
			CareRemind remind = reminds.get(i);
			// Each time must be digits around one ':': "07:30" gives [careType, 7, 30]; a time
			// without ':' or with non-digits throws.
			String[] time = remind.getRemindTime().split(":");
			payload[i * 3] = (byte) remind.getCareType();
			payload[i * 3 + 1] = (byte) Integer.parseInt(time[0]);
			payload[i * 3 + 2] = (byte) Integer.parseInt(time[1]);
		}
		return getRequestHex(Event.TYPE_REQUEST_SYNCREMIND, payload);
	}

	/**
	 * The request a response answers, or -1 when none.
	 */
	public static int getRequestType(int responseType) {
		switch (responseType) {
		case Event.TYPE_RESPONSE_SYNCTIME:
			return Event.TYPE_REQUEST_SYNCTIME;
		case Event.TYPE_RESPONSE_BATTERYINFO:
			return Event.TYPE_REQUEST_BATTERYINFO;
		case Event.TYPE_RESPONSE_SPORTMINUTE:
			return Event.TYPE_REQUEST_SPORTMINUTE;
		case Event.TYPE_RESPONSE_SLEEPINFO:
			return Event.TYPE_REQUEST_SLEEPINFO;
		case Event.TYPE_RESPONSE_SYNCREMIND:
			return Event.TYPE_REQUEST_SYNCREMIND;
		default:
			return -1;
		}
	}

	/**
	 * Decodes a response packet of the bracelet. The event's type is the response code, its address
	 * the packet in hex and its content the payload as text: the battery percent; for sport minutes
	 * "yyyyMMddHHmm,steps,distance,calorie" records joined by ";"; for sleep "yyyyMMdd,deep,light".
	 * 
	 * @return null when the bytes are no complete response packet (requests read back included)
	 */
	public static Event getBleEvent(Context context, byte[] data) {
		// Fewer than four bytes cannot hold header, type, length and checksum.
		if (data == null || data.length < 4 || (data[0] & 0xFF) != HEADER) {
			return null;
		}
		int type = data[1] & 0xFF;
		int n = data[2] & 0xFF;
		// The declared length n must fit in the received bytes before the checksum at n + 3 is
		// read; bytes after the checksum are ignored.
		if (data.length < n + 4 || (data[n + 3] & 0xFF) != checksum(data, n)
				|| type < Event.TYPE_RESPONSE_PERSON_INFP || type > Event.TYPE_RESPONSE_DELALLREMIND) {
			return null;
		}
		StringBuilder content = new StringBuilder();
		switch (type) {
		case Event.TYPE_RESPONSE_BATTERYINFO:
			if (n < 1) {
				return null;
			}
			content.append(data[3] & 0xFF);
			break;
		case Event.TYPE_RESPONSE_SPORTMINUTE:
			if (n < 3) {
				return null;
			}
			String day = getDay(data, 3);
			// Records start after header, type, length and the three date bytes, eight bytes each,
			// and a trailing partial record is dropped. Example: n = 19 holds the date plus two
			// records, at 6 and 14.
			for (int i = 6; i + 8 <= n + 3; i += 8) {
				if (content.length() > 0) {
					content.append(';');
				}
				content.append(day).append(two(data[i])).append(two(data[i + 1])).append(',')
						.append(getShort(data, i + 2)).append(',').append(getShort(data, i + 4))
						.append(',').append(getShort(data, i + 6));
			}
			break;
		case Event.TYPE_RESPONSE_SLEEPINFO:
			// Seven payload bytes are needed: three for the date and two for each minute count, up
			// to index 9.
			if (n < 7) {
				return null;
			}
			content.append(getDay(data, 3)).append(',').append(getShort(data, 6)).append(',')
					.append(getShort(data, 8));
			break;
		default:
			break;
		}
		// Only the packet itself, trimmed of any trailing bytes, becomes the event's hex address.
		byte[] packet = new byte[n + 4];
		System.arraycopy(data, 0, packet, 0, n + 4);
		return new Event(String.valueOf(type), NumberUtils.bytes2HexString(packet),
				PhoneUtils.getCurrentDate(), content.toString(), 0);
	}

	private static int checksum(byte[] packet, int n) {
		int sum = 0;
		// Sums from the type byte up to the last payload byte, leaving out the header.
		for (int i = 1; i < n + 3; i++) {
			sum += packet[i] & 0xFF;
		}
		return sum & 0xFF;
	}

	private static String getDay(byte[] data, int offset) {
		// Example: bytes 24, 3, 5 give "20240305".
		return (2000 + (data[offset] & 0xFF)) + two(data[offset + 1]) + two(data[offset + 2]);
	}

	/**
	 * Pads to two digits, so 7 gives "07" and 12 gives "12".
	 */
	private static String two(byte b) {
		int value = b & 0xFF;
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	private static int getShort(byte[] data, int offset) {
		// Big-endian: 0x01, 0x2C gives 300.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}
}
