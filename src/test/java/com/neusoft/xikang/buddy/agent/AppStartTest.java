/*
 * Starts the app through Host from its launcher intent and checks that the main page's container
 * holds a visible SportFragment, so the sport tab is what opens first.
 */
package com.neusoft.xikang.buddy.agent;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.main.modify.activity.MainPageActivity;
import com.main.modify.fragment.SportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsTheMainPageWithTheSportTabShown() {
		MainPageActivity activity = Host.<MainPageActivity>launch().get();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainpage_container);
		assertTrue(shown instanceof SportFragment);
		assertTrue(shown.isVisible());
	}
}
