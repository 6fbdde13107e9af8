/*
 * Runs the app's phone, SMS, warning, notification, music, camera and photo features against a
 * watch played over a shadow Bluetooth socket. Setup bonds the watch and holds its socket connect
 * while Host.launch starts the services. It then releases the connect and waits for CommManager to
 * report the link. Tests hand watch events straight to the service instances Host created, or
 * write protocol text into the socket. Results are checked in the outgoing queue through queued,
 * in started activities and broadcasts, or in the socket output through received and receivePhoto.
 * tearDown disconnects before resetting statics, so no late work from the link reaches the next
 * test.
 */
package com.neusoft.xikang.buddy.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.main.modify.bind.activity.buddy.BindBuddyFifthActivity;
import com.neusoft.xikang.buddy.agent.activity.WarnActivity;
import com.android.internal.telephony.ISms;
import com.neusoft.xikang.buddy.agent.event.Event;
import com.neusoft.xikang.buddy.agent.receiver.CellBroadcastReceiver;
import com.neusoft.xikang.buddy.agent.services.CameraBroadcastReceiver;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.services.MusicService;
import com.neusoft.xikang.buddy.agent.services.NotificationWatcherService;
import com.neusoft.xikang.buddy.agent.services.PhoneService;
import com.neusoft.xikang.buddy.agent.services.SyncService;
import com.neusoft.xikang.buddy.agent.spp.SppTools;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.veabuddy.camera.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Calls, SMS, WARN, notifications, music, camera and photos with the app started
 * and its watch connected over the shadow socket; the watch's events go to the services the app
 * created, and what the phone sends is read from the watch queue or the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAndMediaTest {

	private Application app;
	/**
	 * Everything the app writes to the socket, read here as the watch.
	 */
	private InputStream fromPhone;
	/**
	 * Bytes written here reach the app as if the watch had sent them.
	 */
	private OutputStream toPhone;

	@Before
	public void startAppWithTheWatchConnected() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice watch = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(watch).setName("buddy-1");
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		MinuteDataBaseOpenHelper.getInstance(app).insertDeviceInfo(app, watch.getAddress(), "1");
		BluetoothSocket socket = watch.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).blockConnect(); // the watch accepts once the app's services are up
		Host.launch();
		shadowOf(socket).unblockConnect();
		// Up to 150 rounds of 100 ms shadow time plus a 10 ms real sleep, about 15 s of shadow
		// time, for the app's connect to complete.
		for (int i = 0; i < 150 && !CommManager.getInstance().isWatchConnected(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(CommManager.getInstance().isWatchConnected());
		fromPhone = shadowOf(socket).getOutputStreamSink();
		toPhone = shadowOf(socket).getInputStreamFeeder();
		// Drops activities started during launch, so getNextStartedActivity returns the one a test
		// triggers.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void tearDown() throws Exception {
		Host.disconnect();
		Host.reset();
	}

	/** The newest event of that type waiting in the queue for the watch. */
	private static Event queued(String type) {
		Event found = null;
		// Scans the whole queue from index 0 until getEventbyIndex returns null. The last match
		// wins, and no match fails the test.
		for (int i = 0; PhoneUtils.getEventbyIndex(i) != null; i++) {
			if (PhoneUtils.getEventbyIndex(i).getType().equals(type)) {
				found = PhoneUtils.getEventbyIndex(i);
			}
		}
		if (found == null) {
			throw new AssertionError("nothing of type " + type + " for the watch");
		}
		return found;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the registered receivers before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRingingCallGoesToTheWatchWithTheContactName() {
		// Any contact lookup gets a cursor whose first row exists and whose every column holds the
		// one name.
		shadowOf(app.getContentResolver()).setCursor(new BaseCursor() { // the contacts app
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return "Alice"; }
			@Override public void close() {}
		});
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "13800138000"));

		// The event carries the number as its address and the looked-up name as its content.
		Event call = queued("INCOMINGCALL");
		assertEquals("13800138000", call.getAddress());
		assertEquals("Alice", call.getContent());
	}

	@Test
	public void aCallEndedAfterTheReceiverWasRenewedIsStillMissedOrWithoutIncall() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "13800138000"));
		// PhoneService was created again meanwhile: a new receiver takes the end of the call
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// A new receiver instance, which never saw the ringing state, receives the idle state and
		// must still queue a missed call with the number as content.
		new CellBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
		assertEquals("13800138000", queued("MISSEDCALL").getContent());

		// an outgoing call ended within the 3 s before INCALL
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		broadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		new CellBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
		// Sleeps 3.5 s of real time, past the 3 s window, and then checks the whole queue for any
		// INCALL event.
		Thread.sleep(3500);
		for (int i = 0; PhoneUtils.getEventbyIndex(i) != null; i++) {
			assertFalse(PhoneUtils.getEventbyIndex(i).getType().equals("INCALL"));
		}
	}

	@Test
	public void aReceivedSmsGoesToTheWatch() {
		// a GSM deliver PDU from +31641600986 saying "How are you?"
		byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16)
				.toByteArray();
		// The broadcast carries the raw PDU array with the 3gpp format extra.
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));

		Event sms = queued("SMS");
		assertEquals("+31641600986", sms.getAddress());
		// The content joins the sender as the title with the message body.
		assertEquals("Title: +31641600986\nContent: How are you?", sms.getContent());
	}

	@Test
	public void theWatchDialsANumber() {
		// The service turns the watch's dial request into an ACTION_CALL intent with a tel: URI.
		Host.service(PhoneService.class).onReceiverEvent(new Event("PHONE.OUTGOINGCALL", "10086", "", "", 7));

		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:10086"), call.getData());
	}

	@Test
	public void aHangUpFromTheWatchIsAcknowledgedThoughAndroid15CannotEndTheCall() {
		Host.service(PhoneService.class).onReceiverEvent(new Event("PHONE.INCOMINGCALLEND", "", "", "", 9));

		// The reply is a RECSUCCESS event that reuses the id 9 of the watch's event.
		assertEquals(9, queued("RECSUCCESS").getId());
	}

	@Test
	public void aWarningOpensTheWarnPageWhichItsButtonCloses() {
		Host.service(PhoneService.class).onReceiverEvent(new Event("WARN", "", "", "", 8));

		Intent warn = shadowOf(app).getNextStartedActivity();
		assertEquals(WarnActivity.class.getName(), warn.getComponent().getClassName());
		WarnActivity page = Robolectric.buildActivity(WarnActivity.class, warn).setup().get();
		page.findViewById(R.id.warn_close).performClick();
		// The close button finishes the page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void theWatchAnswersAnSmsAndGetsTheDeliveryReport() throws Exception {
		// the phone's SMS service, which Robolectric lacks, on subscription 1
		Binder binder = new Binder();
		// Registered under the name isms: asBinder returns a plain Binder, int methods return 1,
		// boolean methods return false and all other methods return null.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) ->
				method.getName().equals("asBinder") ? binder : method.getReturnType() == int.class ? 1
				: method.getReturnType() == boolean.class ? false : null));
		// Thirty copies of the 9-character phrase plus 29 spaces make 299 characters, more than
		// one SMS holds, so the manager must split the text into two parts.
		String reply = String.join(" ", Collections.nCopies(30, "on my way")); // two SMS long
		Host.service(SyncService.class).onReceiverEvent(
				new Event("SMS.ANSWER", "", "", "Recevier:10086 Content:" + reply, 9));

		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sent =
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals(2, sent.getParts().size());
		assertEquals(reply, String.join("", sent.getParts()));
		// Reporting the last part as delivered with RESULT_OK makes the app queue a NOTI event
		// carrying its success text.
		sent.getDeliveryIntents().get(1).send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(queued("NOTI").getContent().endsWith("Content: 短信发送成功"));
	}

	@Test
	public void aNotificationOfAnAppChosenOnTheSettingsPageIsForwardedWithItsTexts() throws Exception {
		// Installed with a launcher entry so the settings page lists it; clicking row 0 ticks it
		// for forwarding.
		installApp("com.example.mail", true);
		ListView apps = Robolectric.buildActivity(BindBuddyFifthActivity.class).setup().get()
				.findViewById(R.id.app_list);
		apps.performItemClick(null, 0, 0);
		installApp("com.example.chat", true); // not ticked

		// built the usual way by an app that targets API 24 or later: no views, texts in the extras
		post("com.example.mail", new Notification.Builder(app.createPackageContext("com.example.mail", 0))
				.setSmallIcon(R.drawable.ic_icon).setContentTitle("Ann").setContentText("Call me").build());
		// The forwarded text ends with title and body lines taken from the notification's extras.
		Event sent = queued("NOTI");
		assertTrue(sent.getContent(), sent.getContent().endsWith("\nTitle: Ann\nContent: Call me"));
		post("com.example.chat", new Notification.Builder(app.createPackageContext("com.example.chat", 0))
				.setSmallIcon(R.drawable.ic_icon).setContentTitle("Eve").setContentText("Hi").build());
		// The chat app is not ticked, so its notification queues nothing and the newest NOTI is
		// still the same object.
		assertSame(sent, queued("NOTI"));

		// an app that posts its own views holding the title and the text
		RemoteViews views = new RemoteViews("com.example.mail", android.R.layout.simple_list_item_2);
		views.setTextViewText(android.R.id.text1, "Bob");
		views.setTextViewText(android.R.id.text2, "Lunch at noon?");
		// This notification carries only custom content views, so the title and text must be read
		// from its two text views.
		post("com.example.mail", new Notification.Builder(app).setSmallIcon(R.drawable.ic_icon).setContent(views).build());
		String content = queued("NOTI").getContent();
		assertTrue(content, content.endsWith("\nTitle: Bob\nContent: Lunch at noon?"));
	}

	private static void post(String pkg, Notification n) {
		// The notification arrives as an accessibility event would deliver it: a state-changed
		// event naming the package, with the Notification as parcelable data.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setParcelableData(n);
		Host.service(NotificationWatcherService.class).onAccessibilityEvent(event);
	}

	@Test
	public void musicNextSendsTheMediaKeyToTheChosenPlayer() {
		// Installed without a launcher entry; the player is reached only through its MEDIA_BUTTON
		// receiver.
		installApp("com.example.player", false);
		ComponentName button = new ComponentName("com.example.player", "com.example.player.MediaButton");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(button);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(button, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		// The settings turn music control on and choose the player by package and class.
		SettingsState.setStateByKey(app, "music", true);
		SettingsState.setValueByKey(app, "music_packageName", "com.example.player");
		SettingsState.setValueByKey(app, "music_className", "com.example.player.Main");

		Host.service(MusicService.class).onReceiverEvent(new Event("MUSIC.NEXT", "", "", "", 10));

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last two broadcasts must be the key-down and key-up pair; only the down intent is
		// checked for the receiver component.
		Intent down = sent.get(sent.size() - 2);
		Intent up = sent.get(sent.size() - 1);
		assertEquals(button, down.getComponent());
		KeyEvent downKey = down.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		KeyEvent upKey = up.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, downKey.getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, downKey.getAction());
		assertEquals(KeyEvent.ACTION_UP, upKey.getAction());
	}

	@Test
	public void cameraOpensTheShutterPageWhichSavesAPictureOnTheWatchsButton() {
		Host.service(MusicService.class).onReceiverEvent(new Event("CAMERA", "", "", "", 11));

		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Camera.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(Camera.class, open).setup();
		// While the shutter page is open, the watch's camera button arrives as this broadcast; one
		// JPEG must then be in the photo_path folder.
		broadcast(new Intent(CameraBroadcastReceiver.CAMERA_BUTTON_RECEIVER));

		File[] pictures = new File(SettingsState.getValueByKey(app, "photo_path")).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".jpg"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoListAndPhotoNAnswerFromThePictureFolderNewestFirst() throws Exception {
		// Native graphics let the JPEG files be written for real and decoded and measured later.
		File folder = app.getExternalFilesDir("Pictures");
		// old.jpg is 100 x 50 and new.jpg is 480 x 240, with modification times of 1000 and 2000
		// ms so new.jpg sorts first. notes.txt is not a picture and must not be counted.
		picture(folder, "old.jpg", 100, 1000L);
		picture(folder, "new.jpg", 480, 2000L);
		new File(folder, "notes.txt").createNewFile();
		SettingsState.setValueByKey(app, "photo_path", folder.getAbsolutePath());
		PhoneService phone = Host.service(PhoneService.class);

		phone.onReceiverEvent(new Event("PHOTO.list", "", "", "", 12));
		// The list reply is the count 2, followed by one 16-hex-digit entry in braces per picture.
		assertTrue(queued("PHOTO.list").getContent().matches("2 \\{\\p{XDigit}{16}\\},\\{\\p{XDigit}{16}\\}"));

		// no picture 7: PHOTO.NONE, and what is sent after it still reaches the watch
		PhoneUtils.removeAllEvent(); // as if the watch had acknowledged all
		// The request goes into the socket as the watch would send it, framed by
		// SppTools.getProtocol.
		toPhone.write(SppTools.getProtocol(new Event("PHOTO.7", "", "", "", 14), app).getBytes("UTF-8"));
		received("PHOTO.NONE");
		// A NOTI sent after the missing-picture reply must reach the socket, which shows the link
		// still sends.
		CommManager.getInstance().sendMessage(app, new Event(app, "NOTI", "", PhoneUtils.getCurrentDate(), "after"));
		received("after");

		phone.onReceiverEvent(new Event("PHOTO.0", "", "", "", 13));
		// Index 0 picks the newest picture.
		byte[] image = receivePhoto();
		Bitmap shown = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertEquals(240, shown.getWidth()); // the newest, 480 wide, scaled down for the watch
		assertEquals(120, shown.getHeight());
	}

	private static File picture(File folder, String name, int width, long time) throws Exception {
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		// Height is width / 4 * 2 in integer arithmetic: 100 gives 50 and 480 gives 240.
		Bitmap.createBitmap(width, width / 4 * 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The modification time decides the newest-first order.
		file.setLastModified(time);
		return file;
	}

	/** Reads what the phone sends, the clock going on 100 ms a step, until it holds that text. */
	private void received(String text) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Up to 100 rounds of 100 ms shadow time plus a 10 ms real sleep, draining every available
		// byte each round. On failure, the assertion message shows everything read.
		for (int i = 0; i < 100 && !all.toString("UTF-8").contains(text); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			while (fromPhone.available() > 0) {
				all.write(fromPhone.read());
			}
		}
		assertTrue(all.toString("UTF-8"), all.toString("UTF-8").contains(text));
	}

	/** Reads "PHOTO.BEGIN:", the 4-byte length and that many bytes from the socket. */
	private byte[] receivePhoto() throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] head = "PHOTO.BEGIN:".getBytes("UTF-8");
		for (int i = 0; i < 300; i++) {
			while (fromPhone.available() > 0) {
				all.write(fromPhone.read());
			}
			byte[] bytes = all.toByteArray();
			// Tries every offset where the header and its 4 length bytes fit. The length is read
			// big-endian and unsigned, so the bytes 00 00 10 00 mean 4096.
			for (int at = 0; at + head.length + 4 <= bytes.length; at++) {
				if (Arrays.equals(Arrays.copyOfRange(bytes, at, at + head.length), head)) {
					int start = at + head.length + 4;
					int length = new BigInteger(1, Arrays.copyOfRange(bytes, start - 4, start)).intValue();
					// If the body is still incomplete, the outer loop reads more and searches
					// again, for up to 300 rounds of 10 ms.
					if (bytes.length >= start + length) {
						return Arrays.copyOfRange(bytes, start, start + length);
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no picture reached the watch");
	}

	private void installApp(String pkg, boolean launcher) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		info.applicationInfo.targetSdkVersion = 35;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Launcher apps also get a MAIN/LAUNCHER activity filter, so queries for launchable apps
		// find them.
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}
}
