/*
 * Builds one expandable group for each entry of CareRemindUtil.CARE_TYPES, fills it with that
 * type's stored reminders and shows every group expanded. The adapter calls back through
 * SwitchListener. onClickSwitchListener stores the new switch flag, rebuilds the list and, when
 * the bracelet is connected, queues ORDER_SYNC_REMIND so that CommBleManager sends the switched-on
 * reminders. mNoteList is shared with the adapter, so it is always refilled in place and never
 * replaced.
 */
package com.main.modify.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.main.modify.activity.adapter.CareRemindAdapter;
import com.main.modify.bracelet.service.CommBleManager;
import com.main.modify.bracelet.utils.CareRemindUtil;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.sport.bean.CareRemind;
import com.neusoft.xikang.buddy.agent.sport.bean.CareRemindNote;
import com.neusoft.xikang.buddy.agent.sport.db.CareRemindDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The bracelet's care reminders: a group per care type with its reminder times. Adding a time and
 * switching a reminder are stored, and the switched-on reminders are sent to a connected bracelet.
 */
public class CareRemindActivity extends Activity implements CareRemindAdapter.SwitchListener {

	/** Mode reported to switch a reminder on. */
	private static final int MODE_ON = 3;
	/** Mode reported to switch a reminder off. */
	private static final int MODE_OFF = 4;

	private ExpandableListView mListView;
	private CareRemindAdapter mAdapter;
	/**
	 * The adapter holds this same list object. loadNoteList clears and refills it, so
	 * notifyDataSetChanged shows the new rows; assigning a new list here would leave the adapter
	 * showing the old one.
	 */
	private final List<CareRemindNote> mNoteList = new ArrayList<CareRemindNote>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.careremind_activity_layout);
		findViewById(R.id.care_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ExpandableListView) findViewById(R.id.care_remind_list);
		loadNoteList();
		mAdapter = new CareRemindAdapter(this, mNoteList);
		mAdapter.setSwitchListener(this);
		mListView.setAdapter(mAdapter);
		expandGroups();
	}

	@Override
	public void onClickSwitchListener(String SynDialogSum, long id, int mode) {
		CareRemindDB db = CareRemindDB.getInstance(this);
		// Flag 0 is on and 1 off; a reminder just added (mode 1) is already stored off.
		switch (mode) {
		case MODE_ON:
			db.updateSwitchFlag(id, 0);
			break;
		case MODE_OFF:
			db.updateSwitchFlag(id, 1);
			break;
		default:
			break;
		}
		// The flag is written before the order is sent because the reminder sync reads the open
		// reminders from the database, not from this list.
		refreshExpListView();
		Toast.makeText(this, SynDialogSum, Toast.LENGTH_SHORT).show();
		if (CommBleManager.getInstance().isConnected()) {
			CommBleManager.getInstance().sendOrderToDevice(CommBleManager.ORDER_SYNC_REMIND);
		}
	}

	@Override
	public void refreshExpListView() {
		loadNoteList();
		mAdapter.notifyDataSetChanged();
		// Every group is expanded again after the reload, so all reminder times stay visible.
		expandGroups();
	}

	private void loadNoteList() {
		mNoteList.clear();
		CareRemindDB db = CareRemindDB.getInstance(this);
		for (int type : CareRemindUtil.CARE_TYPES) {
			CareRemind parent = new CareRemind();
			// The group's id, care id and care type are all the type value, and groups appear in
			// the order of CARE_TYPES.
			parent.set_id(type);
			parent.setCareId(type);
			parent.setCareType(type);
			parent.setCareName(CareRemindUtil.getCareNameByType(this, type));
			CareRemindNote note = new CareRemindNote();
			note.parent = parent;
			note.childList = db.getRemindListByType(type);
			mNoteList.add(note);
		}
	}

	private void expandGroups() {
		for (int i = 0; i < mNoteList.size(); i++) {
			mListView.expandGroup(i);
		}
	}
}
