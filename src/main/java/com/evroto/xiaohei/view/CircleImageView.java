/*
 * Reuses RoundedImageView's clipping and border drawing, but reads the border width and color from
 * its own attribute set and always draws an oval, so any corner radius is ignored.
 */
package com.evroto.xiaohei.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.evroto.xiaohei.activity.R;

/**
 * 圆形头像，边框由border_width/border_color给出。
 */
public class CircleImageView extends RoundedImageView {

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimension(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
		mOval = true;
	}
}
