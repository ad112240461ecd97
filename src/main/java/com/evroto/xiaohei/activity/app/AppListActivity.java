/*
 * Shows a grid of twelve app tiles, each an icon and a label, and starts a different activity when
 * a tile is tapped. onCreate hides the window title, sets the layout and title bar, fills
 * appClass, then attaches GridAdapter to the grid. The arrays drables and strs and the list
 * appClass run in parallel: entry i of each describes the same tile. Adding or moving a tile
 * therefore means changing all three at the same index.
 */
package com.evroto.xiaohei.activity.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.CheckinActivity;
import com.evroto.xiaohei.activity.ContactActivity;
import com.evroto.xiaohei.activity.MyTaskListActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.ReminderActivity;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.knowledge.DirActivity;
import com.evroto.xiaohei.activity.location.NearbyCustomerActivity;
import com.evroto.xiaohei.activity.reporter.ReportListActivity;
import com.evroto.xiaohei.activity.worklog.WorkLogTabActivity;
import com.evroto.xiaohei.chance.ChanceListActivity;
import com.evroto.xiaohei.client.ClientListActivity;
import com.evroto.xiaohei.flow.FlowHomeActivity;
import com.evroto.xiaohei.leads.LeadsListActivity;

import java.util.ArrayList;

public class AppListActivity extends Activity implements OnClickListener {
	private static final String TAG = "AddActivity";

	private GridView mGridView;
	private Dialog dialog;

	private AppListActivity mContext;
	/**
	 * Icon resource for each tile. Its length sets the grid's item count, so strs and appClass
	 * need at least this many entries or getView and dealOnClick go out of bounds.
	 */
	private int[] drables = { R.drawable.add3, R.drawable.add2,
			R.drawable.add10, R.drawable.add11, R.drawable.add6,
			R.drawable.add12, R.drawable.add1 , R.drawable.add13, R.drawable.add14, 
			R.drawable.add5, R.drawable.add11	, R.drawable.add11 };
	/**
	 * Tile labels, indexed by the same grid position as drables.
	 */
	private String[] strs = { "签到记录", "我的任务", "备忘", "附近客户", "审批","客户列表",
			 "我的日志","报表","知识中心","通讯录","销售机会","销售线索" };
	private ArrayList<Class<?>> appClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除 title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_gv);
		new TiTleBar(this, "应用").showLeftBtn(View.INVISIBLE);
		mContext=this;
		// Builds the position-to-activity list before the adapter is attached, so every tile the
		// grid shows has a target ready.
		setAppClass();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		mGridView = (GridView) findViewById(R.id.add_view_gv);
		GridAdapter adapter = new GridAdapter();
		mGridView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Looks up the tile's activity by grid position in appClass. Only tile 1 also gets the boolean
	 * extra "online" set to true; for example, tapping the second tile starts MyTaskListActivity
	 * with online=true.
	 */
	private void dealOnClick(int position) {
		Intent it = new Intent(this, appClass.get(position));
		if (position == 1)
			it.putExtra("online", true);
		startActivity(it);
	}

	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return drables.length;
		}

		@Override
		public Object getItem(int item) {
			return drables[item];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new tile view on every call and ignores convertView. It binds the icon and
		 * label for this position and attaches a click listener that captures the position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View convertView1 = LayoutInflater.from(mContext).inflate(
					R.layout.add_gv_item, null);
			ImageView mImageView = (ImageView) convertView1
					.findViewById(R.id.image_item);
			TextView mTextView = (TextView) convertView1
					.findViewById(R.id.text_item);
			mImageView.setBackground(mContext.getResources().getDrawable(
					drables[position]));
			mTextView.setText(strs[position]);

			convertView1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(position);
				}
			});
			return convertView1;
		}
	}
	
	/**
	 * Index i here must match drables[i] and strs[i]; these are the twelve targets in grid order.
	 */
	public void setAppClass(){
		appClass=new ArrayList<Class<?>>();
		appClass.add(0, CheckinActivity.class);
		appClass.add(1, MyTaskListActivity.class);
		appClass.add(2, ReminderActivity.class);
		appClass.add(3, NearbyCustomerActivity.class);  
		appClass.add(4, FlowHomeActivity.class);   
		appClass.add(5, ClientListActivity.class);    
		appClass.add(6, WorkLogTabActivity.class); 
		appClass.add(7, ReportListActivity.class);
		appClass.add(8, DirActivity.class);      
		appClass.add(9, ContactActivity.class); 
		appClass.add(10, ChanceListActivity.class);
		appClass.add(11, LeadsListActivity.class);
	}
}
