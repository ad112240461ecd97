/*
 * Shows a popup half the screen wide with forward and reply email rows, both routed to one
 * caller-supplied listener that tells them apart by view id. initWindow sizes and styles the
 * window from the activity's display. A touch listener on the root view dismisses the popup on a
 * release above the content.
 */
package com.evroto.xiaohei.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evroto.xiaohei.activity.R;

public class EmailPopupWindow extends PopupWindow {

	private Context context;
	private View mMenuView;

	@SuppressWarnings("deprecation")
	public EmailPopupWindow(Activity context,
			View.OnClickListener itemsOnClick) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.email_popup_window, null);

		LinearLayout lo_forward_email = (LinearLayout) mMenuView
				.findViewById(R.id.lo_forward_email);
		LinearLayout lo_reply_email = (LinearLayout) mMenuView
				.findViewById(R.id.lo_reply_email);
		
		initWindow();
		lo_forward_email.setOnClickListener(itemsOnClick);
		lo_reply_email.setOnClickListener(itemsOnClick);
	}
	
	@SuppressWarnings("deprecation")
	public void initWindow() {
		// The cast holds because the constructor only accepts an Activity. The width is half the
		// display width, e.g. 540 pixels on a display 1080 pixels wide.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();  
		int w = display.getWidth();
		setContentView(mMenuView);
		setWidth(w / 2);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);// 让popupwindow获取焦点
		setAnimationStyle(R.style.mystyle);// 设置动画
		ColorDrawable dw = new ColorDrawable(0x00000000);// 实例化一个ColorDrawable颜色为透明 
		setBackgroundDrawable(dw);// 这样背景才会消失
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing at a y above pop_layout's top dismisses the popup, and every touch
				// reaching the root is consumed.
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
