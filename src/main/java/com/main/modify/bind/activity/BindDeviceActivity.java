/*
 * Builds a settings page from the local device table: one card per watch row (type "1") or
 * bracelet row (type "2"), followed by a base section, all in one vertical layout placed inside
 * the scroll view. Tapping the bracelet card starts a 10-second BLE scan for a device whose name
 * contains "L28" and whose address equals the stored bracelet MAC; a match connects, asks for a
 * sync and closes the page. Tapping the watch card closes the page when the watch is connected,
 * and otherwise looks through bonded devices for the stored watch MAC. "com.buddy.connect"
 * broadcasts become handler messages that rewrite the watch status line, and onResume refreshes
 * that line and the accessibility switch. The order in onCreate matters: views are found before
 * initView fills them, and the scan callback and handler exist before any card can be tapped.
 */
package com.main.modify.bind.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.main.modify.activity.CareRemindActivity;
import com.main.modify.activity.CommonUtils;
import com.main.modify.bind.activity.buddy.BindBuddyFifthActivity;
import com.main.modify.bind.utils.ExitApplication;
import com.main.modify.bracelet.bean.DeviceInfo;
import com.main.modify.bracelet.service.CommBleManager;
import com.main.modify.bracelet.utils.Logger;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.sport.activity.RemindActivity;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * NewApi is suppressed for the whole class because the LE scan calls and LeScanCallback need API
 * 18. onCreate only builds the callback when SDK_INT is above 17.
 */
@SuppressLint("NewApi")
public class BindDeviceActivity extends Activity  {
	private static final String TAG = "BindDeviceActivity";

	/**
	 * Delay in milliseconds passed to postDelayed, so a scan gives up after 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;
	
	//定义全局变量
	private ScrollView scrollViewLayout; 
	/**
	 * Built once in initView and added as the scroll view's only child.
	 */
	private LinearLayout layout;
	/**
	 * Set only while a watch card is built. It stays null when the table has no type "1" row,
	 * which is why onResume and the handler check it.
	 */
	private TextView buddyStatus;
	/**
	 * Also set only by the watch card, so checkAccessibilityService does nothing without one.
	 */
	private ImageView switchImageView;
	
	//保存MAC地址
	private String buddyMac;
	/**
	 * Taken from the last type "2" row. The scan callback compares each found address with it.
	 */
	private String braceletMac;
	//提示本地已安装
	private TextView appNotice;
	/**
	 * Found inside the watch card and filled by initView and the music dialog.
	 */
	private TextView musicName;
	
	//蓝牙部分
	private BluetoothAdapter mAdapter;
    /**
     * Stays null below API 18, because onCreate only builds it from 18 up.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
	/**
	 * True from startLeScan until a match, the timeout, the cancel button or onDestroy stops the
	 * scan. Each of those paths checks it, so a stop happens once per path.
	 */
	private boolean mScanning;
	/**
	 * Holds only the most recent progress dialog, because each showBLEBlueListDialog call replaces
	 * it.
	 */
	private AlertDialog mBluetoothDialog;
	private int mIndex = 0;
    /**
     * Holds "name\naddress" entries for bonded watches. clickPositiveButton splits entries in this
     * format, and the list is cleared on each search.
     */
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Used only to post the scan timeout. It is created on the main thread, so the timeout runs
     * there.
     */
    private Handler bindHandler;
    
    //音乐播放器选中位置
    private int mMusicIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before findView looks up the scroll view.
		setContentView(R.layout.binddevice_activity_layout); 
		findView();
		initBluetooth();
		// 17 is the last level without BLE scanning, so the callback is built from API 18 on.
		if(Build.VERSION.SDK_INT > 17){
			initLeScanCallback();
		}
	    initHandler();
	    initView();
	    ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The notify-service button opens the system accessibility settings, so the switch is read
		// again each time the page comes back.
		checkAccessibilityService();
		if(buddyStatus != null){
			if(CommManager.getInstance().isWatchConnected()){
				// Status text is the connected label followed by the saved "device_name".
				buddyStatus.setText(getString(R.string.status_has_connected) + SettingsState.getValueByKey(this, "device_name"));
			} else {
				buddyStatus.setText(getString(R.string.status_unconnected));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration made in initView through registConnectReceiver.
		unregisterReceiver(connectReceiver);
		// A scan still running ends with the page, and so does its timeout.
		bindHandler.removeCallbacksAndMessages(null);
		if (mScanning) {
			mAdapter.stopLeScan(mLeScanCallback);
		}
	}
    
    /**
	 * method_findView()/描述:引用父类方法findViewById
	 */
    private void findView() {
		// Must run before initView, which adds the built layout to this view.
		scrollViewLayout = (ScrollView) findViewById(R.id.add_layout);
	}
    
	/**
	 * method_initTextViewFont()/描述:用来初始化TextView字体
	 */
	private void initTextViewFont() {
	}
	
	//在UI中展示已绑定设备
	private void initView(){
		layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);  
        LayoutInflater mInflater = getLayoutInflater();
        
        MinuteDataBaseOpenHelper mdHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());
        // Each returned row becomes a card. A null or empty list leaves only the base section.
        ArrayList<DeviceInfo> deviceList = mdHelper.selectDeviceList(BindDeviceActivity.this,"");
        
        //遍历设备列表
        if(deviceList != null && deviceList.size() > 0){
        	for(DeviceInfo deviceInfo : deviceList){
        		// "1" builds the watch card and "2" the bracelet card. Rows with other types are
        		// skipped.
        		if(deviceInfo.getType().equals("1")){
        			View buddyView = getBuddyDevice(mInflater);
        			String time = deviceInfo.getUpdateTime();
        			// StringUtils.isEmpty is true for null and "", and both show as "N/A".
        			if(StringUtils.isEmpty(time)) {
        				time = "N/A";
        			}else{
        				String nowDate = CommonUtils.getTodayDate();
	        			String todayDate = CommonUtils.getDate(nowDate);
	        			String updateDate = CommonUtils.getDate(time);
	        			// When CommonUtils.getDate gives the same value for now and for the update
	        			// time, the text becomes the today label, a space and
	        			// CommonUtils.getTime(time). Any other date keeps the stored string
	        			// unchanged.
	        			if(todayDate.equals(updateDate)){
	        				StringBuffer sf = new StringBuffer();
	        				sf.append(getString(R.string.today_label));
	        				sf.append(" ");
	        				sf.append(CommonUtils.getTime(time));
	        				time = sf.toString();
	        			}
        			}
        			
        			TextView lastSyncTime = (TextView)buddyView.findViewById(R.id.last_sync_time);
        			lastSyncTime.setText(getString(R.string.pre_update_time)+time);
        			// Kept so searchBluetooth only accepts the bonded device with this address.
        			buddyMac = deviceInfo.getMac();
        			layout.addView(buddyView);
        			
        			//更新音乐信息
        			if(SettingsState.getStateByKey(BindDeviceActivity.this, "music")){
						musicName.setVisibility(View.VISIBLE);
						musicName.setText(SettingsState.getValueByKey(BindDeviceActivity.this, "music_name"));
					}else{
						musicName.setVisibility(View.GONE);
					}

        			//更新应用提示消息
        			if(getPackageInfo("com.xikang.android.slimcoach") != null && getPackageInfo("com.ss.android.article.news") != null && getPackageInfo("com.tencent.mm") != null){
        				appNotice.setVisibility(View.VISIBLE);
        				appNotice.setText(getString(R.string.send_app_to_buddy));
        			}else{
        				ArrayList<String> appList = new ArrayList<String>();
        				if(getPackageInfo("com.xikang.android.slimcoach")== null){
        					appList.add(getString(R.string.sousou));
        				}
        				if(getPackageInfo("com.ss.android.article.news")== null){
        					appList.add(getString(R.string.today_headline));
        				}
        				if(getPackageInfo("com.tencent.mm")== null){
        					appList.add(getString(R.string.weixin));
        				}
        				String str = getString(R.string.please_install);
        				// Commas go only between names. For example, with the second and third
        				// apps missing, the text is please_install + today_headline + "," +
        				// weixin.
        				for(int i = 0; i < appList.size(); i++){
        					str += appList.get(i);
        					if(i != appList.size()-1){
        						str += ",";
        					}
        				}
        				
        				appNotice.setVisibility(View.VISIBLE);
        				appNotice.setText(str);
        			}
        			
        		} else if(deviceInfo.getType().equals("2")){
        			View braceletView = getBraceletDevice(mInflater);
        			String time = deviceInfo.getUpdateTime();
        			String battery = deviceInfo.getBattery();

        			if(StringUtils.isEmpty(time)) {
        				time = "N/A";
        			} else {
        				String nowDate = CommonUtils.getTodayDate();
	        			String todayDate = CommonUtils.getDate(nowDate);
	        			String updateDate = CommonUtils.getDate(time);
	        			if(todayDate.equals(updateDate)){
	        				StringBuffer sf = new StringBuffer();
	        				sf.append(getString(R.string.today_label));
	        				sf.append(" ");
	        				sf.append(CommonUtils.getTime(time));
	        				time = sf.toString();
	        			}
        			}
        			// A missing battery value shows as "N/A", as the time does.
        			if(StringUtils.isEmpty(battery)) battery = "N/A";
        			
        			TextView lastSyncTime = (TextView)braceletView.findViewById(R.id.bracelet_last_sync_time);
        			TextView dumpEnergy = (TextView)braceletView.findViewById(R.id.bracelet_dump_energy);
        			lastSyncTime.setText(getString(R.string.pre_update_time)+ time);
        			dumpEnergy.setText(getString(R.string.electricity_remain)+ battery);
        			// A later type "2" row overwrites an earlier one, so the last row decides
        			// which device the scan accepts.
        			braceletMac = deviceInfo.getMac();
        			layout.addView(braceletView);
        			
        		}
        	}
        	
        }
     
		//基本设置部分
	 	View baseSetView = getBaseSet(mInflater);
		layout.addView(baseSetView);  		

        // A ScrollView takes only one direct child, so initView can run only once per activity.
        scrollViewLayout.addView(layout);
        
        // Registered after the cards exist, so the handler can find buddyStatus when a watch card
        // was built.
        registConnectReceiver();
	}

	/**
	 * method_registConnectReceiver()/描述:手环连接情况广播接收
	 */
	private void registConnectReceiver() {
		// The receiver reads the "type" extra of this action.
		IntentFilter filter = new IntentFilter("com.buddy.connect");
        registerReceiver(connectReceiver, filter);
	}
	
	//初始化蓝牙设备
    private void initBluetooth(){
    	// getDefaultAdapter returns null on hardware without Bluetooth. scanLeDevice and
    	// searchBluetooth both check for that.
    	mAdapter = BluetoothAdapter.getDefaultAdapter(); 
        // Uses the platform single-choice row layout.
        mArrayAdapter = new ArrayAdapter<String>(this, 
        		android.R.layout.simple_list_item_single_choice);
    }
    
    private void initHandler(){
    	// Messages are ignored here. The handler only carries the posted timeout runnable, which
    	// onDestroy removes.
    	bindHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
			}
		};
    }
    
	/**
	 * The callback moves all its work onto the UI thread, so mScanning, the dialog and finish()
	 * are touched on the same thread as the timeout and the cancel button.
	 */
	private void initLeScanCallback(){
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				
				BindDeviceActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(device!=null){
							String name = device.getName();				
							String address = device.getAddress();
							if(TextUtils.isEmpty(name) == false){
								// Both checks must pass: the name contains "L28" and the address
								// equals the bracelet MAC from the table.
								if(name.contains("L28") && braceletMac.equals(address) ){
									Logger.e("ScanLeBluetooh", getString(R.string.search_device_address) + name+ "----"+ address);
									// Clearing the flag here makes the pending timeout runnable do
									// nothing.
									if(mScanning ){
										mAdapter.stopLeScan(mLeScanCallback);
										mScanning = false;
									}
									// Connects only when no link exists. The sync order is sent in
									// either case.
									if(CommBleManager.getInstance().isConnected() == false){//连接手环
										CommBleManager.getInstance().connectDevice(device);
									}
									CommBleManager.getInstance().sendOrderToDevice(CommBleManager.ORDER_SYNC);
									// Closes the progress dialog and the page once the bracelet is
									// found.
									mBluetoothDialog.cancel();
									finish();
								}
							}
						}
					}
				});
			}
		};
	}
	
	private void scanLeDevice(){
		// With Bluetooth missing or off, the page offers to turn it on and starts no scan.
		if(mAdapter == null || mAdapter.isEnabled() == false){
			showConnectBluetoothDialog();
			return;
		}
		
		// The timeout is posted before the scan starts and runs 10 s later, replacing the timeout
		// of an earlier scan. It acts only while mScanning is still true. A match in the scan
		// callback or the cancel button clears the flag first, and then it does nothing.
		bindHandler.removeCallbacksAndMessages(null);
		bindHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				if (mScanning) {
	                mScanning = false;
	                mAdapter.stopLeScan(mLeScanCallback);
	                // On timeout, the progress dialog is replaced by a new one whose message is
	                // then changed to the error text. Its cancel button does nothing, because
	                // mScanning is already false.
	                mBluetoothDialog.dismiss();
	                try {
	                	showBLEBlueListDialog(getString(R.string.prompt));
					} catch (Exception e) {
						e.printStackTrace();
					}
	                mBluetoothDialog.setMessage(getString(R.string.bluetooth_unconnected_erro));
	            }
			}
		}, SCAN_PERIOD);
		
		// Drops any current BLE link before scanning, so a match goes through connectDevice again.
		CommBleManager.getInstance().disconnect();
		// Set before startLeScan, so the callback and the timeout both see a running scan.
		mScanning = true;
		mAdapter.startLeScan(mLeScanCallback);
		// The dialog is created after the scan starts. A match closes it through
		// mBluetoothDialog.cancel().
		showBLEBlueListDialog(getString(R.string.prompt));
	}
    
    private void showConnectBluetoothDialog() {
    	PhoneUtils.showDialog(BindDeviceActivity.this, 
				getResources().getString(R.string.bluetooth_permission), getResources().getString(R.string.bluetooth_permission_prompt), 
				  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts, and it asks the adapter to enable itself.
					mAdapter.enable();//开启
				}
			},new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
    }
    
    private void showBLEBlueListDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BindDeviceActivity.this)
		     .setTitle(title)
		     .setMessage(getString(R.string.bluetooth_connecting_prompt))
		     .setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mScanning ) {
			                mAdapter.stopLeScan(mLeScanCallback);
			                mScanning = false;
			            }
					}
			});
		
		mBluetoothDialog = builder.create();
		// Outside touches cannot close the dialog, so the cancel button is the touch path, and it
		// also stops a running scan.
		mBluetoothDialog.setCanceledOnTouchOutside(false);
		mBluetoothDialog.show();
	}

	private void searchBluetooth(){
    	// Tries the default adapter again in case it was null when the activity was created.
    	if(mAdapter == null){
    		mAdapter = BluetoothAdapter.getDefaultAdapter();
    	}
		if(mAdapter == null || mAdapter.isEnabled() == false){
			// The enable prompt is shown only when PhoneUtils.isDialogShowing() returns false.
			if(PhoneUtils.isDialogShowing() == false){
				showOpenBluetooth();
	        }
		} else {
			mArrayAdapter.clear();               
			getResources().getString(R.string.alert_dialog_single_choice_bluetooth);
			Set<BluetoothDevice> myBlueList = mAdapter.getBondedDevices();

			Iterator<BluetoothDevice> it = myBlueList.iterator();
			String defaultDevice = SettingsState.getValueByKey(BindDeviceActivity.this, "device_name");
			int position = 0;
			mIndex = 0;
			while(it.hasNext()){
				BluetoothDevice device=it.next();
				String deviceName = device.getName();
				// The name match ignores case ("Buddy-X" passes), and the address must equal the
				// stored watch MAC.
				if(deviceName != null && deviceName.toLowerCase(Locale.getDefault()).contains("buddy")){
					String deviceMac = device.getAddress();
					if (StringUtils.equals(buddyMac, deviceMac)) {
						// This "name\naddress" format is what clickPositiveButton later cuts
						// apart.
						mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
						// Records the list position of the device whose name starts the saved
						// "device_name".
						if(defaultDevice.startsWith(device.getName())){
							mIndex = position;
						}
						position++;
					}
				}
			}
			
			// Exactly one match connects right away. Zero or several matches show the notice
			// dialog instead.
			if(mArrayAdapter.getCount() == 1){
				clickPositiveButton(mArrayAdapter.getItem(0));
			} else {
				showNotice();
			}
			
		}
	}
	
	private void showOpenBluetooth(){
		AlertDialog.Builder builder = new AlertDialog.Builder(BindDeviceActivity.this); 
		builder.setTitle(getResources().getString(R.string.bluetooth_permission));

		builder.setMessage(getResources().getString(R.string.bluetooth_permission_prompt));
 
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAdapter.enable();
			}
		});
		
		builder.setNegativeButton(R.string.alert_dialog_cancel,
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					dialog.dismiss(); 
				} 
		});
		AlertDialog dialog = builder.create(); 
		dialog.show(); 
	}

	//显示提示信息
	private void showNotice(){
		AlertDialog.Builder builder = new AlertDialog.Builder(BindDeviceActivity.this); 
		builder.setTitle(getString(R.string.prompt));
		builder.setMessage(getString(R.string.bind_device_shownotice)); 
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss(); 
					} 
		});
		AlertDialog dialog = builder.create(); 
		dialog.show(); 
	}
	
	private void clickPositiveButton(String str){
		if(!str.equals("")){
			// A MAC address is 17 characters, so it is the tail of the entry, and the name is
			// everything before the newline. For example, "Buddy-01\nAA:BB:CC:DD:EE:FF" has 26
			// characters, giving the MAC from index 9 and the name "Buddy-01" from index 0 to 8.
			BluetoothDevice device = mAdapter.getRemoteDevice(str.substring(str.length() - 17)); //获取设备MAC
			// The name is saved before connecting, so the status line and later searches use it.
			SettingsState.setValueByKey(BindDeviceActivity.this, "device_name", str.substring(0, str.length()-18)); //保存名称
			CommManager.getInstance().connectDevice(device, true, false);
			// An empty entry is ignored, and the page stays open.
			finish();
		}
	}
	
	//绑定表
	private View getBuddyDevice(LayoutInflater mInflater){
		// Besides building the card, this fills the buddyStatus, appNotice, musicName and
		// switchImageView fields that initView and onResume use.
		View buddyView = mInflater.inflate(R.layout.buddy_item, null);
        ViewGroup buddyLayout = (ViewGroup) buddyView.findViewById(R.id.buddy_layout);
        buddyLayout.setOnClickListener(new pressListener());
        buddyStatus = (TextView)buddyView.findViewById(R.id.buddy_status);
        //通知服务
        ViewGroup notifyServiceLayout = (ViewGroup) buddyView.findViewById(R.id.notify_service);
        notifyServiceLayout.setOnClickListener(new pressListener());
        
        ViewGroup appSettingLayout = (ViewGroup) buddyView.findViewById(R.id.app_setting);
        appSettingLayout.setOnClickListener(new pressListener());
        appNotice = (TextView)appSettingLayout.findViewById(R.id.app_noti_name);
        
        //音乐播放器设置
        ViewGroup musicAppLayout = (ViewGroup) buddyView.findViewById(R.id.music_app);
        musicAppLayout.setOnClickListener(new pressListener());
        musicName = (TextView)musicAppLayout.findViewById(R.id.music_name);
        
        //座椅提醒
        ViewGroup seatRemindLayout = (ViewGroup) buddyView.findViewById(R.id.seat_remind);
        seatRemindLayout.setOnClickListener(new pressListener());
        
		// The switch button gets its own listener, and its id opens the accessibility settings.
		switchImageView = (ImageView)notifyServiceLayout.findViewById(R.id.notify_service_btn);
		switchImageView.setOnClickListener(new pressListener());

		return buddyView;
	}
	
	//绑定手环
	private View getBraceletDevice(LayoutInflater mInflater){
		// The card body starts the BLE scan, and the care row opens CareRemindActivity.
		View braceletView = mInflater.inflate(R.layout.bracelet_item, null);
        ViewGroup braceletLayout = (ViewGroup) braceletView.findViewById(R.id.bracelet_layout);
        braceletLayout.setOnClickListener(new pressListener());
        
        RelativeLayout careRemindLayout = (RelativeLayout) braceletView.findViewById(R.id.care_mind_layout);
        careRemindLayout.setOnClickListener(new pressListener());
        
        return braceletView;
	}
	
	//基本设置部分按键设置
	private View getBaseSet(LayoutInflater mInflater){
		// Holds the add-device and back rows that the click listener handles.
		View baseSetView = mInflater.inflate(R.layout.base_item, null);
        ViewGroup addDeviceLayout = (ViewGroup) baseSetView.findViewById(R.id.add_device);
        addDeviceLayout.setOnClickListener(new pressListener());
        ViewGroup backMainLayout = (ViewGroup) baseSetView.findViewById(R.id.back_main);
        backMainLayout.setOnClickListener(new pressListener());
        
        return baseSetView;
	}
	
	 @SuppressLint("NewApi")
	    private void checkAccessibilityService() {
	    	if(switchImageView != null){
	    		// Cleared first, so the switch shows selected only while the service is among the
	    		// enabled ones.
	    		switchImageView.setSelected(false);
	    		String id = "com.neusoft.xikang.buddy.agent/.services.NotificationWatcherService";
	        	boolean status = false;
	        	AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		        List<AccessibilityServiceInfo> enabledServices = am.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
		        for (AccessibilityServiceInfo service : enabledServices) {
		            // Compares the "package/.class" id with each enabled service's getId().
		            if(id.equals(service.getId())){
		            	status = true;
		            	break;
		            }
		        }
		        
		        if(status == true){
		        	switchImageView.setSelected(true);
		        }
	    	}
	    }
	 
	 //获取音乐播放器列表
	    private void showMusicDialog() {
	    	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(BindDeviceActivity.this,
                	android.R.layout.simple_list_item_single_choice);
	    	
	    	// Row 0 is always "None", so app i appears at row i + 1.
	    	arrayAdapter.add("None");
	    	
			// Starts at -1, and the increment below maps that to row 0. For example, a saved
			// player at i = 2 while "music" is on gives row 3, and no saved player gives -1 + 1 =
			// 0, selecting "None".
			mMusicIndex = -1;
			
			final ArrayList<APPInfo> appList = getMusicApp();//获取音乐播放器列表
			String defaultMusic = SettingsState.getValueByKey(BindDeviceActivity.this, "music_name");
			boolean isLinstenMusic = SettingsState.getStateByKey(BindDeviceActivity.this, "music");
			for (int i = 0; i < appList.size(); i++) {
				String name = appList.get(i).name;
				arrayAdapter.add(name);
				// When names repeat, the last matching index wins.
				if(defaultMusic.equals(name) && isLinstenMusic){
					mMusicIndex = i;
				}
			}
			
			mMusicIndex++;
			
			new AlertDialog.Builder(BindDeviceActivity.this)
			.setTitle(R.string.alert_dialog_single_choice_music)
			.setSingleChoiceItems(arrayAdapter, mMusicIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mMusicIndex = whichButton;
				}
			}).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Row 0 or no choice turns the "music" state off and hides the label. The
					// saved name, package and class stay stored.
					if(mMusicIndex <= 0){
						SettingsState.setStateByKey(BindDeviceActivity.this, "music", false);
						musicName.setVisibility(View.GONE);
					} else {
						// Subtracting one maps the dialog row back to the app list index.
						APPInfo appInfo = appList.get(mMusicIndex-1);
						String name = appInfo.name;
						// An empty or "none" name hides the label, yet the choice is still saved
						// and the state turned on.
						if (name == null || name.equals("")||name.equals("none")) {
							musicName.setVisibility(View.GONE);
						}else{
							musicName.setVisibility(View.VISIBLE);
							musicName.setText(appInfo.name);
						}
						SettingsState.setValueByKey(BindDeviceActivity.this, "music_name", appInfo.name);
						// The package and activity class are stored next to the label, so the
						// chosen player can be identified later.
						SettingsState.setValueByKey(BindDeviceActivity.this, "music_packageName", appInfo.packageName);
						SettingsState.setValueByKey(BindDeviceActivity.this, "music_className", appInfo.className);
						SettingsState.setStateByKey(BindDeviceActivity.this, "music", true);
						
					}
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
			}).create().show();
		}
	    
	    //获取可打开音频文件的应用列表
		private ArrayList<APPInfo> getMusicApp(){
			PackageManager pm = getPackageManager();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File("file:///android_asset/test.amr")), "audio/*");
			List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			ArrayList<APPInfo> list = new ArrayList<APPInfo>();

			for(ResolveInfo r:resolveInfo){
				String name=r.activityInfo.applicationInfo.loadLabel(pm).toString();
				String packageName = r.activityInfo.packageName;
				String className = r.activityInfo.name;
				// The single entry matching this label, package and class all together is left
				// out.
				if(name.equals("Multimedia UI Service Layer") && packageName.equals("com.sec.android.mmapp") && className.equals("com.sec.android.mmapp.AudioPreview")){
					continue;
				}
				// The list keeps the order PackageManager returned, and showMusicDialog relies on
				// that order for its row mapping.
				list.add(new APPInfo(r.activityInfo.applicationInfo.loadLabel(pm).toString(), r.activityInfo.packageName, r.activityInfo.name));
			}
			return list;
		}
		
		//appInfo
		class APPInfo {
			String name;
			String packageName;
			String className;
			public APPInfo(String name, String packageName, String className) {
				this.name = name;
				this.packageName = packageName;
				this.className = className;
			}
		}
		
		 /**
		  * Returns null when the package is not installed. The NameNotFoundException is caught and
		  * printed.
		  */
		 private PackageInfo getPackageInfo(String packageName) {
				PackageInfo packageInfo = null;
				try {
					packageInfo = getPackageManager().getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return packageInfo;
			}
		 
		 
	    /**
	     * A single listener class serves every row and dispatches on the clicked view's id.
	     */
	    private class pressListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.add_device:
					Intent intent = new Intent(BindDeviceActivity.this,BindPageBeginActivity.class);
					startActivity(intent);
					break;
				case R.id.back_main:
					finish();
					break;
				case R.id.bracelet_layout:
					scanLeDevice();
					break;
				case R.id.care_mind_layout:
					Intent careRemindIntent = new Intent(BindDeviceActivity.this,CareRemindActivity.class);
					startActivity(careRemindIntent);
					break;
				case R.id.buddy_layout:
					// When the watch is already connected the page closes; otherwise bonded
					// devices are searched.
					boolean isLink = CommManager.getInstance().isWatchConnected();
					if(isLink){
						finish();
					}else{
						searchBluetooth();
					}
					break;
				case R.id.notify_service_btn:
					Intent serviceIntent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
					startActivity(serviceIntent);
					break;
				case R.id.app_setting:
					Intent appIntent = new Intent(BindDeviceActivity.this,BindBuddyFifthActivity.class);
					// BindBuddyFifthActivity receives the extra "next.btn.gone" = "gone".
					appIntent.putExtra("next.btn.gone", "gone");
					startActivity(appIntent);
					break;
				case R.id.music_app:
					showMusicDialog();
					break;
					case R.id.seat_remind:
						Intent remiandIntent = new Intent(BindDeviceActivity.this,RemindActivity.class);
						startActivity(remiandIntent);
						break;
				default:
					break;
				}
			}
		}

		/**
		 * The handler does nothing when no watch card exists. START, LOST and FAIL all show the
		 * unconnected text, and SUCCESS shows the connected label with the saved "device_name".
		 */
		private Handler handler = new Handler(){
			
			public void handleMessage(Message msg) {
				if(buddyStatus == null){
					return;
				}
				switch(msg.what){
					case START:
						buddyStatus.setText(getString(R.string.status_unconnected));
						break;
					case LOST:
						buddyStatus.setText(getString(R.string.status_unconnected));
						break;
					case FAIL:
						buddyStatus.setText(getString(R.string.status_unconnected));
						break;
					case SUCCESS:
						buddyStatus.setText(getString(R.string.status_has_connected) + SettingsState.getValueByKey(BindDeviceActivity.this, "device_name"));
						break;
				}
			};
		};
		
	    /**
	     * "what" codes sent by connectReceiver to the handler.
	     */
	    public static final int START = 3;
	    public static final int LOST = 4;
	    public static final int FAIL = 5;
	    public static final int SUCCESS = 6;
	    
	    /**
	     * Maps the "type" extra ("start", "lost", "fail", "success") to a handler code. Other
	     * values send nothing.
	     */
	    private BroadcastReceiver connectReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				final String type = intent.getStringExtra("type");
				if(type.equals("start")){
					handler.obtainMessage(START).sendToTarget();
				} else if(type.equals("lost")){
					Message message = handler.obtainMessage(LOST);
					message.sendToTarget();
				} else if(type.equals("fail")){
					handler.obtainMessage(FAIL).sendToTarget();
				} else if(type.equals("success")){
					handler.obtainMessage(SUCCESS).sendToTarget();
				}
			}
	    };
}
