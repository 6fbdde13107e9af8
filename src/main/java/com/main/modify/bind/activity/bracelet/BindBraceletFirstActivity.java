/*
 * A scan starts when the page opens and whenever the search button is pressed. A delayed runnable
 * ends the scan after SCAN_PERIOD with an error status unless a match has already stopped it. The
 * scan callback moves to the UI thread, and mScanning gates both the match and the timeout, so
 * only one of them acts. Binding connects through CommBleManager, writes the device row and
 * finishes every page registered with ExitApplication, this one included.
 */
package com.main.modify.bind.activity.bracelet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.main.modify.bind.utils.ExitApplication;
import com.main.modify.bracelet.service.CommBleManager;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;

/**
 * First page of binding a bracelet: scans over BLE for a device whose name contains "L28",
 * connects it through CommBleManager, stores it as the bracelet (type "2") and closes the bind
 * pages.
 */
@SuppressLint("NewApi")
public class BindBraceletFirstActivity extends Activity {


	/**
	 * The scan stops after 10 s, as on the device page.
	 */
	private static final long SCAN_PERIOD = 10000;

	private ImageView back;
	private Button searchButton;
	private TextView statusText;

	private BluetoothAdapter mAdapter;
	/**
	 * True from startLeScan until stopScan. scanLeDevice checks it to refuse a second scan, and
	 * the timeout and the callback check it too.
	 */
	private boolean mScanning;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindbracelet_first_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		searchButton = (Button) findViewById(R.id.bracelet_search);
		statusText = (TextView) findViewById(R.id.bind_status);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanLeDevice();
			}
		});
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		ExitApplication.getInstance().addActivity(this);
		scanLeDevice();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopScan();
		// Removes a pending timeout so that it cannot run against the views of a destroyed page.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void scanLeDevice() {
		// With no adapter, or with Bluetooth off, no scan starts and the button stays enabled.
		if (mAdapter == null || !mAdapter.isEnabled()) {
			statusText.setText(getString(R.string.bluetooth_permission_prompt));
			return;
		}
		if (mScanning) {
			return;
		}
		// Any current bracelet connection is dropped before the new scan, as on the device page.
		CommBleManager.getInstance().disconnect();
		// If a match stopped the scan first, mScanning is already false when this runs, so it does
		// nothing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mScanning) {
					stopScan();
					statusText.setText(getString(R.string.bluetooth_unconnected_erro));
					searchButton.setEnabled(true);
				}
			}
		}, SCAN_PERIOD);
		mScanning = true;
		// The button stays disabled while scanning. Only the timeout enables it again, because a
		// match closes the page instead.
		searchButton.setEnabled(false);
		statusText.setText(getString(R.string.bind_bracelet_searching));
		mAdapter.startLeScan(mLeScanCallback);
	}

	private void stopScan() {
		if (mScanning) {
			mScanning = false;
			mAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results arrive off the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = device.getName();
					// Only the first match counts: the scan stops before connecting.
					if (mScanning && !TextUtils.isEmpty(name) && name.contains("L28")) {
						stopScan();
						bind(device);
					}
				}
			});
		}
	};

	private void bind(BluetoothDevice device) {
		CommBleManager.getInstance().connectDevice(device);
		// The new bracelet replaces any stored one.
		MinuteDataBaseOpenHelper.getInstance(getApplicationContext()).insertDeviceInfo(this,
				device.getAddress(), "2");
		// This page was added in onCreate, so it is finished here as well. Its onDestroy then
		// finds the scan already stopped and clears the handler.
		ExitApplication.getInstance().exit();
	}
}
