/*
 * Stateless helpers reached through one eager singleton. They cover text cutting for the watch,
 * label lookup, one broadcast, connectivity checks and the pieces of an HTTP upload: form pairs,
 * reading the reply body, pulling the reply code and a 16-character digest. No method keeps
 * anything between calls, so they can be called in any order and from any thread that may use the
 * Context it is given.
 */
package com.neusoft.xikang.buddy.agent.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import com.neusoft.xikang.buddy.agent.services.SyncService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers: texts for the watch, app names, the connection broadcast, network state and the
 * sport upload's form, reply and digest.
 */
public class Utils {

	/** Target of the sport ring in kcal when the user set none. */
	private static final int DEFAULT_TARGET = 300;

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static final Utils INSTANCE = new Utils();

	private Utils() {
	}

	public static Utils getInstance() {
		return INSTANCE;
	}

	/** A title for the watch: trimmed, at most SyncService.TITLE_MAX_LENGTH chars, "" for null. */
	public String getTitle(String title) {
		return limit(title, SyncService.TITLE_MAX_LENGTH);
	}

	/** A text for the watch: trimmed, at most SyncService.MESSAGE_MAX_LONG chars, "" for null. */
	public String getContent(String content) {
		return limit(content, SyncService.MESSAGE_MAX_LONG);
	}

	/**
	 * The text is trimmed first and then cut. With max 5, "  abcdefg " becomes "abcdefg" and then
	 * "abcde". A text that is at or under max after trimming comes back whole.
	 */
	private static String limit(String text, int max) {
		if (text == null) {
			return "";
		}
		text = text.trim();
		return text.length() > max ? text.substring(0, max) : text;
	}

	/** This app's label. */
	public String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The label of an installed package, or the package name when it is not installed. */
	public String getAppName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			// Flag 0 asks for the plain ApplicationInfo. A package that is not installed throws
			// NameNotFoundException, which the catch turns into the raw package name.
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}

	/**
	 * Broadcasts "com.buddy.connect" with the String extra "type" (start, success or fail) that
	 * the device page shows.
	 */
	public void sendConnectBroadcast(Context context, String type) {
		Intent intent = new Intent("com.buddy.connect");
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}

	/** True when the active network is connected. */
	public boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** True when the active network is a connected Wi-Fi network. */
	public boolean isWifiConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either null, no connectivity service or no active network, comes back as null, and both
		// callers read that as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Characters 8 to 24 of the lower-case hex MD5 of the UTF-8 text. */
	public String md5_16(String text) {
		try {
			// The text is encoded as UTF-8 before hashing, so the same string gives the same
			// digest everywhere. A null text throws NullPointerException, which the catch wraps
			// like the other exceptions.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so %02x always prints exactly two
				// digits. For example, byte -1 prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			// The 16 digest bytes give 32 hex characters. substring(8, 24) keeps the middle 16,
			// which is the hex of digest bytes 4 through 11.
			return hex.substring(8, 24);
		} catch (Exception e) {
			// MD5 and UTF-8 are always present
			throw new IllegalStateException(e);
		}
	}

	/** Form parameters of one sport upload: watchId and data. */
	public List<NameValuePair> getParas(String content, String watchId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("watchId", watchId));
		params.add(new BasicNameValuePair("data", content));
		return params;
	}

	/** Reads the whole stream as UTF-8 text. */
	public String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// read gives -1 only at end of stream, and count can be smaller than the buffer, so only
		// that many bytes are copied. The stream is left open for the caller to close.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// The bytes are decoded only once at the end, so a multi-byte UTF-8 character split across
		// two 1024-byte reads still decodes correctly.
		return out.toString("UTF-8");
	}

	/**
	 * The number in the &lt;code&gt; element of the server's reply
	 * {@code <result><code>1</code><message>..</message></result>}; 0 when missing or unreadable.
	 */
	public int parseXML(String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// The loop walks the pull events until END_DOCUMENT, and the first START_TAG named
			// code wins, however deeply it is nested.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
					.next()) {
				if (type == XmlPullParser.START_TAG && "code".equals(parser.getName())) {
					// trim allows whitespace around the number, so " 1 " gives 1. Text that is not
					// a number throws NumberFormatException and ends in the catch.
					return Integer.parseInt(parser.nextText().trim());
				}
			}
		} catch (Exception e) {
			// Any exception, including a null xml reaching the StringReader, is logged with the
			// raw reply and falls through to 0. A reply whose code really is 0 therefore looks the
			// same to the caller as an unreadable one.
			VEABuddyLogger.getInstance().error("Utils", "reply not readable: " + xml);
		}
		return 0;
	}

	/** Daily calorie target (kcal) when the setting txt_target is missing. */
	public int getDefaultTarget(Context context) {
		// The context is not read, so every call returns the same constant.
		return DEFAULT_TARGET;
	}
}
