/*
 * Wheel colour picker that draws a ring bitmap centred in the view and marks the selected colour.
 * The constructor samples the bitmap once: it measures the ring thickness along the middle row and
 * builds a colour-to-point table with one sample per degree. A touch reads the pixel under the
 * finger and passes it to setColor, which moves the marker to the table point with the nearest
 * colour. Only touches notify the listener; programmatic setColor calls do not.
 */
package com.lorriro.smartpad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.lorriro.smartpad.R;

import java.util.HashMap;
import java.util.Map;

public class ColorPickerView extends View {

	/**
	 * A callback that receives notifications when the color selected is changed.
	 */
	public interface OnColorChangedListener {
		/**
		 * Called when the user chooses a color in the color picker.
		 *
		 * @param color
		 *            The color as an RGB integer, for example color = {@link Color#RED}.
		 */
		public void colorChanged(int color);
	};

	/**
	 * Filled once by the constructor; keys are ARGB ints and values are bitmap pixel coordinates,
	 * and a colour found at several degrees keeps the last one.
	 */
	private final Map<Integer, PointF> mPointsByColor = new HashMap<>();
	private final DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
	/**
	 * White also means nothing is selected, because onDraw skips the marker while mColor is white.
	 */
	private int mColor = Color.WHITE;
	private float mColorX;
	private float mColorY;
	private final Bitmap mColorWheel;
	/**
	 * Ring thickness in dp minus twice (1 + stroke width); it is 0 when both ring edges were not
	 * found, and then onDraw uses getColorRadius for the marker.
	 */
	private final float mColorWheelWidth;
	private Paint mColorPaint;
	private OnColorChangedListener mColorChangedListener;

	public ColorPickerView(Context c) {
		this(c, null);
	}

	public ColorPickerView(Context c, AttributeSet attrs) {
		super(c, attrs);

		mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorPaint .setColor(Color.WHITE);
		mColorPaint .setStyle(Paint.Style.STROKE);
		mColorPaint .setStrokeWidth(2*mDisplayMetrics.density);

		mColorWheel = BitmapFactory.decodeResource(c.getResources(), R.drawable.color_wheel);

		// find circle width
		final int w = mColorWheel.getWidth();
		final int h = mColorWheel.getHeight();
		Integer startX = null;
		Integer endX = null;
		// Walks the middle row from left to right; startX is the first valid pixel and endX the
		// next invalid one after it, where the loop stops.
		for (int x = 0; x < w; x++) {
			final int color = mColorWheel.getPixel(x, h / 2);
			final boolean isValid = isColorValid(color);
			if (startX == null) {
				if (isValid)
					startX = x;
			} else if (!isValid && startX != null) {
				endX = x;
				break;
			}
		}
		final float circleThickness;
		if (startX != null && endX != null) {
			circleThickness = endX - startX;
			mColorWheelWidth = (circleThickness / mDisplayMetrics.density) - 2 * (1 + mColorPaint.getStrokeWidth());
		} else {
			circleThickness = 0;
			mColorWheelWidth = 0;
		}

		// scan each degree of a color wheel, build color table
		final float centerX = w / 2.0f;
		final float centerY = h / 2.0f;
		final float midX = w / 2.0f;
		final float midY = h / 2.0f;
		// Degree 0 samples the top of the ring and degree 90 the left side, at a radius half the
		// ring thickness in from the bitmap edge.
		for (int i = 0; i < 360; i++) {
			final float x = centerX - (float) Math.sin(Math.toRadians(i)) * (midX - (circleThickness / 2));
			final float y = centerY - (float) Math.cos(Math.toRadians(i)) * (midY - (circleThickness / 2));

			final int color = mColorWheel.getPixel((int)x, (int)y);

			if (isColorValid(color))
				mPointsByColor.put(color, new PointF(x, y));
		}
	}

	/**
	 * Fetch current color as integer.
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * Selects the closest color on the wheel. Alpha channel is omitted.
	 */
	public void setColor(int color) {
		Map.Entry<Integer, PointF> bestPoint = null;
		Integer bestDiff = null;

		// Ranks entries by summed absolute RGB difference, and on a tie the entry met first in
		// HashMap order wins. Example: red 255,0,0 against 250,10,0 scores 5 + 10 + 0 = 15.
		for (Map.Entry<Integer, PointF> pair : mPointsByColor.entrySet()) {
			final int currDiff = getColorDistance(color, pair.getKey());
			if (bestPoint == null || currDiff < bestDiff) {
				bestPoint = pair;
				bestDiff = currDiff;
			}
		}

		// The requested colour is stored, not the table colour, because the table only supplies
		// the marker position. If the table is empty, nothing changes.
		if (bestPoint != null) {
			setColor(color, bestPoint.getValue().x, bestPoint.getValue().y);
		}
	}

	private int getColorDistance(int left, int right) {
		int dR = Math.abs(Color.red(left) - Color.red(right));
		int dG = Math.abs(Color.green(left) - Color.green(right));
		int dB = Math.abs(Color.blue(left) - Color.blue(right));
		return dR + dG + dB;
	}

	private void setColor(int color, float x, float y) {
		mColorX = x;
		mColorY = y;
		mColor = color;
		invalidate();
	}

	/**
	 * Set a OnColorChangedListener to get notified when the color selected by the user has changed.
	 */
	public void setOnColorChangedListener(OnColorChangedListener colorChangedListener) {
		mColorChangedListener = colorChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.translate(getCenterX(), getCenterY());

		// draw color wheel circle
		final float radius = getRadius();
		// The bitmap is stretched into a square whose side is 2 * radius, where radius is half the
		// shorter view side.
		canvas.drawBitmap(mColorWheel, null, new RectF(-radius, -radius, +radius, +radius), null);

		// draw circle with selected color
		if (mColor != Color.WHITE) {
			final float w = mColorWheel.getWidth();
			final float h = mColorWheel.getHeight();
			// Converts a bitmap coordinate to view space around the centre: with w = 600 and
			// radius 300, mColorX = 450 gives (150 / 600) * 600 = 150.
			final float wx = ((mColorX - 0.5f * w) / w) * 2 * radius;
			final float wy = ((mColorY - 0.5f * h) / h) * 2 * radius;
			// When the ring was measured, the marker radius is 60 * radius * density / w, for
			// example 60 * 300 * 2 / 600 = 60.
			canvas.drawCircle((int)wx, (int)wy, mColorWheelWidth == 0 ? getColorRadius() : (60 * radius * mDisplayMetrics.density) / w, mColorPaint);
		}
	}

	//
	// TOUCH SUPPORT
	//

	private int getWidthWithoutPadding() {
		return this.getWidth();
	}

	private int getHeightWithoutPadding() {
		return this.getHeight();
	}

	private boolean isLandscape() {
		return getWidthWithoutPadding() >= getHeightWithoutPadding();
	}

	private int getCenterX() {
		return getWidthWithoutPadding() / 2;
	}

	private int getCenterY() {
		return getHeightWithoutPadding() / 2;
	}

	private int getRadius() {
		return (isLandscape() ? getHeightWithoutPadding() : getWidthWithoutPadding()) / 2;
	}

	private int getColorRadius() {
		return getRadius() * 16 / 100;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final float radius = getRadius();
		final float cx = getCenterX();
		final float cy = getCenterY();
		final float x = event.getX() - cx;
		final float y = event.getY() - cy;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// get color for given coordinates
			int px = (int)(radius + x);
			int py = (int)(radius + y);
			int size = (int)(2 * radius);
			if (px >= 0 && px < size && py >= 0 && py < size) {
				final int cx2 = mColorWheel.getWidth();
				final int cy2 = mColorWheel.getHeight();
				// Scales square coordinates to bitmap pixels: with radius 150 and a 600 px bitmap,
				// px 150 maps to 150 * 599 / 299 = 300.
				final int color = mColorWheel.getPixel((px * (cx2 - 1)) / (size - 1), (py * (cy2 - 1)) / (size - 1));

				if (isColorValid(color)) {
					setColor(color);

					// listener
					final OnColorChangedListener listener = mColorChangedListener;
					if (listener != null)
						listener.colorChanged(color);
				}
			}
			break;
		}
		return true;
	}

	private boolean isColorValid(int color) {
		return color != Color.TRANSPARENT && color != Color.WHITE;
	}
}
