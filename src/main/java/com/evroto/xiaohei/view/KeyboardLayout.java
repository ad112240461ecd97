/*
 * Reports to a listener whether the keyboard was shown or hidden, by comparing the old and new
 * heights when the layout is resized.
 */
package com.evroto.xiaohei.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 根布局，靠高度变化(adjustResize)判断软键盘弹出(-3)或收起(-2)。
 */
public class KeyboardLayout extends RelativeLayout {

	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;

	private onKybdsChangeListener mListener;

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Calls are skipped on the first layout (oldh 0), when the width changes, and when the
		// height is unchanged; a shrink means the keyboard appeared.
		if (mListener == null || oldh == 0 || w != oldw || h == oldh)
			return;
		mListener.onKeyBoardStateChange(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
	}

	public interface onKybdsChangeListener {
		public void onKeyBoardStateChange(int state);
	}
}
