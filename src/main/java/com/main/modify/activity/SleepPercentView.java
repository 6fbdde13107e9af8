/*
 * Draws a ring gauge with a rounded percentage and a status label in its centre, and animates how
 * far the ring is filled. Callers set the fraction with setPercent and then call refresh. refresh
 * runs PercentThread on a new thread, which clears curPercent, waits the given delay and then
 * sends degree values one by one to a Handler. The Handler stores each value in curPercent and
 * redraws. onDraw reads both fields: curPercent, in degrees, sets how far the coloured segments
 * reach, and sleepPercent sets the text.
 */
package com.main.modify.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.neusoft.xikang.buddy.agent.R;

import java.math.BigDecimal;

public class SleepPercentView extends View {
	private Context context;
	private Paint paint;
	private Paint textPaint;
	private Paint statuPaint;
	private int screen_width, screen_height;

	/**
	 * Fraction shown as the percentage text, so 0.5 shows as 50%; it also sets the final fill that
	 * refresh animates to.
	 */
	private float sleepPercent = 0.0f;
	/**
	 * Ring fill in degrees, from 0 to 360. It is stepped up by PercentThread's handler and set
	 * back to 0 by removeCircle.
	 */
	private int curPercent = 0;

	private int ring_width;
	private int circle_width;

	private Typeface typeface;

	/** 半径 */
	private int inner_radius;
	private RectF oval;
	private String[] mPercentStrList = null;

	private int mCurType;
	public SleepPercentView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public SleepPercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(60);
		textPaint.setColor(Color.parseColor("#29ccb1"));
		textPaint.setTextAlign(Paint.Align.CENTER);

		statuPaint = new Paint();
		statuPaint.setStyle(Paint.Style.FILL);
		statuPaint.setTextSize(20);
		statuPaint.setColor(Color.parseColor("#29ccb1"));
		statuPaint.setTextAlign(Paint.Align.CENTER);

		// The context must be an Activity, since both constructors pass theirs here and it is cast
		// without a check.
		DisplayMetrics dm = new DisplayMetrics(); 
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screen_width = dm.widthPixels; 
		screen_height = dm.heightPixels;
		
		oval = new RectF();
	}
	@Override 
	protected void onDraw(Canvas canvas) {
		int int_width = pix2dip(context, getWidth());
		int int_height = pix2dip(context, getHeight());
		// 控制初始化画布
        if(int_width > int_height){
            Log.d("BUDDY", "横屏: " + int_width + "  *  " + int_height);
            // Sizes are worked out in dp and turned back into px. At density 2, a wider view that
            // is 300 dp tall gives (300-10)/2 = 145 dp, an outer radius of 290 px, a ring of
            // dip2px(72) = 144 px and an inner_radius of 218.
            int out_radius = dip2px(context, (int_height-10)/2);
            ring_width = dip2px(context, (int) (out_radius * 0.25));
            
            inner_radius = out_radius - ring_width/2;
        
            circle_width = (int) (out_radius * 0.01);
        }else{
            Log.d("BUDDY", "竖屏: " + int_width + "  *  " + int_height);
            // For a view 300 dp wide at density 2, out_radius is 290 px, int_ring_width is
            // dip2px(5) = 10 px and inner_radius is 285.
            int out_radius = dip2px(context, (int_width-10)/2);
            int int_ring_width = dip2px(context, (int) (out_radius * 0.02));
        	inner_radius = out_radius - int_ring_width/2;

        	circle_width = (int) (out_radius * 0.01);
        	Log.d("BUDDY", "竖屏: " + " outRadius: " + out_radius 
        			+ " ringWidth: " + int_ring_width 
        			+ " innerRadius: " + inner_radius
        			+ " circle_width: " + circle_width);
        }
        // The stroke drawn below uses this fixed width, so the branches above only shape
        // inner_radius and circle_width for drawing.
        ring_width = 22;
        
		int centre_width = getWidth() / 2; // 获取圆心的x坐标
		int centre_height = getHeight() / 2; // 获取圆心的y坐标
		
		paint.setARGB(255, 212, 225, 233);
		paint.setStrokeWidth(ring_width);
		canvas.drawCircle(centre_width, centre_height, inner_radius, paint);
		float rect_radius = inner_radius;
		paint.setColor(Color.parseColor("#4fcebc"));
		oval.set(centre_width - rect_radius, centre_height - rect_radius,
				centre_width + rect_radius, centre_height + rect_radius);
		// curPercent counts degrees (0..360). Whole 5° segments are drawn while (i+1)*5 <= curPercent,
		// then one arc of curPercent % 5 degrees, and the loop stops. With curPercent 0 the first
		// pass draws a zero sweep and breaks. The -90 starts at the top and the 0.5 leaves room
		// for the separator. The colour runs from (40,204,177) to (5,133,248) at i = 71, so it
		// stays within 0..255.
		for (int i = 0; i < 72; i++) {
			paint.setARGB(255, 40 - i / 2, 204 - i * 1, 177 + i);
			if ((i + 1) * 5 <= curPercent && curPercent != 0) {
				canvas.drawArc(oval, i * 5 - 90f+0.5f, 5, false, paint); 
			}else{
				canvas.drawArc(oval, i * 5 - 90f+0.5f, curPercent % 5, false, paint);
				break;
			}
		}
		
		// 画分隔线
		paint.setColor(Color.WHITE);
		for (int i = 0; i < 72; i++) {
			// White 0.5° ticks every 5°, measured from 3 o'clock. Because -90 is a multiple of 5,
			// they land on each segment's start, which is why segments begin 0.5° later.
			canvas.drawArc(oval, i * 5, 0.5f, false, paint);
		}
		
		paint.setARGB(155, 167, 190, 206);
		paint.setStrokeWidth(circle_width);
		// Thin outline at the ring's outer edge, because a stroke is centred on its radius.
		canvas.drawCircle(centre_width, centre_height, inner_radius + ring_width/2, paint);
		
		textPaint.setTextSize(inner_radius*0.6f);
		textPaint.setTypeface(typeface);
		statuPaint.setTextSize(inner_radius*0.3f);
		statuPaint.setTypeface(typeface);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		Paint.FontMetrics fm2 = statuPaint.getFontMetrics();
		float textHeight = fm.bottom - fm.top;
		float statuHeight = fm2.bottom- fm2.top;
		// Placing the baseline textHeight/4 below the centre roughly centres the large text. The
		// status line sits half a text height plus half its own height lower.
		float yPos = centre_height + (textHeight/4);
		float statuPos = centre_height+(textHeight/2)+(statuHeight/2);

		float pencent = sleepPercent*100;
		// Rounded half up to a whole number, so 0.786 gives 78.6 and "79%".
		String str = new BigDecimal(pencent).setScale(0, BigDecimal.ROUND_HALF_UP).intValue()+"%";
		canvas.drawText(str, centre_width, yPos, textPaint); 

		String statisStr = "";
		// The array is loaded on every draw and needs at least six entries.
		mPercentStrList =getResources().getStringArray(R.array.percent_statu_array);
		// The bands test the unrounded value, so 89.6 shows "90%" with the second label. Zero or
		// negative values leave the label empty, and anything from 90 up, including values above
		// 100, gets the first label.
		if(pencent >= 90){
			statisStr = mPercentStrList[0];
		}else if(pencent >= 80 && pencent < 90){
			statisStr = mPercentStrList[1];
		}else if(pencent >= 75 && pencent < 80){
			statisStr = mPercentStrList[2];
		}else if(pencent >= 60 && pencent < 75){
			statisStr = mPercentStrList[3];
		}else if(pencent >= 40 && pencent < 60){
			statisStr = mPercentStrList[4];
		}else if(pencent > 0 && pencent < 40){
			statisStr = mPercentStrList[5];
		}
		canvas.drawText(statisStr, centre_width, statuPos, statuPaint); 

		super.onDraw(canvas); 
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density; 
		// Adding 0.5 before the cast rounds positive values, so 145 dp at density 2 gives 290 px.
		return (int) (dpValue * scale + 0.5f); 
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */
	public static int pix2dip(Context context, float pxValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		// For example, 300 px at density 2 gives 150 dp.
		return (int) (pxValue / scale + 0.5f); 
	}

	/**
	 * 设置百分比
	 */
	public void setPercent(float percent) {
		// Takes effect on the next draw; refresh both animates the ring and triggers that draw.
		sleepPercent = percent;
	}
	public float getPercent() {
		return sleepPercent;
	}

	public int getCurPercent() {
		return curPercent;
	}
	public void setCurPercent(int curPercent) {
		this.curPercent = curPercent;
	}
	public Typeface getTypeface() {
		return typeface;
	}
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	public void removeCircle(){
		// This is also called from PercentThread's worker thread, which is why it uses
		// postInvalidate.
		curPercent = 0;
		postInvalidate();
	}
	/**
	 * 得到当前应该画的弧度
	 */
	public int getCircleDegree(float sleepPercent){
		// For example, 0.5 gives 180°, and 0.8264 gives 297.504, which rounds to 298.
		BigDecimal bd = new BigDecimal(sleepPercent*360.0);
		int  degree = bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		return degree;
	}
	public void refresh(int delay){
		// The Handler inside PercentThread is created here, on the calling thread, so refresh must
		// be called from a thread with a Looper, such as the UI thread.
		PercentThread thread = new PercentThread(delay);
		Thread t = new Thread(thread);
		t.start();
	}

	class PercentThread implements Runnable {

		private Handler handler = new Handler(){  

			@Override
			public void handleMessage(Message msg) {  
				// Each message carries the next degree value; storing it and redrawing moves the
				// fill forward one step.
				curPercent = msg.arg1;
				postInvalidate();
			};  
		}; 

		private int delay = 0;

		public PercentThread() {
		}
		public PercentThread(int delay) {
			this.delay = delay;
		}

		@Override
		public void run() {
			// Empties the ring before the wait, so a repeated refresh starts from zero.
			removeCircle();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			int degree = getCircleDegree(sleepPercent); 
			// Sends 0 up to degree-1, 5 ms apart, so a 180° fill takes about 0.9 s after the
			// delay.
			for (int i = 0; i < degree; i++) {  
				Message msg = new Message();  
				msg.arg1 = i;  
				handler.sendMessage(msg); 
				//线程睡一段时间,这样刷新界面就会有一个时间间隔的感觉 
				try {  
					Thread.sleep(5);  //控制画线的速度，当然也可以不控制，这样画弧的速度就很快了
				} catch (InterruptedException e) {  
					e.printStackTrace();  
				}  
            }  
		}
	}
}
