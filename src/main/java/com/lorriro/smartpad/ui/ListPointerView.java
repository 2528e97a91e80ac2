package com.lorriro.smartpad.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lorriro.smartpad.R;

/**
 * Draws a filled pointer joining the first view's row to the second view, and sets both views'
 * backgrounds.
 */
public class ListPointerView extends View {

	private int mViewId;
	private View mFirstView;
	private View mSecondView;
	private boolean mIsDrag;
	private Paint mPaint;
	private Path path;

	public ListPointerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setColor(context.getResources().getColor(R.color.active));
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);  // set the join to round
		mPaint.setStrokeCap(Paint.Cap.ROUND);  // set the paint cap to round too
		mPaint.setPathEffect(new CornerPathEffect(10) );   // set the path effect when they join.
		path  = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, mPaint);
	}

	public void setFirstView(View mFirstView) {

		// Only the replaced view's background is reset; the new one gets its active background in
		// initDrawElements.
		if(this.mFirstView != mFirstView) {
			if(this.mFirstView != null)
				this.mFirstView.setBackgroundResource(R.drawable.box_background);

			this.mFirstView = mFirstView;
		}

		initDrawElements();
		postInvalidate();
	}

	private void initDrawElements(){
		// Rebuilt each time; the path stays empty while dragging or when either view is missing,
		// so nothing is drawn.
		path = new Path();
		if(mIsDrag && mSecondView != null) {
			mSecondView.setBackgroundResource(R.drawable.box_background_control_active_round);
		}
		else  if(mSecondView == null || mFirstView == null) {
			//Do nothing
		}
		else {
			mSecondView.setBackgroundResource(
					R.drawable.box_background_control_active);


			mFirstView.setBackgroundResource(R.drawable.box_background_active);

			path.setFillType(Path.FillType.EVEN_ODD);

			// Width 40, top 100, bottom 180, radius 8: (0,108) to (20,100), up to (20,0), across
			// to (48,0), down to (48,h), back to (20,h), (20,180), (0,172).
			int sizeRad = getResources().getDimensionPixelSize(R.dimen.round_rect_radius);
			//Start point
			path.moveTo(0, mFirstView.getTop() + sizeRad);
			//The core point of View
			path.lineTo(getWidth() * 0.5f, mFirstView.getTop());
			//(point minus first view bound in top
			path.lineTo(getWidth() * 0.5f, 0);
			//point minus second view bound in top
			path.lineTo(getWidth() * 1.2f, 0);
			//point minus second view bound in bottom
			path.lineTo(getWidth() * 1.2f, getHeight());
			//point minus second view bound in bottom
			path.lineTo(getWidth() * 0.5f, getHeight());
			//point minus first view bound in bottom
			path.lineTo(getWidth() * 0.5f, mFirstView.getBottom());
			//second core point of view
			path.lineTo(0, mFirstView.getBottom() - sizeRad);
			//Finish point
			path.lineTo(0, mFirstView.getTop() + sizeRad);
			path.close();

		}
	}


	public void setSecondView(View mSecondView) {
		if(this.mSecondView != mSecondView) {
			if(this.mSecondView != null)
				this.mSecondView.setBackgroundResource(R.drawable.box_background);

			this.mSecondView = mSecondView;
			initDrawElements();
		}

		postInvalidate();
	}

	public void setViewId(int id){
		this.mViewId = id;
	}

	public int getViewId(){
		return mViewId;
	}

	public boolean isDrag() {
		return mIsDrag;
	}

	/**
	 * Only a change rebuilds; dragging gives the second view the round active background and draws
	 * no path.
	 */
	public void setIsDrag(boolean mIsDrag) {
		if(this.mIsDrag != mIsDrag) {
			this.mIsDrag = mIsDrag;
			initDrawElements();
			postInvalidate();
		}

	}

}
