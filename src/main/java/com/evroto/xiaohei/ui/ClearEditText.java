package com.evroto.xiaohei.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.evroto.xiaohei.view.DeleteEditText;

/**
 * 带清除按钮的输入框，与view.DeleteEditText相同。
 */
public class ClearEditText extends DeleteEditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
