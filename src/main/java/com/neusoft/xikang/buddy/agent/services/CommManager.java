/*
 * Keeps one process-wide link to a Bluetooth service and routes traffic between it and the app.
 * startBluetoothService starts and binds the service. Once it is bound, the service gets the
 * shared receive listener, and any device remembered earlier is connected. Incoming bytes become
 * events that are broadcast, handed to every registered EventReceiver and mostly acknowledged.
 * Connection outcomes go to the OnConnectListener as numbered states. Lost or failed links post
 * reconnect attempts to a main-thread Handler unless the user disconnected, and mDevice,
 * mConnectNum and mDisconnectByUser are shared between the connect calls, the callbacks and that
 * handler.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.main.modify.bracelet.bean.DeviceInfo;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.classic.BluetoothService;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.spp.SppTools;
import com.neusoft.xikang.buddy.agent.utils.Logger;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.Utils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommManager {

	private static final String TAG = "CommManager";

	private BluetoothService mBluetoothService;
	/**
	 * The device to connect and reconnect to: set by connectDevice, cleared by disconnect, and
	 * read by retries, startSendPic and sendMessageBytes.
	 */
	private BluetoothDevice mDevice;

	private OnConnectListener mOnConnectListener;

	/**
	 * Pending picture-send listener, cleared once called, so it fires at most once per
	 * startSendPic.
	 */
	private OnSendPicLisneter mOnSendPicLisneter;

	/**
	 * Handler what-code for one reconnect attempt.
	 */
	private static final int CONNECT_DEVICE = 0;

	/**
	 * Consecutive failed connects: raised by connectFail, reset to 0 on success or by
	 * connectDevice with disConnect true, and shown in the fail message.
	 */
	private int mConnectNum = 0;
	// the link's threads go through it while services add and remove themselves on the main thread
	private CopyOnWriteArrayList<EventReceiver> mReceivers;

	/**
	 * True at start and after disconnect, and while true connectLost posts no reconnect. Cleared
	 * on connect success or by connectDevice with disConnect true.
	 */
	private boolean mDisconnectByUser = true;

	/**
	 * Only the first context passed to startBluetoothService is kept; it is used for broadcasts,
	 * logging and the device list.
	 */
	private Context mContext = null;

	/**
	 * Result of the first bind; bindService and unbindService act only when it is true.
	 */
	private boolean mIsBind = false;

	private static CommManager mCommManager = new CommManager();

	public static CommManager getInstance() {
		return mCommManager;
	}

	private CommManager() {}

	/**
	 * The service is started as well as bound, so it keeps running after an unbind.
	 * mBluetoothService is set later in onServiceConnected, so nothing repeats while a bound
	 * service is held.
	 */
	public void startBluetoothService(Context context) {
		Logger.d(TAG, "startBluetoothService bindservice start  !!!");
		if (this.mContext == null) {
			mContext = context;
		}
		if (mBluetoothService == null) {
			Intent i = new Intent(context, BluetoothService.class);
			context.startService(i);
			mIsBind = context.bindService(i, mServiceConnection,
					Context.BIND_AUTO_CREATE);
			Logger.d(TAG, "startBluetoothService bindservice result: "
					+ mIsBind);
		}
	}
	
	/**
	 * Creates the list on first use and never adds the same receiver twice.
	 */
	public void addReceiver(EventReceiver r) {
		if (mReceivers == null) {
			mReceivers = new CopyOnWriteArrayList<EventReceiver>();
		}
		if (!mReceivers.contains(r)) {
			mReceivers.add(r);
		}
	}

	public void removeReceiver(EventReceiver r) {
		if (mReceivers != null) {
			mReceivers.remove(r);
		}
	}

	/**
	 * Silently dropped while no service is bound.
	 */
	public void sendMessage(Context c, Event e) {
		if (mBluetoothService != null) {
			mBluetoothService.sendMessage(c, e);
		}
	}
	private OnReceiveListener mOnReceiveListener = new OnReceiveListener() {

		@Override
		public void onReceiver(byte[] message) {
			try {
				// Any exception from decoding, broadcasting or a receiver is caught below and only
				// logged, so later messages are still handled.
				Event e = mBluetoothService.getEvent(message);
				if (mContext != null) {
					String messageStr = SppTools.getProtocol(e, mContext);
					VEABuddyLogger.getInstance(mContext).debug("BUDDY",
							"receiveMessage from watch: " + messageStr);
				}
				// Every type except the music controls, CAMERA and WARN sends sport.data.change
				// with key 1, and RECSUCCESS does so before it returns.
				if ((!e.getType().equals("MUSIC.VOLUMEINC")
					&& !e.getType().equals("MUSIC.VOLUMEDEC")
					&& !e.getType().equals("MUSIC.PRE")
					&& !e.getType().equals("MUSIC.NEXT")
					&& !e.getType().equals("MUSIC.PAUSE")
					&& !e.getType().equals("MUSIC.START")
					&& !e.getType().equals("CAMERA") && !e.getType().equals("WARN"))) {
					Intent receiveSportDataIntent = new Intent("sport.data.change");
					receiveSportDataIntent.putExtra("key", 1);
					mContext.sendBroadcast(receiveSportDataIntent);
				}
				// RECSUCCESS removes the matching event held by PhoneUtils and is neither
				// dispatched to receivers nor acknowledged.
				if (e.getType().equals("RECSUCCESS")) {
					PhoneUtils.removeEvent(e);
					return;
				}
				// Types containing PHOTO, other than PHOTO.list, tell the service a photo message
				// arrived.
				if (e.getType().contains("PHOTO") && !e.getType().equals("PHOTO.list")) {
					mBluetoothService.receivedPhoto();
				}
				for(EventReceiver r:mReceivers){
					r.onReceiverEvent(e);
				}
				// Runs after all receivers; sendAck skips the types that get no ack.
				sendAck(e);
			} catch (Exception e) {
				if (mContext != null) {
					VEABuddyLogger.getInstance(mContext).error("BUDDY", e);
				}
			}
		}

		@Override
		public void connectSuccess(String device) {
			Logger.d("BUDDY", "connect success");
			changeState(
					3,
					mBluetoothService.getApplicationContext().getString(
							R.string.connect_success)
							+ device);
			Utils.getInstance().sendConnectBroadcast(
					mBluetoothService.getApplicationContext(), "success");
			// Stores the connected address under txt_device_address in settings.
			SettingsState.setValueByKey(
					mBluetoothService.getApplicationContext(),
					"txt_device_address", mDevice.getAddress());
			mBluetoothService.setClassicConnected(true);
			// Resetting the fail count and the user flag means a later loss triggers a reconnect.
			mConnectNum = 0;
			mDisconnectByUser = false;
			for(EventReceiver r:mReceivers){
				if(r instanceof SyncService){
					((SyncService)r).connectSuccess();
				}
			}
			// A picture send that startSendPic asked for while not connected starts now.
			if (mOnSendPicLisneter != null) {
				mOnSendPicLisneter.connectSuccess();
				mOnSendPicLisneter = null;
			}
		}

		@Override
		public void connectLost() {
			Logger.d("BUDDY", "connect lost");
			PhoneUtils.removeAllEvent();
			changeState(4, mBluetoothService
					.getApplicationContext().getString(R.string.connect_lost));

			Intent lostIntent = new Intent("com.buddy.connect");
			lostIntent.putExtra("type", "lost");
			// The reason extra carries mDisconnectByUser, so listeners can tell a user disconnect
			// from a dropped link.
			lostIntent.putExtra("reason", mDisconnectByUser);
			mBluetoothService.getApplicationContext().sendBroadcast(lostIntent);
			
			mBluetoothService.setClassicConnected(false);
			for(EventReceiver r:mReceivers){
				if(r instanceof SyncService){
					((SyncService)r).connectLost();
				}
			}
			// No reconnect after a user disconnect, or when Bluetooth is off or mDevice is no
			// longer bonded. Otherwise one attempt is posted at once.
			if (mDisconnectByUser || !isCanConnect()) {
				return;
			}
			Message m = mHandler.obtainMessage(CONNECT_DEVICE);
			m.sendToTarget();
		}

		@Override
		public void connectFail() {
			Logger.d("BUDDY", "CommManager connect fail");
			// Incremented before the message is built, so the number shown includes this failure.
			mConnectNum++;
			changeState(
					5,
					mBluetoothService.getApplicationContext().getString(
							R.string.connect_fail)
							+ "("
							+ CommManager.getInstance().getConnectFailNum()
							+ ")");
			Utils.getInstance().sendConnectBroadcast(
					mBluetoothService.getApplicationContext(), "fail");
			mBluetoothService.setClassicConnected(false);

			// When the service reports a battery level below 30, retries stop after 180 failures;
			// otherwise they practically never stop. At level 25 on the 180th failure, 180 is not
			// below 180, so state 7 is reported and no retry is posted.
			int reconnCnt = mBluetoothService.getBatteryLevel() < 30 ? 180
					: Integer.MAX_VALUE;

			if (mConnectNum < reconnCnt) {
				Message m = mHandler.obtainMessage(CONNECT_DEVICE);
				// Retries are spaced 10 seconds apart.
				mHandler.sendMessageDelayed(m, 10000);
			} else {
				changeState(7, "");
			}
			// SyncService receivers get connectLost on a failed connect as well.
			for(EventReceiver r:mReceivers){
				if(r instanceof SyncService){
					((SyncService)r).connectLost();
				}
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Every call that checks mBluetoothService for null then does nothing.
			mBluetoothService = null;
			Logger.d("CommManager", "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothService = ((BluetoothService.IBinderImple) service)
					.getService();
			// The listener is installed before any connect below, so callbacks reach this class.
			mBluetoothService.setOnReceiveListener(mOnReceiveListener);
			
			MinuteDataBaseOpenHelper helper = MinuteDataBaseOpenHelper.getInstance(mContext);
			// When the database lists devices for "1", a sport.start.first broadcast with key 0 is
			// sent.
			ArrayList<DeviceInfo> list = helper.selectDeviceList(mContext, "1");
			if (list != null && list.size() > 0 ) {
				Intent receiveSportDataIntent = new Intent(
						"sport.start.first");
				receiveSportDataIntent.putExtra("key",0);
				mContext.sendBroadcast(receiveSportDataIntent);
			}
			// A connection asked for before the bind completed (WatchDogService) is made now.
			if (mDevice != null) {
				connectDevice(mDevice, false, false);
			}
		}
	};
	
	/**
	 * If already connected, the listener is called at once. Otherwise a connection is started and
	 * the listener is called once it succeeds.
	 */
	public void startSendPic(OnSendPicLisneter listener) {
		// Stored first, so connectSuccess can call it when the connection started below succeeds.
		// If no service is bound, it stays stored and runs on the next successful connect.
		this.mOnSendPicLisneter = listener;
		if (mBluetoothService != null) {
			if (mBluetoothService.getClassicConnected()) {
				this.mOnSendPicLisneter = null;
				listener.connectSuccess();
				return;
			}
			mBluetoothService.connectDevice(mDevice, false,
					mOnReceiveListener);
		}
	}

	public synchronized void sendMessageBytes(byte[] bytes) {
		if (mBluetoothService != null) { 
			// While not connected, the bytes are neither sent nor kept; only a connection attempt
			// starts.
			if (!mBluetoothService.getClassicConnected()) {
				mBluetoothService.connectDevice(mDevice, false,
						mOnReceiveListener);
				return;
			}
			mBluetoothService.sendMessageBytes(bytes);
		}
	}

	/**
	 *根据包长,循环发送byte数组
	 */
	public synchronized void sendMessageBytesByPackage(byte[] bytes,int bytePage) {
		// Splits the bytes into ceil(length / bytePage) chunks, each bytePage long except a
		// shorter last one. For 25 bytes with bytePage 10 that gives 3 chunks of 10, 10 and 5.
		// Empty input sends nothing, and bytePage must be positive. The connection state is not
		// checked here.
		if (mBluetoothService != null) {
			int packageNumber;
			if (bytes.length%bytePage == 0) {
				packageNumber = bytes.length/bytePage;
			}else{
				packageNumber= bytes.length/bytePage+1;
			}
			for (int i = 0; i < packageNumber; i++) {
				byte[] data;
				// A chunk is full size when more bytes follow it. When (i+1)*bytePage equals the
				// length, the else branch still yields a full bytePage.
				if ((i+1)*bytePage <  bytes.length) {
					data = new byte[bytePage];
				}else{
					data = new byte[bytes.length - i*bytePage];
				}
				System.arraycopy(bytes, i*bytePage, data, 0, data.length);
				mBluetoothService.sendMessageBytes(data);
				try {
					// Pauses 10 ms between chunks; an interrupt is logged and the loop goes on.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if (mContext != null) {
						VEABuddyLogger.getInstance(mContext).error(TAG, e);
					}
				}
			}
		}
	}

	public void sendPhotoFinish() {
		if (mBluetoothService != null) {
			mBluetoothService.sendPhotoDataFinish();
		}
	}

	public static interface OnSendPicLisneter {
		public void connectSuccess();
	}

	public int getConnectFailNum() {
		return mConnectNum;
	}

	/**
	 * Stops and unbinds the service, then empties the receiver list, so services must add
	 * themselves again.
	 */
	public void stopService(Context context) {
		if (mBluetoothService != null) {
			Intent stopIntent = new Intent(context, BluetoothService.class);
			context.stopService(stopIntent);
			unbindService(context);
			mBluetoothService = null;
		}
		if (mReceivers != null) {
			mReceivers.clear();
		}
	}

	public boolean isServiceStarted() {
		return mBluetoothService != null;
	}

	public void bindService(Context context) {
		// Rebinds only if the first bind in startBluetoothService succeeded.
		if (mIsBind) {
			Intent i = new Intent(context, BluetoothService.class);
			context.bindService(i, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	public void unbindService(Context context) {
		if (mIsBind) {
			try {
				// Context.unbindService throws IllegalArgumentException for a connection that is
				// not bound; it is logged here, not rethrown.
				context.unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
				VEABuddyLogger.getInstance(context).debug(TAG, "unbindService " + e.getMessage());
				e.printStackTrace();
				VEABuddyLogger.getInstance(context).error(TAG, e);
			}
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT_DEVICE:
				// The retry is skipped if a connection was made, or the service went away, while the
				// message was pending.
				if (mBluetoothService != null && !mBluetoothService.getClassicConnected()) {
					connectDevice(mDevice, false, false);
				}
				break;
			}
		}
	};

	public synchronized void connectDevice(BluetoothDevice device,
			boolean disConnect, boolean ble) {
		// Stored before any check, so onServiceConnected and the retry handler use it even when
		// this call returns early or the service is not bound yet.
		mDevice = device;
		// A caller-driven connect cancels pending retries and resets the fail count and user flag.
		// Otherwise, when the service wants a classic link, the call stops if Bluetooth is off or
		// the device is not bonded.
		if (disConnect) {
			if (mHandler.hasMessages(CONNECT_DEVICE)) {
				mHandler.removeMessages(CONNECT_DEVICE);
			}
			mConnectNum = 0;
			mDisconnectByUser = false;
		}else{
			if (mBluetoothService != null && mBluetoothService.getWantConnectClassic()) {
				if (!isCanConnect()) {
					return;
				}
			}
		}
		if (mBluetoothService != null) {
			// State 6 and the start broadcast are sent even when mDevice is null and no connect
			// follows.
			changeState(6, "");
			Utils.getInstance().sendConnectBroadcast(
					mBluetoothService.getApplicationContext(), "start");
			if (mDevice != null) {
				mBluetoothService.connectDevice(device, ble,
						mOnReceiveListener);
			}
		}
	}

	public void disconnect() {
		// Set before the service disconnects, so the resulting connectLost sees it and posts no
		// reconnect.
		mDisconnectByUser = true;
		this.mDevice = null;
		if (mBluetoothService != null) {
			mBluetoothService.disConnectAll();
		}
		if (mHandler.hasMessages(CONNECT_DEVICE)) {
			mHandler.removeMessages(CONNECT_DEVICE);
		}
	}

	public boolean isConnected() {
		// Any connect state other than NOT_CONNECTED counts as connected.
		return mBluetoothService != null && mBluetoothService
				.getConnectState() != BluetoothService.NOT_CONNECTED;
	}

	public boolean isDisconnectByUser() {
		return mDisconnectByUser;
	}

	public BluetoothDevice getConnectedDevice() {
		return mDevice;
	}

	/**
	 * True only when the adapter is enabled and mDevice is among the bonded devices; mDevice must
	 * be non-null.
	 */
	private boolean isCanConnect() {
		boolean res = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			return res;
		}
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		for (BluetoothDevice d : devices) {
			if (mDevice.equals(d)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * States used in this class are 3 connected, 4 lost, 5 failed, 6 connecting and 7 retries
	 * exhausted. Without a listener the change is dropped.
	 */
	public void changeState(int state, String content) {
		if (mOnConnectListener != null) {
			mOnConnectListener.onChange(state, content);
		}
	}

	public void setOnConnectListener(OnConnectListener o) {
		this.mOnConnectListener = o;
	}

	/**
	 * Drops the listener and unbinds, but leaves the service running and mBluetoothService set.
	 */
	public void onDestroy(Context context) {
		mOnConnectListener = null;
		unbindService(context);
	}

	/**
	 * Reads the service's classic-link flag, unlike isConnected, which reads its connect state;
	 * false when unbound.
	 */
	public boolean isWatchConnected() {
		return mBluetoothService != null ? mBluetoothService
				.getClassicConnected() : false;
	}

	/**
	 * The listed types get no ack. Any other received type is answered with the success event
	 * PhoneUtils builds for it, sent through sendMessage.
	 */
	private void sendAck(Event event) {
		String type = event.getType();
		if (type.equals("MUSIC.VOLUMEDEC")
				|| type.equals("MUSIC.VOLUMEINC")
				|| type.equals("MUSIC.NEXT")
				|| type.equals("MUSIC.PAUSE")
				|| type.equals("MUSIC.PRE")
				|| type.equals("MUSIC.START")
				|| type.equals("MUSIC.STOP")
				|| type.equals("RECFAULT")
				|| type.equals("WARN")
				|| type.equals("PHONE.OUTGOINGCALL")
				|| type.equals("PHONE.OUTGOINGCALLEND")
				|| type.equals("PHONE.INCOMINGCALLANSWER")
				|| type.equals("PHONE.INCOMINGCALLEND")
				|| type.startsWith("PHOTO.")
				|| type.equals("DEVICE_INFO")
				|| type.equals("SPORT")
				|| type.equals("SMS.ANSWER")) {
			return;
		}
		getInstance().sendMessage(mContext, PhoneUtils.getSuccessEvent(event));
		VEABuddyLogger.getInstance().debug("CommManager",
				"send ack for invalid type message " + event.getId());
	}

	/**
	 * state takes the numbers passed to changeState.
	 */
	public interface OnConnectListener {
		public void onChange(int state, String message);
	}
}
