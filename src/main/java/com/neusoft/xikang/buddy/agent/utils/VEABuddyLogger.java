/*
 * Forwards debug and error lines to android.util.Log through one eager instance; the Context
 * overload ignores its argument.
 */
package com.neusoft.xikang.buddy.agent.utils;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide logger of the watch agent. It writes to the Android log, so it needs no Context:
 * getInstance(null) and getInstance() give the same instance.
 */
public class VEABuddyLogger {

	private static final VEABuddyLogger INSTANCE = new VEABuddyLogger();

	private VEABuddyLogger() {
	}

	public static VEABuddyLogger getInstance() {
		return INSTANCE;
	}

	public static VEABuddyLogger getInstance(Context context) {
		return INSTANCE;
	}

	public void debug(String tag, String msg) {
		// String.valueOf passes the text "null" for a null message, so a line is still written.
		Log.d(tag, String.valueOf(msg));
	}

	public void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void error(String tag, Throwable e) {
		// The throwable's toString becomes the message, and Log.e appends its stack trace after
		// it.
		Log.e(tag, String.valueOf(e), e);
	}
}
