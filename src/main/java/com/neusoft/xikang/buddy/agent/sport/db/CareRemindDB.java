/*
 * Keeps care reminders in one SQLite table through a helper shared per application context.
 * Inserts write every field except careId and _id. All list reads share one query that maps the
 * columns back to CareRemind objects sorted by remind_time. The database is opened on demand by
 * each call through getReadableDatabase or getWritableDatabase.
 */
package com.neusoft.xikang.buddy.agent.sport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.xikang.buddy.agent.sport.bean.CareRemind;

import java.util.ArrayList;

/**
 * Care reminders of the bracelet, in their own database "care_remind.db".
 */
public class CareRemindDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "care_remind.db";
	/**
	 * onUpgrade is empty, so raising this number leaves an existing table as it is.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "care_remind";

	private static CareRemindDB mInstance;

	private final Context mAppContext;

	/**
	 * The helper of the running application (a new application gets a new helper).
	 */
	public static synchronized CareRemindDB getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A helper built for a different application context is replaced, not reused.
		if (mInstance == null || mInstance.mAppContext != appContext) {
			mInstance = new CareRemindDB(appContext);
		}
		return mInstance;
	}

	private CareRemindDB(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		mAppContext = appContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses the ids of deleted rows. No column holds careId.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " parent_id INTEGER, care_type INTEGER, care_name TEXT, remind_time TEXT,"
				+ " switch_flag INTEGER, syn_state INTEGER, main_switch INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Whether any reminder already uses this "HH:mm" time.
	 */
	public boolean hasRepeatTime(String time) {
		// The check covers all care types and both switch states. The match is exact text, so
		// "8:00" and "08:00" are different times.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "_id" }, "remind_time = ?",
				new String[] { time }, null, null, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * @return the new row id, -1 on failure
	 */
	public long insertCareRemindInfo(CareRemind remind) {
		ContentValues values = new ContentValues();
		values.put("parent_id", remind.getParentId());
		values.put("care_type", remind.getCareType());
		values.put("care_name", remind.getCareName());
		values.put("remind_time", remind.getRemindTime());
		values.put("switch_flag", remind.getSwitchFlag());
		values.put("syn_state", remind.getSynState());
		values.put("main_switch", remind.getMainSwitch());
		// SQLiteDatabase.insert returns -1 on failure instead of throwing.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * Reminders of one care type, earliest time first.
	 */
	public ArrayList<CareRemind> getRemindListByType(int careType) {
		return query("care_type = ?", new String[] { String.valueOf(careType) });
	}

	/**
	 * Every switched-on reminder (flag 0), earliest time first.
	 */
	public ArrayList<CareRemind> getOpenRemindList() {
		// The flag is bound as the string "0". The column's INTEGER affinity turns it into 0 for
		// the comparison.
		return query("switch_flag = ?", new String[] { "0" });
	}

	/**
	 * Sets the switch flag of a reminder: 0 on, 1 off.
	 */
	public void updateSwitchFlag(long id, int switchFlag) {
		ContentValues values = new ContentValues();
		values.put("switch_flag", switchFlag);
		// An id with no row updates nothing and raises no error.
		getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private ArrayList<CareRemind> query(String selection, String[] args) {
		ArrayList<CareRemind> list = new ArrayList<CareRemind>();
		// Times sort as text, which matches clock order for zero-padded "HH:mm": "07:30" comes
		// before "18:00".
		Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null,
				"remind_time");
		try {
			while (c.moveToNext()) {
				CareRemind remind = new CareRemind();
				// careId is not read here, so it stays 0 on the returned objects.
				remind.set_id(c.getLong(c.getColumnIndex("_id")));
				remind.setParentId(c.getInt(c.getColumnIndex("parent_id")));
				remind.setCareType(c.getInt(c.getColumnIndex("care_type")));
				remind.setCareName(c.getString(c.getColumnIndex("care_name")));
				remind.setRemindTime(c.getString(c.getColumnIndex("remind_time")));
				remind.setSwitchFlag(c.getInt(c.getColumnIndex("switch_flag")));
				remind.setSynState(c.getInt(c.getColumnIndex("syn_state")));
				remind.setMainSwitch(c.getInt(c.getColumnIndex("main_switch")));
				list.add(remind);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
