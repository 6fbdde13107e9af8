/*
 * A single instance, created when the class loads, holds a list of activities. Both methods are
 * synchronized on that instance, so an add and an exit never interleave. The list keeps its
 * references until exit() clears it.
 */
package com.main.modify.bind.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pages of the bind flow, so that they can be closed together once binding is done
 * (or the user leaves it through "bind more"). Only the pages are finished, not the process.
 */
public class ExitApplication {

	private static ExitApplication instance = new ExitApplication();

	private List<Activity> activityList = new ArrayList<Activity>();

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		return instance;
	}

	/**
	 * Adds a page; a page already finished is dropped at the next exit().
	 */
	public synchronized void addActivity(Activity activity) {
		// Duplicate adds are ignored, so a page that registers twice is listed once and finished
		// once.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * Finishes every added page that is not finishing yet and forgets them all.
	 */
	public synchronized void exit() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
