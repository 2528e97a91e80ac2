/*
 * Draws a day of motion readings as two stacked bands, one slot per item, with optional row icons
 * on the left and hour ticks and labels below. The setters only store their input and schedule a
 * redraw; onDraw recomputes the whole layout from the view's size and padding on each pass.
 * getSlot maps a slot position to a time of day from the items' own start times, so the labels
 * follow the history rather than always starting at midnight.
 */
package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.MotionHistory;
import com.lorriro.smartpad.devices.smartplug.MotionHistoryItem;

/**
 * Day timeline of a motion history: two rows over the 144 ten-minute slots, the upper one filled
 * where motion was detected, the lower one where it was not. The motion and no-motion bitmaps,
 * when set, mark the rows on the left. Hour labels run under the rows.
 */
public class MotionHistoryView extends View {

    private static final float LABEL_TEXT_SIZE_SP = 12;
    private static final float SEPARATION_DP = 4;
    private static final float LINE_THICKNESS_DP = 1;
    private static final int SLOTS_PER_HOUR = 6;
    private static final int MINUTES_PER_SLOT = 10;
    /**
     * Hours between labels; the first one that leaves room for the label text is used.
     */
    private static final int[] LABEL_HOUR_STEPS = {1, 2, 3, 4, 6, 12};

    private MotionHistory mMotionHistory;
    private Bitmap mMotionBitmap;
    private Bitmap mNoMotionBitmap;

    private final Paint mMotionPaint;
    private final Paint mNoMotionPaint;
    private final Paint mGridPaint;
    private final Paint mLabelPaint;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float mSeparation;
    private final float mLabelHeight;
    /**
     * Width of a five-character label; half of it stays free at each end so that labels centered
     * on the first and last ticks fit inside the view.
     */
    private final float mMaxLabelWidth;
    /**
     * Shared by onDraw and drawRowBitmap, so drawing allocates no rectangles.
     */
    private final RectF mRect = new RectF();

    public MotionHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSeparation = dpToPx(SEPARATION_DP);

        mMotionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMotionPaint.setColor(getResources().getColor(R.color.active));
        mMotionPaint.setStyle(Paint.Style.FILL);

        mNoMotionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNoMotionPaint.setColor(Color.LTGRAY);
        mNoMotionPaint.setStyle(Paint.Style.FILL);

        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(dpToPx(LINE_THICKNESS_DP));

        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setColor(Color.GRAY);
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelHeight = mLabelPaint.getFontSpacing();
        mMaxLabelWidth = mLabelPaint.measureText("00:00");
    }

    /**
     * Null clears the timeline.
     */
    public void setMotionHistory(MotionHistory motionHistory) {
        mMotionHistory = motionHistory;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setMotionBitmap(int motionBitmapRes) {
        mMotionBitmap = BitmapFactory.decodeResource(getResources(), motionBitmapRes);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setNoMotionBitmap(int noMotionBitmapRes) {
        mNoMotionBitmap = BitmapFactory.decodeResource(getResources(), noMotionBitmapRes);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float top = getPaddingTop();
        // The rows end above a separation gap and the label band, so the labels never overlap the
        // fills.
        final float bottom = getHeight() - getPaddingBottom() - mLabelHeight - mSeparation;
        // Both rows share the remaining height, with one gap between them: 100 px left and a 10 px
        // gap give 45 px rows.
        final float rowHeight = (bottom - top - mSeparation) / 2;
        final boolean hasBitmaps = mMotionBitmap != null || mNoMotionBitmap != null;
        // With any icon set, the rows start one square icon cell (rowHeight) plus a gap past the
        // padding, unless half a label is wider than that.
        final float left = getPaddingLeft() + Math.max(mMaxLabelWidth / 2, hasBitmaps ? rowHeight + mSeparation : 0);
        final float right = getWidth() - getPaddingRight() - mMaxLabelWidth / 2;
        // A view too small for this draws nothing.
        if (rowHeight <= 0 || right <= left) {
            return;
        }

        final float motionRowTop = top;
        final float noMotionRowTop = top + rowHeight + mSeparation;

        // row icons
        drawRowBitmap(canvas, mMotionBitmap, left - mSeparation - rowHeight, motionRowTop, rowHeight);
        drawRowBitmap(canvas, mNoMotionBitmap, left - mSeparation - rowHeight, noMotionRowTop, rowHeight);

        // slots
        final int slotCount = MotionHistory.MAX_ITEMS;
        // The width follows MotionHistory.MAX_ITEMS, not the item count, so a short history fills
        // only the left part of the rows.
        final float slotWidth = (right - left) / slotCount;
        if (mMotionHistory != null) {
            final MotionHistoryItem[] items = mMotionHistory.getItems();
            for (int n = 0; n < items.length; n++) {
                final boolean detected = items[n].getDetected();
                final float rowTop = detected ? motionRowTop : noMotionRowTop;
                // Item n fills slot n from the left, in the upper row when detected and in the
                // lower row otherwise.
                mRect.set(left + n * slotWidth, rowTop, left + (n + 1) * slotWidth, rowTop + rowHeight);
                canvas.drawRect(mRect, detected ? mMotionPaint : mNoMotionPaint);
            }
        }

        // row frames
        mRect.set(left, motionRowTop, right, motionRowTop + rowHeight);
        canvas.drawRect(mRect, mGridPaint);
        mRect.set(left, noMotionRowTop, right, noMotionRowTop + rowHeight);
        canvas.drawRect(mRect, mGridPaint);

        // hour ticks and labels, every labelHours full hours of the slots shown
        int labelHours = LABEL_HOUR_STEPS[LABEL_HOUR_STEPS.length - 1];
        for (int hours : LABEL_HOUR_STEPS) {
            // Picks the smallest step whose spacing fits a label plus a gap. With 2 px slots an
            // hour spans 12 px, so for a 38 px need the 1, 2 and 3 h steps fail and 4 h (48 px) is
            // taken.
            if (hours * SLOTS_PER_HOUR * slotWidth >= mMaxLabelWidth + mSeparation) {
                labelHours = hours;
                break;
            }
        }
        // Places the text so that its descent ends at the bottom of the label band, just above the
        // bottom padding.
        final float labelBaseline = bottom + mSeparation + mLabelHeight - mLabelPaint.descent();
        for (int n = 0; n <= slotCount; n++) {
            final int slot = getSlot(n);
            // The modulo wraps the end-of-day position, so slot 144 reads as 00:00.
            final int hour = slot / SLOTS_PER_HOUR % 24;
            if (slot % SLOTS_PER_HOUR == 0 && hour % labelHours == 0) {
                final float x = left + n * slotWidth;
                canvas.drawLine(x, top, x, bottom + mSeparation, mGridPaint);
                canvas.drawText(String.format("%02d:00", hour),
                        x, labelBaseline, mLabelPaint);
            }
        }
    }

    /**
     * Slot of the day (0 for 00:00, 6 for 01:00 ...) at which position n of the timeline starts.
     * Without a history the timeline runs from 00:00.
     */
    private int getSlot(int n) {
        if (mMotionHistory == null) {
            // Without items, position 144 wraps to slot 0, so the right edge is labelled 00:00
            // like the left one.
            return n % MotionHistory.MAX_ITEMS;
        }
        final MotionHistoryItem[] items = mMotionHistory.getItems();
        if (n < items.length) {
            // An item starting at 13:25 gives 13 * 6 + 25 / 10 = 80, its ten-minute slot of the
            // day.
            return items[n].getFrom().getHour() * SLOTS_PER_HOUR + items[n].getFrom().getMinute() / MINUTES_PER_SLOT;
        }
        // Positions past the items take the last item's end time.
        return items[items.length - 1].getTo().getHour() * SLOTS_PER_HOUR
                + items[items.length - 1].getTo().getMinute() / MINUTES_PER_SLOT;
    }

    private void drawRowBitmap(Canvas canvas, Bitmap bitmap, float left, float top, float size) {
        if (bitmap != null) {
            // Scaled to fit the row height, keeping its proportions.
            final float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
            final float width = bitmap.getWidth() * scale;
            final float height = bitmap.getHeight() * scale;
            mRect.set(left + (size - width) / 2, top + (size - height) / 2,
                    left + (size + width) / 2, top + (size + height) / 2);
            canvas.drawBitmap(bitmap, null, mRect, mBitmapPaint);
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
