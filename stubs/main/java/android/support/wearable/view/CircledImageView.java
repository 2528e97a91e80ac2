/*
 * Stand-in for android.support.wearable.view.CircledImageView of the Wear support library (not
 * served by any package repository). Written from the project's callers, which take its first child
 * as an ImageView (OnlyEdgeColorListItem): so here it is a FrameLayout that holds its own ImageView
 * as child 0, centred, and draws a filled circle with a border behind it. The image comes from
 * setImageResource or, in a layout, from android:src.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CircledImageView extends FrameLayout {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final float BORDER_WIDTH_DP = 2f;

    private final ImageView mImageView;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Radius of the circle; below zero the circle fills the view. */
    private float mCircleRadius = -1f;

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(0);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_WIDTH_DP,
                getResources().getDisplayMetrics()));
        mBorderPaint.setColor(0);

        mImageView = new ImageView(context);
        int imageResource = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", 0);
        if (imageResource != 0) {
            mImageView.setImageResource(imageResource);
        }
        addView(mImageView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public void setCircleBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
        invalidate();
    }

    public void setImageResource(int resId) {
        mImageView.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = mCircleRadius >= 0
                ? mCircleRadius
                : Math.min(getWidth(), getHeight()) / 2f - mBorderPaint.getStrokeWidth() / 2f;
        canvas.drawCircle(centerX, centerY, radius, mCirclePaint);
        canvas.drawCircle(centerX, centerY, radius, mBorderPaint);
    }
}
