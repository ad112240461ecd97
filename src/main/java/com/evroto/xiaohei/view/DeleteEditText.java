/*
 * Shows a clear icon as the right compound drawable only while the field is focused and non-empty,
 * rechecking on every focus and text change. Releasing a touch over the icon clears the text.
 */
package com.evroto.xiaohei.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evroto.xiaohei.activity.R;

/**
 * 带删除按钮的输入框：有文字且获得焦点时右边显示删除图标，点它清空文字。
 */
public class DeleteEditText extends EditText {

	private Drawable mDeleteIcon;

	public DeleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A right drawable set in the layout is used as the icon, and otherwise the default
		// resource is loaded. setBounds is needed because setCompoundDrawables does not size
		// drawables itself.
		mDeleteIcon = getCompoundDrawables()[2];
		if (mDeleteIcon == null)
			mDeleteIcon = getResources().getDrawable(R.drawable.search_clear_normal);
		mDeleteIcon.setBounds(0, 0, mDeleteIcon.getIntrinsicWidth(), mDeleteIcon.getIntrinsicHeight());
		updateIcon();
	}

	private void updateIcon() {
		Drawable[] d = getCompoundDrawables();
		// The other three compound drawables are passed back unchanged, so only the right slot is
		// toggled.
		setCompoundDrawables(d[0], d[1], isFocused() && length() > 0 ? mDeleteIcon : null, d[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area spans the icon and its drawable padding, from the total right padding to
		// the plain right padding, measured from the right edge.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (mDeleteIcon != null) // 构造中设置初始文字时图标还没准备好
			updateIcon();
	}
}
