package com.lorriro.smartpad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorriro.smartpad.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.zalbeno.diagnostics.Log;

/**
 * Horizontal color strip with rounded ends; a white ring marks the chosen color and touches sample
 * the strip's middle row.
 */
public class ColorPickerLinearView extends View {

	public interface OnPickingLocker{
		void isLockedChange(boolean isLocked);
	}

	private Bitmap colorPicker;
	private Bitmap colorPickerSource;
	private OnPickingLocker locker;
	private int width,height;
	private float factor;
	private float pickerPositionX = -1;

	private Integer currentColor = null;
	private Paint pickerPaint;
	private int pickerRadius;
	private ColorPickerView.OnColorChangedListener onColorChangeListener;
	/**
	 * -1 means no position yet; onDraw then places the ring from currentColor, or at the left end.
	 */
	private float colorX = -1;
	public  boolean isPicking = false;
	/**
	 * First valid color found on the middle row; stays TRANSPARENT until onMeasure finds one.
	 */
	private int sampleColor = Color.TRANSPARENT;

	private final Map<Integer, PointF> mPointsByColor = new HashMap<>();

	public ColorPickerLinearView(Context context) {
		super(context, null);
	}

	public ColorPickerLinearView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		colorPicker = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_picker_linear);
		colorPickerSource = colorPicker;
	}

	public void setOnColorChangeListener(ColorPickerView.OnColorChangedListener onColorChangeListener){
		this.onColorChangeListener = onColorChangeListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = this.getMeasuredWidth();
		height = this.getMeasuredHeight();

		pickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		pickerPaint.setColor(Color.WHITE);
		pickerPaint.setStyle(Paint.Style.STROKE);
		pickerPaint.setStrokeWidth(height/3);
		// With height 60 the stroke is 20 and the radius is (60 - 20) / 2 = 20.
		pickerRadius = (int) ((int) (height - pickerPaint.getStrokeWidth()) / 2f);
		// this is the center line of rectangle which is rounded on the edges
		// that means that color range is shorter now and it's (width - 2* radius)
		colorPicker = Bitmap.createScaledBitmap(colorPickerSource, width - 2*pickerRadius, height, false);
		mPointsByColor.clear();
		// loop through only the middle line of a picker - build color table
		// It's convenient because we want our picker to have rounded
		// edges and colors would be the same - the only difference will be in
		// size of color range (which will be shorter)
		for (int i = 0; i < colorPicker.getWidth(); i++) {
			float x = i;
			float y = height / 2;

			// The scaled bitmap has the view's height, so height / 2 is its middle row.
			final int color = colorPicker.getPixel((int)x, (int)y);

			// Transparent and white pixels count as background and are left out of the lookup
			// table.
			if (isColorValid(color)) {
				// remember the sample color
				if (sampleColor == Color.TRANSPARENT)
					sampleColor = color;

				// A color seen twice keeps its rightmost x, since put overwrites.
				mPointsByColor.put(color, new PointF(x, y));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw scaled bitmap - change it's size
		canvas.drawBitmap(colorPicker, null, new RectF(pickerRadius, 0, width - pickerRadius, height), null);

		if(colorX >= 0)
			//redraw current color position
			//colorX+pickerRadius is update position on change color position
			canvas.drawCircle(colorX+pickerRadius, height/2, pickerRadius, pickerPaint);
		else{
			if(currentColor != null){
				// Maps a preset color to its strip position; that sets colorX, so the next draw
				// shows the ring.
				setColor(currentColor);
			}
			else{
				// No color at all: park the ring at the left end and draw again.
				colorX = 0;
				invalidate();
			}
		}

	}

	public int getCurrentColor(){
		return currentColor;
	}


	/**
	 * Sum of absolute RGB differences, alpha ignored, range 0 to 765; red against (255,165,0)
	 * gives 165.
	 */
	private int getColorDistance(int colorLeft, int colorRight) {
		// distance holds difference between given and compared color
		int distance = Math.abs(Color.red(colorLeft) - Color.red(colorRight))
				+ Math.abs(Color.green(colorLeft) - Color.green(colorRight))
				+ Math.abs(Color.blue(colorLeft) - Color.blue(colorRight));

		return distance;
	}


	/**
	 * Stores the color and x, requests a redraw, then notifies the listener.
	 */
	private void setColor(int color, float x) {
		this.colorX = x;
		this.currentColor = color;

		postInvalidate();

		final ColorPickerView.OnColorChangedListener listener = onColorChangeListener;

		if(listener != null)
			listener.colorChanged(color);
	}

	/**
	 * Nearest table color wins; on a tie the first in HashMap order is kept. The requested color
	 * is stored, not the matched one.
	 */
	public void setColor(int color){
		int distance = 0;
		Map.Entry<Integer, PointF> bestPoint = null;
		Integer bestDistance = null;

		Iterator iterator = mPointsByColor.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<Integer, PointF> pair = (Map.Entry) iterator.next();
			distance = getColorDistance(color, pair.getKey());

			if(bestPoint == null || distance < bestDistance){
				bestPoint = pair;
				bestDistance = distance;
			}
		}

		if (bestPoint != null) {
			// update color
			setColor(color, bestPoint.getValue().x);
		} else {
			Log.e("COLOR", "None!");

			// Before onMeasure fills the table only the color is kept; onDraw maps it later
			// because colorX is still -1.
			if (mPointsByColor.size() == 0) {
				this.currentColor = color;
				postInvalidate();
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();

		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN falls through, so the first touch also picks a color.
				isPicking = true;
				if(locker != null)
					locker.isLockedChange(true);
			case MotionEvent.ACTION_MOVE:
				if (locker != null)
					locker.isLockedChange(true);
				// Touches over the rounded end caps are ignored.
				if (x < pickerRadius)
					break;
				else if(x >= width - pickerRadius)
					break;

				pickerPositionX = x;
				// The touch x, minus the left cap, is the bitmap column: onMeasure scales the
				// bitmap to the width between the caps.
				int color = colorPicker.getPixel(
						(int) (pickerPositionX - pickerRadius)
						, height / 2);

				if (isColorValid(color)) {
					// Goes through the nearest-color lookup, which also notifies the listener.
					setColor(color);
				}

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (locker != null)
					locker.isLockedChange(false);
				isPicking = false;
				break;

		}
		// Always consumes the event so later move and up events keep arriving.
		return true;
	}

	public void setLocker(OnPickingLocker locker) {
		this.locker = locker;
	}

	private boolean isColorValid(int color) {
		return color != Color.TRANSPARENT && color != Color.WHITE;

	}
	/**
	 * HSV value of the first strip color, as 0 to 100; 0 before onMeasure.
	 */
	public int getBrightness() {
		if (sampleColor != Color.TRANSPARENT) {
			float[] outHsv = new float[3];
			Color.colorToHSV(sampleColor, outHsv);
			return (int)(outHsv[2] * 100);
		}

		return 0;
	}
}
