/*
 * Lists the apps that can open audio files, with a "None" row on top, and saves the one the user
 * picks with a radio button to settings. onCreate runs findView and then initView. initView fills
 * the list from getMusicApp and hands it to AppAdapter. AppAdapter keeps the index of the single
 * checked row in clickPosition. Checking a row stores that app's label, package and activity class
 * under "music_*" keys, sets the "music" state, and redraws the list. The back button finishes the
 * screen and the next button opens BindBuddySeventhActivity.
 */
package com.main.modify.bind.activity.buddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.main.modify.bind.utils.ExitApplication;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BindBuddySixthActivity extends Activity
{

	private static final String TAG = "BindBuddySixthActivity";
	private ImageView back;
	private Button next;
	private ListView listView;
	private BaseAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindbuddy_sixth_layout);
		// findView must run before initView, because initView uses the back, next and listView
		// fields that findView sets; in the other order those fields are still null.
		findView();
		initView();
		ExitApplication.getInstance().addActivity(this); 
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * 通过Id查找到相应的控件
	 */
	private void findView()
	{
		back = (ImageView)findViewById(R.id.back_btn);
		next = (Button)findViewById(R.id.buddy_next);
		listView = (ListView)findViewById(R.id.listview);
	}
	
	/**
	 * 初始化TextView字体样式
	 */
	private void initTextViewFont()
	{
		
	}
	
	/**
	 * 初始化控件绑定事件等
	 */
	private void initView()
	{
		back.setOnClickListener(new pressListener());
		next.setOnClickListener(new pressListener());
		
		// The "None" entry goes in at index 0 so it is the first row. Because clickPosition starts
		// at 0, that row is the one shown checked when the screen opens.
		ArrayList<APPInfo> appList = getMusicApp();
		APPInfo info = new APPInfo("None","","");
		appList.add(0,info);
		adapter = new AppAdapter(this,appList);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 拿到手机中所有音乐播放软件
	 */
	private ArrayList<APPInfo> getMusicApp() 
	{
		PackageManager packageManager = getPackageManager();  

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		Uri uri = Uri.fromFile(new File("file:///android_asset/test.amr"));
		intent.setDataAndType(uri, "audio/*");

		// MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT. The result has one
		// ResolveInfo per matching activity, so an app with two matching activities shows up
		// twice.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		//AudioPreview,名称：Multimedia UI Service Layer
		//com.sec.android.mmapp.AudioPreview 包名：com.sec.android.mmapp
		ArrayList<APPInfo> appList = new ArrayList<APPInfo>();
		for(ResolveInfo info:resolveInfo)
		{
			
			String name = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();
			String packageName = info.activityInfo.packageName;
			String className = info.activityInfo.name;
			// Only the activity whose label, package and class all equal these three values is
			// skipped; a match on just one or two of them is still listed.
			if(name.equals("Multimedia UI Service Layer") && packageName.equals("com.sec.android.mmapp") && className.equals("com.sec.android.mmapp.AudioPreview"))
				continue;
			appList.add(new APPInfo(info.activityInfo.applicationInfo.loadLabel(packageManager).toString(), 
					info.activityInfo.packageName, 
					info.activityInfo.name));
		}
		return appList;  
	}  
    
	/**
	 * APP信息
	 *
	 */
	class APPInfo
	{
		String name ;
		String packageName ;
		String className ;
		public APPInfo(String name , String packageName , String className)
		{
			this.name = name;
			this.packageName = packageName ;
			this.className = className ;
		}
	}
    class AppAdapter extends BaseAdapter
    {
    	private ArrayList<APPInfo> appData;
    	private Context context;
    	/**
    	 * Index of the only row whose radio button stays checked. The buttons are not in a
    	 * RadioGroup, so this shared value is what makes the choice single.
    	 */
    	private int clickPosition = 0 ;
    	
    	public AppAdapter(Context context,ArrayList<APPInfo> list)
    	{
    		this.context = context;
    		appData = list;
    	}
    	
		@Override
		public int getCount()
		{
			return appData.size();
		}
		@Override
		public Object getItem(int position)
		{
			return appData.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
            ViewHolder holder = null;  
            // 作为缓存convertView的属性  
            if (convertView == null) {  
                convertView = LayoutInflater.from(BindBuddySixthActivity.this).inflate(R.layout.music_list_item, null); 
                holder = new ViewHolder();  
                
                holder.appName = (TextView)convertView.findViewById(R.id.music_title); 
                holder.appEnable = (RadioButton)convertView.findViewById(R.id.music_button);
                // The holder is kept as the view's tag so a recycled convertView skips the
                // findViewById lookups.
                convertView.setTag(holder);  
            } else {  
                holder = (ViewHolder) convertView.getTag();  
            }  
            // 复用的convertView也要按当前位置设置背景
            if(position == 0)
            	convertView.setBackgroundResource(R.drawable.list_top);
            else if(position == appData.size()-1)
            	convertView.setBackgroundResource(R.drawable.list_bottom);
            else
            	convertView.setBackgroundResource(R.drawable.list_middle);
            bindView(position,holder);  
            return convertView;  
        }
		
		
		private void bindView(final int position,ViewHolder holder)
		{    
			final APPInfo info = appData.get(position);  
			holder.appName.setText(info.name);  
			// The listener is replaced before setChecked below, so any state change made while
			// rebinding goes to this row's listener. When that change is a check, it only happens
			// for clickPosition's row, so it saves the same selection again.
			holder.appEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked)
					{
						clickPosition = position ;
						APPInfo info = appData.get(position);
						SettingsState.setValueByKey(BindBuddySixthActivity.this, "music_name", info.name);
						SettingsState.setValueByKey(BindBuddySixthActivity.this, "music_packageName", info.packageName);
						SettingsState.setValueByKey(BindBuddySixthActivity.this, "music_className", info.className);
						SettingsState.setStateByKey(BindBuddySixthActivity.this, "music", true);
					}
					// Runs on unchecks as well. It makes every visible row rebind, and the rebind
					// clears every button except the one at clickPosition.
					notifyDataSetChanged();
				}
			});
			if(clickPosition == position)
				holder.appEnable.setChecked(true);
			else
				holder.appEnable.setChecked(false);
		} 
		
    }
    
	static class ViewHolder {  
        public TextView appName; 
        public RadioButton appEnable;
    }  
	
	/**
	 * One listener class serves both buttons and tells them apart by view id; a click from any
	 * other id does nothing.
	 */
	private class pressListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{	
			switch(v.getId())
			{
			case R.id.back_btn:
				finish();
				break;
				
			case R.id.buddy_next:
				Intent intent = new Intent(BindBuddySixthActivity.this,BindBuddySeventhActivity.class);
				BindBuddySixthActivity.this.startActivity(intent);
				break;
			}
		}
	}
	
}
