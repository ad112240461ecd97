package com.evroto.xiaohei.ui;

import java.util.HashMap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

/**
 * 联系人列表右侧的字母条：按下或滑到某个字母，列表跳到该字母的第一行，并在fast_position中放大显示这个字母。
 */
public class QuickAlphabeticBar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private TextView mDialogText;
	private ListView mList;
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private int mHight;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.DKGRAY);
	}

	public void init(Activity ctx) {
		mDialogText = (TextView) ctx.findViewById(R.id.fast_position);
		if (mDialogText != null)
			mDialogText.setVisibility(View.INVISIBLE);
	}

	public void setListView(ListView list) {
		mList = list;
	}

	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	public void setmHight(int hight) {
		mHight = hight;
	}

	public int getmHight() {
		return mHight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++)
			canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 0.8f), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = mHight > 0 ? mHight : getHeight();
		int idx = (int) (event.getY() / height * LETTERS.length);
		idx = Math.max(0, Math.min(LETTERS.length - 1, idx));
		String letter = LETTERS[idx];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (mDialogText != null) {
				mDialogText.setText(letter);
				mDialogText.setVisibility(View.VISIBLE);
			}
			Integer pos = alphaIndexer.get(letter);
			if (mList != null && pos != null)
				mList.setSelection(pos + mList.getHeaderViewsCount());
			break;
		default:
			if (mDialogText != null)
				mDialogText.setVisibility(View.INVISIBLE);
			break;
		}
		return true;
	}
}
