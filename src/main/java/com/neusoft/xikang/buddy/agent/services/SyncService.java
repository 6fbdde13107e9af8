/*
 * Runs as a background Android service that passes events between the phone and a watch through
 * CommManager and moves the watch's sport records to a web server. A SPORT event is parsed on a
 * new thread into database rows marked as waiting. A main-thread message repeats each minute and
 * posts an upload task to one HandlerThread; that task reads the waiting rows, groups them by day
 * into batches of up to 60, posts each batch and marks it uploaded. The main handler also runs a
 * three-hourly time sync that connectSuccess starts, and turns SMS delivery broadcasts into
 * notification events for the watch. onCreate creates the upload thread that message 3 needs, and
 * onDestroy undoes its registrations.
 */
package com.neusoft.xikang.buddy.agent.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.main.modify.activity.CommonUtils;
import com.main.modify.activity.UpdateTime;
import com.main.modify.bracelet.bean.BuddyMinuteInfo;
import com.neusoft.xikang.agent.sport.thrift.bean.UploadInfo;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.classic.BluetoothService;
import com.neusoft.xikang.buddy.agent.sport.bean.EffectInfo;
import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.update.HttpClientCreater;
import com.neusoft.xikang.buddy.agent.utils.Logger;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.Utils;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;

/**
 * Added as a CommManager receiver in onCreate and removed in onDestroy. onReceiverEvent checks the
 * event type with separate ifs, not else-ifs, so each check runs on its own.
 */
public class SyncService extends Service implements EventReceiver
{
    private static final String TAG = "SyncService";

    private static final int HANDLER_DELAYED_TIME = 1000 * 60 * 10;

    private static final int HREAD_TIME = 5000;

	/* 上传失败 */
	private static final int UPLOAD_FAIL = 5;
	
	/* 短信送达广播 */
	public static final String SMS_DELIVER_ACTION = "sms.deliver.action";
	
    public static final int MESSAGE_MAX_LONG = 248;
    public static final int TITLE_MAX_LENGTH = 25;
    
    /**
     * Date of the current sport sync. Each SPORT thread sets it before its inserts, because
     * insertUpdateTime and updateBuddyDeviceInfo store this value.
     */
    private String syncTime;

    /**
     * Built with no looper argument while the fields initialise, so it is bound to the thread that
     * creates the service, the main thread for an Android service; the Toast in UPLOAD_FAIL needs
     * that looper. Messages 2 and 3 send themselves again, so once started each keeps repeating
     * until onDestroy clears the queue.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                // Time sync: sends now, then again after 3 hours (10,800,000 ms), and so on.
                case 2:
                    synchronous();
                    
                    handler.sendEmptyMessageDelayed(2, 3 * 60 * 60 * 1000);
                    break;
                // Only posts the upload task, so network work stays off the main thread. The next
                // tick is set 60 s later whether or not the last upload has finished, so runs can
                // queue on the single upload looper and execute one after another.
                case 3:
                    uploadHandler.post(dbMinuteRunnable);
                	
                    handler.sendEmptyMessageDelayed(3, 60 * 1000);
                    break;
	            case UPLOAD_FAIL:
	            	Toast.makeText(SyncService.this.getApplicationContext(), "数据上传失败", Toast.LENGTH_SHORT).show();
	            	break;
	            // SMS delivery report from smsDeliverReceiver: msg.obj holds the result text,
	            // which is wrapped in a NOTI event and forwarded to the watch.
	            case 6:
	        		String content = (String)msg.obj;
	            	
	        		Event smsDeliverSuccessEvent = new Event(SyncService.this.getApplicationContext(), "NOTI", "", PhoneUtils.getCurrentDate(), "PackageName: "+ Utils.getInstance().getAppName(SyncService.this.getApplicationContext()) +"\nTitle: 短信发送报告\nContent: "+ content);
	        		CommManager.getInstance().sendMessage(SyncService.this.getApplicationContext(), smsDeliverSuccessEvent);
	        	    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Single background looper created in onCreate; upload tasks run on it in order, so two
     * uploads never overlap.
     */
    private HandlerThread uploadThread;
    private Handler uploadHandler;
    
    /**
     * Sends the time sync again whenever the locale or clock changes, so the watch follows the
     * phone at once rather than at the next 3-hour tick.
     */
    private BroadcastReceiver timeAndLanguageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.d("BUDDY", "time or language changed: " + intent.getAction());
            synchronous();
        }
    };
    
    private Runnable dbMinuteRunnable = new Runnable(){
        
        // Each run needs three things, checked in this order: a stored user name, an available
        // network, and Wi-Fi when the Wi-Fi-only setting is on. Rows that fail to upload stay
        // waiting and are read again on a later tick.
        public void run() {
            boolean wifi_switch;
            String url = "http://sport.api.example/sportapi/watch";
            
            String userName = SettingsState.getValueByKey(SyncService.this, "txt_user_name");
            // A stored name of "none" asks for login by broadcast and uploads nothing this tick.
            if(userName.equals("none")){
                Intent intent = new Intent("com.neusoft.buddy.sport.login");
                sendBroadcast(intent);
            }else{
                if(Utils.getInstance().isNetworkAvailable(SyncService.this)){
                    wifi_switch = SettingsState.getStateByKeyDefault(SyncService.this, "txt_wifi", true);
                    // Uploads when the Wi-Fi-only setting (default true) is off, or when it is on
                    // and Wi-Fi is connected. For example, with the setting on and only mobile
                    // data, nothing is sent until a later tick finds Wi-Fi.
                    if((wifi_switch && Utils.getInstance().isWifiConnect(SyncService.this)) || !wifi_switch){
                        MinuteDataBaseOpenHelper minuteDb = MinuteDataBaseOpenHelper.getInstance(SyncService.this);

                        ArrayList<MinuteInfo> minuteInfosList = minuteDb.getUploadMinute(SyncService.this, userName);
                        ArrayList<EffectInfo> effectInfosList = minuteDb.getUploadEffect(SyncService.this, userName);
                        
                        int minuteInfosSize = minuteInfosList.size();
                        int effectInfosSize = effectInfosList.size();
                        
                        // Minute rows and effect rows are batched separately. Minute batches are
                        // appended first, so every minute batch is posted before any effect batch.
                        if((minuteInfosSize != 0) || (effectInfosSize != 0)){
                            ArrayList<UploadInfo> uploadInfosList = new ArrayList<UploadInfo>();
                            
                            parseSportData(minuteInfosList, uploadInfosList);
                            parseSportData(effectInfosList, uploadInfosList);
                            
                            for(UploadInfo uploadInfo : uploadInfosList){
                                // The watch id is derived from the user name, so every batch for
                                // one user carries the same id.
                                String watchId = Utils.getInstance().md5_16(userName);
                                
                                // Each batch goes as one XML request. Its data element carries the
                                // batch's attribute string, v="…" for minutes or e="…" for
                                // effects.
                                String content = "<request><common watchId=\"" + watchId + "\" version=\"" + "XK_S1_E21_V 2.6.2" + "\" /><function id=\"uNormalData\"><data " + uploadInfo.getContent() + " /></function></request>";
                                List<NameValuePair> params = Utils.getInstance().getParas(content, watchId);
                                
                                // Up to three attempts per batch, each building a fresh request
                                // and entity. A non-200 status or a caught exception simply moves
                                // on to the next attempt. If the reply parses to anything but 1 on
                                // the third attempt, the failure toast is shown and this run ends,
                                // so the remaining batches wait for the next tick.
                                for(int i=0;i<3;i++){
                                    try {
                                        HttpPost httpRequest = new HttpPost(url);
                                    
                                        //Post运作传送变数必须用NameValuePair[]阵列储存
                                        HttpEntity he = new UrlEncodedFormEntity(params, HTTP.UTF_8);  
                                    
                                        httpRequest.setEntity(he);
                                    
                                        HttpClient httpClient = HttpClientCreater.getHttpClient();
                                    
                                        //取得HTTP response
                                        HttpResponse httpResponse = httpClient.execute(httpRequest);
                                    
                                        // 若状态码为200 ok
                                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
                                            InputStream is = httpResponse.getEntity().getContent();
                                            
                                            String result = Utils.getInstance().read(is);
                                            
                                            int ret = Utils.getInstance().parseXML(result);
                                            
                                            // A parsed result of 1 is success. Every row id in
                                            // this batch is then marked uploaded in the table
                                            // picked by the batch type (1 minute, 2 effect), so
                                            // those rows are not read again. Then comes a
                                            // broadcast and a 3 s pause before the next batch.
                                            if(ret == 1){
                                                VEABuddyLogger.getInstance().debug("BUDDY", "sendHttpRequest: 上传腕表数据成功 " + uploadInfo.getContent());
                                                // 存在数据库中
                                                ArrayList<Integer> ids = uploadInfo.getIds();
                                                for(int k=0;k<ids.size();k++){
                                                    if(uploadInfo.getType() == 1){
                                                        minuteDb.setUploadMinute(SyncService.this, ids.get(k));
                                                    }else if(uploadInfo.getType() == 2){
                                                        minuteDb.setUploadEffect(SyncService.this, ids.get(k));
                                                    }
                                                }
                                                
                                                //发送上传成功的广播
                                                Intent intent = new Intent("update.receive.upload.data");
                                                sendBroadcast(intent);
                                                
                                                Thread.sleep(3000);
                                                break;
                                            } else {
                                                if(i == 2){
                                                    handler.obtainMessage(UPLOAD_FAIL).sendToTarget();
                                                    VEABuddyLogger.getInstance().debug(TAG, "运动数据上传失败： " + uploadInfo.getContent());
                                                    return;
                                                }
                                            }
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (ClientProtocolException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
	
	/**
	 * SMS送达广播接收
	 */
	private BroadcastReceiver smsDeliverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent intent) {
			// Result codes come from the delivery PendingIntent that onReceiverEvent attaches to
			// the last SMS part.
			if(intent.getAction().equals(SMS_DELIVER_ACTION)){
				Message msg= handler.obtainMessage(6);
				// The three error cases have no break. Generic failure logs all three lines, radio
				// off logs two and null PDU logs one, and each then sends the failure text. Any
				// other result code sends no report.
				switch(getResultCode()){
					case Activity.RESULT_OK:
						msg.obj = "短信发送成功";
						msg.sendToTarget();
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Logger.d("BUDDY", "RESULT_ERROR_GENERIC_FAILURE");
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Logger.d("BUDDY", "RESULT_ERROR_RADIO_OFF");
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Logger.d("BUDDY", "RESULT_ERROR_NULL_PDU");
						msg.obj = "短信发送失败";
						msg.sendToTarget();
						break;
				}
			}
		}
	};

	@Override
	public void onReceiverEvent(final Event anEvent) {
        // A DEVICE_INFO request is answered with an empty DEVICE_INFO event.
        if(anEvent.getType().equals("DEVICE_INFO"))
        {
            Event e = new Event(getApplicationContext(), "DEVICE_INFO", "", "", "");
            CommManager.getInstance().sendMessage(getApplicationContext(), e);
        }
        
        if(anEvent.getType().equals("SPORT"))
        {
            // The watch gets its acknowledgement before parsing, so it does not wait for the
            // database work.
            Event deleveredEvent = PhoneUtils.getSuccessEvent(anEvent);
            CommManager.getInstance().sendMessage(getApplicationContext(), deleveredEvent);
        	
            final String content = anEvent.getContent();

            // Database work runs on a new thread for each SPORT event. The insert methods are
            // synchronized on the service, so no two of them run at once, but the steps of two
            // threads can interleave between calls.
            Thread t = new Thread(){
                public void run(){
                    
                    syncTime = CommonUtils.getTodayDate();
                    
                    insertUpdateTime(content);
                    
                    insertMinuteInfo(content);
                    
                    insertBuddyMinuteInfo(content);
                    
                    insertEffectInfo(content);
                    
                    updateBuddyDeviceInfo();
                    
                    //发送上传的广播
                    Intent intent = new Intent("update.receive.upload.data");
                    // Both broadcasts go out only after all inserts, so listeners read complete
                    // data.
                    sendBroadcast(intent);

                    Intent changeIntent = new Intent("sport.data.change");
                    changeIntent.putExtra("key", 0);
                    SyncService.this.sendBroadcast(changeIntent);
                }
            };

            t.start();
        }
        
        //发送SmsManager
        if(anEvent.getType().equals("SMS.ANSWER"))
        {
            Event deleveredEvent = PhoneUtils.getSuccessEvent(anEvent);
            CommManager.getInstance().sendMessage(getApplicationContext(), deleveredEvent);
            
            String content = anEvent.getContent();
            
            VEABuddyLogger.getInstance().debug("BUDDY", "SMS_ANSWER Content: " + content);
            
            // The content is expected as "Recevier:<number> Content:<text>", split at the first
            // space. The number must hold no space, and the content must contain a space, since an
            // index of -1 makes substring throw.
            int index = content.indexOf(" ");
            
            // For example "Recevier:555 Content:ok" gives receiver "555" and text "ok"; the labels
            // are removed with replace, then trimmed.
            String recevier = content.substring(0, index).replace("Recevier:", "").trim();
            String smsContent = content.substring(index + 1).replace("Content:", "").trim();
            
            
            SmsManager smsManager = SmsManager.getDefault();
            
            Intent intentDelivery = new Intent(SMS_DELIVER_ACTION);
            // Request code 0 with this action yields the same PendingIntent on each send, and
            // smsDeliverReceiver listens for it.
            PendingIntent deliveryPI = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDelivery, 0);
            // A long reply goes in parts; only the last part reports its delivery.
            ArrayList<String> parts = smsManager.divideMessage(smsContent);
            // Padding with nulls makes the list as long as parts, with the delivery intent last;
            // for example, 3 parts give [null, null, deliveryPI].
            ArrayList<PendingIntent> deliveryPIs = new ArrayList<PendingIntent>(Collections.<PendingIntent>nCopies(parts.size() - 1, null));
            deliveryPIs.add(deliveryPI);
            // No sent intents are passed, so only delivery is reported back, not sending.
            smsManager.sendMultipartTextMessage(recevier, null, parts, null, deliveryPIs);
        }
	}

    /**
     * Sends the time sync event only when PhoneUtils produced a non-empty event and the watch is
     * connected. Otherwise the call is dropped, not queued, and the next 3-hour tick or time
     * change tries again.
     */
    private void synchronous()
    {
        Event connectEvent = PhoneUtils
                .getSynchronizeEvent(getApplicationContext());
        if (!connectEvent.isEmpty())
        {
        	if (CommManager.getInstance().isWatchConnected())
			{
        		VEABuddyLogger.getInstance(getBaseContext()).debug(TAG, "synchronousTime : "+ new Date().toString());
                CommManager.getInstance().sendMessage(getApplicationContext(),
                        connectEvent);
			}
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Used only as a started service; returning null means binding gives no interface.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        CommManager.getInstance().addReceiver(this);
        handler.sendEmptyMessageDelayed(1, HREAD_TIME);
        
        //监听时间和语言变化
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        intentFilter.addAction("android.intent.action.TIME_SET");
        
        registerReceiver(timeAndLanguageReceiver, intentFilter);
        
        // The upload looper must exist before message 3 is first handled 60 s later, since that
        // case posts to uploadHandler.
        uploadThread = new android.os.HandlerThread("uploadThread");
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
        
        handler.sendEmptyMessageDelayed(3, 60 * 1000);// 一分钟开始查找同步数据
        
		//短信SMS发出广播
		IntentFilter deliveryFilter = new IntentFilter();
		deliveryFilter.addAction(SMS_DELIVER_ACTION);
		registerReceiver(smsDeliverReceiver, deliveryFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        unregisterReceiver(this.timeAndLanguageReceiver);
		//短信SMS发出广播
		unregisterReceiver(smsDeliverReceiver);

        CommManager.getInstance().removeReceiver(this);
        // Clearing the main handler stops the repeating messages 2 and 3 before uploadThread
        // quits. quit drops upload tasks still queued, but a task already running goes on to its
        // end.
        handler.removeCallbacksAndMessages(null);
        uploadThread.quit();
    }

    /**
     * Called when the watch connects. It starts the repeating time sync at once, then sends a
     * reminder event and a sport request event.
     */
    public void connectSuccess()
    {
    	handler.sendEmptyMessage(2);
    	Event remindEvent = PhoneUtils.getRemindEvent(getApplicationContext());
    	CommManager.getInstance().sendMessage(getApplicationContext(), remindEvent);

		CommManager.getInstance().sendMessage(getApplicationContext(), PhoneUtils.getSportRequestEvent(getApplicationContext()));
    }

    public void connectLost()
    {

    }

    /**
     * 是否飞行模式
     * 
     * @param context
     * @return
     */
    public boolean isAirPlaneModeOn(Context context)
    {
        // Reads the airplane-mode flag; 0, also the default when unset, means off.
        return Settings.System.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * 返回网络是否可用
     * 
     * @return
     */
    public boolean isNetworkActive()
    {
        // True only when airplane mode is off and there is an active network that reports itself
        // available.
        boolean result = false;
        if (!isAirPlaneModeOn(this))
        {
            ConnectivityManager connectivityManager = (ConnectivityManager)

            this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable())
            {
                result = true;
            }
        }
        return result;

    }

    /**
     * 启动各个服务
     */
    private void startService()
    {
        // Starts the phone, music and Bluetooth services only when CommManager reports them not
        // started.
        if (!CommManager.getInstance().isServiceStarted())
        {
                Intent phoneIntent = new Intent(this,
                        com.neusoft.xikang.buddy.agent.services.PhoneService.class);
                startService(phoneIntent);

                Intent musicIntent = new Intent(this, MusicService.class);
                startService(musicIntent);

            Intent bluetoothIntent = new Intent(this,
					com.neusoft.xikang.buddy.agent.services.classic.BluetoothService.class);
            startService(bluetoothIntent);
        }
    }

	/**
	 * For every five-field record in the last v="…" match, stores the current syncTime against the
	 * page date of that record's start time.
	 */
	private synchronized void insertUpdateTime(String content) {

        String userName = SettingsState.getValueByKey(getApplicationContext(), "txt_user_name");
        
        MinuteDataBaseOpenHelper databaseHelper = MinuteDataBaseOpenHelper
                .getInstance(getApplicationContext());
        
        // Matches v=" through the next quote. The loop keeps only the last match, so when content
        // holds several such matches only the final one is parsed; with none, nothing is stored.
        String pattern = "v=\"[^\"]*(\")";
        Pattern r = Pattern.compile(pattern);
        // 现在创建matcher对象
        Matcher m = r.matcher(content);
        String lastMatch = null;
        while(m.find()){
            lastMatch = m.group(0);
        }
        
        if(lastMatch != null){
            // Removes the quotes and splits records on ';' and fields on ','. For example
            // v="t1,10,8,1,0;t2,5,4,0,0" gives two records of five fields; a record with any other
            // field count is skipped.
            String subString = lastMatch.substring(lastMatch.indexOf("\"") + 1, lastMatch.lastIndexOf("\"")).trim();
            
            String[] values = subString.trim().split(";");
            for(String value : values){
                String[] items = value.trim().split(",");
                if(items.length == 5){
                    UpdateTime updateTime = new UpdateTime();
                    // The first field is read with the pattern yyyyMMddHHmm to get the page date.
                    String pageDate = CommonUtils.getPageDate(items[0].trim(), "yyyyMMddHHmm");
                    updateTime.setPageDate(pageDate);
                    updateTime.setUpdateTime(syncTime);
                    updateTime.setUser(userName);

                    databaseHelper.insertUpdateTime(SyncService.this, updateTime, MinuteDataBaseOpenHelper.TYPE_UPDATE_SPORT);
                }
            }
        }
    }

	/**
	 * Stores each five-field record from the last v="…" match in the upload table as waiting, in
	 * field order start time, steps, distance, calorie, type, with device type "1".
	 * dbMinuteRunnable later reads these waiting rows.
	 */
	private synchronized void insertMinuteInfo(String content) {
		
		String userName = SettingsState.getValueByKey(getApplicationContext(), "txt_user_name");
		
		MinuteDataBaseOpenHelper databaseHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());

        String pattern = "v=\"[^\"]*(\")";
        Pattern r = Pattern.compile(pattern);
        // 现在创建matcher对象
        Matcher m = r.matcher(content);
        String lastMatch = null;
        while(m.find()){
            lastMatch = m.group(0);
        }
        
        if(lastMatch != null){
            String subString = lastMatch.substring(lastMatch.indexOf("\"") + 1, lastMatch.lastIndexOf("\"")).trim();
            
            String[] values = subString.trim().split(";");
            for(String value : values){
                String[] items = value.trim().split(",");
                if(items.length == 5){
                    MinuteInfo minuteInfo = new MinuteInfo();
                    minuteInfo.setStartTime(items[0].trim());
                    minuteInfo.setSteps(items[1].trim());
                    minuteInfo.setDistance(items[2].trim());
                    minuteInfo.setCalorie(items[3].trim());
                    minuteInfo.setType(items[4].trim());
                    minuteInfo.setDeviceType("1");
                    minuteInfo.setUser(userName);
                    
                    databaseHelper.insertMinuteData(SyncService.this, minuteInfo, MinuteDataBaseOpenHelper.UPLOAD_WAITING);
                }
            }
        }
    }
    
    /**
     * Stores the same five-field records in the BuddyMinuteInfo table, with no upload state or
     * device type.
     */
    private synchronized void insertBuddyMinuteInfo(String content) {
        
        String userName = SettingsState.getValueByKey(getApplicationContext(), "txt_user_name");
        
        MinuteDataBaseOpenHelper databaseHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());

        String pattern = "v=\"[^\"]*(\")";
        Pattern r = Pattern.compile(pattern);
        // 现在创建matcher对象
        Matcher m = r.matcher(content);
        String lastMatch = null;
        while(m.find()){
            lastMatch = m.group(0);
        }
        
        if(lastMatch != null){
            String subString = lastMatch.substring(lastMatch.indexOf("\"") + 1, lastMatch.lastIndexOf("\"")).trim();
            
            String[] values = subString.trim().split(";");
            for(String value : values){
                String[] items = value.trim().split(",");
                if(items.length == 5){
                    BuddyMinuteInfo minuteInfo = new BuddyMinuteInfo();
                    minuteInfo.setStartTime(items[0].trim());
                    minuteInfo.setSteps(items[1].trim());
                    minuteInfo.setDistance(items[2].trim());
                    minuteInfo.setCalorie(items[3].trim());
                    minuteInfo.setType(items[4].trim());
                    minuteInfo.setUser(userName);
                    
                    databaseHelper.insertBuddyMinuteData(SyncService.this, minuteInfo);
                }
            }
        }
    }
    
    /**
     * Parses the last e="…" match into two-field start,end records for the effect table. For
     * example e="a,b;c,d" gives two rows; records with any other field count are skipped.
     */
    private synchronized void insertEffectInfo(String content) {
        
        String userName = SettingsState.getValueByKey(getApplicationContext(), "txt_user_name");
        
        MinuteDataBaseOpenHelper databaseHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());
        
        // Same last-match rule as the v=" pattern, so only the final e=" match in content is
        // parsed.
        String pattern = "e=\"[^\"]*(\")";
        Pattern r = Pattern.compile(pattern);
        // 现在创建matcher对象
        Matcher m = r.matcher(content);
        String lastMatch = null;
        while(m.find()){
            lastMatch = m.group(0);
        }
        
        if(lastMatch != null){
            String subString = lastMatch.substring(lastMatch.indexOf("\"") + 1, lastMatch.lastIndexOf("\"")).trim();
            
            String[] values = subString.trim().split(";");
            for(String value : values){
                String[] items = value.trim().split(",");
                if(items.length == 2){
                    EffectInfo effectInfo = new EffectInfo();
                    effectInfo.setStartTime(items[0].trim());
                    effectInfo.setEndTime(items[1].trim());
                    effectInfo.setUser(userName);
                    
                    databaseHelper.insertEffectData(SyncService.this, effectInfo);
                }
            }
        }
    }

	/**
	 * Builds upload batches from one day's minute rows. Each batch holds at most 60 records joined
	 * by ';' inside v="…", plus the ids of its rows, so success marks exactly those rows. For
	 * example, 130 rows give batches of 60, 60 and 10; an empty list gives no batch.
	 */
	private ArrayList<UploadInfo> getUploadMinuteInfos(ArrayList<MinuteInfo> infos){
		String content = "v=\"";
		ArrayList<UploadInfo> uploadInfosList = new ArrayList<UploadInfo>();
		UploadInfo uploadInfo = new UploadInfo(1);
		
		int length = infos.size();
		for(int i=0;i<length;i++){
			MinuteInfo minute = infos.get(i);
			String startTime = minute.getStartTime();
			String steps = minute.getSteps();
			String calorie = minute.getCalorie();
			String type = minute.getType();
			String distance = minute.getDistance();
			
			// Field order matches what insertMinuteInfo parsed: start, steps, distance, calorie,
			// type.
			content += (startTime + "," + steps + "," + distance + "," + calorie + "," + type);
			
			uploadInfo.addId(minute.getId());
            // Closes the batch after every 60th record or at the last one, then starts a new
            // type-1 batch; otherwise adds the ';' separator.
            if(((i + 1) % 60 == 0) || (i == (length - 1))){
                content += "\"";
                uploadInfo.setContent(content);
                uploadInfosList.add(uploadInfo);
                
                uploadInfo = new UploadInfo(1);
                content = "v=\"";
            }else{
            	content += ";";
            }
		}
		
		return uploadInfosList;
	}
	
	/**
	 * Batches effect rows the same way, as type 2, with start,end pairs inside e="…", 60 per
	 * batch.
	 */
	private ArrayList<UploadInfo> getUploadEffectInfos(ArrayList<EffectInfo> infos){ 
		ArrayList<UploadInfo> uploadInfosList = new ArrayList<UploadInfo>();
		
		UploadInfo uploadInfo = new UploadInfo(2);
		String content = "e=\"";
		
		int length = infos.size();
		for(int i=0;i<length;i++){
			EffectInfo effectInfo = infos.get(i);
			String startTime = effectInfo.getStartTime();
			String endTime = effectInfo.getEndTime();
            
            content += (startTime + "," + endTime);
            uploadInfo.addId(effectInfo.getId());
            if((i + 1) % 60 == 0 || (i == (length - 1))){
                content += "\"";
                uploadInfo.setContent(content);
                uploadInfosList.add(uploadInfo);
                
                uploadInfo = new UploadInfo(2);
                content = "e=\"";
            }else{
                content += ";";
            }
		}
		
		return uploadInfosList;
	}
	
    /**
     * Splits rows into runs whose start times share their first eight characters, then batches
     * each run; the type of the first row picks minute or effect handling, and an empty list adds
     * nothing. Runs are consecutive, so same-day rows that are not next to each other form
     * separate runs. Start times shorter than eight characters make substring throw.
     */
    private void parseSportData(ArrayList<? extends Object> values, ArrayList<UploadInfo> uploadInfos){
		int size = values.size();
		if(size > 0){
			Object first = values.get(0);
			if(first instanceof MinuteInfo){
				String startTime = ((MinuteInfo)values.get(0)).getStartTime();
				ArrayList<MinuteInfo> temp = new ArrayList<MinuteInfo>();

				int i=0;
				while(i<size){
					MinuteInfo minuteInfo = (MinuteInfo)values.get(i);
					String sTime = minuteInfo.getStartTime();
					
					// For example, with start times on days A, A, B: the run of two A rows is
					// flushed when B appears, and the single B row is flushed at the last index
					// below.
					if(startTime.substring(0, 8).equals(sTime.substring(0, 8))){
						temp.add(minuteInfo);
					}else{
						uploadInfos.addAll(getUploadMinuteInfos(temp));
						
						startTime = sTime;
						temp = new ArrayList<MinuteInfo>();
						temp.add(minuteInfo);
					}
					
					// 最后一个元素，需要另外处理
					if(i == (size - 1)){
						uploadInfos.addAll(getUploadMinuteInfos(temp));
					}
					
					i++;
				}
			}else if(first instanceof EffectInfo){
				String startTime = ((EffectInfo)values.get(0)).getStartTime();
				ArrayList<EffectInfo> temp = new ArrayList<EffectInfo>();

				int i=0;
				while(i<size){
					EffectInfo effectInfo = (EffectInfo)values.get(i);
					String sTime = effectInfo.getStartTime();
					
					if(startTime.substring(0, 8).equals(sTime.substring(0, 8))){
						temp.add(effectInfo);
					}else{
						uploadInfos.addAll(getUploadEffectInfos(temp));
						
						startTime = sTime;
						temp = new ArrayList<EffectInfo>();
						temp.add(effectInfo);
					}
					
					if(i == (size - 1)){
						uploadInfos.addAll(getUploadEffectInfos(temp));
					}
					
					i++;
				}
			}
		}
    }
    
    /**
     * Stores syncTime as the device's last sync date, with device type "1".
     */
    private synchronized void updateBuddyDeviceInfo(){
        MinuteDataBaseOpenHelper databaseHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());

        databaseHelper.updateDeviceInfo(SyncService.this, "", syncTime, "1");
    }
}
