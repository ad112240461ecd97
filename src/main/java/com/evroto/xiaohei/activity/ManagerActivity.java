/*
 * Shows the employee list, ordered by fullAlpha, and hands the tapped employee back to the caller.
 * The screen title is a fixed label unless the launching intent carries a non-blank "type" extra.
 * A tap writes the employee's name and id into that same intent and returns it with result code 10
 * before closing.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.data.ManagerAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ManagerActivity extends Activity{

	private ListView lvManager;
	private ManagerAdapter adapter;
	private List<EmployeesBean> mData;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager);
		String title = "负责人";
		intent = getIntent();
		String type = intent.getStringExtra("type");
		if(StringUtils.isNotBlank(type)){
			title = type;
		}
		new TiTleBar(this,title);
		
		mData = ContactActivity.getEmployees(this,"", "ORDER BY fullAlpha");
		lvManager = (ListView) findViewById(R.id.manager_list);
		adapter = new ManagerAdapter(this, mData);
		lvManager.setAdapter(adapter);
		lvManager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The launching intent is reused as the result, so any extras the caller sent,
				// such as "type", come back along with "manager" and "managerId".
				intent.putExtra("manager", mData.get(position).getName());
				intent.putExtra("managerId", mData.get(position).getId());
				setResult(10, intent);
				ManagerActivity.this.finish();
			}
		});
	}
	

}
