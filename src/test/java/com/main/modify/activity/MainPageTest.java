/*
 * Robolectric tests of the main page that run against the real database helper and preferences of
 * the test application. Each test fills MinuteDataBaseOpenHelper, launches MainPageActivity
 * through Host, drains the main looper after clicks or broadcasts, and reads views, dialogs and
 * toasts back. Host.reset runs before and after every test so no page or link state carries over.
 * Dates are built from the current clock, so the sport rows always fall on the day the tests run.
 */
package com.main.modify.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.main.modify.bracelet.bean.SleepInfo;
import com.neusoft.xikang.buddy.agent.Host;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	private Context ctx;
	private MinuteDataBaseOpenHelper db;

	@Before
	public void setUp() {
		// Clears any page or link state left by an earlier test before anything launches.
		Host.reset();
		ctx = RuntimeEnvironment.getApplication();
		db = MinuteDataBaseOpenHelper.getInstance(ctx);
		// Bluetooth starts enabled, so only the test that turns it off sees the enable prompt.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void sportRingShowsTodaysStoredMinutesAndReloadsOnDataChange() {
		// today has the form yyyyMMdd, and appending HHmm turns it into a minute's start time, for
		// example today + "0800".
		String today = day(0);
		insertMinute(today + "0800", "100", "80", "20.5");
		insertMinute(today + "0801", "120", "90", "30");
		// Yesterday's row has values far above the rest, so if it were wrongly counted, every sum
		// below would be off by hundreds.
		insertMinute(day(-1) + "0800", "999", "999", "999");

		MainPageActivity activity = Host.<MainPageActivity>launch().get();
		PercentView ring = (PercentView) activity.findViewById(R.id.sport_percent_view);
		// Calories add up over today's rows only: 20.5 + 30 = 50.5.
		assertEquals(50.5f, ring.getCalorie(), 0.001f);
		// Steps are 100 + 120 = 220 and distance is 80 + 90 = 170, each shown through the page's
		// format strings.
		assertEquals(ctx.getString(R.string.sport_steps, "220"), text(activity, R.id.sport_steps_tv));
		assertEquals(ctx.getString(R.string.sport_distance, "170"), text(activity, R.id.sport_distance_tv));
		assertEquals(CommonUtils.getPageDate(today, "yyyyMMdd"), text(activity, R.id.tabtitle_home));

		insertMinute(today + "0802", "10", "8", "9.5");
		// The sport.data.change broadcast makes the page reload, and idle() runs the queued
		// receiver and redraw on the main looper.
		ctx.sendBroadcast(new Intent("sport.data.change"));
		shadowOf(Looper.getMainLooper()).idle();
		// After the new row, calories are 50.5 + 9.5 = 60 and steps are 220 + 10 = 230.
		assertEquals(60f, ring.getCalorie(), 0.001f);
		assertEquals(ctx.getString(R.string.sport_steps, "230"), text(activity, R.id.sport_steps_tv));
	}

	@Test
	public void sleepTabShowsTheLatestNightAndEachTabKeepsItsTitleDate() {
		// This night is inserted before the earlier one, so the page has to choose by date, not by
		// insert order.
		SleepInfo latest = sleep("20240302", 90, 30);
		db.insertSleepData(ctx, latest);
		db.insertSleepData(ctx, sleep("20240301", 10, 300));

		MainPageActivity activity = Host.<MainPageActivity>launch().get();
		String sportTitle = text(activity, R.id.tabtitle_home);
		activity.findViewById(R.id.sleep_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		SleepPercentView quality = (SleepPercentView) activity.findViewById(R.id.sleep_percent_view);
		assertTrue(quality.isShown());
		assertFalse(activity.findViewById(R.id.sport_percent_view).isShown());
		// Quality is deep minutes over total minutes: 90 / (90 + 30) = 0.75. The other night would
		// give 10 / 310.
		assertEquals(0.75f, quality.getPercent(), 0.0001f);
		assertEquals(ctx.getString(R.string.sleep_deep, 90), text(activity, R.id.sleep_deep_tv));
		assertEquals(ctx.getString(R.string.sleep_light, 30), text(activity, R.id.sleep_light_tv));
		// The title switches to the shown night's date, written with dashes.
		assertEquals("2024-03-02", text(activity, R.id.tabtitle_home));

		activity.findViewById(R.id.sport_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each tab keeps its own title date and puts it back when selected again.
		assertEquals(sportTitle, text(activity, R.id.tabtitle_home));
		assertTrue(activity.findViewById(R.id.sport_percent_view).isShown());
		activity.findViewById(R.id.sleep_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-03-02", text(activity, R.id.tabtitle_home));

		// a date the sport tab reports while the sleep tab is shown is kept for the sport tab
		activity.setTitleDate("2024-01-01", MainPageActivity.SPORT_VIEW);
		assertEquals("2024-03-02", text(activity, R.id.tabtitle_home));
		assertEquals("2024-01-01", activity.getSportDate());
	}

	@Test
	public void aClosedPageLeavesNoReceiverAndTheRingStartsNoThreadAtEachRefresh() throws Exception {
		ActivityController<MainPageActivity> page = Host.launch();
		PercentView ring = (PercentView) page.get().findViewById(R.id.sport_percent_view);
		// A snapshot of the live threads, so that only threads started by the two calls below are
		// counted.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// The two calls use the same value. If every refresh started a thread named test, two
		// would appear.
		ring.getCircleDegree(150);
		ring.getCircleDegree(150);
		int started = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().equals("test")) {
				started++;
			}
		}
		assertTrue(started <= 1); // the toasts' looper thread is started once

		// The page is taken through pause, stop and destroy, and then no receiver for
		// sport.start.first may remain registered with the application.
		page.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("sport.start.first")).isEmpty());
	}

	@Test
	public void bluetoothOffPromptsOnceToEnableAndNoDeviceShowsDisconnectIcon() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Turning Bluetooth off before launch makes the page prompt to enable it.
		shadowOf(adapter).setEnabled(false);

		ActivityController<MainPageActivity> controller = Host.<MainPageActivity>launch();
		MainPageActivity activity = controller.get();
		// With no watch stored, the link icon is the disconnected one.
		assertEquals(R.drawable.sport_bluetooth_disconnect, iconRes(activity));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog prompt = dialogTitled(ctx.getString(R.string.bluetooth_permission));

		// While the prompt is still up, a new resume does not open a second one.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// The positive button enables the shadow adapter, and idle() runs any work the click
		// posted.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void boundWatchWithAccessibilityOffPromptsAndQuitClosesThePage() {
		// A stored device of type "1" counts as a bound watch. It gives the connected icon and,
		// with the app's accessibility service off in the test environment, the accessibility
		// prompt.
		db.insertDeviceInfo(ctx, "AA:BB:CC:DD:EE:FF", "1");

		MainPageActivity activity = Host.<MainPageActivity>launch().get();
		assertEquals(R.drawable.sport_bluetooth_connect, iconRes(activity));
		AlertDialog prompt = dialogTitled(ctx.getString(R.string.accessservice_permission));
		assertFalse(activity.isFinishing());

		// The negative button is the quit choice, and the page then finishes.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTwiceExitsAfterTheExitToast() {
		MainPageActivity activity = Host.<MainPageActivity>launch().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first Back press is consumed, shows the exit toast and keeps the page open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.exit_again_down)));
		assertFalse(activity.isFinishing());

		// The second press ends the process: catch its System.exit instead of letting it stop the JVM.
		final int[] status = { -1 };
		// checkExit records the code and throws, which stops System.exit from ending the test JVM.
		// checkPermission allows everything else, so the manager can still be removed afterwards.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException expected) {
			// System.exit reached
		} finally {
			// The manager is removed in finally, so later tests run without it whatever happens
			// above.
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
		// status stays -1 unless checkExit ran, so reading 0 proves the exit was reached, with
		// code 0.
		assertEquals(0, status[0]);
	}

	/**
	 * Stores one minute row. start has the form yyyyMMddHHmm, the numbers go in as strings, and
	 * every row uses type "1" and the same "2" argument.
	 */
	private void insertMinute(String start, String steps, String distance, String calorie) {
		MinuteInfo info = new MinuteInfo();
		info.setStartTime(start);
		info.setSteps(steps);
		info.setDistance(distance);
		info.setCalorie(calorie);
		info.setType("1");
		db.insertMinuteData(ctx, info, "2");
	}

	private static SleepInfo sleep(String date, int deep, int light) {
		SleepInfo info = new SleepInfo();
		info.setDate(date);
		info.setDeepMinutes(deep);
		info.setLightMinutes(light);
		return info;
	}

	/**
	 * offset counts days from now: 0 is today and -1 is yesterday. It is computed as fixed 24-hour
	 * steps and formatted in the default time zone.
	 */
	private static String day(int offset) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US)
				.format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	private static String text(MainPageActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int iconRes(MainPageActivity activity) {
		// The icon is compared by the resource id its drawable was created from, which the
		// Robolectric shadow records.
		return shadowOf(((ImageView) activity.findViewById(R.id.conn_tv)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Searches every dialog shown so far for a showing AlertDialog with this title. fail() throws,
	 * so the final return null is never reached.
	 */
	private static AlertDialog dialogTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		fail("no dialog titled " + title);
		return null;
	}
}
