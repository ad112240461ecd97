/*
 * Shows one work log with its discussion thread and lets the user post comments or replies to a
 * chosen comment. The log comes either from the "workLog" JSON extra or, when a "logid" extra is
 * present, from LoadLogDetail, which hands it to setHead through mHandler. LoadLogTask then fills
 * jarrLog, the array that MyItemsLogAdapter renders, and AddLogTask posts a new comment and
 * splices it into that same array. The tasks make their network calls in doInBackground and report
 * errors through toastHandler. jsonData and jsonStr hold the current log, which replies, the edit
 * screen and the result passed back on Back all use.
 */
package com.evroto.xiaohei.activity.worklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.AddWorkLogActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.ui.data.MyItemsLogAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志详情页面
 * 
 */
public class WorkLogInfoActivity extends Activity {
	private static final String TAG = "WorkLogInfoActivity";
	private TiTleBar titleBar;
	private LinearLayout loHead, loFooter;
	
	private RelativeLayout lo_loading, lo_no_data;
	private LinearLayout loNoteFooter, loLoadFooter, loNorFooter;
	private ListView lvLog;
	private EditText log_et_input_comment;
	private Button log_btn_comment_publish;
	
	/**
	 * Current log object. AddLogTask sends its "id" as logId, and it goes back as the "workLog"
	 * extra when leaving after an edit. LoadLogDetail replaces it from a background thread.
	 */
	private JSONObject jsonData;
	/**
	 * Comment rows shown by adapterLog. Index 0 holds a blank placeholder object and server
	 * comments follow it; ListView position p, after the header at 0, maps to index p - 1.
	 */
	private JSONArray jarrLog;
	
	/**
	 * setHead refreshes jsonStr, so the edit button sends the latest loaded log. createBy is the
	 * log's author and is compared with the current user's uid.
	 */
	private String jsonStr, createBy;
	private String mLogId;
	private int curPos;
	private SharedPreferences sharedata;
	
	private MyItemsLogAdapter adapterLog;
	private Context mContext;
	/**
	 * Set once the edit screen returns. On Back it makes the activity return the reloaded log with
	 * result code 1.
	 */
	private boolean edited = false;
	/* 被回复评论在列表中的位置 */
	private int pos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.work_log_info);

		mContext = this;
		// A non-empty "logid" makes loadLogData fetch the log from the server instead of reading
		// the "workLog" extra. getExtras() must not be null here.
		mLogId = getIntent().getExtras().getString("logid");
		/* 初始化控件 */
		titleBar = new TiTleBar(this, "日志详情", R.drawable.btn_edit,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(WorkLogInfoActivity.this,
								AddWorkLogActivity.class);
						// The edit screen receives the log as JSON text; its return is handled in
						// onActivityResult.
						it.putExtra("workLog", jsonStr);
						startActivityForResult(it, 0);
					}
				});
	
		
		loHead = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.work_log_info_head, null);
		lo_loading = (RelativeLayout) findViewById(R.id.loading);
		lo_no_data = (RelativeLayout) findViewById(R.id.lo_no_data);
		loFooter = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.myitems_info_footer, null);
		loNoteFooter = (LinearLayout) loFooter.findViewById(R.id.lo_no_data);
		loLoadFooter = (LinearLayout) loFooter.findViewById(R.id.lo_load);
		loNorFooter = (LinearLayout) loFooter.findViewById(R.id.lo_nor);
	
		log_et_input_comment = (EditText) findViewById(R.id.log_et_input_comment);
		log_btn_comment_publish = (Button) findViewById(R.id.log_btn_comment_publish);
		loNoteFooter.setVisibility(View.GONE);
		loLoadFooter.setVisibility(View.VISIBLE);
		loNorFooter.setVisibility(View.GONE);
		
		lvLog = (ListView) findViewById(R.id.workloginfo_lv_log);
		// The header takes ListView position 0, which is why the item click handler subtracts one
		// to index jarrLog.
		lvLog.addHeaderView(loHead);
		lvLog.addFooterView(loFooter);
		jarrLog = new JSONArray();
		adapterLog = new MyItemsLogAdapter(mContext, jarrLog);
		adapterLog.setMsg("添加新评论");
		lvLog.setAdapter(adapterLog);

		/* 监听事件 */
		log_btn_comment_publish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (("").equals(log_et_input_comment.getText().toString())) {
					Message msg = new Message();
					msg.obj = "内容还没有输入";
					toastHandler.sendMessage(msg);
				} else {
					// pos is the jarrLog index of the comment being replied to. At 0 it points at
					// the placeholder, which AddLogTask turns into a new top-level comment. The
					// text is read here before the field is cleared.
					new AddLogTask().execute(new String[] { pos + "",
							log_et_input_comment.getText().toString() });
					log_et_input_comment.setText("");
		
					loNoteFooter.setVisibility(View.GONE);
				}
			}
		});
		
		lvLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Position 0 is the header, and positions past getCount() fall on the footer.
					// Example: tapping position 3 picks jarrLog[2].
					if (position != 0
							&& position <= adapterLog.getCount()) {
						String name = UserInfo.getUserName(
								((JSONObject) jarrLog.get(position - 1))
										.getString("createBy"), mContext);
						log_et_input_comment.setHint("回复" + name + ":");
						log_et_input_comment.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						// Kept for the publish button; AddLogTask's onPostExecute resets it to 0.
						pos = position - 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.obj="提示："+e.getMessage();
					toastHandler.sendMessage(msg);
				}
			}
		});
		loadLogData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the edit screen, whatever the result code, marks the log edited and
		// reloads it from the server by mLogId.
		edited = true;
		new LoadLogDetail().execute();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* 读取日志的评论 */
	private void loadLogData() {
		// Without an id, the log, list position and creator come from the intent extras; with an
		// id, they come from the server.
		if (mLogId == null || mLogId.length() == 0) {
			this.jsonStr = this.getIntent().getExtras().getString("workLog");
			sharedata = Configmanage.getInstance().getSharedata(this);
			this.curPos = this.getIntent().getExtras().getInt("pos");
			this.createBy = this.getIntent().getExtras().getString("creater");
			try {
				this.jsonData = new JSONObject(jsonStr);
				// If parsing fails, mLogId stays empty and jsonData stays null; setHead then fails
				// inside its own catch.
				this.mLogId = jsonData.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setHead(jsonData);
		} else {
			new LoadLogDetail().execute();
		}
		// Comments are requested in both branches, using the id known at this point.
		new LoadLogTask().execute(new String[] { mLogId });
	}
	/**
	 * Fills the header from a log object and decides whether the edit button shows. A null object
	 * or a missing "date" throws inside the try and is only printed, after the loading view is
	 * already hidden.
	 */
	private void setHead(JSONObject mJson) {
		lo_loading.setVisibility(View.GONE);
		try {
			System.out.println("mJson ----------> "+mJson.toString());
			jsonStr = mJson.toString();
			TextView tvTitle = (TextView) loHead.findViewById(R.id.tv_title);
			tvTitle.setText("日志日期：" + mJson.getString("date"));
			// createBy keeps its intent value when the log has none. If both are missing, the
			// comparison below throws and the button is left as it was.
			if(mJson.has("createBy")){
				createBy  = mJson.getString("createBy");
			}
			// Only the log's author keeps the edit button; the uid comparison ignores case.
			if(!createBy.equalsIgnoreCase(Configmanage.getInstance().getUid())){
				titleBar.showRightBtn(View.GONE);
			}
			TextView tvPlan = (TextView) loHead.findViewById(R.id.tv_plan);
			String logContent = "";
			if(mJson.has("content")){
				logContent = mJson.getString("content");
			}
			tvPlan.setText(logContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back finishes the activity itself and returns false. If the log was edited, the refreshed
	 * jsonData goes back as "workLog" with result code 1 on the intent that started this activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (edited) {
				Intent refresh = getIntent();
				refresh.putExtra("workLog", jsonData.toString());
				setResult(1, refresh);
			}
			finish();
			res = false;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/** 发表评论 **/
	private class AddLogTask extends AsyncTask<String, Void, JSONObject> {
		protected void onPreExecute() {
			adapterLog.notifyDataSetChanged();
			Message msg=new Message();
			msg.obj="正在提交，请稍候...";
			toastHandler.sendMessage(msg);
		}

		@Override
		protected JSONObject doInBackground(String... arg0) {
			try {
				// The chosen item decides the threading. A comment with an empty commentId is a
				// thread root, so its own id is used; otherwise its commentId is reused. An item
				// without the key, such as the placeholder at index 0, gives an empty commentId,
				// meaning a new top-level comment.
				int nPos = Integer.parseInt(arg0[0]);
				JSONObject item = (JSONObject) jarrLog.get(nPos);
				NameValuePair content = new BasicNameValuePair("content",
						arg0[1]);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = dateFormat.format(new Date());
				NameValuePair createTime = new BasicNameValuePair("createTime", time);

				String commentId = "";
				if (item.has("commentId")) {
					if (("").equals(item.getString("commentId"))) {
						commentId = item.getString("id");
					} else {
						commentId = item.getString("commentId");
					}
				}
				NameValuePair commentID = new BasicNameValuePair("commentId",
						commentId);

				String replyId = "";
				// replyId becomes the tapped comment's author whenever that comment has a replyId
				// key, even an empty one.
				if (item.has("replyId")) {
					replyId = item.getString("createBy");
				}
				NameValuePair replyID = new BasicNameValuePair("replyId",
						replyId);
				String op = "addWorkLogDiscuss";
				NameValuePair logId=new BasicNameValuePair("logId",jsonData.getString("id"));
				String strReturn=CustomerHttpClient.post(mContext, op, logId,content,createTime,commentID,replyID);
				JSONObject json= new JSONObject(strReturn);
				// A non-negative code counts as success. The returned object mirrors the posted
				// comment, with the server's new id and the local timestamp, so the list can
				// update without a reload.
				if (json.getInt("code") >= 0) {
					JSONObject j = new JSONObject();
					j.put("id", json.getString("id"));// 评论ID
					j.put("content", arg0[1]);
					j.put("createBy", CustomerHttpClient.mUserId);
					j.put("createTime", time);
					j.put("commentId", commentId);
					j.put("replyId", replyId);
					JSONObject jsonResult = new JSONObject();
					jsonResult.put("pos", nPos);
					jsonResult.put("json", j);
					return jsonResult;
				} else {
					// Server errors are toasted through toastHandler because this code runs off
					// the main thread; null is then returned.
					Message msg=new Message();
					msg.obj=json.getString("desc");
					toastHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg=new Message();
				msg.obj="提示："+e.getMessage();
				toastHandler.sendMessage(msg);
			}
			return null;

		}
		protected void onPostExecute(org.json.JSONObject result) {
			// Reset even on failure, so the next post is top-level unless another row is tapped.
			pos = 0;
			if (result != null) {
				try {
					JSONObject json = result.getJSONObject("json");
					int nPos = result.getInt("pos");
					// Inserts the new comment just after the one it replies to by growing the
					// array and shifting later items right. Example: [P, A, B] with nPos 0 becomes
					// [P, A, B, B], then [P, A, A, B], then [P, new, A, B].
					jarrLog.put(new JSONObject());
					for (int i = jarrLog.length() - 1; i > (nPos + 1); i--) {
						jarrLog.put(i, jarrLog.get(i - 1));
					}
					jarrLog.put(nPos + 1, json);
					adapterLog.notifyDataSetChanged();
					Message msg=new Message();
					msg.obj="提交成功";
					toastHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 读取评论列表 **/
	private class LoadLogTask extends AsyncTask<String, Void, JSONArray> {
		protected void onPreExecute() {
		}
		@Override
		protected JSONArray doInBackground(String... arg0) {
			try {
				// The loading footer stays visible through this pause and the request.
				Thread.sleep(1000);
				String op="getWorkLogDiscuss";
				NameValuePair logId=new BasicNameValuePair("logId",arg0[0]);
				//获取http请求返回参数
				String out=CustomerHttpClient.post(mContext, op, logId);
				//获取json
				JSONObject json=new JSONObject(out);
				if (json.getInt("code") >= 0) {
					return json.getJSONArray("list");
				} else {
					Message msg=new Message();
					msg.obj=json.getString("desc");
					toastHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg=new Message();
				msg.obj="提示："+e.getMessage();
				toastHandler.sendMessage(msg);
			}
			return null;
		}

		protected void onPostExecute(JSONArray jarr) {
			loLoadFooter.setVisibility(View.GONE);
			for (int i = 0; i < jarrLog.length(); i++) {
				jarrLog.remove(i);
			}
			// A blank object goes first, so index 0 is the placeholder row and a reply target of 0
			// means no parent comment.
			jarrLog.put(new JSONObject());
			// A failed load (null) is treated like an empty list and shows the no-data footer.
			if (jarr != null && jarr.length() > 0) {
				for (int i = 0; i < jarr.length(); i++) {
					try {
						jarrLog.put(jarr.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
				loNorFooter.setVisibility(View.VISIBLE);
			} else {
				loNoteFooter.setVisibility(View.VISIBLE);
			}
			adapterLog.notifyDataSetChanged(); 
		}

	}
	/**
	 * Receives the fetched log from LoadLogDetail with what 0 and passes it to setHead on the main
	 * thread. A failed fetch still arrives here, as a null log.
	 */
	Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				lo_loading.setVisibility(View.GONE);
				lo_no_data.setVisibility(View.VISIBLE);
				break;
			case 0:
				JSONObject jo =(JSONObject) msg.obj;
				setHead(jo);
				super.handleMessage(msg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created with the activity on the main thread, so background code can post here to show
	 * msg.obj as a short toast. msg.what is ignored.
	 */
	private Handler toastHandler=new Handler(){
		public void handleMessage(Message msg) {
			Toast.makeText(mContext, msg.obj+"", Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};
	/**
	 * 根据ID获取日志详情
	 */
	private class LoadLogDetail extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPostExecute(JSONObject result) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = result;
			mHandler.sendMessage(msg);
			super.onPostExecute(result);
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String op="getWorkLog";
				NameValuePair logId=new BasicNameValuePair("logId",mLogId);
				//获取http请求返回参数
				String out=CustomerHttpClient.post(mContext, op, logId);
				//获取json
				JSONObject json=new JSONObject(out);
				System.out.println("日志详情： "+json.toString());
				// A negative code becomes an exception, so failure takes the catch path: a toast
				// and a null result.
				if (json.getInt("code") < 0) {
					throw new Exception("数据返回错误");
				}
				// The log is taken from "info" when present; otherwise the whole response is the
				// log. It replaces jsonData, so Back returns the fresh copy.
				if(json.has("info")){
					jsonData = json.getJSONObject("info");
				}else{
					jsonData = json;
				}
				return jsonData;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg=new Message();
				msg.what=-1;
				msg.obj="提示："+e.getMessage();
				toastHandler.sendMessage(msg);
			}
			return null;
		}
	}
}
