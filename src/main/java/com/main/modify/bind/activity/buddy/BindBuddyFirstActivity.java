/*
 * The list is rebuilt from the bonded devices on every resume. deviceList and arrayAdapter are
 * filled in the same order, so a tapped position picks the matching device. A tap saves the device
 * name under "device_name" and asks CommManager to connect. The outcome arrives only through the
 * "com.buddy.connect" receiver, which is registered in onCreate and unregistered in onDestroy, so
 * it still hears results while a later page is in front. selectedDevice ties a result to a pick.
 */
package com.main.modify.bind.activity.buddy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.main.modify.bind.utils.ExitApplication;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * First page of binding a watch: lists the bonded Bluetooth devices whose name contains "buddy"
 * and connects the one the user picks. When the "com.buddy.connect" broadcast reports success,
 * the device is stored as the watch (type "1") and the flow goes on to the notification apps page.
 */
public class BindBuddyFirstActivity extends Activity {


	private ImageView back;
	private ListView listView;
	private TextView statusText;

	/**
	 * Parallel to the adapter's rows: row i shows deviceList.get(i).
	 */
	private ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> arrayAdapter;

	/** The device the user picked; null until a row is tapped and again once it is stored. */
	private BluetoothDevice selectedDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindbuddy_first_layout);
		findView();
		initView();
		ExitApplication.getInstance().addActivity(this);
		registerReceiver(connectReceiver, new IntentFilter("com.buddy.connect"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed here, so a watch paired in the system settings meanwhile shows up on return.
		loadBondedDevices();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(connectReceiver);
	}

	private void findView() {
		back = (ImageView) findViewById(R.id.back_btn);
		listView = (ListView) findViewById(R.id.device_list);
		statusText = (TextView) findViewById(R.id.bind_status);
	}

	private void initView() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(arrayAdapter);
		// The empty view shows when Bluetooth is off or when no bonded device matches.
		listView.setEmptyView(findViewById(R.id.empty_text));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				connect(deviceList.get(position));
			}
		});
	}

	/**
	 * Lists the bonded devices whose name contains "buddy" in any case, each as name and address.
	 */
	private void loadBondedDevices() {
		deviceList.clear();
		arrayAdapter.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			Set<BluetoothDevice> bonded = adapter.getBondedDevices();
			for (BluetoothDevice device : bonded) {
				String name = device.getName();
				// Case is folded with the default locale, so names such as "Buddy-01" and
				// "MYBUDDY" both match. Devices without a name are skipped.
				if (name != null && name.toLowerCase(Locale.getDefault()).contains("buddy")) {
					deviceList.add(device);
					// Each row has two lines: the name, then the address.
					arrayAdapter.add(name + "\n" + device.getAddress());
				}
			}
		}
		arrayAdapter.notifyDataSetChanged();
	}

	private void connect(BluetoothDevice device) {
		selectedDevice = device;
		// Saved before connecting, as the device page and the main page do.
		SettingsState.setValueByKey(this, "device_name", device.getName());
		statusText.setText(getString(R.string.bluetooth_connecting_prompt));
		// This returns before the connection is made. A second tap before the broadcast replaces
		// selectedDevice, so a later success stores the latest pick.
		CommManager.getInstance().connectDevice(device, true, false);
	}

	private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// Broadcasts before a pick (an automatic reconnect) are not this page's concern.
			if (selectedDevice == null) {
				return;
			}
			if ("success".equals(type)) {
				// The new watch replaces any stored one.
				MinuteDataBaseOpenHelper.getInstance(getApplicationContext()).insertDeviceInfo(
						BindBuddyFirstActivity.this, selectedDevice.getAddress(), "1");
				selectedDevice = null;
				// Reads back the name that connect saved.
				statusText.setText(getString(R.string.status_has_connected)
						+ SettingsState.getValueByKey(BindBuddyFirstActivity.this, "device_name"));
				// This page stays open underneath, so pressing back on the next page returns here;
				// exit() on the last bind page closes it.
				startActivity(new Intent(BindBuddyFirstActivity.this, BindBuddyFifthActivity.class));
			} else if ("fail".equals(type) || "lost".equals(type)) {
				statusText.setText(getString(R.string.bind_buddy_connect_fail));
			}
		}
	};
}
