/*
 * Registers itself with ExitApplication in onCreate, so it is one of the pages that exit() closes.
 * Back finishes only this page and returns to the previous bind page. Done finishes every
 * registered page at once.
 */
package com.main.modify.bind.activity.buddy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.main.modify.bind.utils.ExitApplication;
import com.neusoft.xikang.buddy.agent.R;

/**
 * Last page of binding a watch. Done closes every bind page through ExitApplication, so the main
 * page shows again.
 */
public class BindBuddySeventhActivity extends Activity {


	private ImageView back;
	private Button done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindbuddy_seventh_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		done = (Button) findViewById(R.id.buddy_done);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExitApplication.getInstance().exit();
			}
		});
		ExitApplication.getInstance().addActivity(this);
	}
}
