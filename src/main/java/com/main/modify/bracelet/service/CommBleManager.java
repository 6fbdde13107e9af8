/*
 * startBluetoothService must run first. Until onServiceConnected sets mBluetoothLeService, every
 * connect, disconnect and request is dropped without notice. mConnected changes only through
 * onConnectChange, so isConnected reports the last GATT broadcast. Each request becomes an Event
 * handed to the service's sendMessage. SyncBraceletService removes the matching event from the
 * head of the PhoneUtils queue when the answer arrives. The kept context serves both the events
 * and the reminder database.
 */
package com.main.modify.bracelet.service;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.main.modify.bracelet.utils.Logger;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.sport.db.CareRemindDB;
import com.neusoft.xikang.buddy.agent.spp.BleSppTools;

import java.util.Calendar;

/**
 * Process-wide singleton that binds BluetoothLeService and sends the bracelet its requests: the BLE
 * counterpart of CommManager. The connection state comes from the ACTION_GATT_* broadcasts, which
 * SyncBraceletService passes on through onConnectChange.
 */
public class CommBleManager {

	private static final String TAG = "CommBleManager";

	/** onBleChange type: the bracelet is connected. */
	public static final int STATE_CONNECTED = 3;
	/** onBleChange type: the connection is gone. */
	public static final int STATE_LOST = 4;

	/** Order: set the bracelet's time, then request battery, sport minutes and sleep data. */
	public static final int ORDER_SYNC = 1;
	/** Order: send the switched-on care reminders. */
	public static final int ORDER_SYNC_REMIND = 2;

	private static CommBleManager mCommBleManager = new CommBleManager();

	private BluetoothLeService mBluetoothLeService;
	/**
	 * The first context passed to startBluetoothService; while it is null, ORDER_SYNC_REMIND
	 * queues nothing.
	 */
	private Context mContext;
	private boolean mConnected = false;
	private OnBleConnectListener mOnBleConnectListener;

	public interface OnBleConnectListener {
		void onBleChange(int type, String content);
	}

	public static CommBleManager getInstance() {
		return mCommBleManager;
	}

	private CommBleManager() {}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize is only logged. The service reference stays set, so
			// isServiceStarted still returns true.
			if (!mBluetoothLeService.initialize()) {
				Logger.e(TAG, "Unable to initialize Bluetooth");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After this, calls are dropped until startBluetoothService binds again. mConnected is
			// not changed here.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Binds BluetoothLeService (creating it); the first context passed is kept.
	 */
	public void startBluetoothService(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		if (mBluetoothLeService == null) {
			Intent i = new Intent(context, BluetoothLeService.class);
			boolean bound = context.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
			Logger.d(TAG, "startBluetoothService bindservice result: " + bound);
		}
	}

	public boolean isServiceStarted() {
		return mBluetoothLeService != null;
	}

	/**
	 * Connects the bracelet by its address; the result arrives as a broadcast.
	 */
	public void connectDevice(BluetoothDevice device) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.connect(device.getAddress());
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
	}

	public void setOnBleConnectListener(OnBleConnectListener listener) {
		mOnBleConnectListener = listener;
	}

	/**
	 * Records a connection change reported by BluetoothLeService and tells the listener (with an
	 * empty content).
	 */
	public void onConnectChange(boolean connected) {
		mConnected = connected;
		if (mOnBleConnectListener != null) {
			// connected true maps to STATE_CONNECTED (3), and false to STATE_LOST (4).
			mOnBleConnectListener.onBleChange(connected ? STATE_CONNECTED : STATE_LOST, "");
		}
	}

	/**
	 * Queues the requests of an order (ORDER_SYNC or ORDER_SYNC_REMIND); BluetoothLeService sends
	 * them one by one, each at most three times in about 12 s until the bracelet answers it.
	 */
	public void sendOrderToDevice(int order) {
		switch (order) {
		case ORDER_SYNC:
			// The four requests are queued in this order, with the time first. Because only an
			// answer to the queue head removes it, a battery answer arriving while the time
			// request is still at the head leaves the queue as it is.
			sendRequest(Event.TYPE_REQUEST_SYNCTIME, BleSppTools.getSyncTimeHex(Calendar.getInstance()));
			sendRequest(Event.TYPE_REQUEST_BATTERYINFO,
					BleSppTools.getRequestHex(Event.TYPE_REQUEST_BATTERYINFO, new byte[0]));
			sendRequest(Event.TYPE_REQUEST_SPORTMINUTE,
					BleSppTools.getRequestHex(Event.TYPE_REQUEST_SPORTMINUTE, new byte[0]));
			sendRequest(Event.TYPE_REQUEST_SLEEPINFO,
					BleSppTools.getRequestHex(Event.TYPE_REQUEST_SLEEPINFO, new byte[0]));
			break;
		case ORDER_SYNC_REMIND:
			if (mContext != null) {
				sendRequest(Event.TYPE_REQUEST_SYNCREMIND, BleSppTools.getSyncRemindHex(
						CareRemindDB.getInstance(mContext).getOpenRemindList()));
			}
			break;
		default:
			break;
		}
	}

	private void sendRequest(int type, String hex) {
		// Without a bound service the request is dropped without notice.
		if (mBluetoothLeService != null) {
			// Each event is stamped with PhoneUtils.getCurrentDate() when it is built.
			mBluetoothLeService.sendMessage(mContext, new Event(mContext, String.valueOf(type), hex,
					PhoneUtils.getCurrentDate(), ""));
		}
	}
}
