/*
 * Draws a ring whose coloured arc covers minute/totalMinute of a full turn, starting at the top,
 * with the minutes shown as hours in the centre. setMinute supplies both values and redraws. When
 * the view is inflated from a layout, the colour comes from the circleColor attribute; the text
 * uses the same colour and an optional typeface.
 */
package com.main.modify.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.neusoft.xikang.buddy.agent.R;

import java.math.BigDecimal;

public class TimeCircle extends View {
	private Context context;
	private Paint paint;
	private Paint textPaint;
    private int circleColor = Color.parseColor("#4fcebc");
    
    private Typeface typeface;
    
    private float totalMinute;
    private float minute;
    
	private int circle_width;
	
	public TimeCircle(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public TimeCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Read before init so that textPaint picks up the configured colour; the one-argument
		// constructor keeps the default.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.TimeCircle);
		// circleColor is the arc and text colour.
		circleColor = mTypedArray.getColor(R.styleable.TimeCircle_circleColor, Color.parseColor("#4fcebc"));
		mTypedArray.recycle();
		
		init();
	}
	
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(70);
		textPaint.setColor(circleColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// typeface is still null here; setTypeface passes a later one on to textPaint.
		textPaint.setTypeface(typeface);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int int_width = pix2dip(context, getWidth());
		int int_height = pix2dip(context, getHeight());
		int ring_width;
		/** 半径 */
		int inner_radius;
		// 控制初始化画布
        if(int_width > int_height){
            Log.d("BUDDY", "横屏: " + int_width + "  *  " + int_height);
            // Landscape example at density 2: a view 250 dp tall gives 100 dp, an out_radius of
            // 200 px, a 40 px ring and an inner_radius of 180.
            int out_radius = dip2px(context, (int_height+0)/2.5f);
            ring_width = dip2px(context, (int) (out_radius * 0.1));

            inner_radius = out_radius - ring_width/2;

            circle_width = (int) (out_radius * 0.01);
        }else{
            Log.d("BUDDY", "竖屏: " + int_width + "  *  " + int_height);
            int out_radius = dip2px(context, (int_width-10)/2);
            int int_ring_width = dip2px(context, (int) (out_radius * 0.1));
            inner_radius = out_radius - int_ring_width/2;

            circle_width = (int) (out_radius * 0.01);
            Log.d("BUDDY", "竖屏: " + " outRadius: " + out_radius 
            		+ " ringWidth: " + int_ring_width 
            		+ " innerRadius: " + inner_radius
            		+ " circle_width: " + circle_width);
        }
        // The stroke drawn below always uses this fixed width, so the branches above only shape
        // inner_radius and circle_width for drawing.
        ring_width = 10;
        
		int centre_width = getWidth() / 2;
		int centre_height = getHeight() / 2;
		
		paint.setARGB(255, 212, 225, 233);
		paint.setStrokeWidth(ring_width);
		canvas.drawCircle(centre_width, centre_height, inner_radius, paint);
		
		float rect_radius = inner_radius;
		paint.setColor(circleColor);
		
		RectF oval = new RectF(centre_width - rect_radius, centre_height - rect_radius,
				centre_width + rect_radius, centre_height + rect_radius);
		
		float degree = 0;
		// Without this guard, 0/0 gives NaN, which new BigDecimal rejects with a
		// NumberFormatException.
		if(totalMinute == 0){
			degree = 0;
		}else{
			degree=minute/totalMinute;
		}
		
		// Rounded to whole degrees, so 90 of 360 minutes gives 0.25 and a 90° arc.
		BigDecimal bd =new BigDecimal(degree*360.0);
		degree = bd.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
		
		canvas.drawArc(oval,-90f, degree, false, paint);
		
		paint.setARGB(155,167,190,206);
		paint.setStrokeWidth(circle_width);
		// Thin outline at the ring's outer edge, because the stroke is centred on inner_radius.
		canvas.drawCircle(centre_width, centre_height, inner_radius+ring_width/2, paint);
		
		textPaint.setTextSize(inner_radius*0.5f);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textHeight = fm.bottom - fm.top;
		float yPos = centre_height + (textHeight/4);
		
		// 90 minutes gives 1.5 and "1.5h". 3 minutes gives 0.05, which is raised to "0.1h", while
		// 0 minutes shows "0.0h".
		float h = minute/60;
		/** 大于0但不足0.1小时，显示0.1 */
		if(h<0.1&&h>0){
			h = 0.1f;
		}
		String str =  new BigDecimal(h).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()+"h";
		canvas.drawText(str, centre_width, yPos, textPaint); 
		
		super.onDraw(canvas);
	}


	/**
	* 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	*/
	public static int dip2px(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density; 
	        return (int) (dpValue * scale + 0.5f); 
	    }

	    /**
	     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	     */
	public static int pix2dip(Context context, float pxValue) { 
	        final float scale = context.getResources().getDisplayMetrics().density; 
	        return (int) (pxValue / scale + 0.5f); 
	    }
	
	public void setMinute(int minute,int totalMinute){
		this.minute = minute;
		this.totalMinute = totalMinute;
		// invalidate must be called on the UI thread, so setMinute must be as well.
		invalidate();
	}
	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		// Does not redraw; the new typeface shows on the next draw.
		this.typeface = typeface;
		textPaint.setTypeface(typeface);
	}

}
