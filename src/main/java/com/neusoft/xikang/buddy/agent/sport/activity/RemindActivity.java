/*
 * Shows the seat reminder settings: a switch, and a radio group of intervals whose buttons are
 * tagged with their minute value as a string. Saved values are applied first, then the listeners
 * are attached. Each user change writes its setting and then sends a remind event built from all
 * the saved settings through CommManager.
 */
package com.neusoft.xikang.buddy.agent.sport.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.services.CommManager;
import com.neusoft.xikang.buddy.agent.utils.PhoneUtils;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;

/**
 * The watch's seat (sit-too-long) reminder: on or off and its interval in minutes. Each change is
 * saved in settings ("seat_remind", "seat_remind_interval") and sent to the watch at once; the
 * same settings go to the watch again on every connect.
 */
public class RemindActivity extends Activity {


	private ImageView back;
	private CheckBox remindSwitch;
	private RadioGroup intervalGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_activity_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		remindSwitch = (CheckBox) findViewById(R.id.remind_switch);
		intervalGroup = (RadioGroup) findViewById(R.id.remind_interval);
		initView();
	}

	private void initView() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The saved values are shown before the listeners are set, so showing them sends nothing.
		remindSwitch.setChecked(SettingsState.getStateByKey(this, "seat_remind"));
		// "60" is used when no interval is saved. If no button carries the saved tag, no button is
		// checked.
		String interval = SettingsState.getValueByKey(this, "seat_remind_interval", "60");
		// findViewWithTag compares with equals, so the tags must be exactly the strings that are
		// saved.
		View saved = intervalGroup.findViewWithTag(interval);
		if (saved != null) {
			intervalGroup.check(saved.getId());
		}

		remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsState.setStateByKey(RemindActivity.this, "seat_remind", isChecked);
				sendRemind();
			}
		});
		intervalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				// RadioGroup also calls this listener with -1 when the check is cleared.
				// findViewById(-1) returns null, so that case is skipped.
				if (button == null || !button.isChecked()) {
					return;
				}
				// The tag is saved as it is, so every interval button needs a String tag or the
				// cast throws.
				SettingsState.setValueByKey(RemindActivity.this, "seat_remind_interval",
						(String) button.getTag());
				sendRemind();
			}
		});
	}

	/**
	 * Sends the reminder, built from the saved settings, to the watch.
	 */
	private void sendRemind() {
		// The event is built from the stored settings, so both listeners save before they call
		// this.
		CommManager.getInstance().sendMessage(this, PhoneUtils.getRemindEvent(this));
	}
}
