/*
 * Abstract base for a bound Bluetooth service, which returns itself to clients through its binder
 * and watches the adapter's on/off state while it exists. If Bluetooth turns off while this app's
 * task is in front, it is turned back on; otherwise CommManager disconnects. Turning on while the
 * app is not in front also disconnects. Subclasses supply connecting, sending, decoding and the
 * connection state.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.neusoft.xikang.buddy.agent.event.Event;

import java.util.List;

public abstract class IBluetoothService extends Service {
	
	/**
	 * Default adapter set in onCreate, used by the state receiver to re-enable Bluetooth.
	 */
	private BluetoothAdapter mAdapter;
	private BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The top task's base activity package, checked with contains against this class's
        	// package name, decides whether this app is in front. With no task listed it is not.
        	List<ActivityManager.RunningTaskInfo> infos = ((ActivityManager) getApplicationContext()
        			.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        	String packageName = getClass().getPackage().getName();
        	// 9999 is the fallback for a missing extra and matches no case, so nothing happens;
        	// the turning-on and turning-off states are ignored as well.
        	switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 9999)) {
	            case BluetoothAdapter.STATE_OFF:
	                // Turn Bluetooth back on while this app is in the foreground
	                if (!infos.isEmpty() && packageName.contains(infos.get(0).baseActivity.getPackageName())) {
	                	mAdapter.enable();
	                } else {
	                	CommManager.getInstance().disconnect();
	                }
					break;
				case BluetoothAdapter.STATE_ON:
					if (infos.isEmpty() || !packageName.contains(infos.get(0).baseActivity.getPackageName())) {
						CommManager.getInstance().disconnect();
					}
					break;
            }
        }
    };
	
	@Override
	public void onCreate() {
		super.onCreate();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// service.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBTStateReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBTStateReceiver);
		// Subclass links are closed when the service is destroyed.
		disconnect();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder whose getService gives this same instance.
		return new IBinderImple();
	}
	
	public class IBinderImple extends Binder {
		public IBluetoothService getService() {
			return IBluetoothService.this;
		}
	}
	
	public abstract void connectDevice(BluetoothDevice device);
	public abstract void sendMessageBytes(byte[] bytes);
	public abstract void setOnReceiveListener(OnReceiveListener listener);
	public abstract Event getEvent(byte[] bytes);
	public abstract boolean getConnectState();
	public abstract void disconnect();
	
	
}
