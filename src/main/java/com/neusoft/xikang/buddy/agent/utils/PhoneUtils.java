/*
 * Holds two static outgoing queues, each guarded by synchronizing on its own list; callers read
 * them by index and remove an event once the device acknowledges or answers it. The remaining
 * helpers build protocol Events stamped with getCurrentDate, look up contacts and the hidden
 * telephony interface, and record receiver flags in SettingsState. It also tracks the one prompt
 * dialog.
 */
package com.neusoft.xikang.buddy.agent.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Phone-side helpers: the queues of events waiting to go to the watch (classic link) and to the
 * bracelet (BLE), the events the phone builds itself, dates, contacts, telephony and the shared
 * prompt dialog.
 */
public class PhoneUtils {

	/** Events for the watch; BluetoothService sends the head until it is acknowledged. */
	private static final ArrayList<Event> sEvents = new ArrayList<Event>();

	/** Requests for the bracelet; BluetoothLeService sends the head until it is answered. */
	private static final ArrayList<Event> sBleEvents = new ArrayList<Event>();

	/** The prompt showDialog is showing (at most one), until it is dismissed. */
	private static final ArrayList<AlertDialog> sDialogs = new ArrayList<AlertDialog>();

	public static void setEvent(Event e) {
		synchronized (sEvents) {
			// Events are appended at the end, so they go out in the order they were queued.
			sEvents.add(e);
		}
	}

	/** The queued event at index, or null when there is none. */
	public static Event getEventbyIndex(int index) {
		synchronized (sEvents) {
			// Any index at or past the end, the empty queue included, gives null instead of
			// throwing.
			return index < sEvents.size() ? sEvents.get(index) : null;
		}
	}

	/** Removes the first queued event with the same id (Event.equals). */
	public static void removeEvent(Event e) {
		synchronized (sEvents) {
			// Only the first equal element goes, so an event queued twice is still queued once
			// after one call.
			sEvents.remove(e);
		}
	}

	public static void removeAllEvent() {
		synchronized (sEvents) {
			sEvents.clear();
		}
	}

	public static void setBleEvent(Event e) {
		synchronized (sBleEvents) {
			sBleEvents.add(e);
		}
	}

	/** The queued BLE event at index, or null when there is none. */
	public static Event getBleEventbyIndex(int index) {
		synchronized (sBleEvents) {
			return index < sBleEvents.size() ? sBleEvents.get(index) : null;
		}
	}

	/** Removes the first queued BLE event with the same id (Event.equals). */
	public static void removeBleEvent(Event e) {
		synchronized (sBleEvents) {
			sBleEvents.remove(e);
		}
	}

	/** Date of the events sent to the watch, "yyyyMMddHHmmss". */
	public static String getCurrentDate() {
		// Locale.US keeps the digits ASCII whatever the phone's locale; a new SimpleDateFormat per
		// call avoids sharing a formatter that is not thread-safe.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** Date format of BLE notification attributes. */
	public static SimpleDateFormat getBLEDateFormat() {
		return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
	}

	/**
	 * Acknowledgement of a received event: a RECSUCCESS carrying the received event's id.
	 */
	public static Event getSuccessEvent(Event received) {
		// The acknowledgement has empty address and content; only its id ties it to the received
		// event.
		return new Event("RECSUCCESS", "", getCurrentDate(), "", received.getId());
	}

	/**
	 * Time sync for the watch: type DATE, content "Time:yyyyMMddHHmmss TimeZone:+hhmm Language:xx".
	 */
	public static Event getSynchronizeEvent(Context context) {
		Date now = new Date();
		// One Date feeds both formats, so time and zone offset agree; "Z" writes the offset as
		// +0800 or -0500, and getLanguage gives a code such as en.
		String content = "Time:" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now)
				+ " TimeZone:" + new SimpleDateFormat("Z", Locale.US).format(now)
				+ " Language:" + Locale.getDefault().getLanguage();
		return new Event(context, "DATE", "", getCurrentDate(), content);
	}

	/**
	 * The seat (sit-too-long) reminder for the watch: type REMIND, content "Switch:1 Interval:60"
	 * (switch 1 on, 0 off; interval in minutes), from the settings seat_remind and
	 * seat_remind_interval.
	 */
	public static Event getRemindEvent(Context context) {
		boolean on = SettingsState.getStateByKey(context, "seat_remind");
		// With no stored interval the watch gets 60 minutes.
		String interval = SettingsState.getValueByKey(context, "seat_remind_interval", "60");
		return new Event(context, "REMIND", "", getCurrentDate(), "Switch:" + (on ? 1 : 0)
				+ " Interval:" + interval);
	}

	/** Asks the watch for its sport data; it answers with a SPORT event. */
	public static Event getSportRequestEvent(Context context) {
		return new Event(context, "SPORT", "", getCurrentDate(), "request");
	}

	/**
	 * The contact name stored for the number, or null when there is none.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		// Uri.encode stops characters such as + or # in the number from breaking the lookup path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			// A null cursor or no match falls through to null.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The telephony interface from TelephonyManager's hidden getITelephony(); throws when the
	 * platform hides or lacks it.
	 */
	public static ITelephony getITelephony(TelephonyManager telephonyManager) throws Exception {
		// getDeclaredMethod throws NoSuchMethodException where the method is absent; setAccessible
		// is needed because the method is not public.
		Method method = TelephonyManager.class.getDeclaredMethod("getITelephony");
		method.setAccessible(true);
		return (ITelephony) method.invoke(telephonyManager);
	}

	/** Records whether the call receiver is registered. */
	public static void saveCallReceiver(Context context, boolean registered) {
		SettingsState.setStateByKey(context, "call_receiver", registered);
	}

	/** Records whether the SMS receiver is registered. */
	public static void saveSMSReceiver(Context context, boolean registered) {
		SettingsState.setStateByKey(context, "sms_receiver", registered);
	}

	/**
	 * Shows a prompt with OK (positive) and Cancel (negative); isDialogShowing() is true until it
	 * is dismissed.
	 */
	public static void showDialog(Context context, String title, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
			final DialogInterface.OnDismissListener onDismiss) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setPositiveButton(R.string.alert_dialog_ok, positive)
				.setNegativeButton(R.string.alert_dialog_cancel, negative).create();
		// Wraps the caller's dismiss listener so the dialog leaves sDialogs before the caller
		// hears of it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Removes this dialog only; if a newer prompt has already replaced it in the list,
				// that one stays tracked.
				sDialogs.remove(dialog);
				if (onDismiss != null) {
					onDismiss.onDismiss(d);
				}
			}
		});
		// Clearing first keeps at most one tracked dialog; an earlier prompt is forgotten, not
		// dismissed.
		sDialogs.clear();
		sDialogs.add(dialog);
		dialog.show();
	}

	public static boolean isDialogShowing() {
		// Also checks isShowing, so a tracked dialog hidden without a dismiss callback does not
		// count.
		return !sDialogs.isEmpty() && sDialogs.get(0).isShowing();
	}
}
