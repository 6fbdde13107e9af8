/*
 * While the service exists, it registers one receiver for BluetoothLeService's GATT filter. onBind
 * returns null, so the service runs only when started. Connection broadcasts go straight to
 * CommBleManager. Data broadcasts are parsed by BleSppTools into an Event and handed to
 * onResponse. onResponse first takes the matching request off the head of the PhoneUtils queue,
 * then stores the content by answer type and, for the three types it stores, broadcasts
 * "sport.data.change".
 */
package com.main.modify.bracelet.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.main.modify.activity.CommonUtils;
import com.main.modify.bracelet.bean.SleepInfo;
import com.main.modify.bracelet.utils.Logger;
import com.main.modify.bracelet.utils.NumberUtils;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.spp.BleSppTools;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

/**
 * Listens to BluetoothLeService's broadcasts: passes connection changes to CommBleManager and stores
 * what the bracelet answers (battery, sport minutes, sleep), taking each answered request off the
 * BLE queue.
 */
public class SyncBraceletService extends Service {

	private static final String TAG = "SyncBraceletService";

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				CommBleManager.getInstance().onConnectChange(true);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				CommBleManager.getInstance().onConnectChange(false);
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				Event event = BleSppTools.getBleEvent(SyncBraceletService.this, data);
				if (event != null) {
					onResponse(event);
				} else {
					// Data that cannot be parsed is logged in hex and dropped. The queued request
					// is not removed, so it remains at the head.
					Logger.d(TAG, "no response: " + NumberUtils.bytes2HexString(data));
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onResponse(Event event) {
		int type = Integer.parseInt(event.getType());
		// The queue head is sent until it is removed, so only the answer to the head removes it.
		Event head = PhoneUtils.getBleEventbyIndex(0);
		// The head is removed only when its type equals the request type that this answer belongs
		// to. For example, a sleep answer while the battery request is at the head removes
		// nothing, but the sleep data is still stored below.
		if (head != null && head.getType().equals(String.valueOf(BleSppTools.getRequestType(type)))) {
			PhoneUtils.removeBleEvent(head);
		}
		MinuteDataBaseOpenHelper helper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());
		switch (type) {
		case Event.TYPE_RESPONSE_BATTERYINFO:
			// The content is stored with "%" appended, together with the current timestamp, on the
			// bracelet's row ("2").
			helper.updateDeviceInfo(this, event.getContent() + "%", CommonUtils.getTodayDate(), "2");
			break;
		case Event.TYPE_RESPONSE_SPORTMINUTE:
			String userName = SettingsState.getValueByKey(this, "txt_user_name");
			// Records are separated by ";" and each record is "start,steps,distance,calorie". A
			// record with any other number of items is skipped; for example, "a,b,c,d;a,b" stores
			// one row.
			for (String record : event.getContent().split(";")) {
				String[] items = record.split(",");
				if (items.length == 4) {
					MinuteInfo minuteInfo = new MinuteInfo();
					minuteInfo.setStartTime(items[0]);
					minuteInfo.setSteps(items[1]);
					minuteInfo.setDistance(items[2]);
					minuteInfo.setCalorie(items[3]);
					minuteInfo.setType("0");
					minuteInfo.setDeviceType("2");
					minuteInfo.setUser(userName);
					helper.insertMinuteData(this, minuteInfo, "2");
				}
			}
			break;
		case Event.TYPE_RESPONSE_SLEEPINFO:
			// The content is "date,deep,light", with both minute values as decimal integers.
			String[] items = event.getContent().split(",");
			SleepInfo sleepInfo = new SleepInfo();
			sleepInfo.setDate(items[0]);
			sleepInfo.setDeepMinutes(Integer.parseInt(items[1]));
			sleepInfo.setLightMinutes(Integer.parseInt(items[2]));
			helper.insertSleepData(this, sleepInfo);
			break;
		default:
			// Any other answer type only clears the queue head and sends no change broadcast.
			return;
		}
		// The main page reloads its tabs on this broadcast.
		Intent changeIntent = new Intent("sport.data.change");
		// Every stored answer sends the same broadcast, whatever its type.
		changeIntent.putExtra("key", 0);
		sendBroadcast(changeIntent);
	}
}
