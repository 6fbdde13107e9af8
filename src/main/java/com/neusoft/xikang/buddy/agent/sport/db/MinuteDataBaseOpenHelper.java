/*
 * Keeps the phone's sport data in one SQLite database, reached through a single helper per
 * application. Binding replaces a device row per type, and each sync updates that row. Minute and
 * effect rows arrive with an upload state; the uploader reads them back as pending lists and flags
 * them done one id at a time. Daily totals sum the minute rows of one day, while update times and
 * sleep records keep one row per key by replacing on conflict. Every method opens the database on
 * demand and closes each cursor it opens.
 */
package com.neusoft.xikang.buddy.agent.sport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.main.modify.activity.UpdateTime;
import com.main.modify.bracelet.bean.BuddyMinuteInfo;
import com.main.modify.bracelet.bean.DeviceInfo;
import com.main.modify.bracelet.bean.SleepInfo;
import com.neusoft.xikang.buddy.agent.sport.bean.EffectInfo;
import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The sport database "buddy_sport.db": the bound devices, the minute data of the watch and the
 * bracelet (with its upload state), the watch's own minute rows, the effective-exercise periods,
 * the update time of each day's data and the sleep records.
 */
public class MinuteDataBaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper takes this file name and version; onCreate runs only on the first open of a
	 * database that has no version yet.
	 */
	private static final String DATABASE_NAME = "buddy_sport.db";
	private static final int DATABASE_VERSION = 1;

	/** Update-time row type of sport data. */
	public static final int TYPE_UPDATE_SPORT = 1;

	/** Upload state of a row that is still to be sent to the sport server. */
	public static final String UPLOAD_WAITING = "2";
	/** Upload state of a row the sport server has accepted. */
	public static final String UPLOAD_DONE = "1";

	private static final String TABLE_DEVICE = "device";
	private static final String TABLE_MINUTE = "minute";
	private static final String TABLE_BUDDY_MINUTE = "buddy_minute";
	private static final String TABLE_EFFECT = "effect";
	private static final String TABLE_UPDATE_TIME = "update_time";
	private static final String TABLE_SLEEP = "sleep";

	/**
	 * The shared helper, replaced only when the application context differs, so every caller in
	 * one process uses one SQLiteOpenHelper and its cached database.
	 */
	private static MinuteDataBaseOpenHelper instance;

	/**
	 * The application context is kept rather than the caller's, so the static instance never holds
	 * an Activity alive; getInstance compares it by identity.
	 */
	private final Context appContext;

	private MinuteDataBaseOpenHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/**
	 * The helper of the running application; a new application gets a new helper on its own
	 * database file.
	 */
	public static synchronized MinuteDataBaseOpenHelper getInstance(Context context) {
		// Every Activity or Service of one process maps to the same application context, so they
		// all reuse the helper; synchronized stops two first callers from building two helpers.
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new MinuteDataBaseOpenHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Devices have no unique key; insertDeviceInfo keeps one row per type by deleting before
		// inserting.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " mac TEXT, type TEXT, battery TEXT, update_time TEXT)");
		// One row per minute of a device and user: a minute sent again replaces the stored one.
		db.execSQL("CREATE TABLE " + TABLE_MINUTE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " start_time TEXT, steps TEXT, distance TEXT, calorie TEXT, type TEXT,"
				+ " device_type TEXT, user TEXT, upload TEXT, UNIQUE (start_time, device_type, user))");
		// Unlike minute, buddy_minute has no unique key, so each insertBuddyMinuteData call adds a
		// row even for a minute already stored.
		db.execSQL("CREATE TABLE " + TABLE_BUDDY_MINUTE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " start_time TEXT, steps TEXT, distance TEXT, calorie TEXT, type TEXT, user TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_EFFECT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " start_time TEXT, end_time TEXT, user TEXT, upload TEXT)");
		// The UNIQUE key lets insertUpdateTime overwrite the time of a day already recorded
		// instead of adding a second row.
		db.execSQL("CREATE TABLE " + TABLE_UPDATE_TIME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " page_date TEXT, update_time TEXT, user TEXT, type INTEGER, UNIQUE (page_date, user, type))");
		// The date is the primary key, so there is at most one sleep record per day and
		// insertSleepData replaces it.
		db.execSQL("CREATE TABLE " + TABLE_SLEEP + " (date TEXT PRIMARY KEY,"
				+ " deep_minutes INTEGER, light_minutes INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The stored devices of one type ("1" watch, "2" bracelet), or of every type for "".
	 */
	public ArrayList<DeviceInfo> selectDeviceList(Context context, String type) {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		String selection = null;
		String[] selectionArgs = null;
		// A null type would throw here; an empty one leaves the selection null, so every device is
		// returned, oldest bound first by _id.
		if (type.length() > 0) {
			selection = "type = ?";
			selectionArgs = new String[] { type };
		}
		Cursor cursor = getReadableDatabase().query(TABLE_DEVICE,
				new String[] { "mac", "type", "battery", "update_time" }, selection, selectionArgs,
				null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				DeviceInfo info = new DeviceInfo();
				info.setMac(cursor.getString(0));
				info.setType(cursor.getString(1));
				info.setBattery(cursor.getString(2));
				info.setUpdateTime(cursor.getString(3));
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Stores a newly bound device; it replaces any stored device of the same type.
	 */
	public void insertDeviceInfo(Context context, String mac, String type) {
		SQLiteDatabase db = getWritableDatabase();
		// Delete and insert share one transaction: if anything throws before
		// setTransactionSuccessful, endTransaction rolls the delete back and the old device of the
		// type stays.
		db.beginTransaction();
		try {
			db.delete(TABLE_DEVICE, "type = ?", new String[] { type });
			ContentValues values = new ContentValues();
			values.put("mac", mac);
			values.put("type", type);
			// Battery and sync time start empty until updateDeviceInfo records the first sync.
			values.put("battery", "");
			values.put("update_time", "");
			db.insert(TABLE_DEVICE, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Records the battery and the last sync time ("yyyy-MM-dd HH:mm:ss") of the device of a type.
	 */
	public void updateDeviceInfo(Context context, String battery, String updateTime, String type) {
		ContentValues values = new ContentValues();
		values.put("battery", battery);
		values.put("update_time", updateTime);
		// When no device of the type is stored, no row matches and nothing is written.
		getWritableDatabase().update(TABLE_DEVICE, values, "type = ?", new String[] { type });
	}

	/**
	 * Stores one minute of sport data with its upload state: UPLOAD_WAITING ("2") for data still to
	 * be sent, UPLOAD_DONE ("1") for data the server has. The same minute of a device and user
	 * replaces the stored row.
	 */
	public void insertMinuteData(Context context, MinuteInfo info, String uploadState) {
		ContentValues values = new ContentValues();
		values.put("start_time", info.getStartTime());
		values.put("steps", info.getSteps());
		values.put("distance", info.getDistance());
		values.put("calorie", info.getCalorie());
		values.put("type", info.getType());
		values.put("device_type", info.getDeviceType());
		values.put("user", info.getUser());
		values.put("upload", uploadState);
		// CONFLICT_REPLACE deletes the stored row with the same start time, device type and user,
		// then inserts a new one with a new _id. An id read by getUploadMinute before the replace
		// then matches no row. The new row takes the upload state passed here, so a minute sent
		// again with UPLOAD_WAITING is pending once more.
		getWritableDatabase().insertWithOnConflict(TABLE_MINUTE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Stores one minute of the watch's data in the watch's own table.
	 */
	public void insertBuddyMinuteData(Context context, BuddyMinuteInfo info) {
		ContentValues values = new ContentValues();
		values.put("start_time", info.getStartTime());
		values.put("steps", info.getSteps());
		values.put("distance", info.getDistance());
		values.put("calorie", info.getCalorie());
		values.put("type", info.getType());
		values.put("user", info.getUser());
		getWritableDatabase().insert(TABLE_BUDDY_MINUTE, null, values);
	}

	/**
	 * Stores one period of effective exercise, to be uploaded.
	 */
	public void insertEffectData(Context context, EffectInfo info) {
		ContentValues values = new ContentValues();
		values.put("start_time", info.getStartTime());
		values.put("end_time", info.getEndTime());
		values.put("user", info.getUser());
		// Every effect row starts pending; only setUploadEffect moves it to UPLOAD_DONE.
		values.put("upload", UPLOAD_WAITING);
		getWritableDatabase().insert(TABLE_EFFECT, null, values);
	}

	/**
	 * Records when the data of a day was last received; one row per day, user and type.
	 */
	public void insertUpdateTime(Context context, UpdateTime updateTime, int type) {
		ContentValues values = new ContentValues();
		values.put("page_date", updateTime.getPageDate());
		values.put("update_time", updateTime.getUpdateTime());
		values.put("user", updateTime.getUser());
		values.put("type", type);
		// Replacing on the (page_date, user, type) key keeps one row per day, user and type; a
		// second call for the same day overwrites its update time.
		getWritableDatabase().insertWithOnConflict(TABLE_UPDATE_TIME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The user's minute rows not yet uploaded, oldest first.
	 */
	public ArrayList<MinuteInfo> getUploadMinute(Context context, String userName) {
		ArrayList<MinuteInfo> list = new ArrayList<MinuteInfo>();
		// The _id is read so the caller can flag each row through setUploadMinute after sending
		// it. Ordering by start_time text is time order only while every start time has the same
		// fixed-width digit layout; _id breaks ties between devices in insertion order.
		Cursor cursor = getReadableDatabase().query(TABLE_MINUTE,
				new String[] { "_id", "start_time", "steps", "distance", "calorie", "type", "device_type", "user" },
				"user = ? AND upload = ?", new String[] { userName, UPLOAD_WAITING }, null, null,
				"start_time, _id");
		try {
			while (cursor.moveToNext()) {
				MinuteInfo info = new MinuteInfo();
				info.setId(cursor.getInt(0));
				info.setStartTime(cursor.getString(1));
				info.setSteps(cursor.getString(2));
				info.setDistance(cursor.getString(3));
				info.setCalorie(cursor.getString(4));
				info.setType(cursor.getString(5));
				info.setDeviceType(cursor.getString(6));
				info.setUser(cursor.getString(7));
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The user's effect rows not yet uploaded, oldest first.
	 */
	public ArrayList<EffectInfo> getUploadEffect(Context context, String userName) {
		ArrayList<EffectInfo> list = new ArrayList<EffectInfo>();
		// Uses the same pending filter and order as getUploadMinute; the _id goes back to
		// setUploadEffect.
		Cursor cursor = getReadableDatabase().query(TABLE_EFFECT,
				new String[] { "_id", "start_time", "end_time", "user" },
				"user = ? AND upload = ?", new String[] { userName, UPLOAD_WAITING }, null, null,
				"start_time, _id");
		try {
			while (cursor.moveToNext()) {
				EffectInfo info = new EffectInfo();
				info.setId(cursor.getInt(0));
				info.setStartTime(cursor.getString(1));
				info.setEndTime(cursor.getString(2));
				info.setUser(cursor.getString(3));
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Marks a minute row uploaded.
	 */
	public void setUploadMinute(Context context, int id) {
		setUploaded(TABLE_MINUTE, id);
	}

	/**
	 * Marks an effect row uploaded.
	 */
	public void setUploadEffect(Context context, int id) {
		setUploaded(TABLE_EFFECT, id);
	}

	/**
	 * Serves both tables, which both have _id and upload; an id with no row updates nothing, and
	 * flagging a row twice leaves it as it is.
	 */
	private void setUploaded(String table, int id) {
		ContentValues values = new ContentValues();
		values.put("upload", UPLOAD_DONE);
		getWritableDatabase().update(table, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * The steps, distance and calorie of every minute row of a day ("yyyyMMdd"), summed as
	 * decimal strings ("0" when there is none). The start time holds the day.
	 */
	public MinuteInfo selectDayTotal(Context context, String day) {
		BigDecimal steps = BigDecimal.ZERO;
		BigDecimal distance = BigDecimal.ZERO;
		BigDecimal calorie = BigDecimal.ZERO;
		// The filter compares the first eight characters of start_time with day, so start times
		// must begin with yyyyMMdd; rows of every device type and every user are summed.
		Cursor cursor = getReadableDatabase().query(TABLE_MINUTE,
				new String[] { "steps", "distance", "calorie" }, "substr(start_time, 1, 8) = ?",
				new String[] { day }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Example: steps "12", "3.50" and "" sum to 15.50, because the blank value is
				// skipped.
				steps = add(steps, cursor.getString(0));
				distance = add(distance, cursor.getString(1));
				calorie = add(calorie, cursor.getString(2));
			}
		} finally {
			cursor.close();
		}
		MinuteInfo total = new MinuteInfo();
		total.setStartTime(day);
		// stripTrailingZeros turns 15.50 into 15.5 and 100 into 1E+2; toPlainString prints the
		// latter as 100 rather than in exponent form.
		total.setSteps(steps.stripTrailingZeros().toPlainString());
		total.setDistance(distance.stripTrailingZeros().toPlainString());
		total.setCalorie(calorie.stripTrailingZeros().toPlainString());
		return total;
	}

	private static BigDecimal add(BigDecimal sum, String value) {
		// Null and blank values add nothing; any other text that is not a decimal number makes the
		// BigDecimal constructor throw NumberFormatException, which ends the whole total.
		if (value == null || value.trim().length() == 0) {
			return sum;
		}
		return sum.add(new BigDecimal(value.trim()));
	}

	/**
	 * Stores one night's sleep; it replaces the stored record of the same day.
	 */
	public void insertSleepData(Context context, SleepInfo info) {
		ContentValues values = new ContentValues();
		values.put("date", info.getDate());
		values.put("deep_minutes", info.getDeepMinutes());
		values.put("light_minutes", info.getLightMinutes());
		getWritableDatabase().insertWithOnConflict(TABLE_SLEEP, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The sleep record of the latest day, or null when there is none.
	 */
	public SleepInfo selectLastSleep(Context context) {
		// Descending text order with limit 1 picks the latest day only while every date has the
		// same fixed-width layout.
		Cursor cursor = getReadableDatabase().query(TABLE_SLEEP,
				new String[] { "date", "deep_minutes", "light_minutes" }, null, null, null, null,
				"date DESC", "1");
		try {
			// An empty table gives null; the finally block still closes the cursor on this early
			// return.
			if (!cursor.moveToFirst()) {
				return null;
			}
			SleepInfo info = new SleepInfo();
			info.setDate(cursor.getString(0));
			info.setDeepMinutes(cursor.getInt(1));
			info.setLightMinutes(cursor.getInt(2));
			return info;
		} finally {
			cursor.close();
		}
	}
}
