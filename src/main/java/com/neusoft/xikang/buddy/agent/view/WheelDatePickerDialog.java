/*
 * Shows an hour wheel (0..23) and a minute wheel (0..59) preset from the "HH:mm" string given to
 * the constructor. The views are built in onCreate, so the wheels exist only once the dialog has
 * been shown. Either button closes the dialog and then calls the listener if one is set, with OK
 * passing the picked time in the same two-digit form.
 */
package com.neusoft.xikang.buddy.agent.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.neusoft.xikang.buddy.agent.R;

import java.util.Locale;

/**
 * Dialog picking a time of day (hour and minute) for a reminder.
 */
public class WheelDatePickerDialog extends Dialog {

	public interface DatePickerDialogBtnListener {
		/** @param time the picked time, "HH:mm" */
		void pressOkBtn(String time);

		void pressCancelBtn();
	}

	private final String mTime;
	private final String mTitle;
	private DatePickerDialogBtnListener mListener;
	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;

	/**
	 * @param time the time shown first, "HH:mm"
	 * @param mode the picker mode; 1 (hour and minute) is the only one
	 */
	public WheelDatePickerDialog(Context context, String time, String title, int mode) {
		super(context);
		mTime = time;
		mTitle = title;
	}

	public void setDatePickerListener(DatePickerDialogBtnListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come before setContentView, because a window's features cannot change
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wheel_time_picker_dialog);
		((TextView) findViewById(R.id.picker_title)).setText(mTitle);
		// The time must be two numbers joined by a colon, so "07:30" gives hour 7 and minute 30. A
		// string without a colon, or with non-digits, throws here when the dialog is first shown.
		String[] time = mTime.split(":");
		mHourPicker = initPicker(R.id.hour_picker, 23, Integer.parseInt(time[0]));
		mMinutePicker = initPicker(R.id.minute_picker, 59, Integer.parseInt(time[1]));
		findViewById(R.id.picker_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					// Locale.US keeps ASCII digits, so hour 7 and minute 5 give "07:05".
					mListener.pressOkBtn(String.format(Locale.US, "%02d:%02d",
							mHourPicker.getValue(), mMinutePicker.getValue()));
				}
			}
		});
		findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.pressCancelBtn();
				}
			}
		});
	}

	private NumberPicker initPicker(int id, int max, int value) {
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// The value is set after min and max because NumberPicker clamps any value outside its
		// current range. An hour of 25 would show as 23.
		picker.setValue(value);
		// The formatter only changes the shown text, for example 5 displays as 05, while getValue
		// still returns the int.
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		});
		return picker;
	}
}
