/*
 * A hand-drawn toggle that keeps only a checked flag and paints itself from that flag and its
 * current size. A tap never flips it, so whoever handles the click must call setChecked for the
 * look to change.
 */
package com.neusoft.xikang.buddy.agent.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch of a reminder row: a green track with the knob on the right when on, a grey one
 * with the knob on the left when off. Taps go to the click listener; the owner sets the state.
 */
public class Switch extends View {

	private static final int COLOR_ON = Color.rgb(0x4f, 0xce, 0xbc);
	private static final int COLOR_OFF = Color.rgb(0xb0, 0xb0, 0xb0);

	private boolean mChecked;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable lets View.onTouchEvent turn taps into performClick and the click
		// listener.
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		// The view redraws only when the value actually changes, so setting the same state again
		// costs nothing.
		if (mChecked != checked) {
			mChecked = checked;
			invalidate();
		}
	}

	public boolean isChecked() {
		return mChecked;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The switch asks for 52 x 30 dp, and resolveSize keeps that size unless the parent's spec
		// is EXACTLY or a smaller AT_MOST. At density 2 that gives 104 x 60 px.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// r is half the height, so the track's ends are semicircles and the knob is centred
		// vertically.
		float r = h / 2;
		mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's centre sits r in from the chosen end, and its radius r - 3 px leaves a 3 px
		// rim of track colour around it.
		canvas.drawCircle(mChecked ? w - r : r, r, r - 3, mPaint);
	}
}
