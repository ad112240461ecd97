/*
 * Clips the image drawing to a rounded rectangle or an oval, then strokes the same outline as a
 * border. The protected fields are read again on every draw, so subclasses may overwrite them
 * after this constructor.
 */
package com.evroto.xiaohei.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evroto.xiaohei.activity.R;

/**
 * 圆角(corner_radius)或椭圆(is_oval)的ImageView，可带边框(rd_border_width/rd_border_color)。
 */
public class RoundedImageView extends ImageView {

	protected float mCornerRadius, mBorderWidth;
	protected int mBorderColor;
	protected boolean mOval;
	private final Path mPath = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		mCornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
		mBorderWidth = a.getDimension(R.styleable.RoundedImageView_rd_border_width, 0);
		mBorderColor = a.getColor(R.styleable.RoundedImageView_rd_border_color, Color.BLACK);
		mOval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = mBorderWidth / 2;
		// The outline is inset by half the border width because a stroke is centered on its path;
		// a 4-pixel border then covers pixels 0 to 4 from each edge.
		RectF rect = new RectF(half, half, getWidth() - half, getHeight() - half);
		mPath.reset();
		if (mOval)
			mPath.addOval(rect, Path.Direction.CW);
		else
			mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		canvas.save();
		// save and restore limit the clip to the image, so the border drawn later is not cut off.
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorderWidth > 0) {
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			canvas.drawPath(mPath, mBorderPaint);
		}
	}
}
