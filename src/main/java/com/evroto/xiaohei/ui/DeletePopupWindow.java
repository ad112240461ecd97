/*
 * Wraps an inflated delete layout in a popup with a caller-given height, and the caller's click
 * listener runs when the delete row is tapped. The constructor inflates the layout, configures the
 * window through initWindow and then attaches the listener.
 */
package com.evroto.xiaohei.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evroto.xiaohei.activity.R;

public class DeletePopupWindow extends PopupWindow {

	private Context context;
	private View mMenuView;
	/**
	 * Height passed to setHeight; it is stored before initWindow runs because initWindow reads it.
	 */
	private int popupHeight;

	@SuppressWarnings("deprecation")
	public DeletePopupWindow(Activity context, View.OnClickListener itemsOnClick,int mHeight) {
		super(context);
		this.context = context;
		this.popupHeight = mHeight;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.delete_popup_window, null);
		LinearLayout lo_delete = (LinearLayout)mMenuView.findViewById(R.id.lo_delete);
		initWindow();
		lo_delete.setOnClickListener(itemsOnClick);
	}

	@SuppressWarnings("deprecation")
	public void initWindow() {
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置宽
		setHeight(popupHeight);// 高度 选择一个合适高度
		setFocusable(true);
		setAnimationStyle(R.style.mystyle);
		setOutsideTouchable(true);// 点击外部可以消失
		ColorDrawable dw = new ColorDrawable(0x00000000);// 实例化一个ColorDrawable颜色为透明 
		setBackgroundDrawable(dw);// 这样背景才会消失
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A release above the top of pop_layout counts as a tap outside the content: with
				// that top at 200, releasing at y 150 dismisses and at y 250 does not. Returning
				// true consumes every touch that reaches the root view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				return true;
			}
		});
	
	}

	

}
