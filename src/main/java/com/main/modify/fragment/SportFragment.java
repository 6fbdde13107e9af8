/*
 * Fills the sport tab with today's totals. The device-clock day "yyyyMMdd" selects the summed
 * minute rows, and the target comes from settings, falling back to the app default. Each number is
 * shown through format. The unrounded calorie string also drives the PercentView. loadData is
 * reached only through TabFragment.reload, which runs it only once a view exists, so the view
 * fields are set by then.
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
import com.main.modify.activity.PercentView;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.sport.bean.MinuteInfo;
import com.neusoft.xikang.buddy.agent.sport.db.MinuteDataBaseOpenHelper;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sport tab: today's calories from the stored minute rows in a PercentView against the target
 * (setting "txt_target"), with the day's steps, distance and calories beside it.
 */
public class SportFragment extends TabFragment
{
	private PercentView mPercentView;
	private TextView mTargetTv;
	private TextView mStepsTv;
	private TextView mDistanceTv;
	private TextView mCalorieTv;
	
	public static SportFragment getInstance()
	{
		return new SportFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.sport_fragment_layout, container,
				false);
		mPercentView = (PercentView) view.findViewById(R.id.sport_percent_view);
		mTargetTv = (TextView) view.findViewById(R.id.sport_target_tv);
		mStepsTv = (TextView) view.findViewById(R.id.sport_steps_tv);
		mDistanceTv = (TextView) view.findViewById(R.id.sport_distance_tv);
		mCalorieTv = (TextView) view.findViewById(R.id.sport_calorie_tv);
		return view;
	}
	
	/**
	 * Reads today's totals and shows them.
	 */
	@Override
	void loadData()
	{
		Context context = getActivity();
		// Locale.US keeps ASCII digits in the day key whatever the device locale is.
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US)
				.format(new Date());
		MinuteInfo total = MinuteDataBaseOpenHelper.getInstance(context)
				.selectDayTotal(context, day);
		// The default target is converted to a string, so both paths give text for format to
		// parse. A non-numeric saved value makes BigDecimal throw NumberFormatException.
		String target = SettingsState.getValueByKey(context, "txt_target",
				String.valueOf(Utils.getInstance().getDefaultTarget(context)));
		
		mTargetTv.setText(getString(R.string.sport_target, format(target, 0)));
		mStepsTv.setText(getString(R.string.sport_steps,
				format(total.getSteps(), 0)));
		mDistanceTv.setText(getString(R.string.sport_distance,
				format(total.getDistance(), 1)));
		mCalorieTv.setText(getString(R.string.sport_calorie,
				format(total.getCalorie(), 1)));
		
		// The calorie string is shown rounded above but passed here unrounded. A non-numeric value
		// makes parseFloat throw.
		mPercentView.setCalorie(Float.parseFloat(total.getCalorie()));
		mPercentView.refresh(0);
		
		setTitleDate(CommonUtils.getDate(CommonUtils.getTodayDate()),
				MainPageActivity.SPORT_VIEW);
	}
	
	/**
	 * A decimal string rounded to the given number of decimals, without trailing zeros.
	 */
	private static String format(String value, int scale)
	{
		// HALF_UP rounding, then stripping zeros. At scale 1, "12.50" gives "12.5" and "3.96"
		// becomes 4.0, then "4". At scale 0, "1200" stays "1200" because toPlainString avoids
		// "1.2E+3".
		BigDecimal number = new BigDecimal(value).setScale(scale,
				BigDecimal.ROUND_HALF_UP);
		// A value that rounds to zero, such as "0.04" at scale 1, returns plain "0".
		if (number.signum() == 0)
		{
			return "0";
		}
		return number.stripTrailingZeros().toPlainString();
	}
}
