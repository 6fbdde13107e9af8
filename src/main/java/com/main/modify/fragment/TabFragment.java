/*
 * Base class of the main page tabs. It routes every refresh trigger (activity resume, becoming
 * visible, the data broadcast) to loadData through reload. reload skips the call until the
 * fragment has a view. The broadcast receiver is registered only between onResume and onPause, so
 * broadcasts sent while the tab is paused are not received.
 */
package com.main.modify.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.main.modify.activity.MainPageActivity;

/**
 * A tab of the main page. It reloads when MainPageActivity resumes it, when it is shown again
 * after the other tab, and on the "sport.data.change" broadcast the app sends when data arrives.
 */
abstract class TabFragment extends Fragment implements
		MainPageActivity.FragmentListnerInterface
{
	private BroadcastReceiver mDataChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			reload();
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Each registration here is undone by the unregister in onPause, so the receiver is never
		// registered twice.
		getActivity().registerReceiver(mDataChangeReceiver,
				new IntentFilter("sport.data.change"));
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver(mDataChangeReceiver);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			reload();
		}
	}
	
	/**
	 * Called by MainPageActivity.onResume while this tab is shown.
	 */
	@Override
	public void onFragmentResume()
	{
		reload();
	}
	
	@Override
	public void onFragmentPause()
	{
	}
	
	@Override
	public void onFragmentDestroy()
	{
	}
	
	void reload()
	{
		// Before onCreateView, or after the view is destroyed, the subclass view fields are null
		// or stale, so loading is skipped.
		if (getView() != null)
		{
			loadData();
		}
	}
	
	/** Shows the stored data of this tab. */
	abstract void loadData();
	
	/**
	 * MainPageActivity keeps the title of the shown tab, so the title date is set only while this
	 * tab is shown.
	 */
	void setTitleDate(String date, int type)
	{
		// The cast requires MainPageActivity as the host. Any other host throws
		// ClassCastException.
		if (!isHidden())
		{
			((MainPageActivity) getActivity()).setTitleDate(date, type);
		}
	}
}
