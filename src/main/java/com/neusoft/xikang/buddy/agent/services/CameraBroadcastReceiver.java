/*
 * Passes a broadcast carrying the camera-button action to the callback given at construction and
 * ignores every other action.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraBroadcastReceiver extends BroadcastReceiver {
	
	public static final String CAMERA_BUTTON_RECEIVER = "com.neusoft.xikang.veabuddy.agent.CAMERA_BUTTON_RECEIVER";
	private ICameraCallback mLinsener;
	
	public CameraBroadcastReceiver(ICameraCallback linsener) {
		this.mLinsener = linsener;
	}
	
	/**
	 * 根据Action, 进行相关操作.  
	 */
	@Override
	public void onReceive(Context context,	Intent intent) {
		String action = intent.getAction();
		// The callback runs only when one was supplied and the action equals
		// CAMERA_BUTTON_RECEIVER.
		if (mLinsener != null && action.equals(CAMERA_BUTTON_RECEIVER)) {
			mLinsener.onReceiverCallback();
		} 
	}
	
	public interface ICameraCallback {
		public void onReceiverCallback();
	}
}
