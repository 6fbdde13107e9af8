/*
 * Drives the bracelet features end to end through the app's pages, with the bracelet played over a
 * Robolectric shadow GATT link. setUp builds a device whose every connection exposes one service
 * with a command characteristic and a notify characteristic, then starts the app through Host and
 * stores the device row. Each test brings the link up with bringUpLink and then calls answer once
 * per request, in the order the app sends them. answer waits for the next write, checks its header
 * and type, and feeds back a notification. lastRequest carries over between calls, so each call
 * consumes a new write.
 */
package com.main.modify.bracelet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.main.modify.activity.CareRemindActivity;
import com.main.modify.bind.activity.BindDeviceActivity;
import com.main.modify.bracelet.bean.SleepInfo;
import com.main.modify.bracelet.service.BluetoothLeService;
import com.main.modify.bracelet.service.CommBleManager;
import com.main.modify.bracelet.service.SampleGattAttributes;
import com.main.modify.bracelet.utils.CareRemindUtil;
import com.neusoft.xikang.buddy.agent.Host;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.sport.db.CareRemindDB;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.view.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * The bracelet is the other end of the shadow GATT connection: the test reads what the app writes
 * to the command characteristic and answers with notifications on the second one.
 */
@RunWith(RobolectricTestRunner.class)
public class BraceletTest {

	private static final String MAC = "C0:11:22:33:44:55";

	private Application app;
	private BluetoothDevice device;
	private BluetoothGattCharacteristic notifyChar;
	/**
	 * The array answered most recently; a later answer call waits until the shadow's latest
	 * written bytes are a different array, so one write is never answered twice.
	 */
	private byte[] lastRequest;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("L28 band");
		final BluetoothGattService service = new BluetoothGattService(
				UUID.fromString(SampleGattAttributes.GATT_PEDOMETER_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The command characteristic, which the app writes its requests to without a response.
		service.addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString(SampleGattAttributes.GATT_PEDOMETER_CHARACTERISTIC1),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
		// Kept in a field because answer sets its value and hands it to the app's GATT callback.
		notifyChar = new BluetoothGattCharacteristic(
				UUID.fromString(SampleGattAttributes.GATT_PEDOMETER_CHARACTERISTIC2),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(notifyChar);
		// Every GATT the app opens gets this service added as discoverable, so a reconnect finds
		// the same characteristics.
		shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
		Host.launch();
		MinuteDataBaseOpenHelper.getInstance(app).insertDeviceInfo(app, MAC, "2");
	}

	@After
	public void tearDown() {
		// The service's send thread outlives the test; without a GATT it sends nothing.
		Host.service(BluetoothLeService.class).close();
		// Clears static queues and singletons so the next test starts from a fresh app state.
		Host.reset();
	}

	@Test
	public void deviceRowSyncsTheBraceletOverGatt() throws Exception {
		// Tapping the bracelet row starts an LE scan; the test then reports the bracelet to the
		// one registered scan callback with RSSI -60 and an empty scan record.
		BindDeviceActivity page = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
		page.findViewById(R.id.bracelet_layout).performClick();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		bringUpLink();

		Calendar now = Calendar.getInstance();
		// Dates travel as three bytes: year minus 2000, month counted from 1 (Calendar.MONTH
		// counts from 0), and day of month.
		byte yy = (byte) (now.get(Calendar.YEAR) - 2000);
		byte mm = (byte) (now.get(Calendar.MONTH) + 1);
		byte dd = (byte) now.get(Calendar.DAY_OF_MONTH);
		// The app sends the sync-time request first; it is answered with an empty payload, and the
		// written request is returned for the checks below.
		byte[] time = answer(Event.TYPE_REQUEST_SYNCTIME, Event.TYPE_RESPONSE_SYNCTIME);
		// Byte 2 is the payload length: six bytes, of which the first three are today's date,
		// compared next.
		assertEquals(6, time[2]);
		assertArrayEquals(new byte[] { yy, mm, dd }, new byte[] { time[3], time[4], time[5] });
		// Battery level 85, which the device page later shows as 85%.
		answer(Event.TYPE_REQUEST_BATTERYINFO, Event.TYPE_RESPONSE_BATTERYINFO, 85);
		// Two minutes: 08:00 100 steps 80 m 4 kcal, 08:01 300 steps 200 m 12 kcal.
		answer(Event.TYPE_REQUEST_SPORTMINUTE, Event.TYPE_RESPONSE_SPORTMINUTE, yy, mm, dd,
				8, 0, 0, 100, 0, 80, 0, 4, 8, 1, 1, 44, 0, 200, 0, 12);
		// 120 min deep, 300 min light.
		answer(Event.TYPE_REQUEST_SLEEPINFO, Event.TYPE_RESPONSE_SLEEPINFO, yy, mm, dd, 0, 120, 1, 44);

		// Each sport minute takes 8 bytes after the date: hour, minute, then steps, distance and
		// calories as big-endian pairs, so 1, 44 is 256 + 44 = 300 steps. The sleep pairs 0, 120
		// and 1, 44 read the same way. Once all four requests are answered, the BLE queue holds no
		// event.
		assertNull(PhoneUtils.getBleEventbyIndex(0));
		MinuteDataBaseOpenHelper db = MinuteDataBaseOpenHelper.getInstance(app);
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Day totals sum both minutes: 100 + 300 = 400 steps and 4 + 12 = 16 kcal.
		assertEquals("400", db.selectDayTotal(app, today).getSteps());
		assertEquals("16", db.selectDayTotal(app, today).getCalorie());
		// The last stored sleep record is dated today and carries the decoded minutes.
		SleepInfo sleep = db.selectLastSleep(app);
		assertEquals(today, sleep.getDate());
		assertEquals(120, sleep.getDeepMinutes());
		assertEquals(300, sleep.getLightMinutes());
		// The first sport.data.change broadcast must carry key 0; if there is no such broadcast,
		// change is null.
		Intent change = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "sport.data.change".equals(i.getAction())).findFirst().orElse(null);
		assertEquals(0, change.getIntExtra("key", -1));
		// The device page shows the battery and today's sync.
		page = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
		// A second page is built after the sync; its labels must show the stored battery level and
		// a last sync time marked as today.
		assertEquals(app.getString(R.string.electricity_remain) + "85%",
				((TextView) page.findViewById(R.id.bracelet_dump_energy)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.bracelet_last_sync_time)).getText().toString()
				.contains(app.getString(R.string.today_label)));
	}

	@Test
	public void careReminderIsAddedOnceSwitchedAndSentToTheBracelet() throws Exception {
		// Connects through the manager directly, without the scan the first test uses.
		CommBleManager.getInstance().connectDevice(device);
		bringUpLink();
		assertTrue(CommBleManager.getInstance().isConnected());
		BindDeviceActivity page = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
		// The care row starts CareRemindActivity; the started intent is replayed to build that
		// page.
		page.findViewById(R.id.care_mind_layout).performClick();
		Intent open = shadowOf(page).getNextStartedActivity();
		CareRemindActivity care = Robolectric.buildActivity(CareRemindActivity.class, open).setup().get();
		ExpandableListView list = (ExpandableListView) care.findViewById(R.id.care_remind_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Adds 08:30 to the first group; the toast shows the sync summary text for the water type.
		addTime(adapter, list, 8, 30);
		String synText = CareRemindUtil.getSynDialogSumByType(care, CareRemindUtil.TYPE_WATER);
		assertEquals(synText, ShadowToast.getTextOfLatestToast());
		// The new reminder is the group's only child and starts switched off.
		assertEquals(1, adapter.getChildrenCount(0));
		Switch sw = (Switch) adapter.getChildView(0, 0, true, null, list).findViewById(R.id.remind_item_switch);
		assertFalse(sw.isChecked());
		// The new reminder is off, so the bracelet gets an empty list.
		assertEquals(0, answer(Event.TYPE_REQUEST_SYNCREMIND, Event.TYPE_RESPONSE_SYNCREMIND)[2]);

		// A second 08:30 in the same group is refused with the no-repeat toast, and the database
		// still holds one water reminder.
		addTime(adapter, list, 8, 30);
		assertEquals(app.getString(R.string.time_not_repeat), ShadowToast.getTextOfLatestToast());
		assertEquals(1, CareRemindDB.getInstance(app).getRemindListByType(CareRemindUtil.TYPE_WATER).size());

		// Switching on shows the sync summary again and makes the app send a new sync request.
		sw.performClick();
		assertEquals(synText, ShadowToast.getTextOfLatestToast());
		// A fresh child view is built so the switch state is read back through the adapter, not
		// from the clicked view.
		sw = (Switch) adapter.getChildView(0, 0, true, null, list).findViewById(R.id.remind_item_switch);
		assertTrue(sw.isChecked());
		// Payload length 3: the reminder type, hour and minute, here water at 08:30.
		byte[] sent = answer(Event.TYPE_REQUEST_SYNCREMIND, Event.TYPE_RESPONSE_SYNCREMIND);
		assertArrayEquals(new byte[] { 3, CareRemindUtil.TYPE_WATER, 8, 30 },
				new byte[] { sent[2], sent[3], sent[4], sent[5] });
	}

	/**
	 * Opens the time dialog from the first group's add button, sets both pickers and confirms. It
	 * then idles the main looper so the save and its toast happen before the caller asserts.
	 */
	private void addTime(ExpandableListAdapter adapter, ExpandableListView list, int hour, int minute) {
		adapter.getGroupView(0, true, null, list).findViewById(R.id.add_care_time).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hour_picker)).setValue(hour);
		((NumberPicker) dialog.findViewById(R.id.minute_picker)).setValue(minute);
		dialog.findViewById(R.id.picker_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bracelet accepts the connection; services are discovered. */
	private void bringUpLink() {
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the next request written to the bracelet, checks its type and answers it with a
	 * notification carrying the response packet [0x6E, type, n, payload, checksum].
	 */
	private byte[] answer(int requestType, int responseType, int... payload) throws InterruptedException {
		// The newest GATT is used, because each connection the app makes adds one to the device's
		// list.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		byte[] request = null;
		// The send thread polls every 200 ms of the shadow clock.
		for (int i = 0; i < 100 && (request == null || request == lastRequest); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			request = shadowGatt.getLatestWrittenBytes();
		}
		if (request == null || request == lastRequest) {
			fail("no request of type " + requestType + " written");
		}
		lastRequest = request;
		// Requests use the same framing as responses: header 0x6E, then the type byte.
		assertEquals(0x6E, request[0] & 0xFF);
		assertEquals(requestType, request[1]);
		// Example: a battery answer with payload {85} is five bytes long: [0x6E, type, 1, 85,
		// checksum].
		byte[] response = new byte[payload.length + 4];
		response[0] = 0x6E;
		response[1] = (byte) responseType;
		response[2] = (byte) payload.length;
		// The checksum adds the type, the length and each payload byte read unsigned, then keeps
		// the low 8 bits; the 0x6E header is not included.
		int sum = responseType + payload.length;
		for (int i = 0; i < payload.length; i++) {
			response[3 + i] = (byte) payload[i];
			sum += payload[i] & 0xFF;
		}
		response[response.length - 1] = (byte) sum;
		// The value is set on the notify characteristic and delivered straight to the app's
		// callback. The main looper is then idled so work posted to the main thread runs before
		// the caller asserts.
		notifyChar.setValue(response);
		shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notifyChar);
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}
}
