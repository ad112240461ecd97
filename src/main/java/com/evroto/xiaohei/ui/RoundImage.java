package com.evroto.xiaohei.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.evroto.xiaohei.view.RoundedImageView;

/**
 * 圆形头像(标题栏、聊天气泡)。
 */
public class RoundImage extends RoundedImageView {

	public RoundImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOval = true;
	}
}
