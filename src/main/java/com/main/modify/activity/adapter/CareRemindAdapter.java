/*
 * Shows care reminders as an expandable list: each group is one care type, with an icon, a name
 * and an "add time" control, and each child is one reminder time with an on/off switch. Group and
 * child views read from the shared mNoteList, and text and icons come from CareRemindUtil by care
 * type. Switch taps and newly added times are not acted on here; they are passed to a
 * SwitchListener, which must be set before the user interacts. Adding a time opens a wheel picker,
 * checks CareRemindDB for a duplicate time, inserts a new reminder row, then asks the listener to
 * refresh the list.
 */
package com.main.modify.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.main.modify.bracelet.utils.CareRemindUtil;
import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.sport.bean.CareRemind;
import com.neusoft.xikang.buddy.agent.sport.bean.CareRemindNote;
import com.neusoft.xikang.buddy.agent.sport.db.CareRemindDB;
import com.neusoft.xikang.buddy.agent.view.Switch;
import com.neusoft.xikang.buddy.agent.view.WheelDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CareRemindAdapter extends BaseExpandableListAdapter {
	/**
	 * Called without a null check from both the child switch handler and the add-time flow, so
	 * setSwitchListener must run before the list can be tapped.
	 */
	private SwitchListener mSwitchListener;;
	/**
	 * Each entry is one group: its parent is cast to CareRemind for the group icon, name and id,
	 * and its childList holds the reminders shown under it. The caller's list is kept by
	 * reference.
	 */
	private List<CareRemindNote> mNoteList;
	private LayoutInflater inflater;
	private Context mContext;

	private class ChildViewHolder {
		public Switch mChildCareSwitch;
		public TextView mChildCareLabel;
		public TextView mChildCareTime;
	}

	public interface SwitchListener {
		/**
		 * The mode argument carries the requested action: this adapter sends 4 when a child whose
		 * flag is 0 is tapped, 3 when its flag is 1, and 1 right after a new reminder row is
		 * inserted, with id being that row's id.
		 */
		public void onClickSwitchListener(String SynDialogSum, long id,
				int mode);

		public void refreshExpListView();
	}

	public CareRemindAdapter(Context context, List<CareRemindNote> noteList) {
		mContext = context;
		mNoteList = noteList;
		inflater = LayoutInflater.from(mContext);
	}

	public void setSwitchListener(SwitchListener listener) {
		mSwitchListener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mNoteList.get(groupPosition).childList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mNoteList.get(groupPosition).childList.get(childPosition).get_id();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		// 优化
		ChildViewHolder mHolder = null;
		// A recycled row already carries its holder in its tag, so the three findViewById lookups
		// only run when a row is first inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.careremind_extlist_citem, null);
			mHolder = new ChildViewHolder();
			mHolder.mChildCareLabel = (TextView) view
					.findViewById(R.id.child_care_label);
			mHolder.mChildCareTime = (TextView) view
					.findViewById(R.id.child_care_time);
			mHolder.mChildCareSwitch = (Switch) view
					.findViewById(R.id.remind_item_switch);
			view.setTag(mHolder);
		} else {
			// 优化
			mHolder = (ChildViewHolder) view.getTag();
		}
		final CareRemind childRemind = mNoteList.get(groupPosition).childList
				.get(childPosition);
		String labelname = CareRemindUtil.getCareNameByType(mContext,
				childRemind.getCareType());
		mHolder.mChildCareLabel.setText(labelname);
		mHolder.mChildCareTime.setText(childRemind.getRemindTime());
		// The flag is inverted against the switch: 0 shows the switch checked, and any other value
		// shows it unchecked.
		int switchFlag = childRemind.getSwitchFlag();
		if (switchFlag == 0) {
			mHolder.mChildCareSwitch.setChecked(true);
		} else {
			mHolder.mChildCareSwitch.setChecked(false);
		}
		// The listener is attached again on every bind because a recycled row may now show a
		// different reminder. The click reads the flag from the data, not from the switch's own
		// checked state.
		mHolder.mChildCareSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int switchFlag = childRemind.getSwitchFlag();
				String SynDialogSum = CareRemindUtil.getSynDialogSumByType(
						mContext, childRemind.getCareType());
				// Flag 0 leads to mode 4 and flag 1 to mode 3. Any other flag value makes the tap
				// do nothing.
				switch (switchFlag) {
				case 0:
					mSwitchListener.onClickSwitchListener(SynDialogSum,
							childRemind.get_id(), 4);
					break;
				case 1:
					mSwitchListener.onClickSwitchListener(SynDialogSum,
							childRemind.get_id(), 3);
					break;
				default:
					break;
				}
			}
		});
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mNoteList.get(groupPosition).childList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mNoteList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mNoteList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return ((CareRemind) mNoteList.get(groupPosition).parent).get_id();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// convertView is not reused here, so each call inflates a new group row and attaches a new
		// add-time listener.
		View view = inflater.inflate(R.layout.careremind_extlist_gitem, null);
		ImageView careParentImg = (ImageView) view
				.findViewById(R.id.care_type_img);
		TextView careParentLabel = (TextView) view
				.findViewById(R.id.care_type_label);
		TextView addCareRemind = (TextView) view
				.findViewById(R.id.add_care_time);
		final CareRemind remindParent = (CareRemind) mNoteList.get(groupPosition).parent;
		Drawable imgRes = CareRemindUtil.getRemindGroupIcon(mContext,
				remindParent.getCareType());
		careParentImg.setImageDrawable(imgRes);
		String labelname = CareRemindUtil.getCareNameByType(mContext,
				remindParent.getCareType());
		careParentLabel.setText(labelname);
		addCareRemind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String titleName = CareRemindUtil.getPickerNameByType(mContext, remindParent.getCareType());
				// The picker opens at the current clock time in 24-hour form; at 2:07 pm it shows
				// 14:07.
				SimpleDateFormat df = new SimpleDateFormat("HH:mm");// 设置日期格式
				String curTime = df.format(new Date());
				WheelDatePickerDialog mDatePickerDialog = new WheelDatePickerDialog(
						mContext, curTime, titleName, 1);
				mDatePickerDialog
						.setDatePickerListener(new WheelDatePickerDialog.DatePickerDialogBtnListener() {

							@Override
							public void pressOkBtn(String time) {
								// Only the picked time is passed to the duplicate check, not the
								// care type. If the time is reported as repeated, a toast is shown
								// and nothing is inserted.
								boolean hasRepeat = CareRemindDB
										.getInstance(mContext).hasRepeatTime(
												time);
								if (hasRepeat) {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString(
															R.string.time_not_repeat),
											Toast.LENGTH_SHORT).show();
								} else {
									String careName = CareRemindUtil
											.getCareNameByType(mContext,
													remindParent.getCareType());
									// 新增一个提醒
									CareRemind childCareRemind = new CareRemind();
									childCareRemind.setParentId(remindParent
											.getCareId());
									childCareRemind.setCareType(remindParent
											.getCareType());
									childCareRemind.setCareName(careName);
									childCareRemind.setRemindTime(time);
									// A flag of 1 makes getChildView show this new reminder
									// unchecked.
									childCareRemind
											.setSwitchFlag(1);
									// 默认全部关闭
									childCareRemind
											.setSynState(1);
									childCareRemind
											.setMainSwitch(0);
									// 插入数据库
									long rowId = CareRemindDB.getInstance(
											mContext).insertCareRemindInfo(
											childCareRemind);
									// The list refresh and the mode 1 callback only run when the
									// insert returns a positive row id. Otherwise the picked time
									// is dropped with no message.
									if (rowId > 0) {
										mSwitchListener.refreshExpListView();
										String SynDialogSum = CareRemindUtil
												.getSynDialogSumByType(
														mContext,
														remindParent
																.getCareType());
										mSwitchListener.onClickSwitchListener(
												SynDialogSum, rowId,
												1);

									}
								}

							}

							@Override
							public void pressCancelBtn() {

							}
						});
				mDatePickerDialog.show();

			}
		});
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are declared unstable, so the list does not rely on getGroupId or getChildId staying
		// the same across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
