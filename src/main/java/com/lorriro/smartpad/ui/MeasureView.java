/*
 * Draws a needle bitmap rotated over the view's own image, acting as a dial gauge. setValue maps a
 * value logarithmically to a whole angle from 0 to 180 degrees. It then animates from the angle
 * currently drawn to the new one. Each animation frame stores the drawn angle in mActualDegree and
 * asks for a redraw, and onDraw rotates the needle about a pivot. onMeasure builds the scaled
 * needle that onDraw draws, so a measure pass has to come before the first draw.
 */
package com.lorriro.smartpad.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lorriro.smartpad.R;

@SuppressLint("AppCompatCustomView")
public class MeasureView extends ImageView implements ValueAnimator.AnimatorUpdateListener {

    private static final String TAG = MeasureView.class.getSimpleName();

    private static final double MAX_DEGREE = 180.d;
    /**
     * Log scale top: a value of 5000 gives log10 ≈ 3.699, which maps to the full 180 degrees.
     */
    private static final float MAX_VALUE = (float) Math.log10(5000d);
    /**
     * Milliseconds of animation per degree of travel, so a longer swing takes longer.
     */
    private static final long TIME_FOR_DEGREE = 25;

    private float mPostionOfPivotY;

    private Bitmap mNeedleBitmap;
    private Bitmap mBackgroundBitmap;
    private Bitmap mNeedle;

    private ValueAnimator mAnimation;

    /**
     * Target angle from the last setValue, kept in the clamped range 0..180.
     */
    private int mDegree = 0;
    /**
     * Angle the needle is drawn at now, moved toward mDegree by the animator.
     */
    private int mActualDegree = 0;

    public MeasureView(Context context) {
        super(context);
    }

    public MeasureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet atr) {
        final TypedArray ta = getContext().obtainStyledAttributes(atr, new int[]{android.R.attr.src});
        mNeedleBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.wattmeter_needle);
        // The background is the android:src image, and it is used only for its pixel size when
        // scaling the needle.
        mBackgroundBitmap = BitmapFactory.decodeResource(getContext().getResources(), ta.getResourceId(0, -1));

        Log.d(TAG, "init() called with: atr = [ " + mBackgroundBitmap.getWidth());

        ta.recycle();
    }

    public synchronized void setValue(float value) {
        // Example: value 50 gives log10 ≈ 1.699, and 180 * 1.699 / 3.699 ≈ 82.7, which truncates
        // to 82 degrees.
        int degree = (int) (MAX_DEGREE * Math.log10(value) / MAX_VALUE);

        // Values below 1 give a negative log. 0 gives -Infinity, which casts to Integer.MIN_VALUE,
        // and a negative value gives NaN, which casts to 0, so all end at 0 here.
        if(degree < 0)
            degree = 0;

        if(degree > 180)
            degree = 180;

        if(degree != mDegree){
            mDegree = degree;

            // Stops the running animator so only one drives mActualDegree, and the new one starts
            // from wherever the needle stopped.
            if(mAnimation != null){
                mAnimation.removeAllListeners();
                mAnimation.cancel();
                mAnimation = null;
            }

            updateAnimation();
        }
    }

    private void updateAnimation() {
        mAnimation = ValueAnimator.ofInt(mActualDegree, mDegree);
        // Example: going from 0 to 90 degrees lasts 90 * 25 = 2250 ms.
        mAnimation.setDuration(Math.abs(mDegree - mActualDegree) * TIME_FOR_DEGREE);
        mAnimation.addUpdateListener(this);
        mAnimation.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final float proportionsWidth = (float) getMeasuredWidth() / mBackgroundBitmap.getWidth();
        final float proportionsHeight = (float) getMeasuredHeight() / mBackgroundBitmap.getHeight();
        // Both needle dimensions use the width ratio, so the needle keeps its aspect ratio.
        mNeedle = Bitmap.createScaledBitmap(mNeedleBitmap, (int) (mNeedleBitmap.getWidth() * proportionsWidth),
                (int) (mNeedleBitmap.getHeight() * proportionsWidth), true);

        // Vertical offset of the needle's pivot below the view centre, a fixed fraction of the
        // scaled background height.
        mPostionOfPivotY = 0.38f * mBackgroundBitmap.getHeight() * proportionsHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Matrix matrix = getRotationMatrix(canvas);
        canvas.drawBitmap(mNeedle, matrix, null);
    }

    @NonNull
    private Matrix getRotationMatrix(Canvas canvas) {
        // The pivot inside the needle is moved to the origin, rotated, then moved to the centre
        // plus the offset. Each post call applies after the previous one, so this order is what
        // makes the needle turn about that point.
        float pivotX = 0.9f * mNeedle.getWidth();
        float pivotY = 0.5f * mNeedle.getHeight();
        float pivotXPosition = 0.5f * canvas.getWidth();
        float pivotYPosition = 0.5f * canvas.getHeight() + mPostionOfPivotY;

        final Matrix matrix = new Matrix();
        matrix.postTranslate(-pivotX, -pivotY);
        matrix.postRotate(mActualDegree);
        matrix.postTranslate(pivotXPosition, pivotYPosition);
        return matrix;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int anim = (Integer)animation.getAnimatedValue();

        // Redraws only when the whole-degree value actually changes, which skips repeated frames.
        if(mActualDegree != anim){
            mActualDegree = anim;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

}
