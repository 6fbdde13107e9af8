/*
 * Fills the sleep tab from the most recent sleep record in the minute database. It shows the total
 * minutes on a circle scaled to eight hours, the deep share as a fraction, both minute counts as
 * text, and the record's date as the page title. Later refreshes come through TabFragment.reload.
 * This class does only the first load itself, from onActivityCreated, once onCreateView has set
 * the view fields.
 */
package com.main.modify.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.main.modify.activity.CommonUtils;
import com.main.modify.activity.MainPageActivity;
import com.main.modify.activity.SleepPercentView;
import com.main.modify.activity.TimeCircle;
import com.main.modify.bracelet.bean.SleepInfo;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;

/**
 * Sleep tab: the last stored night's sleep time in a TimeCircle and its deep sleep share in a
 * SleepPercentView, with the deep and light minutes beside them.
 */
public class SleepFragment extends TabFragment
{
	/** The TimeCircle arc is full at eight hours of sleep. */
	private static final int FULL_SLEEP_MINUTES = 8 * 60;
	
	private TimeCircle mTimeCircle;
	private SleepPercentView mSleepPercentView;
	private TextView mDeepTv;
	private TextView mLightTv;
	
	public static SleepFragment getInstance()
	{
		return new SleepFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.sleep_fragment_layout, container,
				false);
		mTimeCircle = (TimeCircle) view.findViewById(R.id.sleep_time_circle);
		mSleepPercentView = (SleepPercentView) view
				.findViewById(R.id.sleep_percent_view);
		mDeepTv = (TextView) view.findViewById(R.id.sleep_deep_tv);
		mLightTv = (TextView) view.findViewById(R.id.sleep_light_tv);
		return view;
	}
	
	/**
	 * MainPageActivity adds this fragment when its tab is first tapped, after its own onResume:
	 * the first load happens here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		loadData();
	}
	
	/**
	 * Shows the latest sleep record (zeros and today's date when there is none).
	 */
	@Override
	void loadData()
	{
		Context context = getActivity();
		SleepInfo info = MinuteDataBaseOpenHelper.getInstance(context)
				.selectLastSleep(context);
		int deep = 0;
		int light = 0;
		// The date of today is used only when no record exists. A record's date is parsed with the
		// pattern "yyyyMMdd".
		String date = CommonUtils.getDate(CommonUtils.getTodayDate());
		if (info != null)
		{
			deep = info.getDeepMinutes();
			light = info.getLightMinutes();
			date = CommonUtils.getPageDate(info.getDate(), "yyyyMMdd");
		}
		int total = deep + light;
		
		mDeepTv.setText(getString(R.string.sleep_deep, deep));
		mLightTv.setText(getString(R.string.sleep_light, light));
		// With the arc full at 480 minutes, a 360 minute night fills three quarters of it.
		mTimeCircle.setMinute(total, FULL_SLEEP_MINUTES);
		// The zero check avoids dividing by zero when there is no sleep. For example, 90 deep
		// minutes of 360 in total gives 0.25.
		mSleepPercentView.setPercent(total == 0 ? 0f : (float) deep / total);
		mSleepPercentView.refresh(0);
		
		// This goes through TabFragment.setTitleDate, so a reload while the tab is hidden leaves
		// the page title unchanged.
		setTitleDate(date, MainPageActivity.SLEEP_VIEW);
	}
}
