/*
 * Forwards debug and error lines to android.util.Log; a null message is logged as the text null.
 */
package com.neusoft.xikang.buddy.agent.utils;

import android.util.Log;

/**
 * Static logging helper of the watch agent; writes to the Android log.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
