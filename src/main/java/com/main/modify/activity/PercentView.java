/*
 * Draws a ring gauge: a grey base ring, coloured five-degree segments covering curCalorie degrees
 * clockwise from the top, white ticks, a thin outer circle, and calorie as a rounded percentage of
 * the target read from SettingsState "txt_target". The arc and the text use separate values: the
 * text uses calorie, while the arc follows curCalorie. refresh(delay) starts a thread that resets
 * the arc, waits, then steps curCalorie up through a Handler every 5 ms, redrawing the view each
 * time. getCircleDegree turns calorie into degrees of that target.
 */
package com.main.modify.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.Utils;

import java.math.BigDecimal;

@SuppressLint({ "DrawAllocation", "HandlerLeak" })
/**
 * 自定义绘制圆环视图
 */
public class PercentView extends View {
	private Paint paint, textPaint;

	private float calorie = 0f;
	private int curCalorie = 0;
	private int mCurType;
	private int screen_width, screen_height;
	private Context context;
	private Typeface typeface;

	private RectF oval;
	private int inner_radius, ring_width;
	private int circle_width;
	private static HandlerThread mTestHandlerThread;

	public PercentView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		// 画笔设置
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		// 绘制文案设置
		textPaint = new Paint();
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(60);
		textPaint.setColor(Color.parseColor("#29ccb1"));
		textPaint.setTextAlign(Align.CENTER);
		// 屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		// 绘制区域
		oval = new RectF();
	}

	@Override
	/**
	 * 绘制圆环视图
	 */
	protected void onDraw(Canvas canvas) {			
		 // The size is converted to dp to choose a radius. The arc is then drawn in pixels around
		 // the view centre.
		 int width = pix2dip(context , getWidth());
		 int height = pix2dip(context , getHeight());
		
		if(width > height){
			Log.d("BUDDY" , "横屏: " + width + "  *  " + height);
			 int out_radius = dip2px(context , (height - 10) / 2);
			 ring_width = (int)(out_radius * 0.25);
			 inner_radius = out_radius - ring_width / 2;
			 circle_width = (int)(out_radius * 0.01);
		}else{
			Log.d("BUDDY" , "竖屏: " + width + "  *  " + height);
			 // Portrait example at density 3 with a 1080 px width: width 360 dp, out_radius =
			 // dip2px(175) = 525 px, ring_width = dip2px(10) = 30, inner_radius 510, circle_width
			 // 5.
			 int out_radius = dip2px(context , (width - 10) / 2);
			 ring_width = dip2px(context , (int)(out_radius * 0.02));
			 inner_radius = out_radius - ring_width / 2;
			 circle_width = (int)(out_radius * 0.01);
			 
			 Log.d("BUDDY" , "竖屏:  outRadius: " + out_radius + " ringWidth: " + ring_width + " innerRadius: " + inner_radius + " circle_width: " + circle_width);
		}	
		 
		 // A fixed 22 px stroke replaces the width computed above before anything is drawn.
		 ring_width = 22;
		 
		 int cx = getWidth() / 2;
		 int cy = getHeight() / 2;

		// 绘制背景圆环
		paint.setARGB(255, 212, 225, 233);
		paint.setStrokeWidth(ring_width);
		canvas.drawCircle(cx, cy, inner_radius, paint);

		// 圆弧尺寸计算
		float r = inner_radius;
		paint.setColor(Color.parseColor("#4fcebc"));
		oval.set(cx - r, cy - r, cx + r, cy + r);

		String targetStr = SettingsState.getValueByKey(context,
				"txt_target",
				String.valueOf(Utils.getInstance().getDefaultTarget(context)));
		final float target = new BigDecimal(targetStr).floatValue();
		// 绘制扇形
		for (int i = 0; i < 72; i++) {

			// The colour changes with i, from (40, 204, 177) at i = 0 to (5, 133, 248) at i = 71,
			// giving a gradient around the ring.
			paint.setARGB(255, 40 - i / 2, 204 - i / 1, 177 + i / 1);
			// curCalorie is degrees of arc here. Segments ending at or below it are drawn whole;
			// the one it falls in gets curCalorie % 5 degrees and ends the loop. At 0 nothing
			// shows; at 360 or more all 72 are full. Starting at -90 puts 0° at the top, and the
			// 0.5° offset leaves room for the white tick at each multiple of 5.
			if ((i + 1) * 5 > curCalorie || 0 == curCalorie) {
				// 不是满圆
				canvas.drawArc(oval, i * 5 + 0.5f - 90, curCalorie % 5, false,
						paint);
				break;
			}else {
				canvas.drawArc(oval, i * 5 + 0.5f - 90, 5, false,
						paint);
			}
		}
		// 绘制刻度
		paint.setColor(Color.WHITE);
		for (int i = 0; i < 72; i++) {
			// The ticks start from 3 o'clock without the -90 shift, but -90 is a multiple of 5, so
			// they still land on the segment starts.
			canvas.drawArc(oval, i * 5, 0.5f, false, paint);
		}

		paint.setARGB(155, 167, 190, 206);
		paint.setStrokeWidth(circle_width);
		// 11 is half the 22 px stroke, so this circle sits on the ring's outer edge.
		canvas.drawCircle(cx, cy, inner_radius + 11, paint);

		// 绘制百分比文字
		textPaint.setTextSize(r * 0.6f);
		textPaint.setTypeface(typeface);
		FontMetrics fontMetrics = textPaint.getFontMetrics();
		float h = fontMetrics.bottom - fontMetrics.top;
		// Moving the baseline down by a quarter of the line height roughly centres the text
		// vertically.
		float y = cy + h / 4;
		// Calorie 150 with target 300 gives 50, drawn as "50%" after half-up rounding.
		float percent = calorie * 100 / target;

		canvas.drawText(
				new BigDecimal(percent).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() + "%",
				cx, y, textPaint);
		super.onDraw(canvas);

	}
	
	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * px 转 dp
	 */
	public static int pix2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public void setCalorie(float c) {
		this.calorie = c;
	}
	
	public float getCalorie(){
		return this.calorie;
	}
	
	public int getCurCalorie() {
		return curCalorie;
	}

	public void setCurCalorie(int curCalorie) {
		this.curCalorie = curCalorie;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	/**
	 * 设置动画刷新view
	 */
	class PercentThread implements Runnable {

		private int delay;

		public PercentThread() {
			this.delay = 0;
		}

		public PercentThread(int delay) {
			this.delay = delay;
		}

		@Override
		public void run() {
			//重置圆环
			removeCircle();
			
			try {
				Thread.currentThread().sleep(delay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			int degree = getCircleDegree(calorie);		
			for (int i = 0; i < degree; i++) {
				Message m = new Message();
				m.arg1 = i;
				handler.sendMessage(m);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Created when refresh builds the PercentThread, so it uses the looper of the caller's
		 * thread. refresh must be called from a thread that has one, such as the UI thread.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				curCalorie = msg.arg1;
				// curCalorie ends at degree - 1 because the loop stops before degree.
				postInvalidate();
			}

		};

	}

	public void removeCircle(){
		// postInvalidate may be called from the worker thread that runs this.
		curCalorie = 0;
		this.postInvalidate();
	}
    
	/**
	 * 根据卡路里获取进度条的角度长度
	 * @param calorie
	 * @return
	 */
	public int getCircleDegree(float calorie) {
		
		String targetStr = SettingsState.getValueByKey(context,
				"txt_target",
				String.valueOf(Utils.getInstance().getDefaultTarget(context)));
		final float target = new BigDecimal(targetStr).floatValue();
		// Calorie 150 with target 300 gives 150 × 360 / 300 = 180 degrees, rounded half-up.
		int degree = new BigDecimal(calorie * 360.0 / target).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();     
		// One looper thread, started on first use, shows the toasts of every call: a toast needs its
		// thread's looper running until it is gone.
		synchronized (PercentView.class) {
			if (mTestHandlerThread == null) {
				mTestHandlerThread = new HandlerThread("test");
				mTestHandlerThread.start();
			}
		}
		
		// A new Handler is made on each call, but all of them post to the same shared looper.
		Handler mTestHandler = new Handler(mTestHandlerThread.getLooper());
		mTestHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context , "运动目标为 --- " + target , Toast.LENGTH_LONG).show();
			}
		});
		return degree;
	}
	
	/**
	 * 启动动画刷新view
	 * @param delay 刷新动画延迟时间
	 */
	public void refresh(int delay) {
		// Each call starts a new thread; several calls overlap and each one sets curCalorie.
		Thread thread = new Thread(new PercentThread(delay));
		thread.start();
	}
}
