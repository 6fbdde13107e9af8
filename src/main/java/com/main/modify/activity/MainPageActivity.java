/*
 * Shows a main screen with a sport tab and a sleep tab, each backed by a fragment. Clicking a tab
 * sets mType, swaps the fragments and slides the tab indicator; the label colours change when the
 * slide ends. On creation it starts classic Bluetooth through CommManager and, above SDK 17, BLE
 * through CommBleManager, and registers itself as the listener for both. A broadcast with action
 * "sport.start.first" and key 0 scans bonded devices and connects when one matches the stored MAC.
 * Each resume may prompt for Bluetooth and the accessibility service, updates the connection icon
 * and resumes the visible fragment.
 */
package com.main.modify.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.main.modify.bind.activity.BindDeviceActivity;
import com.main.modify.bracelet.bean.DeviceInfo;
import com.main.modify.bracelet.service.CommBleManager;
import com.main.modify.bracelet.service.SyncBraceletService;
import com.main.modify.fragment.SleepFragment;
import com.main.modify.fragment.SportFragment;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.services.MusicService;
import com.neusoft.xikang.buddy.agent.services.PhoneService;
import com.neusoft.xikang.buddy.agent.services.SyncService;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.veabuddy.camera.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MainPageActivity extends FragmentActivity implements
		CommManager.OnConnectListener, CommBleManager.OnBleConnectListener
{
	
	private TextView mSportTabTv;
	private TextView mSleepTabTv;
	private TextView mTitleTv;
	
	private ImageView mSwitchIcon;
	private LinearLayout mSwitchLayout;
	private ImageView conn_tv;
	
	/**
	 * The fragment that switchFragment last showed. It starts null even though initTopView already
	 * places the sport fragment, so the first switch always runs a transaction.
	 */
	private Fragment mCurFragment;
	private SportFragment mSportFragment;
	private SleepFragment mSleepFragment;
	
	/**
	 * Defaults to 0 (SPORT_VIEW), which matches the sport fragment that initTopView shows first;
	 * only the two tab click handlers change it.
	 */
	private int mType;
	public static final int SPORT_VIEW = 0;
	public static final int SLEEP_VIEW = 1;
	
	/**
	 * Screen width in pixels; half of it is how far the tab indicator slides.
	 */
	private int mWidth;
	
	/**
	 * Last dates passed to setTitleDate for each tab, so animation() can put the right date back
	 * in the title when the tabs switch.
	 */
	private String mCurSleepDate;
	private String mCurSportDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainpage_layout);
		// 设置切换动画图标长
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mWidth = dm.widthPixels;
		
		initTopView();
		initBluetooth();
		// SDK 17 以上启动BLE服务
		if (Build.VERSION.SDK_INT > 17)
		{
			initBLEBluetooth();
		}
		// 注册首次启动广播
		registFirstStartReceiver();
	}
	/**
	 * 动画效果参数设置
	 */
	private void animation()
	{
		Animation animation = null;
		switch (mType)
		{
			case SPORT_VIEW:
				if(!TextUtils.isEmpty(mCurSportDate)){
					mTitleTv.setText(mCurSportDate);
				}
				switchFragment(mSleepFragment, mSportFragment);
				// TranslateAnimation takes x deltas from the icon's laid-out position. On a 1080
				// px screen this slides from +540 back to the icon's own x.
				int offset = mWidth / 2;
				animation = new TranslateAnimation(offset, mSwitchIcon.getX(),
						0, 0);
				break;
			case SLEEP_VIEW:
				if(!TextUtils.isEmpty(mCurSleepDate)){
					mTitleTv.setText(mCurSleepDate);
				}
				switchFragment(mSportFragment, mSleepFragment);
				offset = mWidth / 2;
				// Slides the indicator from its laid-out position to half the screen width, for
				// example 0 to 540 px on a 1080 px screen.
				animation = new TranslateAnimation(0, offset, 0, 0);
				break;
		}
		// The labels are recoloured only when the slide ends, so the colour change follows the
		// indicator.
		animation.setAnimationListener(new AnimationStateListener());
		// An animation does not move the view itself; fillAfter keeps the icon drawn at its end
		// offset.
		animation.setFillAfter(true);
		animation.setDuration(200);
		mSwitchIcon.startAnimation(animation);
	}
	
	private class AnimationStateListener implements Animation.AnimationListener
	{
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			changeTextColor();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		
		}
		
		@Override
		public void onAnimationStart(Animation animation)
		{
		
		}
		
	}
	
	/**
	 * 初始化TopView
	 */
	private void initTopView()
	{
		conn_tv = (ImageView) findViewById(R.id.conn_tv);
		
		mSportTabTv = (TextView) findViewById(R.id.sport_tab);
		mSleepTabTv = (TextView) findViewById(R.id.sleep_tab);
		mSwitchIcon = (ImageView) findViewById(R.id.switch_icon);
		mTitleTv = (TextView) findViewById(R.id.tabtitle_home);
		
		mSportFragment = SportFragment.getInstance();
		mSleepFragment = SleepFragment.getInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The sport fragment fills the container at startup. The back key is consumed in
		// onKeyDown, so that key never pops this back-stack entry.
		transaction.replace(R.id.mainpage_container, mSportFragment);
		transaction.addToBackStack(null);
		// Allowing state loss lets the commit go ahead even if the activity state was already
		// saved.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * 根据当前状态改变顶部的字体颜色
	 */
	public void changeTextColor()
	{
		// Green marks the active tab and grey the other one; mType must already hold the new tab.
		switch (mType)
		{
			case SPORT_VIEW:
				mSportTabTv.setTextColor(Util.getColor(MainPageActivity.this,
						R.color.tab_font_green));
				mSleepTabTv.setTextColor(Util.getColor(MainPageActivity.this,
						R.color.tab_font_grey));
				break;
			case SLEEP_VIEW:
				mSportTabTv.setTextColor(Util.getColor(MainPageActivity.this,
						R.color.tab_font_grey));
				mSleepTabTv.setTextColor(Util.getColor(MainPageActivity.this,
						R.color.tab_font_green));
				break;
		}
	}
	
	/**
	 * 切换fragment
	 * 
	 * @param hideFragment 要隐藏的fragment
	 * @param showFragment 要显示的fragment
	 */
	private void switchFragment(Fragment hideFragment, Fragment showFragment)
	{
		// Switching to the fragment that is already current does nothing.
		if (mCurFragment != showFragment)
		{
			mCurFragment = showFragment;
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			// The first time a fragment is shown it is added to the container; after that it is
			// only hidden and shown, so the instance and its views are kept.
			if (!showFragment.isAdded())
				transaction.hide(hideFragment)
						.add(R.id.mainpage_container, showFragment)
						.commitAllowingStateLoss();
			else
				transaction.hide(hideFragment).show(showFragment)
						.commitAllowingStateLoss();
		}
	}
	
	/**
	 * 点击运动Tab click event
	 * 
	 * @param view
	 */
	public void sporttab_onclick(View view)
	{
		// Tapping the tab that is already active neither replays the animation nor changes
		// fragments.
		if (mType != SPORT_VIEW)
		{
			mType = SPORT_VIEW;
			animation();
		}
	}
	
	/**
	 * 点击睡眠Tab click event
	 * 
	 * @param view
	 */
	public void sleeptab_onclick(View view)
	{
		if (mType != SLEEP_VIEW)
		{
			mType = SLEEP_VIEW;
			animation();
		}
	}
	
	/**
	 * 点击运动中心连接按钮进入蓝牙连接界面
	 * 
	 * @param view
	 */
	public void conntv_onclick(View view)
	{
		Intent intent = new Intent(MainPageActivity.this,
				BindDeviceActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 设置当前标题
	 * 
	 * @param formatDate
	 */
	public void setTitleDate(String formatDate, int type)
	{
		// Stores the date for the given tab whether or not that tab is visible, so a later tab
		// switch can restore it.
		switch (type)
		{
			case SPORT_VIEW:
				mCurSportDate = formatDate;
				break;
			case SLEEP_VIEW:
				mCurSleepDate = formatDate;
				break;
		}
		// The title shows the date of the current tab only.
		if (type == mType)
		{
			mTitleTv.setText(formatDate);
		}
	}
	
	public String getSleepDate(){
		return mCurSleepDate;
	}
	
	public String getSportDate(){
		return mCurSportDate;
	}
	
	/**
	 * Resume, pause and destroy callbacks; onResume here calls onFragmentResume on the fragment of
	 * the visible tab.
	 */
	public interface FragmentListnerInterface
	{
		public void onFragmentResume();
		
		public void onFragmentPause();
		
		public void onFragmentDestroy();
	}
	
	/**
	 * Null when the phone has no Bluetooth adapter; searchBluetooth fetches it again before use.
	 */
	private BluetoothAdapter mAdapter;
	private AlertDialog mBluetoothDialog;
	/**
	 * Each entry is "name\naddress"; clickPositiveButton depends on this format to split the
	 * address back out.
	 */
	private ArrayAdapter<String> mArrayAdapter;
	
	/**
	 * Position in the device list of the entry whose name is a prefix of the saved device name.
	 */
	private int mIndex = 0;
	
	/**
	 * 通信模块初始化
	 */
	private void initBluetooth()
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice);
		// bind service to activity
		CommManager.getInstance().bindService(getApplicationContext());
		// start bluetooth service if service was not started
		if (!CommManager.getInstance().isServiceStarted())
		{
			startService();
		}
		
		CommManager.getInstance().setOnConnectListener(this);
	}
	
	// 如果app首次安装，启动搜索窗口点击方法
	private void searchBluetooth()
	{
		if (mAdapter == null)
		{
			mAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		// Bluetooth is off: ask to enable it, unless a PhoneUtils dialog such as the onResume
		// prompt is already showing, so two prompts do not stack.
		if (mAdapter != null && !mAdapter.isEnabled())
		{
			if (!PhoneUtils.isDialogShowing())
			{
				// 提示打开蓝牙
				showOpenBluetooth();
			}
		}
		else
		{
			// Any earlier Bluetooth dialog is closed before the list is rebuilt.
			if (mBluetoothDialog != null)
			{
				if (mBluetoothDialog.isShowing())
				{
					mBluetoothDialog.dismiss();
				}
			}
			// 已绑定设备
			mArrayAdapter.clear();
			Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
			Iterator<BluetoothDevice> iter = pairedDevices.iterator();
			
			String savedDeviceName = SettingsState.getValueByKey(
					MainPageActivity.this, "device_name");
			int index = 0;
			mIndex = 0;
			String macAddress = "";
			
			MinuteDataBaseOpenHelper instance = MinuteDataBaseOpenHelper
					.getInstance(getApplicationContext());
			// Only the first entry that selectDeviceList returns with "1" supplies the MAC that
			// bonded devices must match.
			ArrayList<DeviceInfo> infoList = instance.selectDeviceList(this, "1");
			
			if (infoList != null && infoList.size() > 0)
			{
				DeviceInfo info = infoList.get(0);
				macAddress = info.getMac();
			}
			while (iter.hasNext())
			{
				BluetoothDevice device = iter.next();
				String name = device.getName();
				String address = device.getAddress();
                // 跳过名称不含buddy或地址与已保存设备不一致的设备
                if(!(name != null && (name.toLowerCase(Locale.getDefault()).contains("buddy")) &&
                StringUtils.equals(macAddress, address))) {
                        continue;
                }
				mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				if (savedDeviceName.startsWith(device.getName()))
				{
					mIndex = index;
				}
				index++;
			}
			// 没有历史手环和附近手环，显示连接呼叫框
			if (mArrayAdapter.getCount() == 0)
			{
				showConnect();
			}
			else
			{
				// 如果只有一项不需要显示搜索框
				if (mArrayAdapter.getCount() == 1)
				{
					clickPositiveButton(mArrayAdapter.getItem(0));
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void showConnect()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getResources().getString(R.string.bluetooth_connected));
		
		builder.setMessage(getResources().getString(
				R.string.bluetooth_connected_prompt));
		
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// This action string opens the system Bluetooth settings screen.
						Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
						startActivity(intent);
					}
				});
		
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	private void clickPositiveButton(String item)
	{
		
		// Parses an entry built in searchBluetooth. For "B1\n00:11:22:33:44:55" (length 20),
		// substring(3) is the 17-character address and substring(0, 2) is the name, because the
		// newline plus address take up the last 18 characters.
		if (!item.equals(""))
		{
			BluetoothDevice device = mAdapter.getRemoteDevice(item.substring(item.length() - 17));
			// 保存所选设备名称
			String name = item.substring(0, item.length() - 18);
			SettingsState.setValueByKey(MainPageActivity.this, "device_name", name);
			
			CommManager.getInstance().connectDevice(device, true, false);
			
		}
	}
	
	private void showOpenBluetooth()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getResources()
				.getString(R.string.bluetooth_permission));
		
		builder.setMessage(getResources().getString(
				R.string.bluetooth_permission_prompt));
		
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Turns the adapter on directly instead of going through a system enable
						// request.
						mAdapter.enable();
					}
				});
		
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	// start bluetooth service using intent
	private void startService()
	{
		// Starts the phone, music and sync services, then CommManager's Bluetooth service with the
		// application context.
		Intent phoneService = new Intent(this, PhoneService.class);
		startService(phoneService);
		
		Intent musicService = new Intent(this, MusicService.class);
		startService(musicService);
		
		Intent syncService = new Intent(this, SyncService.class);
		startService(syncService);
		
		CommManager.getInstance().startBluetoothService(getApplicationContext());
	}
	
	private void initBLEBluetooth()
	{
		
		// The BLE service starts only once, but the listener is set again on every call.
		if (!CommBleManager.getInstance().isServiceStarted())
		{
			Intent syncService = new Intent(this, SyncBraceletService.class);
			startService(syncService);
			CommBleManager.getInstance().startBluetoothService(getApplicationContext());
		}
		
		CommBleManager.getInstance().setOnBleConnectListener(this);
	}
	
	/**
	 * 检查蓝牙、辅助功能和设备状态，并刷新当前fragment
	 */
	@Override
	protected void onResume()
	{
		// Order on each resume: Bluetooth prompt, accessibility check, connection icon, then
		// resume of the visible tab's fragment.
		super.onResume();
		showConnectBluetoothDialog();
        //检测用户有没有开启辅助功能
        checkAccessibilityService();
		
		checkDeviceAdd();
		switch (mType)
		{
			case SPORT_VIEW:
				mSportFragment.onFragmentResume();
				break;
			case SLEEP_VIEW:
				mSleepFragment.onFragmentResume();
				break;
		}
	}
	
	@SuppressLint("NewApi")
	private void checkAccessibilityService()
	{
		MinuteDataBaseOpenHelper instance = MinuteDataBaseOpenHelper.getInstance(this);
		ArrayList<DeviceInfo> infoList = instance.selectDeviceList(this, "1");
		// The check runs only when a stored device exists. It compares the ID of every enabled
		// service of any feedback type with the fixed service ID.
		if(infoList!=null && infoList.size()>0){
			boolean isServiceOpen = false;
			String accessibilityID = "com.neusoft.xikang.buddy.agent/.services.NotificationWatcherService";
			AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
			List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
			
			for (AccessibilityServiceInfo info : accessibilityServices) {
				if (accessibilityID.equals(info.getId())) {
					isServiceOpen = true;
				}
			}
			// onResume runs again after the user returns from settings, so the dialog keeps coming
			// back until the service is enabled.
			if(!isServiceOpen){
				showOpenAccessibilityService();
			}
		}
	}

	private void showOpenAccessibilityService()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources()
		        .getString(R.string.accessservice_permission));

		builder.setMessage(getResources().getString(
		        R.string.accessservice_permission_prompt));

		builder.setPositiveButton(R.string.alert_dialog_ok,
		        new DialogInterface.OnClickListener()
		        {

			        @Override
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			            Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
			            startActivity(intent);
			        }
		        });

		// The negative button closes the activity instead of only dismissing the dialog, and a
		// touch outside cannot cancel it.
		builder.setNegativeButton(R.string.alert_dialog_quit,
		        new DialogInterface.OnClickListener()
		        {

			        @Override
			        public void onClick(DialogInterface dialog, int whichButton)
			        {
			            finish();
			        }
		        });

		AlertDialog dialog = builder.create();
		
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}
	
	/**
	 * 判断有没有添加设备
	 */
	private void checkDeviceAdd()
	{
		MinuteDataBaseOpenHelper instance = MinuteDataBaseOpenHelper
				.getInstance(MainPageActivity.this);
		ArrayList<DeviceInfo> selectDeviceList = instance.selectDeviceList(this,
				"");
		// The disconnected icon appears only for a non-null empty list; a null list gets the
		// connected icon.
		if (selectDeviceList != null && selectDeviceList.size() == 0)
		{
			conn_tv.setImageDrawable(getResources().getDrawable(R.drawable.sport_bluetooth_disconnect));
		}
		else
		{
			conn_tv.setImageDrawable(getResources().getDrawable(R.drawable.sport_bluetooth_connect));
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	private void showConnectBluetoothDialog()
	{
		if (mAdapter != null && !mAdapter.isEnabled())
		{
			if (!PhoneUtils.isDialogShowing())
			{
				// The negative button and the dismiss listener do nothing, so declining just
				// closes the dialog until the next resume.
				PhoneUtils.showDialog(MainPageActivity.this,
						getResources().getString(
								R.string.bluetooth_permission),
						getResources().getString(
								R.string.bluetooth_permission_prompt),
						new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								mAdapter.enable();
							}
						}, new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
							}
						}, new DialogInterface.OnDismissListener()
						{
							
							@Override
							public void onDismiss(DialogInterface dialog)
							{
							}
						});
			}
		}
	}
	
	/**
	 * 首次启动时触发蓝牙搜索的广播接收器
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra reads as -1; only 0 starts the bonded-device search.
			int startType = intent.getIntExtra("key", -1);
			switch (startType)
			{
				case 0:
					searchBluetooth();
					break;
				default:
					break;
			}
		}
	};
	
	private void registFirstStartReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("sport.start.first");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onChange(int type, String content)
	{
		// The result of isDisconnectByUser is not used here.
		CommManager.getInstance().isDisconnectByUser();
	}
	
	@Override
	public void onBleChange(int type, String content)
	{
	
	}
	
	/**
	 * 退出
	 */
	private long exitTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never reaches the default handling; it always goes through exit().
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void exit()
	{
		// 判断2次点击事件时间
		if ((System.currentTimeMillis() - exitTime) > 2000)
		{
			Toast.makeText(this,
					getResources().getString(R.string.exit_again_down),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		}
		else
		{
			finish();
			// System.exit ends the whole process, including any services running in it, right
			// after finish.
			System.exit(0);
			return;
		}
	}
}
