/*
 * Resolves a colour resource through the context's Resources, using the single-argument getColor
 * that ignores the theme.
 */
package com.veabuddy.camera;

import android.content.Context;

/**
 * Colour helper of the main page's tabs.
 */
public class Util
{
	/**
	 * Resolves a colour resource to its ARGB value.
	 * 
	 * @param context any context of the app
	 * @param colorResId an R.color id
	 * @return the colour, e.g. for TextView.setTextColor
	 */
	public static int getColor(Context context, int colorResId)
	{
		return context.getResources().getColor(colorResId);
	}
}
