package com.neusoft.xikang.buddy.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.main.modify.activity.CommonUtils;
import com.main.modify.bind.activity.BindDeviceActivity;
import com.main.modify.bracelet.bean.DeviceInfo;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.services.SyncService;
import com.neusoft.xikang.buddy.agent.sport.bean.EffectInfo;
import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sport.SportServer;

/**
 * Sport data: the watch's SPORT sync stored, DEVICE_INFO answered, stored rows uploaded to the
 * sport server's stand-in (reached as the HTTP proxy) and kept when it refuses them.
 */
@RunWith(RobolectricTestRunner.class)
public class SportDataTest {

	private static final String USER = "alice";
	private static final String WATCH = "00:11:22:33:44:55";

	private Context ctx;
	private MinuteDataBaseOpenHelper db;
	private SportServer server;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		ctx = RuntimeEnvironment.getApplication();
		db = MinuteDataBaseOpenHelper.getInstance(ctx);
		SettingsState.setValueByKey(ctx, "txt_user_name", USER);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		server = new SportServer(0);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
		Host.reset();
	}

	@Test
	public void sportSyncIsStoredAndShownAsTheWatchsLastUpdate() throws Exception {
		db.insertDeviceInfo(ctx, WATCH, "1");
		Host.launch();
		db = MinuteDataBaseOpenHelper.getInstance(ctx);
		SyncService sync = Host.service(SyncService.class);
		Event sport = new Event(ctx, "SPORT", "", PhoneUtils.getCurrentDate(),
				"v=\"201501021030,12,8.5,0.6,1;201501021031,30,20,1.2,1\" e=\"201501021030,201501021040\"");
		synchronized (sync) { // the stores take the service's lock: handling the event does not wait for them
			sync.onReceiverEvent(sport);
			assertEquals(0, db.getUploadMinute(ctx, USER).size());
		}
		sync.onReceiverEvent(new Event(ctx, "DEVICE_INFO", "", "", ""));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
					if (i != null && "sport.data.change".equals(i.getAction())) {
						return true;
					}
				}
				return false;
			}
		});

		ArrayList<MinuteInfo> minutes = db.getUploadMinute(ctx, USER);
		assertEquals(2, minutes.size());
		assertEquals("201501021031", minutes.get(1).getStartTime());
		assertEquals("30", minutes.get(1).getSteps());
		assertEquals("1.2", minutes.get(1).getCalorie());
		assertEquals("201501021040", db.getUploadEffect(ctx, USER).get(0).getEndTime());
		assertEquals(2, count("SELECT * FROM buddy_minute WHERE user = ?", USER));
		assertEquals(1, count("SELECT * FROM update_time WHERE page_date = ? AND user = ?", "2015-01-02", USER));
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent.add(i.getAction());
		}
		assertTrue(sent.contains("update.receive.upload.data") && sent.contains("sport.data.change"));
		// The watch gets its acknowledgement and the DEVICE_INFO answer.
		List<String> queued = new ArrayList<String>();
		for (int i = 0; PhoneUtils.getEventbyIndex(i) != null; i++) {
			queued.add(PhoneUtils.getEventbyIndex(i).getType() + PhoneUtils.getEventbyIndex(i).getId());
		}
		assertTrue(queued.toString() + sport.getId(), queued.contains("RECSUCCESS" + sport.getId()));
		assertTrue(queued.toString(), queued.toString().contains("DEVICE_INFO"));

		Activity page = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
		String now = CommonUtils.getTime(db.selectDeviceList(ctx, "1").get(0).getUpdateTime());
		assertEquals(ctx.getString(R.string.pre_update_time) + ctx.getString(R.string.today_label) + " " + now,
				((TextView) page.findViewById(R.id.last_sync_time)).getText().toString());
	}

	@Test
	public void storedRowsAreUploadedByDayAndMarkedUploaded() throws Exception {
		db.insertMinuteData(ctx, minute("201501021030", "12", USER), MinuteDataBaseOpenHelper.UPLOAD_WAITING);
		db.insertMinuteData(ctx, minute("201501021031", "30", USER), MinuteDataBaseOpenHelper.UPLOAD_WAITING);
		db.insertMinuteData(ctx, minute("201501030800", "5", USER), MinuteDataBaseOpenHelper.UPLOAD_WAITING);
		db.insertMinuteData(ctx, minute("201501030800", "7", "bob"), MinuteDataBaseOpenHelper.UPLOAD_WAITING);
		EffectInfo effect = new EffectInfo();
		effect.setStartTime("201501021030");
		effect.setEndTime("201501021040");
		effect.setUser(USER);
		db.insertEffectData(ctx, effect);

		Host.service(SyncService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.getUploadMinute(ctx, USER).isEmpty() && db.getUploadEffect(ctx, USER).isEmpty();
			}
		});

		List<SportServer.Upload> uploads = server.getUploads();
		assertEquals(3, uploads.size());
		assertEquals("v=\"201501021030,12,0.5,0.1,1;201501021031,30,0.5,0.1,1\"", uploads.get(0).records);
		assertEquals("v=\"201501030800,5,0.5,0.1,1\"", uploads.get(1).records);
		assertEquals("e=\"201501021030,201501021040\"", uploads.get(2).records);
		assertEquals("184bcbf58eccf10c", uploads.get(0).watchId);
		assertEquals(1, db.getUploadMinute(ctx, "bob").size());
	}

	@Test
	public void refusedUploadLeavesRowsUnsentAndTellsTheUser() throws Exception {
		MinuteInfo broken = minute("201501021030", "12", USER);
		broken.setCalorie("n/a");
		db.insertMinuteData(ctx, broken, MinuteDataBaseOpenHelper.UPLOAD_WAITING);

		Host.service(SyncService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idle();
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});

		assertEquals("数据上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getUploads().size());
		assertEquals(1, db.getUploadMinute(ctx, USER).size());
	}

	@Test
	public void deviceListFiltersByTypeAndANewDeviceReplacesItsType() {
		db.insertDeviceInfo(ctx, WATCH, "1");
		db.insertDeviceInfo(ctx, "AA:AA:AA:AA:AA:AA", "2");
		db.insertDeviceInfo(ctx, "66:77:88:99:AA:BB", "1");

		assertEquals(2, db.selectDeviceList(ctx, "").size());
		List<DeviceInfo> watches = db.selectDeviceList(ctx, "1");
		assertEquals(1, watches.size());
		assertEquals("66:77:88:99:AA:BB", watches.get(0).getMac());
		assertEquals("AA:AA:AA:AA:AA:AA", db.selectDeviceList(ctx, "2").get(0).getMac());
	}

	@Test
	public void aMinuteSentAgainReplacesTheStoredOneInTheDayTotal() {
		db.insertMinuteData(ctx, minute("201501021030", "12", USER), MinuteDataBaseOpenHelper.UPLOAD_WAITING);
		db.insertMinuteData(ctx, minute("201501021031", "3", USER), MinuteDataBaseOpenHelper.UPLOAD_WAITING);
		db.insertMinuteData(ctx, minute("201501021030", "20", USER), MinuteDataBaseOpenHelper.UPLOAD_WAITING);

		MinuteInfo total = db.selectDayTotal(ctx, "20150102");
		assertEquals("23", total.getSteps());
		assertEquals("1", total.getDistance());
		assertEquals("0", db.selectDayTotal(ctx, "20150103").getSteps());
	}

	private static MinuteInfo minute(String start, String steps, String user) {
		MinuteInfo info = new MinuteInfo();
		info.setStartTime(start);
		info.setSteps(steps);
		info.setDistance("0.5");
		info.setCalorie("0.1");
		info.setType("1");
		info.setDeviceType("1");
		info.setUser(user);
		return info;
	}

	private int count(String sql, String... args) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
