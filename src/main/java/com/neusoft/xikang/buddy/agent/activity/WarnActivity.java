/*
 * Displays warn_layout and closes itself when its close button is pressed. It reads no intent
 * data, so every launch shows the same content.
 */
package com.neusoft.xikang.buddy.agent.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.neusoft.xikang.buddy.agent.R;

/**
 * Shows a fixed warning text when the watch sends WARN (PhoneService opens it without extras);
 * its button closes the page.
 */
public class WarnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warn_layout);
		findViewById(R.id.warn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
