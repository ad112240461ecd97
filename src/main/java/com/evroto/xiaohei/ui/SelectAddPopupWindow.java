/*
 * Shows a popup menu half the screen wide whose rows each start a different activity. The
 * constructor inflates the layout, binds every row with initLayout, and then configures the window
 * with initWindow. The popup is the click listener for all rows: onClick maps the clicked view id
 * to an activity class, and setIntent launches that activity and closes the popup.
 */
package com.evroto.xiaohei.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evroto.xiaohei.activity.AddClientActivity;
import com.evroto.xiaohei.activity.AddMissionActivity;
import com.evroto.xiaohei.activity.AddWorkLogActivity;
import com.evroto.xiaohei.activity.CheckinActivity;
import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TodoEditActivity;
import com.evroto.xiaohei.order.ui.AddOrderActivity;

public class SelectAddPopupWindow extends PopupWindow implements View.OnClickListener{

	private static final String TAG = "SelectAddPopupWindow.class";
	private Context context;
	private View mMenuView;
	/**
	 * All seven rows use this popup as their listener, so a new row needs binding here in
	 * initLayout and a case for its id in onClick.
	 */
	private LinearLayout lo_add_worklog, lo_add_task, lo_add_client, lo_client_follow_up, 
						lo_check_in, lo_add_order, lo_add_todo;

	

	/**
	 * mMenuView must already be inflated, and the constructor calls this right after inflation.
	 */
	public void initLayout() {
		lo_add_worklog = (LinearLayout) mMenuView.findViewById(R.id.lo_add_worklog);
		lo_add_task = (LinearLayout) mMenuView.findViewById(R.id.lo_add_task);
		lo_add_client = (LinearLayout) mMenuView.findViewById(R.id.lo_add_client);
		lo_client_follow_up = (LinearLayout) mMenuView.findViewById(R.id.lo_client_follow_up);
		lo_check_in = (LinearLayout) mMenuView.findViewById(R.id.lo_check_in);
		lo_add_order = (LinearLayout) mMenuView.findViewById(R.id.lo_add_order);
		lo_add_todo = (LinearLayout) mMenuView.findViewById(R.id.lo_add_todo);

		lo_add_worklog.setOnClickListener(this);
		lo_add_task.setOnClickListener(this);
		lo_add_client.setOnClickListener(this);
		lo_client_follow_up.setOnClickListener(this);
		lo_check_in.setOnClickListener(this);
		lo_add_order.setOnClickListener(this);
		lo_add_todo.setOnClickListener(this);
	}
	
	@SuppressWarnings("deprecation")
	public void initWindow() {
		// The cast holds because the constructor only accepts an Activity; e.g. a display 720
		// pixels wide gives a popup 360 pixels wide.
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
				// Only touches that no row handles reach this listener; a release above
				// pop_layout's top dismisses the popup, and returning true consumes the touch.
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

	@SuppressWarnings("deprecation")
	public SelectAddPopupWindow(Activity context,
			View.OnClickListener itemsOnClick) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// initLayout looks up rows in mMenuView, so it must come after inflation, and initWindow
		// then sets mMenuView as the window's content.
		mMenuView = inflater.inflate(R.layout.activity_home_popup_window_add, null);
		initLayout();
		initWindow();
	}

	
	@Override
	public void onClick(View view) {
		// An id with no case falls to default, which neither starts an activity nor dismisses the
		// popup.
		int id = view.getId();
		switch (id) {
			case R.id.lo_add_worklog:		// 添加日志页面
				setIntent(AddWorkLogActivity.class);
				break;
			case R.id.lo_add_task:			// 添加任务页面
				setIntent(AddMissionActivity.class);
				break;
			case R.id.lo_add_client:			// 添加客户页面
				setIntent(AddClientActivity.class);
				break;
			case R.id.lo_client_follow_up:		// 客户跟进页面
				setIntent(FollowUpClientActivity.class);
				break;
			case R.id.lo_check_in:				// 签到页面
				setIntent(CheckinActivity.class);
				break;
			case R.id.lo_add_order:				// 添加订单页面
				setIntent(AddOrderActivity.class);
				break;
			case R.id.lo_add_todo:
				setIntent(TodoEditActivity.class);
				break;
			default:
				break;
		}
			
	}
	
	private void setIntent(Class<?> cls) {
		// The activity is started from the popup's own Activity, and the popup is then dismissed,
		// so one tap opens one screen and closes the menu.
		Intent intent = new Intent(this.context, cls);
		context.startActivity(intent);
		SelectAddPopupWindow.this.dismiss();
	}

}
