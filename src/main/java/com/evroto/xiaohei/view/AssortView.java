/*
 * Draws an evenly spaced vertical column of labels and maps each touch to a label by its height.
 * Down and move report a label only when the touched index changes, highlighting it in red. Any
 * other action clears the highlight and reports the release.
 */
package com.evroto.xiaohei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排的字母索引条：按下或滑过某个字母时回调该字母和它的下标，抬起时回调onTouchAssortUP。
 */
public class AssortView extends View {

	private String[] mData = new String[0];
	private OnTouchAssortListener mListener;
	private int mSelectIndex = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(String[] data) {
		mData = data;
		invalidate();
	}

	public void setOnTouchAssortListener(OnTouchAssortListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData.length == 0)
			return;
		// Each label gets an equal slice of the height; the text size is 80% of the smaller of the
		// slice height and the view width.
		float itemHeight = (float) getHeight() / mData.length;
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < mData.length; i++) {
			mPaint.setColor(i == mSelectIndex ? Color.RED : Color.DKGRAY);
			// The baseline sits at 80% of each slice, leaving room below for descenders.
			canvas.drawText(mData[i], getWidth() / 2f, itemHeight * (i + 0.8f), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData.length == 0)
			return false;
		// For example, y=100 on a 540-pixel view with 27 labels gives index 5; touches above or
		// below the view are clamped to the first or last label.
		int index = (int) (event.getY() / getHeight() * mData.length);
		index = Math.max(0, Math.min(mData.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != mSelectIndex) {
				mSelectIndex = index;
				invalidate();
				if (mListener != null)
					mListener.onTouchAssortListener(mData[index], index);
			}
			break;
		default:
			// Any action other than down and move, including cancel, ends the selection.
			mSelectIndex = -1;
			invalidate();
			if (mListener != null)
				mListener.onTouchAssortUP();
			break;
		}
		return true;
	}

	public interface OnTouchAssortListener {
		public void onTouchAssortListener(String str, int index);

		public void onTouchAssortUP();
	}
}
