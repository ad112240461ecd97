/*
 * Presents a bottom-aligned dialog holding a grid of shortcut icons, each of which starts a
 * creation screen for one kind of record. onCreate builds and shows the dialog through initView,
 * then fills appClass. A tapped cell looks up its target class in appClass by position and starts
 * it with the extra "new" set to true. Dismissing the dialog broadcasts AppConstant.ACTION_NAME,
 * and onResume shows the dialog again if it has been dismissed.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.AppConstant;
import com.evroto.xiaohei.activity.calendar.AddCalendarActivity;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.flow.FlowHomeActivity;
import com.evroto.xiaohei.order.ui.AddOrderActivity;
import com.evroto.xiaohei.view.popu.MoreWindow;

import java.util.ArrayList;

public class AddActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AddActivity";
	private ImageView image;
	private GridView mGridView;
	private AddActivity mContext;
	private Dialog dialog;
	private MoreWindow mMoreWindow;
	private ArrayList<Class<?>> appClass;

	/**
	 * drawables, labels and appClass are parallel by position and must keep the same 12 entries in the
	 * same order, or getView or dealOnClick goes out of range.
	 */
	private int[] drawables = { R.drawable.add1, R.drawable.add1,
			R.drawable.add1, R.drawable.add3, R.drawable.add2, R.drawable.add4,
			R.drawable.add5, R.drawable.add6, R.drawable.add7, R.drawable.add8,
			R.drawable.add9, R.drawable.add10, };

	/**
	 * Positions 1 and 2 hold placeholder labels, and getView hides their cells.
	 */
	private String[] labels = { "我的日志", "1", "2", "签到记录", "任务", "日程", "客户", "审批",
			"客户跟进", "订单", "私信", "备忘" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		mContext = this;
		initView();
		setAppClass();
	}

	private void view() {
		image = (ImageView) findViewById(R.id.show);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMoreWindow(v);
			}
		});
	}

	private void showMoreWindow(View view) {

		// The window is created and initialised only on first use, then reused for later taps.
		if (mMoreWindow == null) {
			mMoreWindow = new MoreWindow(this);
			mMoreWindow.init();
		}

		mMoreWindow.showMoreWindow(view, 100);
	}

	@Override
	public void onClick(View arg0) {
	}

	@Override
	protected void onResume() {
		// onCreate has already built the dialog, so this branch runs only while it is null; later
		// resumes show a dismissed dialog again without rebuilding it.
		if (dialog == null) {
			initView();
		} else if (!dialog.isShowing()) {
			dialog.show();
		}
		super.onResume();
	}

	private void initView() {
		dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		// Taps outside the dialog do not close it; the close button does.
		dialog.setCanceledOnTouchOutside(false);
		View layout = LayoutInflater.from(mContext).inflate(
				R.layout.activity_add_view, null);
		initGridView(layout);
		Button btn = (Button) layout.findViewById(R.id.btn_colse);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Fires on every dismissal, whether it comes from the close button or from any
				// other cause.
				Intent mIntent = new Intent(AppConstant.ACTION_NAME);
				// 发送广播
				sendBroadcast(mIntent);
			}
		});
		dialog.show();
	}

	private void initGridView(View layout) {

		mGridView = (GridView) layout.findViewById(R.id.add_view_gv);
		GridAdapter adapter = new GridAdapter();
		mGridView.setAdapter(adapter);
	}

	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return drawables.length;
		}

		@Override
		public Object getItem(int arg0) {
			return drawables[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			// Each call inflates a fresh cell and binds drawables[position] and labels[position]
			// to it.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.add_gv_item, null);
			ImageView mImageView = (ImageView) view
					.findViewById(R.id.image_item);
			TextView mTextView = (TextView) view.findViewById(R.id.text_item);
			mImageView.setBackground(mContext.getResources().getDrawable(
					drawables[position]));
			mTextView.setText(labels[position]);

			// INVISIBLE rather than GONE keeps these cells in their grid slots, so the later items
			// stay where they are.
			if (position == 1 || position == 2) {
				view.setVisibility(View.INVISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(position);
				}
			});

			return view;
		}

		/**
		 * The grid position indexes appClass directly.
		 */
		protected void dealOnClick(int position) {
			// For example, position 9 (订单) starts AddOrderActivity, and the target screen receives
			// "new" = true.
			Intent it = new Intent(AddActivity.this, appClass.get(position));
			it.putExtra("new", true);
			startActivity(it);
		}

	}

	// 设置每个应用的活动类
	public void setAppClass() {
		// Entries are added in index order 0 to 11, matching labels and drawables.
		appClass = new ArrayList<Class<?>>();
		// add(index, ...) on a list filled in ascending order acts like a plain add; an index
		// beyond the list's current size would throw IndexOutOfBoundsException.
		appClass.add(0, AddWorkLogActivity.class);
		appClass.add(1, MyTaskListActivity.class);
		appClass.add(2, ReminderActivity.class);
		appClass.add(3, CheckinActivity.class);
		appClass.add(4, AddMissionActivity.class);
		appClass.add(5, AddCalendarActivity.class);
		appClass.add(6, AddClientActivity.class);
		appClass.add(7, FlowHomeActivity.class);
		appClass.add(8, FollowUpClientActivity.class);
		appClass.add(9, AddOrderActivity.class);
		appClass.add(10, SelectContactActivity.class);
		appClass.add(11, TodoEditActivity.class);
	}
}
