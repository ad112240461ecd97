/*
 * Shows one task's details in a header above a list of log comments, and lets the user post
 * comments or replies. The task bean comes either from the launching intent or from a "getMyTask"
 * request on a worker thread. Either way, a main-thread handler then builds the header (initHead)
 * and the list (initList), and initList starts LoadLogTask to fill jarrLog. Tapping a log row sets
 * pos, which AddLogTask uses to pick the thread and reply target and to insert the new entry right
 * after that row. Header rows open other screens whose results update the counts in
 * onActivityResult, and toastHandler and mHandler carry messages from background work to the UI
 * thread.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.ItemsBean;
import com.evroto.xiaohei.ui.data.MyItemsLogAdapter;
import com.evroto.xiaohei.utils.DialogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过ListView的头和脚来垫高and嵌入评论框
 */
public class MissionDetailActivity extends Activity {

	private Context mContext;
	private TextView tvAttachmentCount; // 附件数量
	private TextView tvCheckItemCount; // 检查项目数量
	private LinearLayout loHead, loFooter, loNote, loLoad, loNor;
	private ListView lvLog;
	private EditText etComment; // 评论
	private Button btnPublishComment; // 发表评论
	/**
	 * Index into jarrLog, not a ListView position; 0 points at the empty placeholder entry, which
	 * makes the next comment a top-level one, and AddLogTask resets it to 0 after each submit.
	 */
	private int pos = 0; // listview哪一项被触动了
	private MyItemsLogAdapter adapterLog; // 日志
	/**
	 * Backing array shared with adapterLog; LoadLogTask always puts an empty JSONObject at index 0
	 * before the server entries, so real logs start at index 1.
	 */
	private JSONArray jarrLog;
	private ItemsBean bean;
	private LinearLayout gvParticipant;
	private String[] participantId;
	private static final String TAG = "MyItemsInfoActivity";
	private final static int LOADINGSTART = 1;
	private final static int LOADINGASUCCESS = 2;
	private final static int LOADINGFAILURE = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myitems_info);
		mContext = this;
		new TiTleBar(this, "任务详情");
		// initView runs before loHead and loFooter are inflated below; this works because the
		// header is only built from a queued handler message, which the main looper delivers after
		// onCreate returns.
		initView();
		loHead = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.myitems_info_header, null);
		loFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.myitems_info_footer_comment, null);
	}

	/**
	 * 显示或关闭加载对话框
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADINGSTART:
				DialogUtil.showDialog(MissionDetailActivity.this, "数据加载中...");
				break;
			case LOADINGASUCCESS:
				DialogUtil.cancelDialog();
				break;
			case LOADINGFAILURE:
				DialogUtil.cancelDialog();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 初始化View
	 */
	private void initView() {
		// Created on the main thread, so every message it receives runs initHead and initList on
		// the UI thread even when sent from the worker thread; dispatchMessage is overridden, so
		// the message's what value is ignored.
		Handler handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				try {
					initHead();
					initList();

				} catch (Exception e) {
					e.printStackTrace();
					Message msg1 = new Message();
					msg1.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msg1);
				}
			}

		};
		try {
			bean = (ItemsBean) getIntent().getSerializableExtra("ItemBean");
			if (bean != null) {
				// The suffixes turn a day-only value into a full timestamp that initHead can
				// parse, with the start at the beginning of the day and the end at its last
				// second.
				bean.setBeginTime(bean.getBeginTime() + " 00:00:00");
				bean.setEndTime(bean.getEndTime() + " 23:59:59");
				handler.sendEmptyMessage(0);
				return;
			}
		} catch (Exception e) {
		}
		// 从网络获取任务实体
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mHandler.sendEmptyMessage(LOADINGSTART);
					NameValuePair pTaskId = new BasicNameValuePair("taskId", getIntent().getStringExtra("id") + "");
					String strReturn = CustomerHttpClient.post(mContext, "getMyTask", pTaskId);
					bean = new Gson().fromJson(strReturn, ItemsBean.class);
					mHandler.sendEmptyMessage(LOADINGASUCCESS);
					// A bean with an empty id is treated as an error reply, and the server's
					// "desc" text becomes the toast message; a null bean means the body could not
					// be mapped at all.
					if (bean != null && !"".equals(bean.getId())) {
						bean.setBeginTime(bean.getBeginTime() + " 00:00:00");
						bean.setEndTime(bean.getEndTime() + " 23:59:59");
						handler.sendEmptyMessage(0);
						return;
					} else {
						throw new Exception(bean == null ? "返回的格式有误" : new JSONObject(strReturn).optString("desc"));
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msg);
					mHandler.sendEmptyMessage(LOADINGFAILURE);
				}
			}
		}).start();
	}

	/**
	 * 显示参与人头像
	 */
	public void addViewOfParticipant() {
		gvParticipant.removeAllViews();
		for (int i = 0; i < participantId.length; i++) {
			View v = LayoutInflater.from(MissionDetailActivity.this).inflate(R.layout.participant_gridview_item, null);
			ImageView photo = (ImageView) v.findViewById(R.id.participant_cirimg_photo);
			UserInfo.setHead(participantId[i], photo, false);
			gvParticipant.addView(v);
		}
	}

	/**
	 * 初始化头部
	 */
	private void initHead() {
		String beginTime = bean.getBeginTime();
		String endTime = bean.getEndTime();
		String attachment = bean.getAffix(); // 附件
		int attachmentCount;
		// An empty affix string counts as zero attachments; otherwise entries are ';'-separated,
		// so "a;b;c" gives 3.
		if ("".equals(attachment)) {
			attachmentCount = 0;
		} else {
			attachmentCount = bean.getAffix().split(";").length;
		}
		String CheckItemCount = bean.getTaskCount(); // 检查项总共多少个
		// 得到参与者
		participantId = bean.getParticipant().split(",");
		// Only the first five participants get avatars; for example, seven comma-separated ids are
		// cut down to indices 0 to 4.
		if (participantId.length > 5) {
			participantId = new String[] { participantId[0], participantId[1], participantId[2], participantId[3],
					participantId[4] };
		}
		// 初始化数据
		Date dtBegin = new Date();
		Date dtEnd = new Date();
		// If either string fails to parse, that date keeps its initial value of the current time,
		// and the header shows that instead.
		try {
			dtBegin = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(beginTime);
			dtEnd = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(endTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		TextView tvStartTime = (TextView) loHead.findViewById(R.id.MyItemActivity_tv_time);
		// The start is shown with date and time, while the deadline below shows only the date.
		tvStartTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtBegin));

		TextView tvEndTime = (TextView) loHead.findViewById(R.id.MyItemsInfoActivity_tv_deadline);
		tvEndTime.setText(new SimpleDateFormat("yyyy-MM-dd").format(dtEnd));

		RelativeLayout rlSetLabel = (RelativeLayout) loHead.findViewById(R.id.MyItemActivity_relyout_label);
		rlSetLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MissionDetailActivity.this, SetLabelActivity.class);
				intent.putExtra("bean", bean);
				startActivityForResult(intent, AppConstant.RequestCode.LABEL_REQUESTCODE);
			}
		});

		RelativeLayout rlParticipant = (RelativeLayout) loHead.findViewById(R.id.MyItemActivity_relyout_participant);
		gvParticipant = (LinearLayout) loHead.findViewById(R.id.MyItemActivity_gv_participant);
		addViewOfParticipant();
		rlParticipant.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MissionDetailActivity.this, ParticipantActivity.class);
				intent.putExtra("bean", bean);
				intent.putExtra("flag", "task");
				startActivityForResult(intent, AppConstant.RequestCode.PARTICIPANT_REQUESTCODE);
			}
		});

		RelativeLayout rlCheckItems = (RelativeLayout) loHead.findViewById(R.id.MyItemActivity_relyout_check_items);
		rlCheckItems.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MissionDetailActivity.this, SubMissionActivity.class);
				intent.putExtra("bean", bean);
				startActivityForResult(intent, AppConstant.RequestCode.CHECKITEM_REQUESTCODE);
			}
		});

		// 设置点击进入修改附件界面
		RelativeLayout rlAttachment = (RelativeLayout) loHead.findViewById(R.id.MyItemActivity_relyout_attachment);
		rlAttachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MissionDetailActivity.this, AttachmentActivity.class);
				intent.putExtra("bean", bean);
				intent.putExtra("flag", "task");
				startActivityForResult(intent, AppConstant.RequestCode.ATTACHMENT_REQUESTCODE);
			}
		});

		final TextView tvTitle = (TextView) loHead.findViewById(R.id.MyItemActivity_tv_title);
		tvTitle.setText(bean.getTitle());
		tvTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tvTitle.setSingleLine(false);
			}
		});

		ImageView iv_photo = (ImageView) loHead.findViewById(R.id.MyItemActivity_cir_photo);
		UserInfo.setHead(bean.getExecutor(), iv_photo, false);
		TextView tvRemark = (TextView) loHead.findViewById(R.id.MyItemActivity_tv_remark);
		String remark = bean.getRemark();
		if (remark != null && remark.length() != 0) {
			tvRemark.setText(bean.getRemark());
		}
		tvAttachmentCount = (TextView) loHead.findViewById(R.id.MyItemsInfoActivity_tv_attachment_count);
		tvAttachmentCount.setText(String.valueOf(attachmentCount));
		tvCheckItemCount = (TextView) loHead.findViewById(R.id.MyItemsInfoActivity_tv_check_items);
		tvCheckItemCount.setText(CheckItemCount);
		// 评论
		etComment = (EditText) findViewById(R.id.log_et_input_comment);
		btnPublishComment = (Button) findViewById(R.id.log_btn_comment_publish);
		btnPublishComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("".equals(etComment.getText().toString())) {
					Message msg = new Message();
					msg.obj = "您还未输入评论...";
					toastHandler.sendMessage(msg);
					return;
				}
				String commentContent = etComment.getText().toString();
				// pos is passed as a string because AsyncTask takes a single varargs type; the box
				// is cleared right away, before the request finishes.
				new AddLogTask().execute(new String[] { pos + "", commentContent });
				etComment.setText("");
			}
		});

		// These three footer panels are toggled by LoadLogTask and AddLogTask to show loading, no
		// data, or the normal state.
		loNote = (LinearLayout) loFooter.findViewById(R.id.lo_no_data);
		loLoad = (LinearLayout) loFooter.findViewById(R.id.lo_load);
		loNor = (LinearLayout) loFooter.findViewById(R.id.lo_nor);
	}

	/**
	 * 初始化评论列表
	 */
	private void initList() {
		lvLog = (ListView) findViewById(R.id.MyItemActivity_lv_comment);
		// The header and footer must be added before setAdapter, so the header takes list position
		// 0.
		lvLog.addHeaderView(loHead);
		lvLog.addFooterView(loFooter);
		jarrLog = new JSONArray();
		adapterLog = new MyItemsLogAdapter(this, jarrLog);
		lvLog.setAdapter(adapterLog);
		new LoadLogTask().execute();

		lvLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Position 0 is the header; positions above the adapter count are the footer.
					// A row at list position p maps to jarrLog index p - 1.
					if ((position != 0) && (position <= adapterLog.getCount())) {
						String name = UserInfo.getUserName(((JSONObject) jarrLog.get(position - 1)).getString("createBy"),
								mContext);
						etComment.setHint("回复" + name + ":");
						etComment.requestFocus();
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Shows the soft keyboard so the user can type the reply at once.
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						pos = position - 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Bound to the main thread when the activity is constructed, so worker threads and
	 * doInBackground can show toasts by sending it a message whose obj is the text.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both handled cases read extras from data, so results without data are ignored, and super
		// is skipped for them too.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case AppConstant.RequestCode.CHECKITEM_REQUESTCODE: {
			try {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int finishedItem = bundle.getInt("finishedItem");
					int totalItem = bundle.getInt("totalItem");
					// The break inside this if leaves the whole switch, so super.onActivityResult
					// still runs; with no check items the count shows "0" instead of "0/0".
					if (totalItem == 0) {
						tvCheckItemCount.setText(String.valueOf(totalItem));
						break;
					}
					// For example, 3 finished of 5 shows "3/5".
					tvCheckItemCount.setText(String.valueOf(finishedItem) + "/" + String.valueOf(totalItem));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msg);
			}
			break;
		}
		case AppConstant.RequestCode.ATTACHMENT_REQUESTCODE: {
			try {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int count = bundle.getInt("attachment_count");
					tvAttachmentCount.setText(String.valueOf(count));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msg);
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 添加评论
	 */
	private class AddLogTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			adapterLog.notifyDataSetChanged();
			Message msg = new Message();
			msg.obj = "正在提交，请稍候...";
			toastHandler.sendMessage(msg);
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			try {
				// The item at pos decides the thread: the placeholder has no commentId key, so a
				// top-level comment gets empty commentId and replyId.
				int nPos = Integer.parseInt(args[0]);
				JSONObject item = (JSONObject) jarrLog.get(nPos);
				String content = args[1];
				NameValuePair pContent = new BasicNameValuePair("content", content);
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				NameValuePair pTime = new BasicNameValuePair("createTime", time);

				String commentId = "";
				if (item.has("commentId")) {
					// An empty commentId marks the item as a top-level comment, so the reply uses
					// that item's own id as the thread; otherwise the item is already a reply, and
					// the existing thread id is kept.
					if ("".equals(item.getString("commentId"))) {
						commentId = item.getString("id");
					} else {
						commentId = item.getString("commentId");
					}

				}
				NameValuePair pCommentId = new BasicNameValuePair("commentId", commentId);
				String replyId = "";
				if (item.has("replyId")) {
					// replyId is only the presence test; the value sent is the author of the item
					// being answered.
					replyId = item.getString("createBy");
				}
				NameValuePair pReplyId = new BasicNameValuePair("replyId", replyId);

				NameValuePair pTaskId = new BasicNameValuePair("taskId", bean.getId() + "");

				String strReturn = CustomerHttpClient.post(mContext, "addTaskLog", pTaskId, pContent, pTime, pCommentId,
						pReplyId);
				JSONObject json = new JSONObject(strReturn);

				// A non-negative code means success; the local entry is then built from the
				// server's new id and the same time string that was sent.
				if (json.getInt("code") >= 0) {
					JSONObject j = new JSONObject();
					j.put("id", json.getString("id"));
					j.put("content", content);
					j.put("createBy", CustomerHttpClient.mUserId);
					j.put("createTime", time);
					j.put("commentId", commentId);
					j.put("replyId", replyId);
					JSONObject jsonResult = new JSONObject();
					// The index travels with the result so onPostExecute can insert the entry
					// after the row it answers.
					jsonResult.put("pos", nPos);
					jsonResult.put("json", j);
					return jsonResult;
				} else {
					Message msg = new Message();
					msg.obj = json.getString("desc");
					toastHandler.sendMessage(msg);
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msg);
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			pos = 0;
			if (jsonResult != null) {
				try {
					JSONObject json = jsonResult.getJSONObject("json");
					int nPos = jsonResult.getInt("pos");

					// Inserts by growing the array by one and shifting the tail down. For example,
					// with indices 0 to 3 and nPos 1, index 4 takes 3, index 3 takes 2, and the
					// new entry lands at index 2, directly under the row replied to.
					jarrLog.put(new JSONObject());
					// 将最后一个项目下放，直到nPos+1的位置
					for (int i = jarrLog.length() - 1; i > nPos + 1; i--) {
						jarrLog.put(i, jarrLog.get(i - 1));
					}
					// 将关键项放到指定的位置
					jarrLog.put(nPos + 1, json);
					adapterLog.notifyDataSetChanged();
					etComment.setHint("请输入评论");
					etComment.setFocusable(true);
					pos = 0;
					Message msg = new Message();
					msg.obj = "提交成功";
					toastHandler.sendMessage(msg);
					// The log count leaves out the placeholder at index 0.
					bean.setLogCount("" + (jarrLog.length() - 1));
					loNote.setVisibility(View.GONE);
					DBManager dbm = DBManager.getInstance(mContext);
					try {
						dbm.open();
						// The id is placed inside a single-quoted SQL literal, so its quotes are
						// doubled first; the database is closed in finally even if the update
						// throws.
						dbm.executeSql(bean.getUpdateSql(" id='" + quoteSqlText(String.valueOf(bean.getId())) + "' "));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						dbm.close();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将文本中的单引号转义为 SQLite 字符串字面量中的形式
	 */
	private static String quoteSqlText(String value) {
		// Doubling each quote keeps it inside the literal; for example, O'x becomes O''x.
		return value.replace("'", "''");
	}

	/**
	 * 加载数据
	 */
	private class LoadLogTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// Shows only the loading panel while the request runs.
			loLoad.setVisibility(View.VISIBLE);
			loNote.setVisibility(View.GONE);
			loNor.setVisibility(View.GONE);
		}

		@Override
		protected JSONArray doInBackground(Void... args) {
			try {
				NameValuePair pTaskId = new BasicNameValuePair("taskId", bean.getId() + "");
				String strReturn = CustomerHttpClient.post(mContext, "listMyTaskLog", pTaskId);
				// Any failure, including a reply without a "list" array, returns null and falls
				// into the no-data branch below.
				return (new JSONObject(strReturn)).getJSONArray("list");
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray jarr) {
			// The placeholder is added whatever the result, so jarrLog index 0 is always the empty
			// entry that pos 0 refers to.
			jarrLog.put(new JSONObject());
			if (jarr != null && jarr.length() > 0) {
				loLoad.setVisibility(View.GONE);
				loNote.setVisibility(View.GONE);
				loNor.setVisibility(View.GONE);
				for (int i = 0; i < jarr.length(); i++) {
					try {
						jarrLog.put(jarr.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				loLoad.setVisibility(View.GONE);
				// Both an empty list and a failed load show the no-data panel.
				loNote.setVisibility(View.VISIBLE);
				loNor.setVisibility(View.GONE);
			}
			adapterLog.notifyDataSetChanged();
		}
	}
}
