/*
 * Hosts the app's five bottom tabs (home, messages, add, apps, settings), each backed by its own
 * activity inside a TabHost. The tabs are tagged "0" to "4", and onTabChanged parses the tag to
 * record both the current and the previous tab id. Separately, tapping rl_add opens a full-screen
 * dialog pinned to the bottom that holds a nine-tile grid of create shortcuts, which slides up
 * into view. Tapping a tile dismisses the dialog and starts the mapped activity with the extra
 * "new"=true. Every dismissal of the dialog, and each first Back key press, sends a broadcast with
 * action "com.evroto.erp.app".
 */
package com.evroto.xiaohei.activity.base;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evroto.xiaohei.activity.AddActivity;
import com.evroto.xiaohei.activity.AddClientActivity;
import com.evroto.xiaohei.activity.AddMissionActivity;
import com.evroto.xiaohei.activity.AddWorkLogActivity;
import com.evroto.xiaohei.activity.CheckinActivity;
import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.MainActivity;
import com.evroto.xiaohei.activity.MessageActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.SettingActivity;
import com.evroto.xiaohei.activity.TodoEditActivity;
import com.evroto.xiaohei.activity.app.AppListActivity;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.flow.FlowHomeActivity;
import com.evroto.xiaohei.order.ui.AddOrderActivity;
import com.evroto.xiaohei.view.popu.KickBackAnimator;
import com.evroto.xiaohei.view.popu.MoreWindow;

import java.util.ArrayList;

public class TabManagerActivity extends TabActivity implements
		OnTabChangeListener {

	private TabHost tabHost;
	private TabWidget mTabWidget;
	private View mView;
	private MoreWindow mMoreWindow;

	/**
	 * Id of the selected tab, parsed from its TabSpec tag; mCurrentParentTabId holds the one
	 * selected just before it.
	 */
	private int mCurrentTabId = 0;
	private int mCurrentParentTabId = 0;
	private PopupWindow popWindow;
	private GridView mGridView;
	private Dialog dialog;
	private TabManagerActivity mContect;
	private View view;
	/**
	 * Nine shortcut icons for the add dialog. The length sets the grid count, and strs and
	 * appClass are indexed in parallel with it.
	 */
	private int[] drables = {R.drawable.add3, R.drawable.add2, 
			R.drawable.add1, R.drawable.add5, R.drawable.add6, R.drawable.add7,
			R.drawable.add8, R.drawable.add9, R.drawable.add10 
			};
	private String[] strs = { "签到", "任务",  "日志", "客户", "审批", "客户跟进", "订单",
			"私信", "备忘" };
	private ArrayList<Class<?>> appClass;
	/**
	 * Created while the activity is being constructed, so it posts to the main thread;
	 * showAnimation uses it for the delayed start.
	 */
	private Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除 title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_content);
		mContect = this;

		tabHost = this.getTabHost();
		tabHost.setup();
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mView = findViewById(R.id.viewdiver);

		tabHost.setOnTabChangedListener(this);
		iniTab();
		// Builds the add dialog once here without showing it. The rl_add click listener below
		// reuses that same instance.
		initView();
		setAppClass();
		findViewById(R.id.rl_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the dialog exists but is hidden, it is shown again and the slide-in replays;
				// taps while it is already showing do nothing.
				if (dialog == null) {
					initView();
					showAnimation(mGridView);
				} else if (!dialog.isShowing()) {
					dialog.show();
					showAnimation(mGridView);
				}
			}
		});
	}

	private void iniTab() {

		Intent mainIntent = new Intent();
		mainIntent.setClass(this, MainActivity.class);// 定义 intent，这里的 MainActivity 是你要打开的 activity
		// Tags must stay numeric strings, because onTabChanged turns them into ints with
		// Integer.valueOf.
		TabHost.TabSpec mainTab = tabHost.newTabSpec("0");// 新建一个 tab
		mainTab.setIndicator(getTabHostItem(R.drawable.tab_home_select, "主页",0));
		mainTab.setContent(mainIntent); // 为这个 tab 指定事件，包含一个 intent 和一个 view
		tabHost.addTab(mainTab);

		Intent msgIntent = new Intent();
		msgIntent.setClass(this, MessageActivity.class);
		TabHost.TabSpec msgTab = tabHost.newTabSpec("1");
		msgTab.setIndicator(getTabHostItem(R.drawable.tab_msg_select, "私信",1));
		msgTab.setContent(msgIntent);
		tabHost.addTab(msgTab);

		Intent appIntent = new Intent();
		appIntent.setClass(this, AddActivity.class);
		TabHost.TabSpec appTab = tabHost.newTabSpec("2");
		// The middle tab has an empty label; getTabHostItem also hides its text view, so only the
		// add icon shows.
		appTab.setIndicator(getTabHostItem(R.drawable.tab_add, "",2));
		appTab.setContent(appIntent);
		tabHost.addTab(appTab);// 将当前 TabSpec 加入到 TabHost 当中

		Intent app1Intent = new Intent();
		app1Intent.setClass(this, AppListActivity.class);
		TabHost.TabSpec appTab1 = tabHost.newTabSpec("3");
		appTab1.setIndicator(getTabHostItem(R.drawable.tab_app_select, "应用",3));
		appTab1.setContent(app1Intent);
		tabHost.addTab(appTab1);// 将当前 TabSpec 加入到 TabHost 当中
		
		Intent setIntent = new Intent();
		setIntent.setClass(this, SettingActivity.class);
		TabHost.TabSpec setTab = tabHost.newTabSpec("4");
		setTab.setIndicator(getTabHostItem(R.drawable.tab_set_select, "设置",4));
		setTab.setContent(setIntent);
		tabHost.addTab(setTab);
		// Starts on the home tab. This fires onTabChanged for tag "0" if another tab had been
		// selected first.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Inflates one tab indicator. Position 2 hides the label and position 4, the last tab, hides
	 * the iv_line divider; all other positions show both.
	 */
	public View getTabHostItem(int resouceId, String tabItem,int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.tablayout, null);
		ImageView tabImg = (ImageView) view.findViewById(R.id.tab_image);
		ImageView tabLine = (ImageView) view.findViewById(R.id.iv_line);
		TextView tabTv = (TextView) view.findViewById(R.id.tab_tv);
		if(position==2){
			tabTv.setVisibility(View.GONE);
		}
		tabTv.setText(tabItem);
		if(position==4){
			tabLine.setVisibility(View.GONE);
		}
		tabImg.setImageResource(resouceId);
		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		// A tag that is not a number would throw NumberFormatException here. For example, moving
		// from tab "0" to "3" leaves mCurrentParentTabId=0 and mCurrentTabId=3.
		int tabID = Integer.valueOf(tabId);

		mCurrentParentTabId = mCurrentTabId;
		mCurrentTabId = tabID;
	}

	/**
	 * Broadcasts only on the first Back event (repeat count 0), so holding the key does not resend
	 * it. The default Back handling then runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent mIntent = new Intent("com.evroto.erp.app");
			sendBroadcast(mIntent);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		// Uses a full-screen style, is anchored to the bottom and ignores outside touches. It
		// closes only through the close button, a tile tap or Back.
		dialog = new Dialog(mContect, R.style.Dialog_Fullscreen);
		dialog.setCanceledOnTouchOutside(false);
		View layout = LayoutInflater.from(mContect).inflate(
				R.layout.activity_add_view, null);
		initGridView(layout);
		Button btn = (Button) layout.findViewById(R.id.btn_colse);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		// Runs on every dismissal path, including the close button, a tile tap and Back, so the
		// broadcast goes out each time the dialog closes.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent mIntent = new Intent("com.evroto.erp.app");
				sendBroadcast(mIntent);
			}
		});

	}

	private void initGridView(View layout) {

		mGridView = (GridView) layout.findViewById(R.id.add_view_gv);
		GridAdapter adapter = new GridAdapter();
		mGridView.setAdapter(adapter);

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

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {

			View convertView1 = LayoutInflater.from(mContect).inflate(
					R.layout.add_gv_item, null);
			ImageView mImageView = (ImageView) convertView1
					.findViewById(R.id.image_item);
			TextView mTextView = (TextView) convertView1
					.findViewById(R.id.text_item);
			mImageView.setBackground(mContect.getResources().getDrawable(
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

		/**
		 * Dismisses first, which also sends the dismiss broadcast, then starts the target. For
		 * example, tile 6 opens AddOrderActivity with new=true.
		 */
		protected void dealOnClick(int position) {
			dialog.dismiss();
			Intent it = new Intent(mContect, appClass.get(position));
			it.putExtra("new", true); 
			startActivity(it);
		};
	}

	/**
	 * Index i must match drables[i] and strs[i]; these are the nine shortcut targets in grid
	 * order.
	 */
	public void setAppClass(){
		appClass=new ArrayList<Class<?>>();
		appClass.add(0, CheckinActivity.class);
		appClass.add(1, AddMissionActivity.class);
		appClass.add(2, AddWorkLogActivity.class);
		appClass.add(3, AddClientActivity.class);  
		appClass.add(4, FlowHomeActivity.class);
		appClass.add(5, FollowUpClientActivity.class);
		appClass.add(6, AddOrderActivity.class);
		appClass.add(7, SelectContactActivity.class);
		appClass.add(8, TodoEditActivity.class);
	}
	
	/**
	 * 显示
	 * 
	 * @param anchor
	 */
	private void showMoreWindow(View anchor) {
		// The MoreWindow is created and initialised lazily on first use, then reused on later
		// calls.
		if (mMoreWindow == null) {
			mMoreWindow = new MoreWindow(this);
			mMoreWindow.init();
		}
		mMoreWindow.showMoreWindow(anchor, 100);
	}
	
	/**
	 * Slides the view up from 600 px below its place over 300 ms, using KickBackAnimator as the
	 * evaluator, starting 50 ms after the call.
	 */
	private void showAnimation(final View layout) {
		// Hidden at once so the grid does not appear at its final position before the delayed
		// animation moves it off-screen.
		layout.setVisibility(View.INVISIBLE);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				layout.setVisibility(View.VISIBLE);
				ValueAnimator fadeAnim = ObjectAnimator.ofFloat(layout,
						"translationY", 600, 0);
				fadeAnim.setDuration(300);
				KickBackAnimator kickAnimator = new KickBackAnimator();
				kickAnimator.setDuration(150);
				fadeAnim.setEvaluator(kickAnimator);
				fadeAnim.start();
			}
		}, 50);

	}

}
