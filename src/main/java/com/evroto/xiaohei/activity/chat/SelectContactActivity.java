/*
 * Lets the user pick contacts from the local employee table and then act on the selection.
 * loadData queries the database on a worker thread and hands the result to setListView, which
 * binds the adapter and the alphabet bar. The selection is kept in selectUserSet and
 * selectUserName, and any message posted to handler redraws the avatar row at the top and
 * refreshes the list. The send button reads that shared state. It either returns the picked ids to
 * the caller, opens a one-to-one chat, creates a group, or adds the users to an existing group
 * over HTTP.
 */
package com.evroto.xiaohei.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.QuickAlphabeticBar;
import com.evroto.xiaohei.ui.SwipeListView;
import com.evroto.xiaohei.ui.data.SelectContactAdapter;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.JSONUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.DeleteEditText;
import com.evroto.xiaohei.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SelectContactActivity extends Activity {
	private List<EmployeesBean> mData;
	private QuickAlphabeticBar alpha;
	private SwipeListView mList;
	private SelectContactAdapter mAdapter;
	// 选中用户的ID
	public HashSet<String> selectUserSet = new HashSet<String>();
	/**
	 * Maps each selected user id to its display name, so dealselectUser can build userName in the
	 * same order as userId; entries are removed together with the matching selectUserSet entry.
	 */
	public HashMap<String, String> selectUserName = new HashMap<String, String>();

	public static final String ISNEW = "new";
	private boolean isNew;
	// 添加用户
	private LinearLayout mLLAdd;
	private Context mContext;
	private String mGroupId;
	private boolean mFlag;// 默认为false
	private Button btn_top_right;
	public static final int CONTACT_CALL = 0x01;
	public static final int CONTACT_SEND = 0x02;
	public static final int CONTACT_MSG = 0x03;
	public static final int SYNC_FAILURE = 0x04;
	public static final int SYNC_SUCCESS = 0x05;

	/**
	 * Any message posted here first rebuilds the avatar row and the userId/userName strings from
	 * the current selection, then redraws the list so row states match.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			dealselectUser();
			mAdapter.notifyDataSetChanged();
			super.dispatchMessage(msg);
		};
	};
	/**
	 * Comma-terminated list of selected ids, e.g. "u1,u2,", rebuilt on each dealselectUser call;
	 * userName follows the same layout and order.
	 */
	public String userId = "";
	public String userName = "";
	private SharedPreferences mSP;
	/**
	 * Comma-terminated list of recently used contact ids kept under the "contactNewly" preference,
	 * newest first.
	 */
	public String newly;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact1);
		// When true, the selection starts a new conversation; when false, the users are added to
		// the group whose id came in the "id" extra.
		isNew = getIntent().getBooleanExtra(ISNEW, false);
		initData();
		initView();
	}

	private void initData() {
		mContext = this;
		mData = new ArrayList<EmployeesBean>();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getBoolean("online")) {

		}
		mSP = Configmanage.getInstance().getSharedata(mContext);
		newly = mSP.getString("contactNewly", "");

	}

	private void initView() {
		// When set, the activity only returns the selection to its caller instead of opening a
		// chat or calling the server.
		mFlag = getIntent().getBooleanExtra("flag", false);
		new TiTleBar(this, " 选择人员");
		mGroupId = getIntent().getStringExtra("id");
		mLLAdd = (LinearLayout) findViewById(R.id.lluser);
		findViewById(R.id.btn_top_right).setVisibility(View.GONE);
		btn_top_right = (Button) findViewById(R.id.msg_send_btn);
		btn_top_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectUserSet.isEmpty()) {
					ToastUtil.show(mContext, "请选择用户");
				} else if (mFlag) {
					Intent intent2 = new Intent();
					intent2.putExtra("userId", userId);
					intent2.putExtra("userName", userName);
					setResult(RESULT_OK, intent2);
					finish();
				} else {
					if (isNew) {
						// With one user, userId holds e.g. "u1,", and the substring drops the
						// trailing comma to give "u1" for the chat screen.
						if (selectUserSet.size() == 1) {
							Intent mintent = new Intent(
									SelectContactActivity.this,
									MessagesContentActivity.class);
							mintent.putExtra("sendID", userId.substring(0, userId.length() - 1));
							mintent.putExtra("name", userName.substring(0, userName.length() - 1));
							mintent.putExtra("type", "person");
							finish();
							startActivity(mintent);
						} else {
							// Two or more users in new mode create a group on the server, which
							// then opens the group chat.
							new CreateGroupDATA().execute("");
						}
					} else {
						new JoinGroupDATA().execute("");
					}
				}
			}
		});
		mList = (SwipeListView) findViewById(R.id.acbuwa_list);
		findViewById(R.id.rlGroup).setVisibility(View.GONE);
		alpha = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		initSearch();
		loadData("");
	}

	/**
	 * The query runs off the UI thread; the local handler then closes the progress dialog and
	 * rebuilds the list on the main thread once mData is replaced.
	 */
	private void loadData(final String keyword) {
		
		final Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				DialogUtil.cancelDialog();
				setListView();
				super.handleMessage(msg);
			}
			
		};
		new Thread(new Runnable() {

			@Override
			public void run() {
				String whereClause = "";
				if (StringUtils.isNotBlank(keyword)) {
					// quotes are doubled so the keyword stays inside the SQL literal
					whereClause = "name like '%" + keyword.replace("'", "''") + "%'";
				}
				// A blank keyword leaves the clause empty, so getEmployees returns every active
				// employee sorted by fullAlpha.
				mData = getEmployees(SelectContactActivity.this, whereClause,
						"ORDER BY fullAlpha");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void initSearch() {
		final DeleteEditText mDeleteEditText = (DeleteEditText) findViewById(R.id.addContats_edittext_search);
		mDeleteEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager imm = (InputMethodManager) mDeleteEditText
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							String keyWord = mDeleteEditText.getText()
									.toString();
							loadData(keyWord);
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * Builds a fresh adapter over mData each time, so a new search replaces the whole list rather
	 * than filtering it.
	 */
	protected void setListView() {
		Display x = getWindowManager().getDefaultDisplay();
		int width = x.getWidth();

		// The swipe-revealed right view is made as wide as the screen.
		mList.setRightViewWidth(width);
		ViewTreeObserver vto = alpha.getViewTreeObserver();
		vto.addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// At each pre-draw where the bar reports a stored height of 0, the adapter and bar
				// are set up again and the now-measured height is stored. Without this, a bar laid
				// out after the first setup would keep a height of 0.
				if (alpha.getmHight() == 0) {
					mAdapter = new SelectContactAdapter(
							SelectContactActivity.this,
							SelectContactActivity.this.mData, alpha,
							mList.getRightViewWidth(),
							new SelectContactAdapter.IOnItemRightClickListener() {
								@Override
								public void onRightClick(View v, int position) {

								}

							});
					mList.setAdapter(mAdapter);
					alpha.init(SelectContactActivity.this);
					alpha.setListView(mList);
					alpha.setmHight(SelectContactActivity.this.alpha
							.getHeight());
				}
				return true;
			}
		});

		// Immediate setup, done before layout; at this point alpha.getHeight() may still be 0,
		// which the pre-draw listener above covers.
		mAdapter = new SelectContactAdapter(this, this.mData, alpha,
				mList.getRightViewWidth(),
				new SelectContactAdapter.IOnItemRightClickListener() {
					@Override
					public void onRightClick(View v, int position) {
						Toast.makeText(SelectContactActivity.this, "A", Toast.LENGTH_SHORT)
								.show();
					}
				});
		mList.setAdapter(mAdapter);
		alpha.init(this);
		alpha.setListView(mList);
		alpha.setmHight(alpha.getHeight());

	}

	/**
	 * Combines the optional filter with the status rule. For example "name like '%li%'" becomes
	 * "(name like '%li%') AND  statusId != -1 ", and a blank filter becomes " statusId != -1 ".
	 * The parentheses keep an OR inside the filter from escaping the status test. It opens the
	 * database for this one query and closes the cursor and the manager before returning.
	 */
	public static List<EmployeesBean> getEmployees(Context context, String sWhrere,
			String additional) {
		if (StringUtils.isNotBlank(sWhrere)) {
			sWhrere = "(" + sWhrere + ") AND ";
		}
		sWhrere = sWhrere + " statusId != -1 ";
		List<EmployeesBean> list = new ArrayList<EmployeesBean>();
		DBManager dbm = DBManager.getInstance(context);
		dbm.open();
		Cursor cursor = dbm.executeSelect(new EmployeesBean().getSelectSql(
				sWhrere, additional));
		// The loop stops at the first false check, so a null or already closed cursor yields an
		// empty list instead of an exception.
		while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
			EmployeesBean bean = new EmployeesBean();
			bean.parseBean(cursor);
			list.add(bean);
		}

		if (cursor != null) {
			cursor.close();
		}
		dbm.close();
		return list;
	}

	public void saveCommonContact(String id) {
		// Moves id to the front without duplicating it. For newly "b,a," and id "a": ",b,a,"
		// becomes ",b,", then "b,", and finally "a,b,". For an empty newly the result is "a,".
		newly = ("," + newly).replace("," + id + ",", ",").substring(1);
		newly = id + "," + newly;
		Editor edit = mSP.edit();
		edit.putString("contactNewly", newly);
		edit.commit();
	}

	/**
	 * Every action first records the contact as recently used. id picks among dialling, opening an
	 * SMS composer or opening an in-app chat; unknown codes only record the contact.
	 */
	public void handle(int id, String phone, EmployeesBean bean) {
		saveCommonContact(bean.getId());
		Uri uri;
		Intent intent;
		switch (id) {
		case CONTACT_CALL:
			uri = Uri.parse("tel:" + phone);
			intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
			break;
		case CONTACT_SEND:
			uri = Uri.parse("smsto:" + phone);
			intent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(intent);
			break;
		case CONTACT_MSG:
			Intent mintent = new Intent(SelectContactActivity.this,
					MessagesContentActivity.class);
			mintent.putExtra("sendID", bean.getId());
			mintent.putExtra("name", bean.getName());
			mintent.putExtra("type", "person");
			startActivity(mintent);
			break;
		default:

			break;
		}
	}

	// 处理选中的用户
	public void dealselectUser() {
		// Clears both strings and the avatar row first, so the result reflects exactly the current
		// set with no leftovers from earlier calls.
		userId = "";
		userName = "";
		mLLAdd.removeAllViews();
		findViewById(R.id.rlselect).setVisibility(View.VISIBLE);
		findViewById(R.id.viewview).setVisibility(View.VISIBLE);
		Iterator<String> iterator1 = selectUserSet.iterator();
		LayoutInflater inflate = LayoutInflater.from(mContext);
		while (iterator1.hasNext()) {
			final String uId = iterator1.next();
			// ids and names are appended in the same loop pass, so position n in userId matches
			// position n in userName even though HashSet order is unspecified.
			userId = userId + uId + ",";
			userName = userName + selectUserName.get(uId) + ",";
			final View view = inflate.inflate(R.layout.a_ad_user_item, null);
			RoundedImageView mHead = (RoundedImageView) view
					.findViewById(R.id.image_item);
			UserInfo.setHead(uId, mHead, false);
			
			view.setTag(uId);
			view.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					// The tag holds the user id, so a long press removes that user from both
					// collections. The post to handler then rebuilds this row without the removed
					// avatar.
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
	 * Creates a group from the selection on the server; a success code opens its chat, and any
	 * other outcome leaves the screen open.
	 */
	private class CreateGroupDATA extends
			AsyncTask<String, Void, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<NameValuePair> barr = new ArrayList<NameValuePair>();
			try {
				String groName = "";
				// 将选中的群成员ID放入组里面
				for (Iterator<String> iterator = selectUserSet.iterator(); iterator
						.hasNext();) {
					// Each selected user becomes its own "userId" pair, so the request carries the
					// key once per member.
					NameValuePair nameValuePair = new BasicNameValuePair(
							"userId", iterator.next());
					barr.add(nameValuePair);
				}
				mSP = Configmanage.getInstance().getSharedata(mContext);
				String state = CustomerHttpClient.post(mContext,
						"addGroup", barr);
				if (state != null && state.length() > 0) {
					JSONObject jobj = new JSONObject(state);
					// A "code" that is missing or not an integer throws here and is caught below,
					// so no chat opens.
					int code = Integer.parseInt(jobj.get("code").toString());
					if (code == 0) {
						Intent intent = new Intent(mContext,
								MessagesContentActivity.class);
						intent.putExtra("sendID", JSONUtil.getJSONStr(jobj, "id"));
						// groName is always empty here, so the group chat starts without a name;
						// the id comes from the response's "id" field.
						intent.putExtra("name", groName);
						intent.putExtra("type", "group");
						startActivity(intent);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
		}
	}

	private class JoinGroupDATA extends
			AsyncTask<String, Void, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<NameValuePair> barr = new ArrayList<NameValuePair>();
			try {
				// 将选中的群成员ID放入组里面
				for (Iterator<String> iterator = selectUserSet.iterator(); iterator
						.hasNext();) {
					NameValuePair nameValuePair = new BasicNameValuePair(
							"userId", iterator.next());
					barr.add(nameValuePair);
				}
				// Unlike the create request, this one also names the target group through the id
				// received in the intent.
				NameValuePair nameValuePair = new BasicNameValuePair(
						"groupId", mGroupId);
				barr.add(nameValuePair);
				CustomerHttpClient.post(mContext,
						"addGroupUser", barr);
				// Finishes once the post returns, without reading the response; only an exception
				// thrown before this line keeps the screen open.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
		}
	}
}
