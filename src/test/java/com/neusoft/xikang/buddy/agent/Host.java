/*
 * Lets tests, and the app start, run the app's services under Robolectric. launch resets static
 * state, creates the two Bluetooth services, builds the launcher activity, and then drains
 * services queued by startService through runStartedServices. service keeps one instance per class
 * in a static map and registers its binder for bindService. application drops that map whenever
 * Robolectric supplies a new application. reset walks every compiled class of the app and clears
 * its static collections, replaces self-typed singletons and stops static HandlerThreads.
 */
package com.neusoft.xikang.buddy.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.neusoft.xikang.buddy.agent.services.CommManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android host that Robolectric leaves out: it creates each service the app
 * starts with startService, and hands each bindService the real binder of the service. Shared by
 * the tests and the start (StartApp).
 */
public final class Host {

	/**
	 * One instance per service class, valid only for the current application.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static Application app;

	private Host() {}

	/** Starts the app from its launcher intent, then runs every service it started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() {
		reset();
		// Created before the activity is set up, so a bindService from it can already be answered.
		service(com.neusoft.xikang.buddy.agent.services.classic.BluetoothService.class);
		service(com.main.modify.bracelet.service.BluetoothLeService.class);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			// The class comes from the package's launch intent; a class that cannot be found
			// becomes an IllegalStateException.
			Class<T> c = (Class<T>) Class.forName(launcher.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(c, launcher).setup();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Closes the watch link as a test ends and waits until its read thread has reported the loss,
	 * so that no late broadcast or queue clearing reaches the next test.
	 */
	public static void disconnect() throws InterruptedException {
		CommManager.getInstance().disconnect();
		// Polls every 10 ms at most 300 times, so it gives up after about 3 s without failing.
		for (int i = 0; i < 300 && CommManager.getInstance().isWatchConnected(); i++) {
			Thread.sleep(10);
		}
	}

	/** Creates and starts each service queued by startService since the last call. */
	public static int runStartedServices() {
		ShadowApplication shadowApp = shadowOf(application());
		int count = 0;
		Intent intent;
		// The loop drains the queue, so a service started from another service's onStartCommand
		// also runs within the same call.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				// startId counts 1, 2 and so on within this call; flags are always 0.
				service(c).onStartCommand(intent, 0, ++count);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Idling after each start lets work the service posted run before the next service
			// starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return count;
	}

	/** The instance the host created, created now (and offered to bindService) if there is none. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> c) {
		Service s = services.get(c);
		// The first request builds and creates the service, then offers its onBind result to
		// intents naming that class. A null binder registers nothing.
		if (s == null) {
			s = Robolectric.buildService(c).create().get();
			services.put(c, s);
			IBinder binder = s.onBind(new Intent(application(), c));
			if (binder != null) {
				shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
						new Intent(application(), c), new ComponentName(application(), c), binder);
			}
		}
		return (T) s;
	}

	/**
	 * Forgets the services of an earlier test and resets the app's static singletons and queues,
	 * which outlive a test in Robolectric's shared class loader.
	 */
	public static void reset() {
		services.clear();
		app = RuntimeEnvironment.getApplication();
		// Climbs five levels from com/main/modify/activity/MainPageActivity.class (activity,
		// modify, main, com, then the root) to reach the directory holding all compiled classes.
		File classes = new File(Host.class.getResource("/" + "com/main/modify/activity/MainPageActivity.class")
				.getPath()).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
		resetStatics(classes, "");
	}

	private static Application application() {
		// Each test gets a new application object, so services made for the old one are forgotten.
		if (app != RuntimeEnvironment.getApplication()) {
			services.clear();
			app = RuntimeEnvironment.getApplication();
		}
		return app;
	}

	private static void resetStatics(File dir, String pkg) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				resetStatics(f, pkg + name + ".");
			} else if (name.endsWith(".class") && !name.startsWith("R.") && !name.startsWith("R$")) {
				try {
					resetClass(Class.forName(pkg + name.substring(0, name.length() - 6)));
				} catch (Throwable ignored) {
					// Classes that can't load here hold no state of a run.
				}
			}
		}
	}

	private static void resetClass(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			Object value = f.get(null);
			// Collections and maps are cleared in place, final or not. A non-final static of the
			// class's own type gets a new instance, or null when there is no usable no-arg
			// constructor. Other statics are left as they are.
			if (value instanceof Collection) {
				((Collection<?>) value).clear();
			} else if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else if (f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
				f.set(null, newInstance(c));
			} else if (value instanceof HandlerThread && !Modifier.isFinal(f.getModifiers())) {
				((HandlerThread) value).quit(); // a looper thread of an earlier test's process
				f.set(null, null);
			}
		}
	}

	private static Object newInstance(Class<?> c) {
		try {
			Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			// Any failure yields null, which resetClass then stores in the field.
			return null;
		}
	}
}
