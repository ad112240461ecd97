/*
 * Shows a grid of app launchers in which each of the nine layout cells, by position, opens the
 * activity at the same index of appClass. setAppClass must run before initLayout, which binds
 * click listeners only for indexes present in both arrays.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.activity.location.NearbyCustomerActivity;
import com.evroto.xiaohei.activity.reporter.ReportListActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowTabActivity;
import com.evroto.xiaohei.activity.worklog.WorkLogTabActivity;

import java.util.ArrayList;

/**
 * 应用列表
 * 
 * 
 */
public class ApplicationListActivity extends Activity {

	private ArrayList<Class<?>> appClass;
	private int[] layouts = { R.id.lo_app_01, R.id.lo_app_02, R.id.lo_app_03,
			R.id.lo_app_04, R.id.lo_app_05, R.id.lo_app_06, R.id.lo_app_07,
			R.id.lo_app_08, R.id.lo_app_09 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_application_list);
		
		setAppClass();

		initLayout();
	}

	/**
	 * Order matters: index i is bound to layouts[i], and index 1 is the one given the "online"
	 * extra.
	 */
	public void setAppClass() {
		appClass = new ArrayList<Class<?>>();
		appClass.add(0, WorkflowTabActivity.class);
		appClass.add(1, ContactActivity.class);
		appClass.add(2, ReminderActivity.class);//添加提醒界面
		appClass.add(3, MyClientActivity.class);
		appClass.add(4, NearbyCustomerActivity.class);
		appClass.add(5, WorkLogTabActivity.class);
		appClass.add(6, CheckinActivity.class);
		appClass.add(7, ReportListActivity.class);
	}

	private void initLayout() {

		// With nine layouts and eight classes the loop stops after eight, so lo_app_09 gets no
		// listener.
		for (int i = 0; i < layouts.length && i < appClass.size(); i++) {
			LinearLayout lo = (LinearLayout) findViewById(layouts[i]);
			final int position = i;
			lo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(ApplicationListActivity.this,
							appClass.get(position));
					if (position == 1) {
						it.putExtra("online", true);
					}
					startActivity(it);
				}
			});
		}
	}

	/**
	 * Back is neither consumed nor passed to super, so this Activity does not close itself. Menu
	 * is forwarded to getParent(), so the screen must be hosted inside a parent Activity, since
	 * getParent() is null otherwise.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return getParent().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
