/*
 * Android service that registers call and SMS broadcast receivers when created, subscribes itself
 * to CommManager events, and checks every five seconds whether companion services need starting.
 * Commands arrive in onReceiverEvent as Event objects dispatched by type string. Phone commands go
 * to CellBroadcastReceiver or an ACTION_CALL intent, and WARN opens WarnActivity. PHOTO.list
 * answers with a hashed summary of the configured photo folder, and PHOTO.n streams the n-th photo
 * on a background thread. onDestroy undoes the receiver registrations and the CommManager
 * subscription, and stops the polling loop.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.neusoft.xikang.buddy.agent.activity.WarnActivity;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.receiver.CellBroadcastReceiver;
import com.neusoft.xikang.buddy.agent.receiver.SMSBroadcastReceiver;
import com.neusoft.xikang.buddy.agent.spp.SppTools;
import com.neusoft.xikang.buddy.agent.utils.DensityUtil;
import com.neusoft.xikang.buddy.agent.utils.ImageUtils;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Phone Service 安卓对电话、短信操作																	<br>
 * 电话：接听、挂断、拨号																			<br>
 * 短信：接收提醒																		<br>
 * 照片数据获取
 */
public class PhoneService extends Service implements EventReceiver {
	public static final String TAG = "PhoneService";

	private CellBroadcastReceiver mPhoneReceiver;

	private CellBroadcastReceiver mCellBroadcastReceiver;

	private SMSBroadcastReceiver mSMSReceiver;

	private static final int HANDLER_DELAYED_TIME = 5000;

	/**
	 * Message 0 re-posts itself after each run, forming a loop that onCreate starts and that ends
	 * only through removeMessages(0) in onDestroy.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 0:
					startService();
					this.sendEmptyMessageDelayed(0,HANDLER_DELAYED_TIME);
					break;

				default:
					break;
			}
		};
	};


	/**
	 * 如果SyncService,MusicService两个服务没有启动则启动 <br>
	 */
	private void startService() {
		// The three services are started only while CommManager reports them not started. Starting
		// a service that is already running just delivers another start command to it.
		if (!CommManager.getInstance().isServiceStarted()) {
			Intent syncIntent = new Intent(this, SyncService.class);
			this.startService(syncIntent);

			Intent musicIntent = new Intent(this, MusicService.class);
			this.startService(musicIntent);

			this.startService(new Intent(this, WatchDogService.class));
		}
	}


	/**
	 * Returns the outer service instance, so clients bound in the same process can call its public
	 * methods directly.
	 */
	public class IBinderImple extends Binder {


		public PhoneService getPhoneService(){
			return PhoneService.this;
		}

	}




	@Override
	public IBinder onBind(Intent intent) {
		return new IBinderImple();
	}


	@Override
	public void onCreate() {
		super.onCreate();

		registerPhone();
		registerSMS();

		CommManager.getInstance().addReceiver(this);

		// The first check runs five seconds after creation, not immediately.
		mHandler.sendEmptyMessageDelayed(0,HANDLER_DELAYED_TIME);

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 注册来短信广播接收器
	 */
	public void registerSMS(){
		// The flag is stored through PhoneUtils before registering, and unregisterSMS stores false
		// before unregistering, so the two stay paired.
		PhoneUtils.saveSMSReceiver(this,true);
		mSMSReceiver = new SMSBroadcastReceiver();
		IntentFilter ift = new IntentFilter();
		ift.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Integer.MAX_VALUE is the highest priority, placing this receiver first for ordered
		// broadcasts of this action.
		ift.setPriority(Integer.MAX_VALUE);
		registerReceiver(mSMSReceiver, ift);

	}

	/**
	 * 卸载来短信广播接收器
	 */
	public void unregisterSMS(){
		// The null check covers a call made before registerSMS has ever run.
		if (mSMSReceiver != null){
			PhoneUtils.saveSMSReceiver(this,false);
			unregisterReceiver(mSMSReceiver);
		}
	}

	/**
	 * 注册来电广播接收器
	 */
	private void registerPhone(){

		PhoneUtils.saveCallReceiver(this, true);
		mCellBroadcastReceiver = new CellBroadcastReceiver();
		IntentFilter ift = new IntentFilter();
		ift.addAction("android.intent.action.PHONE_STATE");
		ift.addAction("android.intent.action.NEW_OUTGOING_CALL");
		ift.setPriority(Integer.MAX_VALUE);
		registerReceiver(mCellBroadcastReceiver, ift);

	}

	/**
	 * 卸载来电广播接收器
	 */
	private void unregisterPhone(){

		if (mCellBroadcastReceiver != null){
			PhoneUtils.saveCallReceiver(this,false);

			unregisterReceiver(mCellBroadcastReceiver);
		}
	}

	/**
	 * 接听电话
	 * @param context
	 */
	private void answerCall(Context context) {
		// mCellBroadcastReceiver is set only in registerPhone, so answerCall and endCall depend on
		// onCreate having run first.
		mCellBroadcastReceiver.answerRingingCallWithBroadcast(context);
	}

	/**
	 * 拒听电话
	 * @param context
	 */
	private void endCall(Context context){
		mCellBroadcastReceiver.endTelephone(context);
	}


	/**
	 * 拨打电话
	 * @param phoneNumber
	 */
	private void callPhone(String phoneNumber) {
		VEABuddyLogger.getInstance(getBaseContext()).debug(TAG,"callPhone_PhoneNumber:" + phoneNumber);
		// With a null or empty number nothing is dialed, yet the PHONE.OUTGOINGCALL branch still
		// sends a success event afterwards.
		if (phoneNumber == null || phoneNumber.length() == 0)
			return;
		  Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		  // A Service is not an Activity context, so starting an activity from it needs
		  // FLAG_ACTIVITY_NEW_TASK.
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 这句非常重要
		  VEABuddyLogger.getInstance(getBaseContext()).debug(TAG, "callPhone_startActivity:" + intent.getAction() + "  Uri:" + Uri.parse("tel:" + phoneNumber));
		  startActivity(intent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterPhone();
		unregisterSMS();

		CommManager.getInstance().removeReceiver(this);
		mHandler.removeMessages(0);
	}

	/**
	 * 注释：接收消息
	 */
	@Override
	public void onReceiverEvent(Event e) {
		// The checks are independent if-blocks, and each type matches at most one of them.
		// e.getType() must be non-null by the time the PHOTO. prefix check runs.
		if ("RECFAULT".equals(e.getType())){
			VEABuddyLogger.getInstance().debug("BUDDY", "receive RECFAULT message:  "+e.getId());
		}

		if ("PHONE.OUTGOINGCALL".equals(e.getType())){
			VEABuddyLogger.getInstance(getBaseContext()).debug(TAG,"type:"+e.getType());//拨打电话
			callPhone(e.getAddress());
			CommManager.getInstance().sendMessage(getApplicationContext(),PhoneUtils.getSuccessEvent(e));
		}

		if ("PHONE.OUTGOINGCALLEND".equals(e.getType())){
			VEABuddyLogger.getInstance(getBaseContext()).debug(TAG,"type:"+e.getType());//结束呼出电话
			// Ending an outgoing call and rejecting an incoming one both go through the same
			// endCall.
			endCall(getApplicationContext());
			CommManager.getInstance().sendMessage(getApplicationContext(),PhoneUtils.getSuccessEvent(e));
		}

		if ("PHONE.INCOMINGCALLANSWER".equals(e.getType())){ //接听电话
			VEABuddyLogger.getInstance(getBaseContext()).debug(TAG,"type:"+e.getType());
			answerCall(getApplicationContext());
			CommManager.getInstance().sendMessage(getApplicationContext(),PhoneUtils.getSuccessEvent(e));
		}
		
		if ("PHONE.INCOMINGCALLEND".equals(e.getType())){ //结束来电
			VEABuddyLogger.getInstance(getBaseContext()).debug(TAG,"type:"+e.getType());
			endCall(getApplicationContext());
			CommManager.getInstance().sendMessage(getApplicationContext(),PhoneUtils.getSuccessEvent(e));
		}
		
		if ("WARN".equals(e.getType())){ //弹出转向页面
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 这句非常重要
			intent.setClass(this, WarnActivity.class);
			startActivity(intent);
			
			CommManager.getInstance().sendMessage(getApplicationContext(),PhoneUtils.getSuccessEvent(e));
		}

		if (e.getType().startsWith("PHOTO.")){

			if (e.getType().equals("PHOTO.list")){
				// The acknowledgement is sent before the folder is read, so the hash summary or
				// PHOTO.NONE always follows it.
				CommManager.getInstance().sendMessage(getApplicationContext(),PhoneUtils.getSuccessEvent(e));

				String path = SettingsState.getValueByKey(getApplicationContext(), "photo_path");

				// The setting value "none" means no photo folder is configured.
				if (path.equals("none")){
					sendPhotoNoneEvent();
				}
				else{
					//照片指定路径
					ImageUtils.getImageList(path);
					// getImageList must run first, because sortFileListDesc returns the list it
					// gathered, newest first.
					ArrayList<String> photoPathList = ImageUtils.sortFileListDesc();

					if (photoPathList.size()==0){
						sendPhotoNoneEvent();
					}
					else{
						String md5EncryStr = md5Digest(photoPathList);
						Event photoListEvent = new Event(getApplicationContext(),"PHOTO.list","",PhoneUtils.getCurrentDate(),md5EncryStr);
						CommManager.getInstance().sendMessage(getApplicationContext(),photoListEvent);
					}
				}
			}
			else {
				sendPhoto(e);
			}
		}
	}
	
	private void sendPhotoNoneEvent(){
		Event photoNoneEvent = new Event(getApplicationContext(),"PHOTO.NONE","",PhoneUtils.getCurrentDate(),"");
		CommManager.getInstance().sendMessage(getApplicationContext(), photoNoneEvent);
	}

	/**
	 * The index comes from the type suffix. "PHOTO.3" becomes "3" and index 3, while "PHOTO.x"
	 * fails to parse and leaves index at -1, which then produces PHOTO.NONE. The list is rebuilt
	 * on every request, so the index refers to the folder's current sorted contents.
	 */
	private void sendPhoto(Event e){
		int index = -1;
		String type = e.getType();
		String sub = type.replace("PHOTO.","");
		try{
			index = Integer.valueOf(sub.trim());
		}catch (Exception e1){
			//出错
			VEABuddyLogger.getInstance(this).error(TAG,"获得PHOTO.x中图片索引异常");
		}

		setPhototList();

		synchronized (mPhotoFileList) {
			if (index >= 0 && index < mPhotoFileList.size()) {
				//发送图片索引处图片
				this.sendPhotoData(mPhotoFileList.get(index));
			} else {

				//返回如没有图片
				Event event = new Event(getApplicationContext(), "PHOTO.NONE", "", PhoneUtils.getCurrentDate(), "");
				// Unlike sendPhotoNoneEvent, this reply is written as raw protocol bytes in
				// BluetoothThreadManager.CHARSET and followed by sendPhotoFinish, closing the
				// photo exchange.
				String photoMsg = SppTools.getProtocol(event, getApplicationContext());
				CommManager.getInstance().sendMessageBytes(photoMsg.getBytes(BluetoothThreadManager.CHARSET));
				CommManager.getInstance().sendPhotoFinish();
				VEABuddyLogger.getInstance().debug("BUDDY", "PhoneService sendPhoto PHOTO.NONE");
			}
		}
	}

	/**
	 * Reading and sending run on a new thread so the event callback is not blocked. The wire
	 * format is the 12-byte text "PHOTO.BEGIN:" plus four length bytes, making a 16-byte header.
	 * The image bytes follow, then sendPhotoFinish.
	 */
	private void sendPhotoData(final String path){
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = ImageUtils.getImage(path,getApplicationContext());

				String head = "PHOTO.BEGIN:";
				byte[] headBytes = new byte[head.getBytes().length+4];
				byte[] lengthBytes = DensityUtil.int2ByteArray(bytes.length);

				System.arraycopy(head.getBytes(), 0, headBytes, 0, head.getBytes().length);
				System.arraycopy(lengthBytes, 0, headBytes, head.getBytes().length, lengthBytes.length);

				CommManager.getInstance().sendMessageBytes(headBytes);
				CommManager.getInstance().sendMessageBytes(bytes);

				CommManager.getInstance().sendPhotoFinish();
				VEABuddyLogger.getInstance().debug("BUDDY", "PhoneService"+"sendPhotoData image path: "+path);
			}
		}).start();
	}

	/**
	 * Builds "count {h1},{h2},..." from at most 50 paths, for example "2 {a},{b}" for two paths,
	 * with the trailing comma removed at the end. The caller only passes a non-empty list.
	 */
	private String md5Digest(ArrayList<String> photoPathList){
		StringBuffer sb = new StringBuffer();

		int len = 50;

		if (photoPathList.size()>50){
			len = 50;
		}else{
			len = photoPathList.size();
		}

		sb.append(len);
		sb.append(" ");

		for (int i=0;i<photoPathList.size();i++){

			// Stops at the same 50-entry cap that bounds len above.
			if (i==50){
				break;
			}

			String path = photoPathList.get(i);

			sb.append("{");
			sb.append(md5_16(path));
			sb.append("},");
		}

		sb.deleteCharAt(sb.length()-1);

		return sb.toString();
	}

	/**
	 * Formats the MD5 digest as 32 zero-padded hex characters and keeps characters 8 to 23, the
	 * middle 16. If the digest cannot be computed, it returns an empty string. The path bytes use
	 * the platform default charset.
	 */
	private String md5_16(String inStr){
		MessageDigest md5 = null;
		String ret = "";
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(inStr.getBytes());
			BigInteger bigInt = new BigInteger(1,md5.digest());
			ret = String.format("%032x", bigInt).substring(8,24);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


	private String mFolderPath="";

	/**
	 * Used only by sendPhoto and refilled by setPhototList on every request.
	 */
	private ArrayList<String> mPhotoFileList = new ArrayList<String>();

	/**
	 * If the folder setting is "none", the list stays empty after clear(), so every PHOTO.n index
	 * falls into the PHOTO.NONE branch.
	 */
	private void setPhototList(){
		mPhotoFileList.clear();

		mFolderPath = SettingsState.getValueByKey(getApplicationContext(), "photo_path");

		if (!mFolderPath.equals("none")){
			ImageUtils.getImageList(mFolderPath);
			mPhotoFileList = ImageUtils.sortFileListDesc();
		}

	}

}
