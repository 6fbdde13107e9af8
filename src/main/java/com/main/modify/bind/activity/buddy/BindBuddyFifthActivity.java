/*
 * Three switches each save a boolean under their state key as soon as they are toggled. The app
 * list is built from the launcher activities and shown in a multiple-choice ListView. The checked
 * packages are kept in selected, and the whole set is saved after every tap. The list rows, the
 * names list and apps are linked only by index, so all three must keep the same order. The page
 * registers with ExitApplication, so exit() at the end of the bind flow closes it too.
 */
package com.main.modify.bind.activity.buddy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.main.modify.bind.utils.ExitApplication;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses which notifications NotificationWatcherService forwards to the watch: the switches for
 * ShouShou, WeChat and TopNews (state keys "shoushou", "facebook" and "weibo"), and the other
 * installed apps, whose checked packages are saved as the string set "pkg_key". Next opens
 * BindBuddySixthActivity; it is hidden when the intent has "next.btn.gone" = "gone".
 */
public class BindBuddyFifthActivity extends Activity
{
	/** Packages that have their own switch, so they are not in the app list. */
	private static final List<String> SWITCH_PACKAGES = Arrays.asList("com.xikang.android.slimcoach",
			"com.tencent.mm", "com.ss.android.article.news");

	private ListView listView;
	/**
	 * Parallel to the rows: row i of the list is apps.get(i).
	 */
	private ArrayList<ResolveInfo> apps;
	/**
	 * This page's own copy of the saved set; it is changed here and then written back whole.
	 */
	private Set<String> selected;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindbuddy_fifth_layout);
		initSwitch(R.id.switch_shoushou, "shoushou");
		initSwitch(R.id.switch_wechat, "facebook");
		initSwitch(R.id.switch_topnews, "weibo");
		initAppList();

		Button next = (Button)findViewById(R.id.buddy_next);
		if ("gone".equals(getIntent().getStringExtra("next.btn.gone"))) {
			next.setVisibility(View.GONE);
		}
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BindBuddyFifthActivity.this, BindBuddySixthActivity.class));
			}
		});
		ExitApplication.getInstance().addActivity(this);
	}

	/**
	 * Shows the state key (on when never set, as NotificationWatcherService reads it) and saves
	 * each change.
	 */
	private void initSwitch(int id, final String key)
	{
		Switch s = (Switch)findViewById(id);
		s.setChecked(SettingsState.getStateByKeyDefault(this, key, true));
		s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsState.setStateByKey(BindBuddyFifthActivity.this, key, isChecked);
			}
		});
	}

	/**
	 * Lists the launcher apps (one row per package, by label) with the saved ones checked; a tap
	 * checks or unchecks a row and saves the checked packages under "pkg_key".
	 */
	private void initAppList()
	{
		final PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		apps = new ArrayList<ResolveInfo>();
		Set<String> packages = new HashSet<String>();
		// Keeps one launcher entry per package, because packages.add returns false the second
		// time, so an app with two launcher activities is listed once. This app and
		// SWITCH_PACKAGES are left out.
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			String pkg = info.activityInfo.packageName;
			if (!pkg.equals(getPackageName()) && !SWITCH_PACKAGES.contains(pkg) && packages.add(pkg)) {
				apps.add(info);
			}
		}
		// The list is sorted after filtering, and the names are built from the sorted list, so
		// each label lines up with its ResolveInfo by index.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		ArrayList<String> names = new ArrayList<String>();
		for (ResolveInfo info : apps) {
			names.add(info.activityInfo.applicationInfo.loadLabel(pm).toString());
		}

		listView = (ListView)findViewById(R.id.app_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		// Saved packages that no longer appear in the list stay in the set and are written back
		// with every change.
		selected = new HashSet<String>(SettingsState.getStringSet(this, "pkg_key", new HashSet<String>()));
		for (int i = 0; i < apps.size(); i++) {
			listView.setItemChecked(i, selected.contains(apps.get(i).activityInfo.packageName));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pkg = apps.get(position).activityInfo.packageName;
				// In CHOICE_MODE_MULTIPLE the ListView toggles the row before it calls this
				// listener, so isItemChecked already gives the new state.
				if (listView.isItemChecked(position)) {
					selected.add(pkg);
				} else {
					selected.remove(pkg);
				}
				// The full set is saved on each tap. For example, checking two rows one after the
				// other saves a set of one package, then a set of two.
				SettingsState.setStringSet(BindBuddyFifthActivity.this, "pkg_key", selected);
			}
		});
	}
}
