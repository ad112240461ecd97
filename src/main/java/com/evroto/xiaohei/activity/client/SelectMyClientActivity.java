/*
 * A client-picker screen: it fetches client modules, syncs clients, shows a paged and searchable
 * client list, and returns the chosen users to its caller. onCreate runs initData and then
 * initView, and initView starts the module fetch and a client sync. Every async task reports back
 * through mHandler by message code. A sync success re-fetches modules, and a module success loads
 * page 1 for the first module. The selection lives in selectUserSet and selectUserName.
 * dealselectUser turns it into comma-joined userId/userName strings plus an avatar strip, and
 * either confirm button returns those strings in the result intent.
 */
package com.evroto.xiaohei.activity.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.ClientBean;
import com.evroto.xiaohei.obj.ViewBean;
import com.evroto.xiaohei.ui.data.ClientModuleAdapter;
import com.evroto.xiaohei.ui.data.SelectClientAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.RoundedImageView;
import com.evroto.xiaohei.view.xlistview.XListView;
import com.evroto.xiaohei.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own XListView listener (load more), click listener (back, title, sync) and row-click
 * listener.
 */
public class SelectMyClientActivity extends Activity implements IXListViewListener, OnClickListener, OnItemClickListener {
	private static final String TAG = "MyClientActivity";
	private ImageButton ibtnBack;
	private EditText mEditText;
	private XListView mListView;
	private LinearLayout mLoading;
	private LinearLayout mSynLayout;
	private LinearLayout mModuleLayout;
	private ArrayList<ClientBean> mListData;
	private List<ViewBean> mModuleData;
	private Context mContext;
	private Button mSyncClient;
	private PopupWindow mPopupWindow;
	private ImageView mModuleIv;
	private boolean isSyn = false;
	private boolean isSearch = false;
	private SharedPreferences mSharedata;
	private String mUserid;
	private String mPreUserid;
	private Bundle bundle;
	private TextView mTitle;
	private LinearLayout mGroupLay;
	private ListView mGroupLV;
	private SelectClientAdapter mListViewAdapter;
	private ClientModuleAdapter mGroupAdapter;
	private RelativeLayout mLayoutBack;
	private String mModuleID;
	private View mView;
	private String mViewID;
	private DBManager mDbManager;
	/**
	 * Static, so it is shared by every instance; it is only overwritten when the launching intent
	 * carries extras, otherwise it keeps its previous value.
	 */
	public static boolean flag = false;
	/**
	 * Message codes dispatched by mHandler's switch; the async tasks are constructed with mHandler
	 * so their outcomes land there.
	 */
	public final static int SYN_SUCCEED = 3;
	public final static int SYN_FAILED = 4;
	public final static int MODULE_SUCCEED = 5;
	public final static int MODULE_FAILED = 6;
	public static final int LOAD_SUCCEED = 1;
	public static final int LOAD_FAILED = 2;
	public static final int SEARCH_SUCCEED = 7;
	/**
	 * Page size used both to decide whether the footer shows and to compute whether another page
	 * exists.
	 */
	public static final int size = 20;
	/**
	 * Total row count reported in msg.arg1 by a successful load; onLoadMore compares it against
	 * pageId * size.
	 */
	private int total;
	/**
	 * One-based page counter; reset to 1 whenever the list restarts (sync, empty search, module
	 * switch).
	 */
	private int pageId = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_client1);
		// 初始化数据
		initData();
		// 初始化Ui
		initView();

		// Fires on every keystroke, so each change starts a new task. Empty text restores the
		// paged list; any other text runs a search, whose results are not paged.
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = mEditText.getText().toString();
				// Clearing the text (including the back-key path in dispatchKeyEvent) lands here
				// and reloads page 1 of the current module.
				if ("".equals(content)) {
					pageId = 1;
					mListView.showFooter();
					LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(mContext, mHandler, mListData, "");
					loadMoreAsyncTask.execute(mUserid, mModuleID, 1);
				} else {
					// The footer is hidden because onLoadMore ignores requests while the search
					// box has text.
					mListView.hideFooter();
					isSearch = true;
					SearchClientAsyncTask searchClientAsyncTask = new SearchClientAsyncTask(mContext, mHandler, mListData);
					searchClientAsyncTask.execute(content, mUserid, mModuleID);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void initData() {

		mDbManager = DBManager.getInstance(this);
		mContext = this;
		mSharedata = Configmanage.getInstance().getSharedata(this);
		// "syn" and "preuserid" are the values the SYN_SUCCEED case writes back after a sync.
		isSyn = mSharedata.getBoolean("syn", false);
		mUserid = mSharedata.getString("userid", null);
		mPreUserid = mSharedata.getString("preuserid", null);

		bundle = getIntent().getExtras();

		if (bundle != null) {
			flag = bundle.getBoolean("flag", false);
		}

		mListData = new ArrayList<ClientBean>();
		mModuleData = new ArrayList<ViewBean>();

		Button button = (Button) findViewById(R.id.btn_top_right1);
		button.setText("确定");
		button.setTextColor(Color.parseColor("#ffffff"));
		button.setBackground(getResources().getDrawable(R.drawable.btn_bg1));
		button.setVisibility(View.VISIBLE);
		// Refuses to return when nothing is selected; otherwise puts the comma-joined ids and
		// names from dealselectUser into the result intents and closes the screen. The
		// msg_send_btn listener in initView repeats the same logic.
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (selectUserSet.isEmpty()) {// 没有选择用户
					ToastUtil.show(mContext, "请选择用户");
				} else {// 选择用户返回
					Intent it = getIntent();
					it.setClass(getApplicationContext(), FollowUpClientActivity.class);
					it.putExtra("clientId", userId);
					it.putExtra("clientName", userName);
					SelectMyClientActivity.this.setResult(2, it);
					finish();
					Intent intent = new Intent();
					intent.putExtra("userId", userId);
					intent.putExtra("userName", userName);
					SelectMyClientActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

	}

	private void initView() {
		mLLAdd = (LinearLayout) findViewById(R.id.lluser);
		mTitle = (TextView) findViewById(R.id.client_tv_title);
		mSyncClient = (Button) findViewById(R.id.client_sync);
		ibtnBack = (ImageButton) findViewById(R.id.btn_top_left);
		mLayoutBack = (RelativeLayout) findViewById(R.id.client_layout_back);
		mEditText = (EditText) findViewById(R.id.client_search_editText);
		mListView = (XListView) findViewById(R.id.client_listview);
		mListViewAdapter = new SelectClientAdapter(this, mListData);
		mListView.setAdapter(mListViewAdapter);
		// Only pull-up loading is used: the header is hidden and onRefresh is empty.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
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
		mSyncClient.setVisibility(View.GONE);
		mSynLayout.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		// The module fetch and the sync run concurrently; a successful sync fetches modules once
		// more, which triggers another page-1 load.
		GetModuleAsyncTask getModule = new GetModuleAsyncTask(mContext, mHandler);
		getModule.execute();
		syncClients();

		btn_top_right = (Button) findViewById(R.id.msg_send_btn);
		btn_top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectUserSet.isEmpty()) {// 没有选择用户
					ToastUtil.show(mContext, "请选择用户");
				} else {// 选择用户返回
					Intent it = getIntent();
					it.setClass(getApplicationContext(), FollowUpClientActivity.class);
					it.putExtra("clientId", userId);
					it.putExtra("clientName", userName);
					SelectMyClientActivity.this.setResult(2, it);
					finish();
					Intent intent = new Intent();
					intent.putExtra("userId", userId);
					intent.putExtra("userName", userName);
					SelectMyClientActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	// 同步客户数据
	private void syncClients() {
		// Hides the retry layout that SYN_FAILED reveals, so the client_sync button can rerun this
		// method cleanly.
		mSynLayout.setVisibility(View.GONE);
		mListView.showFooter();
		SyncClientAsyncTask syncData = new SyncClientAsyncTask(mContext, mHandler);
		syncData.execute(mUserid);
	}

	/**
	 * Runs on the main thread, so every view change made by the async results happens here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SYN_SUCCEED:// 同步成功
				// Records the sync flag and the user it was done for, then resets paging and
				// refetches modules so the list is reloaded from page 1.
				SharedPreferences.Editor editor = mSharedata.edit();
				editor.putBoolean("syn", true);
				editor.putString("preuserid", mUserid);
				editor.commit();// 提交修改
				pageId = 1;
				mSynLayout.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT).show();
				GetModuleAsyncTask getModule = new GetModuleAsyncTask(mContext, mHandler);
				getModule.execute();

				break;
			case SYN_FAILED:// 同步失败
				// Shows the sync layout so the user can retry via the client_sync button.
				DialogUtil.cancelDialog();
				mSynLayout.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT).show();
				break;
			case LOAD_SUCCEED:
				DialogUtil.cancelDialog();
				mLoading.setVisibility(View.GONE);
				// The task's list replaces mListData. msg.arg1 carries the overall total rather
				// than the size of this page.
				mListData = (ArrayList<ClientBean>) msg.obj;
				total = msg.arg1;
				// A total below one page ("size", 20) means every row is already shown, so
				// the load-more footer is dropped.
				if (total < size) {
					mListView.hideFooter();
				} else {
					mListView.showFooter();
				}
				mListViewAdapter.notifyDataSetChanged();
				onLoad();
				break;
			case SEARCH_SUCCEED:
				DialogUtil.cancelDialog();
				mLoading.setVisibility(View.GONE);
				// Search results carry no total, so the footer state is left as the text watcher
				// set it.
				mListData = (ArrayList<ClientBean>) msg.obj;
				mListViewAdapter.notifyDataSetChanged();
				onLoad();
				break;
			case LOAD_FAILED:
				mListView.hideFooter();
				mLoading.setVisibility(View.GONE);
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT).show();
				onLoad();
				break;
			case MODULE_SUCCEED:
				mLoading.setVisibility(View.GONE);
				mModuleData = (List<ViewBean>) msg.obj;
				// Assumes the module list has at least one entry; the first module becomes the
				// active one and supplies the title and view id.
				mModuleID = mModuleData.get(0).getModuleID();
				mViewID = mModuleData.get(0).getViewID();
				mTitle.setText(mModuleData.get(0).getModuleName());
				LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(mContext, mHandler, mListData, "");
				loadMoreAsyncTask.execute(mUserid, mModuleID, 1);
				break;
			case MODULE_FAILED:
				Toast.makeText(mContext, msg.obj + "", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_left:
			finish();
			break;
		case R.id.client_title_lay:
			// Opening the module popup is skipped until modules have loaded; the arrow icon flips
			// to "up" while it is shown.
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
	public void onItemClick(AdapterView<?> parent, View view, int arg2, long id) {
		// Subtracts one for the header row XListView places at position 0, so rows map onto
		// mListData indices.
		String clientId = mListData.get(arg2 - 1).getClientId();
		String clientName = mListData.get(arg2 - 1).getCompany();

		Intent intent = new Intent(this, ClientDetailActivity.class);
		intent.putExtra("clientId", clientId);
		intent.putExtra("clientName", clientName);
		intent.putExtra("moduleID", mModuleID);
		intent.putExtra("viewId", mViewID);
		startActivity(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter hides the soft keyboard and is consumed, so it never reaches the search box. Back
		// during a search clears the text instead of closing the screen, which makes the text
		// watcher reload page 1.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			isSearch = true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isSearch == true) {
			mEditText.setText("");
			isSearch = false;
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The database is closed in both onPause and onDestroy.
		mDbManager.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mDbManager.close();
		super.onPause();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Only pages while the search box is empty. Example with total 45: at pageId 1, 45 > 20
		// loads page 2; at pageId 2, 45 > 40 loads page 3; at pageId 3, 45 > 60 fails and the
		// footer hides.
		if (mEditText.getText().length() == 0) {
			if (total > pageId * size) {
				mListView.showFooter();
				pageId++;
				LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(mContext, mHandler, mListData, "more");
				loadMoreAsyncTask.execute(mUserid, mModuleID, pageId);
			} else {
				mListView.hideFooter();
			}
		}
	}

	private void initPopWindow(View parent) {
		// Every dismissal sets mPopupWindow to null, so the popup and its adapter are rebuilt on
		// each open and pick up the current mModuleData.
		if (mPopupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
			mView = mLayoutInflater.inflate(R.layout.client_group, null);
			mGroupLay = (LinearLayout) mView.findViewById(R.id.client_group_lay);
			mGroupLV = (ListView) mView.findViewById(R.id.client_group_lv);
			mGroupAdapter = new ClientModuleAdapter(this, mModuleData);
			mGroupLV.setAdapter(mGroupAdapter);
			mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}

		mPopupWindow.setFocusable(true);// 可聚焦
		// A non-null background is what lets a PopupWindow react to outside touches and the back
		// key on older platform versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.client_title_rel), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

		mGroupLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// mModuleID is set before the search text is cleared, so the reload that the text
				// watcher triggers already targets the new module.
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
				LoadMoreAsyncTask loadMoreAsyncTask = new LoadMoreAsyncTask(mContext, mHandler, mListData, "");
				loadMoreAsyncTask.execute(mUserid, mModuleID, 1);
			}
		});

		// Any touch on the popup's root layout dismisses it and is consumed; the icon is reset to
		// "down".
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

	public void setStartActivity(Intent intent1) {
		startActivity(intent1);
	}

	/**
	 * Offers two choices for the given number: item 0 places a call via ACTION_CALL, which needs
	 * the CALL_PHONE permission, and item 1 opens an SMS composer, with any exception from
	 * starting it swallowed.
	 */
	public void createDialog(final String phone) {
		final String[] choices = {
				"拨打电话", "发送信息"
		};
		AlertDialog mDialog = new AlertDialog.Builder(SelectMyClientActivity.this).setTitle("选择").setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					setStartActivity(CallIntent);
					break;
				case 1:
					try {

						Intent MessageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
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

	/**
	 * Ends both XListView loading states and stamps the current time as the refresh time; called
	 * after every list result.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.formatDate(new Date()));
	}

	/**
	 * Removes every non-digit, e.g. "Tel: 021-555 0100" becomes "0215550100"; the trim has no
	 * effect, since no whitespace survives.
	 */
	public static String replace(String s) {
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(s);
		return m.replaceAll("").trim();
	}

	/** 显示已选用户的布局 */
	private LinearLayout mLLAdd;

	/** 选择用户数据集合 */
	public HashSet<String> selectUserSet = new HashSet<String>();
	/** key 对应用户数据集合 */
	public HashMap<String, String> selectUserName = new HashMap<String, String>();
	private Button btn_top_right;

	public String userId = "";
	public String userName = "";

	/**
	 * Rebuilds everything derived from the selection from scratch: each id in selectUserSet adds
	 * "id," to userId, its mapped name plus "," to userName, and one avatar view to mLLAdd. For
	 * {a, b} the result is "a,b," in HashSet iteration order, which is unspecified.
	 */
	public void dealselectUser() {
		userId = "";
		userName = "";
		mLLAdd.removeAllViews();
		Iterator<String> iterator = selectUserSet.iterator();
		final LayoutInflater inflate = LayoutInflater.from(mContext);
		while (iterator.hasNext()) {
			final String s = iterator.next();
			userId += s + ",";
			userName += selectUserName.get(s) + ",";
			final View view = inflate.inflate(R.layout.a_ad_user_item, null);
			RoundedImageView roundedImageView = (RoundedImageView) view.findViewById(R.id.image_item);
			UserInfo.setHead(s, roundedImageView, false);
			view.setTag(s);
			view.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					// Long-pressing an avatar removes that id from both collections. Posting to
					// handler defers the rebuild until after this listener returns, since the
					// rebuild removes this very view from mLLAdd.
					selectUserSet.remove(view.getTag().toString());
					selectUserName.remove(view.getTag().toString());
					handler.sendEmptyMessage(0);
					return false;
				}
			});
			mLLAdd.addView(view);
		}
	}

	/**
	 * Overrides dispatchMessage, so any message, whatever its code, rebuilds the avatar strip and
	 * redraws the list rows.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			dealselectUser();
			mListViewAdapter.notifyDataSetChanged();
			super.dispatchMessage(msg);
		}
	};

}
