/*
 * An evaluator for animated float values that passes the end value and then settles back onto it.
 */
package com.evroto.xiaohei.view.popu;

import android.animation.TypeEvaluator;

/**
 * 回弹估值器(back ease-out)：先冲过终点一点再退回。
 */
public class KickBackAnimator implements TypeEvaluator<Float> {

	private final float s = 1.70158f; // 回弹幅度
	private float mDuration = 0f; // 毫秒，只保存

	public void setDuration(float duration) {
		mDuration = duration;
	}

	@Override
	public Float evaluate(float fraction, Float startValue, Float endValue) {
		float t = fraction - 1; // 经过时间/总时长 - 1，时长本身约掉
		float c = endValue - startValue;
		// With start 600 and end 0, fraction 0.8 gives about -28, past the end, and fraction 1
		// gives exactly 0.
		return c * (t * t * ((s + 1) * t + s) + 1) + startValue;
	}
}
