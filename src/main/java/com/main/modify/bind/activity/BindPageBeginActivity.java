/*
 * Shows the screen where the user chooses which device to bind, with options to go back, bind a
 * buddy, bind a bracelet, or leave through the "more" entry. One click listener class handles
 * every option by the view's id. Before opening a bind flow, it looks up saved devices of that
 * kind in MinuteDataBaseOpenHelper. If any exist, a confirm dialog must be accepted first. The
 * bracelet option also needs API level 18 or higher; on older versions it only shows a notice.
 */
package com.main.modify.bind.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.main.modify.bind.activity.bracelet.BindBraceletFirstActivity;
import com.main.modify.bind.activity.buddy.BindBuddyFirstActivity;
import com.main.modify.bind.utils.ExitApplication;
import com.main.modify.bracelet.bean.DeviceInfo;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;

import java.util.ArrayList;

public class BindPageBeginActivity extends Activity {

	private static final String TAG = "BindPageBeginActivity";

	private ImageView back;

	private RelativeLayout bindBuddy;

	private RelativeLayout bindBracelet;

	private RelativeLayout bindMore;
	
	/**
	 * Holds whichever prompt was shown last; each show method replaces it with a new dialog.
	 */
	private AlertDialog mPromptDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bindpage_begin_layout);

		findView();

		initView();

		// Registers this activity with the shared ExitApplication instance, which the bind_more
		// option later calls exit() on.
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	}

	// 获取布局文件中的对象id
	private void findView() {
		back = (ImageView) findViewById(R.id.back_btn);
		bindBuddy = (RelativeLayout) findViewById(R.id.bind_buddy);
		bindBracelet = (RelativeLayout) findViewById(R.id.bind_bracelet);
		bindMore = (RelativeLayout) findViewById(R.id.bind_more);
	}

	// 初始化textview
	@SuppressWarnings("unused")
	private void initTextViewFont() {
	}

	// 初始化相关数据
	private void initView() {

		// Each view gets its own pressListener instance, but they all behave the same, since
		// onClick chooses the action from the clicked view's id.
		back.setOnClickListener(new pressListener());

		bindBuddy.setOnClickListener(new pressListener());

		bindBracelet.setOnClickListener(new pressListener());

		bindMore.setOnClickListener(new pressListener());

	}
	
	private void showVersionDialog(){
		
		// Only a cancel button is offered, so on devices below the needed API level the bracelet
		// flow cannot be started from here.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.prompt))
		.setMessage(getString(R.string.bracelet_need_hight_version))
		.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		mPromptDialog = builder.create();
		// Because touching outside does not dismiss the dialog, the user has to answer it through
		// its buttons.
		mPromptDialog.setCanceledOnTouchOutside(false);
		mPromptDialog.show();
	}
	
	private void showBuddyDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.prompt))
		.setMessage(getString(R.string.replace_device_prompt))
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						/**
						 * 取消连接
						 */
						CommManager.getInstance().disconnect();
						Intent buddyIntent = new Intent(BindPageBeginActivity.this,
								BindBuddyFirstActivity.class);
						startActivity(buddyIntent);
					}
				})
		.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		mPromptDialog = builder.create();
		mPromptDialog.setCanceledOnTouchOutside(false);
		mPromptDialog.show();
	}
	
	private void showBraceletDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.prompt))
		.setMessage(getString(R.string.replace_device_prompt))
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Unlike the buddy dialog, confirming here starts the bracelet bind flow
						// directly, without calling disconnect on CommManager.
						Intent braceletIntent = new Intent(BindPageBeginActivity.this,
								BindBraceletFirstActivity.class);
						startActivity(braceletIntent);
					}
				})
		.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		mPromptDialog = builder.create();
		mPromptDialog.setCanceledOnTouchOutside(false);
		mPromptDialog.show();
	}
	
	

	/**************************** 按键监听器 ****************************/
	private class pressListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.bind_buddy:
				MinuteDataBaseOpenHelper buddyHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());
				// Buddy devices are looked up with "1" and bracelets with "2". A null or empty
				// result skips the prompt and goes straight to the bind screen.
				ArrayList<DeviceInfo> buddyList = buddyHelper.selectDeviceList(BindPageBeginActivity.this, "1");
				if(buddyList!=null&&buddyList.size()>0){
					showBuddyDialog();
				}else{
					Intent buddyIntent = new Intent(BindPageBeginActivity.this,
							BindBuddyFirstActivity.class);
					startActivity(buddyIntent);
				}
				
				break;
			case R.id.bind_bracelet:
				
				// SDK_INT above 17 means API level 18 or higher. Lower levels get the version
				// notice and no database lookup is made.
				if (Build.VERSION.SDK_INT > 17) {
					MinuteDataBaseOpenHelper braceletHelper = MinuteDataBaseOpenHelper.getInstance(getApplicationContext());
					ArrayList<DeviceInfo> braceletList = braceletHelper.selectDeviceList(BindPageBeginActivity.this, "2");
					if(braceletList!=null&&braceletList.size()>0){
						showBraceletDialog();
					}else{
						Intent braceletIntent = new Intent(BindPageBeginActivity.this,
								BindBraceletFirstActivity.class);
						startActivity(braceletIntent);
					}
				} else {
					showVersionDialog();
				}
				break;
			case R.id.bind_more:
				// Unlike the back button, which only finishes this activity, this option hands off
				// to ExitApplication.exit() with no dialog first.
				ExitApplication.getInstance().exit();
				break;

			default:
				break;

			}

		}
	}

}
