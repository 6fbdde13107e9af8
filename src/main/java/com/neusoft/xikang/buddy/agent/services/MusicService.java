/*
 * Turns incoming command events into media-key broadcasts to a user-chosen music player, into
 * volume changes and into camera actions, and reports success back through CommManager. The
 * service registers itself with CommManager in onCreate and removes itself in onDestroy, so
 * onReceiverEvent only gets events while the service is alive. Playback commands run in two steps,
 * and both read the player package from SettingsState. First startMusicService makes sure the
 * configured player is running. Then sendCommand delivers a simulated key press to that player's
 * media-button receiver. The mPlayMusic flag is the service's own record of what it last sent, and
 * it decides whether a toggle command sends play or pause.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.receiver.MusicBroadcastReceiver;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.veabuddy.camera.Camera;

import java.util.List;

public class MusicService extends Service implements EventReceiver {

	private static final String TAG = "MusicService";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private MusicBroadcastReceiver mMusicBroadcastReceiver;

	/**
	 * Tracks only what this service last sent, not the player's real state. It starts false, so
	 * the first start, pause or stop command sends PLAY.
	 */
	private boolean mPlayMusic = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so the service is used only in started form.
		return null;
	}

	@Override
	public void onCreate() {
        super.onCreate();
        CommManager.getInstance().addReceiver(this);
        
        // 注册MUSIC播放状态广播
        mMusicBroadcastReceiver = new MusicBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the player's metadata-changed, playback-complete and play-state-changed
        // broadcasts, which MusicBroadcastReceiver handles.
        intentFilter.addAction("com.android.music.metachanged");
        intentFilter.addAction("com.android.music.playbackcomplete");
        intentFilter.addAction("com.android.music.playstatechanged");
        registerReceiver(mMusicBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onReceiverEvent(Event event) {
		// 判断设置中音乐控制开关是否打开
		if (SettingsState.getStateByKey(this.getApplicationContext(), "music")) {
			// START, PAUSE and STOP are all handled as one toggle on mPlayMusic. With the flag
			// false, PLAY is sent and the flag becomes true; otherwise PAUSE is sent and the flag
			// becomes false.
			if("MUSIC.START".equals(event.getType()) || "MUSIC.PAUSE".equals(event.getType())
					|| "MUSIC.STOP".equals(event.getType())) { // 开始、暂停、停止音乐
				if(!mPlayMusic) {
					startMusicService();
					mPlayMusic = true;
					sendCommand(KeyEvent.KEYCODE_MEDIA_PLAY);
				} else {
					startMusicService();
					mPlayMusic = false;
					sendCommand(KeyEvent.KEYCODE_MEDIA_PAUSE);
				}
				// Success is reported as soon as the broadcasts are sent, and no reply from the
				// player is awaited.
				CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSuccessEvent(event));
			} else if("MUSIC.PRE".equals(event.getType())) { // 上一首
				startMusicService();
				// Skipping a track leaves the flag true, so the next toggle command sends PAUSE.
				mPlayMusic = true;
				sendCommand(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
				CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSuccessEvent(event));
			} else if("MUSIC.NEXT".equals(event.getType())) { // 下一首
				startMusicService();
				mPlayMusic = true;
				sendCommand(KeyEvent.KEYCODE_MEDIA_NEXT);
				CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSuccessEvent(event));
			}
		}
		// The volume and camera handling below runs whether or not the music switch checked above
		// is on.
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		/*通话中调节通话音量*/
		int streamType = AudioManager.STREAM_VOICE_CALL;
		/*空闲时调节音乐音量*/
		if(tm.getCallState()==TelephonyManager.CALL_STATE_IDLE){
			streamType = AudioManager.STREAM_MUSIC;
		}
		
		if("MUSIC.VOLUMEDEC".equals(event.getType())) {
			am.adjustStreamVolume(
				streamType,                                      // 音频流类型
			    AudioManager.ADJUST_LOWER,                   // 控制音频减小
			    AudioManager.FLAG_SHOW_UI);                  // 显示音量调节界面
			CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSuccessEvent(event));
		} else if("MUSIC.VOLUMEINC".equals(event.getType())) {
			am.adjustStreamVolume(
					streamType,                                      // 音频流类型
				    AudioManager.ADJUST_RAISE,                   // 控制音频增加
				    AudioManager.FLAG_SHOW_UI);                  // 显示音量调节界面
			CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSuccessEvent(event));
		}else if("CAMERA".equals(event.getType())){
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
			List<ActivityManager.RunningTaskInfo> appList = activityManager.getRunningTasks(1);
			// getRunningTasks(1) returns at most the top task. When the camera activity is already
			// in front, the press is forwarded as a broadcast instead of starting the activity
			// again.
			if(appList.size()>0&&appList.get(0).topActivity.getClassName().equals("com.veabuddy.camera.Camera")){
				Intent receiverIntent= new Intent(
			            "com.neusoft.xikang.veabuddy.agent.CAMERA_BUTTON_RECEIVER");
				sendBroadcast(receiverIntent);
				CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSuccessEvent(event));
			}else{
				Intent cameraIntent = new Intent();
				// NEW_TASK is required when an activity is started from a Service context rather
				// than from an activity.
				cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cameraIntent.setClass(this, Camera.class);
				startActivity(cameraIntent);
		}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in onCreate, so no events reach a destroyed service.
		unregisterReceiver(mMusicBroadcastReceiver);
		CommManager.getInstance().removeReceiver(this);
	}
	
	private void startMusicService() {
		//MUSIC CONTROL
		String currentPlayerName = SettingsState.getValueByKey(this.getApplicationContext(), "music_packageName");
		
		ActivityManager activityManager=(ActivityManager) this.getApplicationContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);  
		
		// Scans up to 100 running services and returns early if any of them belongs to the
		// configured player's package. For example, if the player's service is already running, no
		// activity is started.
		List<ActivityManager.RunningServiceInfo> serviceList= activityManager.getRunningServices(100);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
			if(runningServiceInfo.service.getPackageName().equals(currentPlayerName)){
				return;
			}
		}
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The package name and the class name both come from settings, and together they name the
		// activity to open.
		intent.setComponent(new ComponentName(currentPlayerName,SettingsState.getValueByKey(this.getApplicationContext(), "music_className")));
		startActivity(intent);
	}
	
	/**
	 * 发送控制指令
	 * 
	 * @param keyCode
	 *            控制播放的命令
	 */
	private void sendCommand(int keyCode) {

		//获取当前播放器
		String currentPlayerName = SettingsState.getValueByKey(this.getApplicationContext(), "music_packageName");
		PackageManager pm = getApplication().getPackageManager();
        Intent mediaButtonIntent = new Intent(
                Intent.ACTION_MEDIA_BUTTON);
        // Lists every receiver declared for ACTION_MEDIA_BUTTON. Only the first one in the
        // configured player's package is used, and if none matches, no key event is sent at all.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(mediaButtonIntent,
                     PackageManager.GET_INTENT_FILTERS);
        for(ResolveInfo resolveInfo : receivers){
        	if (!resolveInfo.activityInfo.packageName.equals(currentPlayerName)) {
                continue;
            }
        	
        	long eventtime = SystemClock.uptimeMillis();
            Intent downIntent = new Intent(
                    Intent.ACTION_MEDIA_BUTTON);
        	//这里通过这种方式，模拟按键效果
	        KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
	                KeyEvent.ACTION_DOWN, keyCode, 0);
		    downIntent.putExtra(Intent.EXTRA_KEY_EVENT,
		    		downEvent);
		    downIntent.setComponent(new ComponentName(currentPlayerName, resolveInfo.activityInfo.name));
		    this.sendBroadcast(downIntent);
		    
		    Intent upIntent = new Intent(
                    Intent.ACTION_MEDIA_BUTTON);
		    KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
		    		KeyEvent.ACTION_UP, keyCode, 0);
		    upIntent.putExtra(Intent.EXTRA_KEY_EVENT,
		    		upEvent);
		    upIntent.setComponent(new ComponentName(currentPlayerName, resolveInfo.activityInfo.name));
		    this.sendBroadcast(upIntent);
		    
		    // Stops after the first matching receiver, so the player gets one press rather than
		    // one per receiver.
		    break;
        }
	}

}
