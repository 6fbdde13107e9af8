/*
 * Maps the four care type codes to a display name, a group icon and two formatted texts built from
 * that name. Any code other than 1 to 3 falls through to the sleep entries. getSynDialogSumByType
 * and getPickerNameByType both fill getCareNameByType's result into a resource format string, so
 * they use the same default.
 */
package com.main.modify.bracelet.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.neusoft.xikang.buddy.agent.R;

/**
 * Texts and icons of the care types. Each care type is one group of the care page.
 */
public class CareRemindUtil {

	/**
	 * Stored rows in care_remind.db keep these codes in care_type and parent_id, so renumbering
	 * them changes what existing rows mean.
	 */
	public static final int TYPE_WATER = 1;
	public static final int TYPE_MEDICINE = 2;
	public static final int TYPE_EXERCISE = 3;
	public static final int TYPE_SLEEP = 4;

	/** The care types in the order the care page lists them. */
	public static final int[] CARE_TYPES = { TYPE_WATER, TYPE_MEDICINE, TYPE_EXERCISE, TYPE_SLEEP };

	/**
	 * Unknown codes, including 0 and negative values, return the sleep name. getRemindGroupIcon
	 * uses the same default.
	 */
	public static String getCareNameByType(Context context, int careType) {
		switch (careType) {
		case TYPE_WATER:
			return context.getString(R.string.care_name_water);
		case TYPE_MEDICINE:
			return context.getString(R.string.care_name_medicine);
		case TYPE_EXERCISE:
			return context.getString(R.string.care_name_exercise);
		default:
			return context.getString(R.string.care_name_sleep);
		}
	}

	/**
	 * The text shown when a reminder of this type changes.
	 */
	public static String getSynDialogSumByType(Context context, int careType) {
		// The name is passed as the format argument of care_sync_text. An unknown type therefore
		// produces the sleep text rather than an error.
		return context.getString(R.string.care_sync_text, getCareNameByType(context, careType));
	}

	public static Drawable getRemindGroupIcon(Context context, int careType) {
		int resId;
		switch (careType) {
		case TYPE_WATER:
			resId = R.drawable.care_icon_water;
			break;
		case TYPE_MEDICINE:
			resId = R.drawable.care_icon_medicine;
			break;
		case TYPE_EXERCISE:
			resId = R.drawable.care_icon_exercise;
			break;
		default:
			resId = R.drawable.care_icon_sleep;
			break;
		}
		return context.getResources().getDrawable(resId);
	}

	/**
	 * Title of the time picker that adds a reminder of this type.
	 */
	public static String getPickerNameByType(Context context, int careType) {
		return context.getString(R.string.care_picker_title, getCareNameByType(context, careType));
	}
}
