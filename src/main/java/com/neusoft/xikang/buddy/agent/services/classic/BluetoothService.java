/*
 * Runs the classic Bluetooth link to the watch. It owns a BluetoothThreadManager for the
 * connection, and on a background HandlerThread it polls every 100 ms for the first queued Event
 * in PhoneUtils and writes its protocol string. Sending needs a thread manager, a true connected
 * flag (set from outside through setClassicConnected), and readyForSend not being held false by
 * photo reception. An event that stays at the head is resent twice and dropped after 60 polls.
 * onCreate registers receivers for adapter state, bond state and battery level and starts the
 * loop; onDestroy undoes both.
 */
package com.neusoft.xikang.buddy.agent.services.classic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.BluetoothThreadManager;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.services.OnReceiveListener;
import com.neusoft.xikang.buddy.agent.spp.SppTools;
import com.neusoft.xikang.buddy.agent.utils.Logger;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

/**
 * Service controlling the BluetoothThreadManager
 */
@SuppressLint("NewApi")
public class BluetoothService extends Service {
	protected static final String TAG = "BluetoothService";

	private BluetoothThreadManager mThreadManager; // BluetoothThreadManager
	private BluetoothAdapter mAdapter; // System Bluetooth Manager
	private OnReceiveListener mOnReceiveListener; // Data or Slots Feedback
	private boolean mIsClassicConnected = false; // Classic Connection status
	private boolean mIsWantBLE = false; // Whether a BLE connection is wanted
	private boolean mIsWantClassic = false; // Whether a classic connection is wanted
	private BluetoothDevice mDevice;
	public static final int JUST_BLE_CONNECTED = 0;
	public static final int JUST_CLASSIC_CONNECTED = 1;
	public static final int BOTH_CONNECTED = 3;
	public static final int NOT_CONNECTED = 4;
	/** 发送消息循环的间隔（毫秒） **/
	private static final int HANDLER_DELAYED_TIME = 100;
	/**
	 * Cleared by receivedPhoto and set again by handler 100 ms after sendPhotoDataFinish; volatile
	 * because the send loop reads it on the sendevent thread.
	 */
	private volatile boolean readyForSend = true;// 接收照片数据期间为false，暂停发送信息
	private final int SEND_PIC_DATA_TIMEOUT = 1;

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the service, and
	 * readyForSend is restored on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 照片数据接收完成后恢复发送
			switch (msg.what) {
			case SEND_PIC_DATA_TIMEOUT:
				readyForSend = true;
				break;
			default:
				break;
			}
		}
	};

	public BluetoothService() {
		super();
	}

	public class IBinderImple extends Binder {

		/** 返回当前BluetoothService实例 **/
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	public void sendEventMessage() {
		Event e = PhoneUtils.getEventbyIndex(0);
		if (e != null) {
			String type = e.getType();
			// These four types are taken off the queue before the send checks, so they get at most
			// this one tick and are gone even if nothing is written.
			if (type.equals("DATE") || type.equals("LANGUAGE")
					|| type.equals("RECSUCCESS")
					|| type.equals("RECFAULT")) {
				PhoneUtils.removeEvent(e);
			}
			if (mThreadManager != null && readyForSend && getClassicConnected()) {

				// id and mCount follow the head event across ticks: a new id restarts at 0, and
				// the same id counts up. Ticks blocked by the check above do not count. Example:
				// writes happen at counts 0, 29 and 59, about 0, 2.9 and 5.9 s apart at 100 ms per
				// tick, and the tick that reaches 60 drops the event. An id of 0 restarts the
				// count on every tick, so such an event is written on each tick.
				if (id != 0 && id == e.getId()) {
					mCount = (mCount + 1);
				} else {
					id = e.getId();
					mCount = 0;
				}

				if (mCount < 60) {
					if (mCount == 0 || mCount == 29 || mCount == 59) {
						String save = SppTools.getProtocol(e,getApplicationContext());
						VEABuddyLogger.getInstance(getApplicationContext()).debug(TAG,save);
						mThreadManager.write(save.getBytes(BluetoothThreadManager.CHARSET));	
						Logger.e(
								"sendEventMessage",
								"===============经典蓝牙执行的命令是： " + type + "----"
										+ save);
					}
				} else {
					id = 0;
					mCount = 0;
					// Events whose type starts with MAP. get the map_lost toast; any other type
					// gets no_ack, shown only while the adapter is enabled.
					if (e.getType().startsWith("MAP.")) {
						PhoneUtils.removeEvent(e);
						Toast.makeText(this, R.string.map_lost,
								Toast.LENGTH_SHORT).show();
					} else {
						PhoneUtils.removeEvent(e);
						BluetoothAdapter bluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
						if (bluetoothAdapter.isEnabled()) {
							Toast.makeText(this, R.string.no_ack,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mBTStateReceiver, filter);

		mHandlerThread = new HandlerThread("sendevent");
		mHandlerThread.start();

		// Each message sends at most one event and then queues the next, so the loop keeps itself
		// going every 100 ms until the thread is quit in onDestroy.
		mHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				sendEventMessage();
				mHandler.sendEmptyMessageDelayed(0, HANDLER_DELAYED_TIME);
			}
		};
		mHandler.sendEmptyMessageDelayed(0, HANDLER_DELAYED_TIME);
		
		registBatteryReceiver();
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "ondestory call");
		super.onDestroy();
		unregisterReceiver(mBTStateReceiver);
		disConnectAll();
		unregistBatteryReceiver();
		mHandlerThread.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IBinderImple();
	}

	/**
	 * Only queues the event; the send loop picks it up once it reaches the head.
	 */
	public void sendMessage(Context context, Event e) {
		PhoneUtils.setEvent(e);
	}

	public void sendMessageBytes(byte[] cmd) {
		if (mIsClassicConnected && mThreadManager != null) {
			mThreadManager.write(cmd);
		}
	}

	public void setOnReceiveListener(OnReceiveListener l) {
		mOnReceiveListener = l;
		if (mThreadManager != null) {
			mThreadManager.setOnReceiveListener(mOnReceiveListener);
		}
	}

	/**
	 * isBle is not read. The listener l is applied only when the thread manager is first created;
	 * later calls keep the earlier listener unless setOnReceiveListener replaces it.
	 */
	public void connectDevice(BluetoothDevice device, boolean isBle,
			OnReceiveListener l) {

		mIsWantClassic = true;
		mDevice = device;
		if (mThreadManager == null) {
			mThreadManager = new BluetoothThreadManager(getApplicationContext());
			mOnReceiveListener = l;
			mThreadManager.setOnReceiveListener(mOnReceiveListener);
		}
		mThreadManager.connect(device, true);

	}

	public int getConnectState() {
		return mIsClassicConnected ? JUST_CLASSIC_CONNECTED : NOT_CONNECTED;
	}

	public void disConnectBLE() {
		mIsWantBLE = false;
	}

	public void disConnectClassic() {
		mIsWantClassic = false;
		// The thread manager is stopped only while the connected flag is true; the wish flag is
		// cleared either way.
		if (mIsClassicConnected) {
			mThreadManager.stop();

		}
	}

	public void disConnectAll() {
		disConnectClassic();
		// Also empties the whole PhoneUtils event queue, so nothing queued before is sent after a
		// reconnect.
		PhoneUtils.removeAllEvent();
	}

	private int mCount;
	private int id = 0;

	public Event getEvent(byte[] msg) {
		return SppTools.getEvent(new String(msg,
				BluetoothThreadManager.CHARSET));
	}

	private BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Bond broadcasts carry no EXTRA_STATE, so the 9999 default sends them to the default
			// branch, and only the bond check below acts on them.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 9999)) {
			case BluetoothAdapter.STATE_ON:
				// When the adapter turns back on, the last device CommManager knows of is
				// reconnected through CommManager.
				if (CommManager.getInstance().getConnectedDevice() != null) {
					CommManager.getInstance().connectDevice(
							CommManager.getInstance().getConnectedDevice(),
							false, false);
				}
				break;
			case BluetoothAdapter.STATE_OFF:
				setClassicConnected(false);
				break;
			default:
				break;
			}

			if (intent.getAction().equals(
					BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				if (mDevice != null) {
					// The bond state checked is the stored mDevice's current one, not that of the
					// device named in the broadcast.
					switch (mDevice.getBondState()) {
					case BluetoothDevice.BOND_NONE:

						mOnReceiveListener.connectLost();
						break;
					default:
						break;
					}
				}
			}
		}
	};

	public boolean getClassicConnected() {
		return mIsClassicConnected;
	}

	public void setClassicConnected(boolean classicState) {
		mIsClassicConnected = classicState;
	}

	public boolean getWantConnectClassic() {
		return mIsWantClassic;
	}

	public void connectionFailed() {
		if (mThreadManager != null) {
			mThreadManager.connectionFailed();
		}
	}

	// 照片数据发送完成后延时恢复发送
	public void sendPhotoDataFinish() {
		handler.sendEmptyMessageDelayed(SEND_PIC_DATA_TIMEOUT, 100);
	}

	// 接收到照片的时候第一时间就要锁住发送
	public void receivedPhoto() {
		readyForSend = false;
	}
	
	
	// battery level notify
	private int batteryLevel = 0;
	public int getBatteryLevel(){
		return batteryLevel;
	}
    
    private void registBatteryReceiver(){ 
 	    IntentFilter intentFilter = new IntentFilter();
 	    intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
 	    registerReceiver(batteryReceiver, intentFilter);
 	}
 	
 	private void unregistBatteryReceiver(){ 
 	    unregisterReceiver(batteryReceiver);
 	}
 	
 	/**
 	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current value at
 	 * once. The raw level extra is stored without dividing by scale, and 0 is stored when the
 	 * extra is missing.
 	 */
 	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
 		@Override
 		public void onReceive(Context context, Intent intent) {
  		//获得当前电量
 		 batteryLevel = intent.getIntExtra("level", 0);
 		}
 	};
    
    
    

	/**
	 * Started in onCreate and quit in onDestroy; mHandler runs sendEventMessage on its looper.
	 */
	private HandlerThread mHandlerThread;
	private Handler mHandler;
}
