/*
 * Robolectric tests that walk the device page and the watch and bracelet bind flows the way a user
 * would. Each page is built with Robolectric.buildActivity from the Intent the previous page asked
 * to start, so every step also checks what was launched. Bluetooth comes from the shadow adapter,
 * with bonded devices and LE scan results supplied by the tests. Stored devices are read back from
 * MinuteDataBaseOpenHelper by type, "1" for the watch and "2" for the bracelet. tearDown
 * disconnects the link before resetting Host, so each test starts with no connection.
 */
package com.main.modify.bind.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.main.modify.activity.CareRemindActivity;
import com.main.modify.activity.CommonUtils;
import com.main.modify.activity.MainPageActivity;
import com.main.modify.bind.activity.bracelet.BindBraceletFirstActivity;
import com.main.modify.bind.activity.buddy.BindBuddyFifthActivity;
import com.main.modify.bind.activity.buddy.BindBuddyFirstActivity;
import com.main.modify.bind.activity.buddy.BindBuddySeventhActivity;
import com.main.modify.bind.activity.buddy.BindBuddySixthActivity;
import com.main.modify.bracelet.bean.DeviceInfo;
import com.neusoft.xikang.buddy.agent.Host;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.sport.activity.RemindActivity;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device page and the bind flows, page by page as the user goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public class BindFlowTest {

	private static final String WATCH_MAC = "00:11:22:33:44:55";
	private static final String BRACELET_MAC = "66:77:88:99:AA:BB";

	private Application app;
	private BluetoothAdapter adapter;
	private MinuteDataBaseOpenHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is on for every test, so no page opens the enable prompt.
		shadowOf(adapter).setEnabled(true);
		db = MinuteDataBaseOpenHelper.getInstance(app);
	}

	@After
	public void tearDown() throws Exception {
		// The link is closed first, because the watch test leaves a live connection with its own
		// threads.
		Host.disconnect();
		Host.reset();
	}

	private BluetoothDevice device(String mac, String name) {
		// getRemoteDevice gives the shadow device for that address, and the name set here is what
		// the pages read.
		BluetoothDevice d = adapter.getRemoteDevice(mac);
		shadowOf(d).setName(name);
		return d;
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the page is fully shown
		// before the test touches it.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Taps the view and returns the page it opened, checking its class. */
	private static Intent tap(Activity page, int id, Class<?> opens) {
		page.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes and returns the oldest started Intent not yet read, so
		// each call consumes one.
		Intent next = shadowOf(page).getNextStartedActivity();
		// A tap that starts nothing leaves next null, and the test fails here.
		assertEquals(opens.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private List<String> macs(String type) {
		List<String> macs = new ArrayList<String>();
		// Collects the stored rows of one type, in the order the helper returns them.
		for (DeviceInfo d : db.selectDeviceList(app, type)) {
			macs.add(d.getMac());
		}
		return macs;
	}

	/** Runs the main looper on, the link's threads meanwhile, until the condition holds. */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Runs up to 100 rounds of 100 ms of looper time plus a 10 ms real sleep, which lets the
		// link's own threads progress. The condition is checked before each round.
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Fails if the condition never held within the rounds.
		assertTrue(done.call());
	}

	@Test
	public void devicePageShowsTheStoredDevicesAndItsRowsOpenTheirPages() {
		db.insertDeviceInfo(app, WATCH_MAC, "1");
		// updateDeviceInfo gives the watch an empty first field and the bracelet "85", which
		// appears below as its remaining charge. Both get today's date as their last sync.
		db.updateDeviceInfo(app, "", CommonUtils.getTodayDate(), "1");
		db.insertDeviceInfo(app, BRACELET_MAC, "2");
		db.updateDeviceInfo(app, "85", CommonUtils.getTodayDate(), "2");
		// device_name is the name the watch status shows once the watch is connected.
		SettingsState.setValueByKey(app, "device_name", "buddy-1");
		BindDeviceActivity page = start(BindDeviceActivity.class, null);

		// Both sync rows must begin with the label for today followed by a space; the rest is not
		// checked.
		String today = page.getString(R.string.pre_update_time) + page.getString(R.string.today_label) + " ";
		assertEquals(page.getString(R.string.status_unconnected), text(page, R.id.buddy_status));
		assertTrue(text(page, R.id.last_sync_time).startsWith(today));
		assertTrue(text(page, R.id.bracelet_last_sync_time).startsWith(today));
		assertEquals(page.getString(R.string.electricity_remain) + "85", text(page, R.id.bracelet_dump_energy));
		// None of the three apps is installed in the test environment, so the row lists all of
		// them, separated by commas.
		assertEquals(page.getString(R.string.please_install) + page.getString(R.string.sousou) + ","
				+ page.getString(R.string.today_headline) + "," + page.getString(R.string.weixin),
				text(page, R.id.app_noti_name));
		assertFalse(page.findViewById(R.id.notify_service_btn).isSelected());

		// The watch status follows the link's broadcasts.
		app.sendBroadcast(new Intent("com.buddy.connect").putExtra("type", "success"));
		// idle() delivers the com.buddy.connect broadcast, the same one Utils.sendConnectBroadcast
		// sends. Its "success" type turns the status to connected followed by the stored
		// device_name.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page.getString(R.string.status_has_connected) + "buddy-1", text(page, R.id.buddy_status));

		tap(page, R.id.seat_remind, RemindActivity.class);
		tap(page, R.id.care_mind_layout, CareRemindActivity.class);
		tap(page, R.id.add_device, BindPageBeginActivity.class);
		assertEquals("gone", tap(page, R.id.app_setting, BindBuddyFifthActivity.class).getStringExtra("next.btn.gone"));
		page.findViewById(R.id.notify_service_btn).performClick();
		// The notification row opens the system accessibility settings by action, not by class
		// name.
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(page).getNextStartedActivity().getAction());
		page.findViewById(R.id.music_app).performClick();
		// The music row opens an AlertDialog instead of a page.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		page.findViewById(R.id.back_main).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void theWatchRowConnectsTheStoredWatchPastABondedDeviceWithoutAName() {
		// The first bonded device has no name. The page must pass over it and still find the
		// stored watch by its address.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(
				Arrays.asList(adapter.getRemoteDevice("01:02:03:04:05:06"), device(WATCH_MAC, "buddy-1"))));
		db.insertDeviceInfo(app, WATCH_MAC, "1");
		BindDeviceActivity page = start(BindDeviceActivity.class, null);

		page.findViewById(R.id.buddy_layout).performClick();
		// The tap connects right away through CommManager and closes the device page.
		assertEquals(WATCH_MAC, CommManager.getInstance().getConnectedDevice().getAddress());
		assertTrue(page.isFinishing());
	}

	@Test
	public void bindingAWatchReplacesTheStoredOneAndTheLastPageClosesTheBindPages() throws Exception {
		BluetoothDevice watch = device(WATCH_MAC, "Buddy-01");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(
				Arrays.asList(watch, device("01:02:03:04:05:06", "Headset"))));
		MainPageActivity main = Host.<MainPageActivity>launch().get();
		// A different watch is stored after launch, so the bind flow reaches the replace prompt.
		db.insertDeviceInfo(app, "AA:AA:AA:AA:AA:AA", "1");

		BindPageBeginActivity begin = start(BindPageBeginActivity.class, null);
		begin.findViewById(R.id.bind_buddy).performClick();
		// A watch is stored already: the user confirms replacing it.
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent firstIntent = shadowOf(begin).getNextStartedActivity();
		assertEquals(BindBuddyFirstActivity.class.getName(), firstIntent.getComponent().getClassName());
		final BindBuddyFirstActivity first = start(BindBuddyFirstActivity.class, firstIntent);

		ListView list = (ListView) first.findViewById(R.id.device_list);
		// Only one of the two bonded devices is listed; the headset is left out.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Picking the row stores the watch name at once, before the link is up.
		assertEquals("Buddy-01", SettingsState.getValueByKey(app, "device_name"));
		// The link connects the watch over the shadow socket and broadcasts its success.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// the success broadcast comes before the link counts as up
				return !macs("1").contains("AA:AA:AA:AA:AA:AA") && CommManager.getInstance().isWatchConnected();
			}
		});
		// The old watch is replaced rather than kept beside the new one, so exactly one type "1"
		// row remains.
		assertEquals(Arrays.asList(WATCH_MAC), macs("1"));

		Intent fifthIntent = shadowOf(first).getNextStartedActivity();
		assertEquals(BindBuddyFifthActivity.class.getName(), fifthIntent.getComponent().getClassName());
		BindBuddyFifthActivity fifth = start(BindBuddyFifthActivity.class, fifthIntent);
		BindBuddySixthActivity sixth = start(BindBuddySixthActivity.class,
				tap(fifth, R.id.buddy_next, BindBuddySixthActivity.class));
		BindBuddySeventhActivity seventh = start(BindBuddySeventhActivity.class,
				tap(sixth, R.id.buddy_next, BindBuddySeventhActivity.class));
		seventh.findViewById(R.id.buddy_done).performClick();

		// The page class name is the assert message, so a failure shows which page stayed open.
		for (Activity page : Arrays.asList(begin, first, fifth, sixth, seventh)) {
			assertTrue(page.getClass().getSimpleName(), page.isFinishing());
		}
		assertFalse(main.isFinishing());
	}

	@Test
	public void bindingABraceletStoresTheL28DeviceFoundByTheScanAndClosesTheBindPages() {
		Host.launch();
		BindPageBeginActivity begin = start(BindPageBeginActivity.class, null);
		BindBraceletFirstActivity page = start(BindBraceletFirstActivity.class,
				tap(begin, R.id.bind_bracelet, BindBraceletFirstActivity.class));

		// The bracelet page must have started exactly one LE scan; getSingleLeScanCallback fails
		// otherwise.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// A result whose name does not match stores nothing and leaves the page open.
		scan.onLeScan(device("01:02:03:04:05:06", "Other band"), -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(macs("2").isEmpty());
		assertFalse(page.isFinishing());

		BluetoothDevice bracelet = device(BRACELET_MAC, "L28-01");
		scan.onLeScan(bracelet, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(BRACELET_MAC), macs("2"));
		// A match stops the scan, so no LE callback remains registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// CommBleManager connects it over GATT.
		assertFalse(shadowOf(bracelet).getBluetoothGatts().isEmpty());
		assertTrue(page.isFinishing());
		assertTrue(begin.isFinishing());
	}

	/** The REMIND events queued for the watch. */
	private static List<Event> remindEvents() {
		List<Event> events = new ArrayList<Event>();
		Event e;
		// Reads the queue from index 0 until getEventbyIndex returns null, keeping only the REMIND
		// entries.
		for (int i = 0; (e = PhoneUtils.getEventbyIndex(i)) != null; i++) {
			if (e.getType().equals("REMIND")) {
				events.add(e);
			}
		}
		return events;
	}

	@Test
	public void seatReminderIsSavedAndSentToTheWatchAtEachChange() {
		Host.launch();
		RemindActivity page = start(RemindActivity.class, null);
		CheckBox remind = (CheckBox) page.findViewById(R.id.remind_switch);
		RadioGroup interval = (RadioGroup) page.findViewById(R.id.remind_interval);
		// Before anything is saved, the reminder is off, 60 is selected and nothing is queued.
		assertFalse(remind.isChecked());
		assertEquals(R.id.remind_60, interval.getCheckedRadioButtonId());
		assertTrue(remindEvents().isEmpty());

		// Each change saves its setting and queues one REMIND event; switching the reminder on
		// gives the first.
		remind.performClick();
		assertTrue(SettingsState.getStateByKey(app, "seat_remind"));
		assertEquals(1, remindEvents().size());
		page.findViewById(R.id.remind_90).performClick();
		assertEquals("90", SettingsState.getValueByKey(app, "seat_remind_interval"));
		assertEquals(2, remindEvents().size());
		// The second event matches what getRemindEvent now builds from the saved settings.
		assertEquals(PhoneUtils.getRemindEvent(app).getContent(), remindEvents().get(1).getContent());

		// Opened again, the page shows the saved reminder and sends nothing.
		RemindActivity again = start(RemindActivity.class, null);
		assertTrue(((CheckBox) again.findViewById(R.id.remind_switch)).isChecked());
		assertEquals(R.id.remind_90, ((RadioGroup) again.findViewById(R.id.remind_interval)).getCheckedRadioButtonId());
		assertEquals(2, remindEvents().size());
	}

	@Test
	public void bindMoreFinishesTheBindPagesButNotTheMainPage() {
		MainPageActivity main = Host.<MainPageActivity>launch().get();
		BindDeviceActivity devices = start(BindDeviceActivity.class, null);
		BindPageBeginActivity begin = start(BindPageBeginActivity.class, null);
		// The device page, which was started before the begin page, closes too, so the button
		// reaches pages other than its own.
		begin.findViewById(R.id.bind_more).performClick();
		assertTrue(devices.isFinishing());
		assertTrue(begin.isFinishing());
		assertFalse(main.isFinishing());
	}
}
