/*
 * Shows the signed-in user's clients for one module and feeds the list from background tasks that
 * all report back through the single mHandler. Start-up fetches the module list and runs a client
 * sync at the same time. A successful sync fetches the modules again. Each successful module fetch
 * picks the first module and loads its first page. After that, the module popup, the search box
 * and the load-more footer each start a new load with new parameters. Tapping a row either returns
 * that client to the caller in "choose" mode or opens the client's detail screen.
 */
package com.evroto.xiaohei.activity.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.ClientBean;
import com.evroto.xiaohei.obj.ViewBean;
import com.evroto.xiaohei.ui.data.ClientAdapter;
import com.evroto.xiaohei.ui.data.ClientModuleAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.view.xlistview.XListView;
import com.evroto.xiaohei.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyClientActivity extends Activity implements IXListViewListener,
		OnClickListener, OnItemClickListener {

	private static final String TAG = "MyClientActivity";

	private Context mContext;

	private SharedPreferences mSharedata;

	private DBManager mDbManager;

	private RelativeLayout mLayoutBack;

	private ImageButton ibtnBack;

	private TextView mTitle;

	private Button mSyncClient;

	private EditText mEditText;

	private ImageView mModuleIv;

	private XListView mListView;

	private ClientAdapter mListViewAdapter;

	private ClientModuleAdapter mGroupAdapter;

	private LinearLayout mLoading, mSynLayout, mModuleLayout;

	private ArrayList<ClientBean> mListData;

	private PopupWindow mPopupWindow;

	private View mView;

	private LinearLayout mGroupLay;

	private ListView mGroupLV;

	private boolean isSyn = false;

	/**
	 * Set while a search is active, so that BACK clears the search box instead of leaving the
	 * screen.
	 */
	private boolean isSearch = false;

	private String mPreUserid;

	/**
	 * mModuleID and mViewID come from the first module on MODULE_SUCCEED or from the popup choice,
	 * and are passed on to the detail screen.
	 */
	private String mUserid, mModuleID, mViewID;

	private List<ViewBean> mModuleData;

	/**
	 * Message codes read by mHandler; the background tasks put them in msg.what, and
	 * SearchClientAsyncTask uses SEARCH_SUCCEED and LOAD_FAILED.
	 */
	public final static int LOAD_SUCCEED = 1;

	public final static int LOAD_FAILED = 2;

	public final static int SYN_SUCCEED = 3;

	public final static int SYN_FAILED = 4;

	public final static int MODULE_SUCCEED = 5;

	public final static int MODULE_FAILED = 6;

	public final static int SEARCH_SUCCEED = 7;

	/**
	 * Rows per page, used both to hide the footer on a short result and to decide whether another
	 * page exists.
	 */
	public final static int size = 20;

	/**
	 * Client count for the current module, taken from arg1 of LOAD_SUCCEED.
	 */
	private int total;

	/**
	 * One-based page number of the last page requested; every fresh load resets it to 1.
	 */
	private int pageId = 1;

	private Bundle bundle;

	/**
	 * Stays empty unless the launching intent carries a "flag" extra; a missing key yields null,
	 * which onItemClick treats like any value other than "choose".
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_client);
		initData();
		initView();

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Every text change starts a new task: empty text reloads page 1 of the current
				// module, and any other text runs a name search with the footer hidden.
				String content = mEditText.getText().toString();
				if ("".equals(content)) {
					mListView.showFooter();
					pageId = 1;
					LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(
							mContext, mHandler, mListData, "");
					loadMoreAsyncTask.execute(mUserid, mModuleID, 1);

				} else {
					mListView.hideFooter();
					isSearch = true;
					SearchClientAsyncTask searchClientAsyncTask = new SearchClientAsyncTask(
							mContext, mHandler, mListData);
					searchClientAsyncTask.execute(content, mUserid, mModuleID);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initData() {
		mDbManager = DBManager.getInstance(this);
		mContext = this;
		mSharedata = Configmanage.getInstance().getSharedata(MyClientActivity.this);
		isSyn = mSharedata.getBoolean("syn", false);
		mUserid = mSharedata.getString("userid", null);
		mPreUserid = mSharedata.getString("preuserid", null);
		bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getString("flag");
		}
		mListData = new ArrayList<ClientBean>();
		mModuleData = new ArrayList<ViewBean>();

	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.client_tv_title);
		mSyncClient = (Button) findViewById(R.id.client_sync);
		ibtnBack = (ImageButton) findViewById(R.id.btn_top_left);
		mLayoutBack = (RelativeLayout) findViewById(R.id.client_layout_back);
		mEditText = (EditText) findViewById(R.id.client_search_editText);

		mListView = (XListView) findViewById(R.id.client_listview);

		mListViewAdapter = new ClientAdapter(this, mListData);

		mListView.setAdapter(mListViewAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		// The header is hidden and onRefresh does nothing, so pull-to-refresh has no effect and
		// only load-more paging is used.
		mListView.hideHeader();

		mLoading = (LinearLayout) findViewById(R.id.client_loading);
		mLoading.setVisibility(View.GONE);

		mSynLayout = (LinearLayout) findViewById(R.id.client_synchronization);

		mModuleLayout = (LinearLayout) findViewById(R.id.client_title_lay);

		mModuleIv = (ImageView) findViewById(R.id.client_iv_icon);

		ibtnBack.setOnClickListener(this);
		mLayoutBack.setOnClickListener(this);
		mSyncClient.setOnClickListener(this);
		mModuleLayout.setOnClickListener(this);
		// 隐藏同步按钮，显示进度条
		mSyncClient.setVisibility(View.GONE);
		mSynLayout.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		// Modules are requested here and again after a successful sync, and each MODULE_SUCCEED
		// reloads page 1.
		GetModuleAsyncTask getModule = new GetModuleAsyncTask(mContext, mHandler);
		getModule.execute();

		// 在异步中刷新数据
		syncClients();

	}

	/**
	 * Hides the retry area that SYN_FAILED shows and keeps the footer visible until SYN_SUCCEED or
	 * SYN_FAILED arrives.
	 */
	private void syncClients() {
		mSynLayout.setVisibility(View.GONE);
		mListView.showFooter();
		SyncClientAsyncTask syncData = new SyncClientAsyncTask(mContext,
				mHandler);
		syncData.execute(new String[] { mUserid });

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_left:
			finish();
			break;
		case R.id.client_title_lay:
			// Taps before any modules have arrived are ignored; the arrow turns back to news_down
			// when the popup is dismissed.
			if (mModuleData.size() > 0) {
				initPopWindow(v);
				mModuleIv.setBackgroundResource(R.drawable.news_up);
			}

			break;
		case R.id.client_sync:
			syncClients();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list's position counts its header row as 0, so the data index is one less; the first
		// client arrives as position 1.
		String clientId = mListData.get(position - 1).getClientId();

		String clientName = mListData.get(position - 1).getCompany();
		
		if("choose".equals(flag)){//判断是否属于跟进，获取跟进位置的数据
			Intent it = getIntent();
			it.setClass(getApplicationContext(), FollowUpClientActivity.class);
			it.putExtra("clientId", clientId);
			it.putExtra("clientName", clientName);
			// Returns to the caller with result code 2, reusing the caller's own intent with
			// clientId and clientName added.
			setResult(2,it);
			finish();
		}else{
			Intent intent = new Intent(MyClientActivity.this,
					ClientDetailActivity.class);
			intent.putExtra("clientId", clientId);
			intent.putExtra("clientName", clientName);
			intent.putExtra("moduleID", mModuleID);
			intent.putExtra("viewId", mViewID);
			startActivity(intent);
		}
		

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter is consumed for both key down and key up and only hides the keyboard; the search
		// itself already runs from the text watcher.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0); // 隐藏软件盘

			}
			isSearch = true;
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isSearch) {

			// Clearing the text fires the watcher, which reloads page 1 of the module list.
			mEditText.setText("");
			isSearch = false;
			return true;

		} else
			return super.dispatchKeyEvent(event);

	}

	@Override
	protected void onDestroy() {

		mDbManager.close();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The database is closed on pause as well as on destroy; SearchClientAsyncTask opens it
		// again itself.
		mDbManager.close();
		super.onPause();
	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_SUCCEED:
				DialogUtil.cancelDialog();
				mLoading.setVisibility(View.GONE);
				// The adapter was built in initView on the original list, so a task must return
				// that same list object for notifyDataSetChanged to show the new rows;
				// SearchClientAsyncTask does this.
				mListData = (ArrayList<ClientBean>) msg.obj;
				total = msg.arg1;
				// When all clients fit on one page, no further page can be loaded: for example, a
				// total of 15 hides the footer and a total of 45 shows it.
				if (total < size) {
					mListView.hideFooter();
				} else {
					mListView.showFooter();
				}
				mListViewAdapter.notifyDataSetChanged();
				onLoad();
				break;
			case LOAD_FAILED:
				mListView.hideFooter();
				mLoading.setVisibility(View.GONE);
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
				onLoad();
				break;
			case SYN_FAILED:

				DialogUtil.cancelDialog();
				mSynLayout.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
				break;
			case SYN_SUCCEED:
			
				// Records that a sync has finished, and for which user id, before fetching the
				// modules again.
				Editor editor = mSharedata.edit();
				editor.putBoolean("syn", true);
				editor.putString("preuserid", mUserid);
				editor.commit();
				pageId = 1;
				mSynLayout.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);

				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT)
						.show();

				GetModuleAsyncTask getModule = new GetModuleAsyncTask(mContext,
						mHandler);
				getModule.execute();

				break;
			case MODULE_SUCCEED:
				mLoading.setVisibility(View.GONE);
				mModuleData = (List<ViewBean>) msg.obj;
				// The first module becomes current, so get(0) needs at least one module in the
				// result.
				mModuleID = mModuleData.get(0).getModuleID();
				mViewID = mModuleData.get(0).getViewID();
				mTitle.setText(mModuleData.get(0).getModuleName());
				LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(
						mContext, mHandler, mListData, "");
				loadMoreAsyncTask.execute(mUserid, mModuleID, 1);

				break;
			case MODULE_FAILED:
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT)
						.show();
				break;
			case SEARCH_SUCCEED:
				DialogUtil.cancelDialog();
				mLoading.setVisibility(View.GONE);
				mListData = (ArrayList<ClientBean>) msg.obj;
				mListViewAdapter.notifyDataSetChanged();
				onLoad();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {

		if (mEditText.getText().length() == 0) {
			// Worked example: with a total of 45, pageId 1 gives 45 > 20 and loads page 2, and
			// pageId 2 gives 45 > 40 and loads page 3. At pageId 3, 45 > 60 is false, so the
			// footer is hidden. Paging is skipped entirely while the search box has text.
			if (total > pageId * size) {
				mListView.showFooter();
				pageId++;
				LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(
						mContext, mHandler, mListData, "more");
				loadMoreAsyncTask.execute(mUserid, mModuleID, pageId);

			} else {
				mListView.hideFooter();
			}
		}
	}

	private void initPopWindow(View parent) {
		// The popup and its adapter over mModuleData are built once. Every dismissal sets
		// mPopupWindow back to null, so the next tap builds them again.
		if (mPopupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = mLayoutInflater.inflate(R.layout.client_group, null);
			mGroupLay = (LinearLayout) mView.findViewById(R.id.client_group_lay);

			mGroupLV = (ListView) mView.findViewById(R.id.client_group_lv);

			mGroupAdapter = new ClientModuleAdapter(MyClientActivity.this,
					mModuleData);
			mGroupLV.setAdapter(mGroupAdapter);

			mPopupWindow = new PopupWindow(mView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);

		}

		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 默认设置成背景,不然点不退出
		mPopupWindow.showAtLocation(
				(View) MyClientActivity.this.findViewById(R.id.client_title_rel),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

		// The listeners are attached again on every show, replacing the earlier ones.
		mGroupLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// mModuleID is set before setText(""), so the watcher's reload, if it fires,
				// already uses the newly chosen module.
				mModuleID = mModuleData.get(arg2).getModuleID();
				mViewID = mModuleData.get(arg2).getViewID();
				pageId = 1;
				mListView.showFooter();
				mEditText.setText("");
				mTitle.setText(mModuleData.get(arg2).getModuleName());
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					mModuleIv.setBackgroundResource(R.drawable.news_down);
				}

				LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(
						mContext, mHandler, mListData, "");
				loadMoreAsyncTask.execute(mUserid, mModuleID, 1);

			}
		});
		// Touching the popup's outer layout dismisses it, restores the arrow and consumes the
		// touch.
		mGroupLay.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					mModuleIv.setBackgroundResource(R.drawable.news_down);
				}
				return true;
			}
		});

	}

	public void setStartActivity(Intent intent) {
		startActivity(intent);
	}

	/**
	 * Offers two choices for the number: index 0 places a call and index 1 opens the message
	 * screen.
	 */
	public void createDialog(final String number) {
		final String[] choices = { "拨打电话", "发送信息" };
		AlertDialog mDialog = new AlertDialog.Builder(this).setTitle("选择")
				.setItems(choices, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent CallIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + number));
							setStartActivity(CallIntent);
							break;

						case 1:

							try {
								Intent MessageIntent = new Intent(
										Intent.ACTION_SENDTO,
										Uri.parse("smsto:" + number));
								setStartActivity(MessageIntent);

							} catch (Exception e) {
							}

							break;

						default:
							break;
						}

					}
				}).create();
		mDialog.show();
	}

	public static String replace(String content) {

		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(content);
		// Strips every non-digit character; for example, "(010) 123-45" becomes "01012345".
		return m.replaceAll("").trim();

	}

	/**
	 * Ends both the refresh and the load-more indicators, then stamps the current time as the
	 * refresh time.
	 */
	private void onLoad() {

		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
	}

}
