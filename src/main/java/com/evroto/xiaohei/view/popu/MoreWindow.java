/*
 * A full-screen popup menu whose items animate up from below with staggered delays. init() must
 * run before showMoreWindow, since it inflates the layout that showing looks up. Every click,
 * including one on the background layout, dismisses the window.
 */
package com.evroto.xiaohei.view.popu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evroto.xiaohei.activity.R;

/**
 * 全屏弹出的"更多"菜单：菜单项从底部回弹着升起，点关闭、菜单项或空白处都收起。
 */
public class MoreWindow extends PopupWindow implements View.OnClickListener {

	private static final int[] ITEMS = { R.id.more_window_local1, R.id.more_window_local, R.id.more_window_online,
			R.id.more_window_delete, R.id.more_window_collect, R.id.more_window_auto, R.id.more_window_external };
	private Activity mContext;
	private ViewGroup mLayout;
	private Handler mHandler = new Handler();

	public MoreWindow(Activity context) {
		mContext = context;
	}

	public void init() {
		mLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.center_music_more_window, null);
		setContentView(mLayout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new ColorDrawable(0xeeffffff));
		setFocusable(true);
		setOutsideTouchable(true);
		mLayout.setOnClickListener(this);
		mLayout.findViewById(R.id.center_music_window_close).setOnClickListener(this);
		for (int id : ITEMS)
			mLayout.findViewById(id).setOnClickListener(this);
	}

	/** 在anchor所在窗口底部弹出，菜单区离底边bottomMargin像素 */
	public void showMoreWindow(View anchor, int bottomMargin) {
		// The menu area is taken to be the parent of the close button, and its bottom margin is
		// set before showing so the first layout uses it.
		View menu = (View) mLayout.findViewById(R.id.center_music_window_close).getParent();
		((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).bottomMargin = bottomMargin;
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		for (int i = 0; i < ITEMS.length; i++) {
			final View child = mLayout.findViewById(ITEMS[i]);
			// Items are hidden first so that none is seen in place before its own animation
			// starts; item i starts after i*50 ms, so the seventh starts at 300 ms.
			child.setVisibility(View.INVISIBLE);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					child.setVisibility(View.VISIBLE);
					// Each item slides up 600 pixels over 300 ms, and KickBackAnimator makes it
					// overshoot slightly before settling.
					ObjectAnimator anim = ObjectAnimator.ofFloat(child, "translationY", 600, 0);
					anim.setDuration(300);
					KickBackAnimator kick = new KickBackAnimator();
					kick.setDuration(150);
					anim.setEvaluator(kick);
					anim.start();
				}
			}, i * 50);
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
