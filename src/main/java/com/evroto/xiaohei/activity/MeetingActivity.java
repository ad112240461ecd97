/*
 * Shows one meeting's details as a list header above its discussion comments, with an input for
 * posting a comment or a reply. The meeting comes from a serialized MeetingBean extra or, failing
 * that, from a "getMeeting" request on a worker thread. Either way, a message to a main-thread
 * handler then builds the header and the list. The comments live in jarrLog behind a leading empty
 * placeholder. A tapped row sets pos to that row's jarrLog index, and AddLogTask uses pos both as
 * the reply target and as the point where the new comment is inserted. Background code reports
 * errors through toastHandler so the toasts appear on the UI thread.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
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
import com.evroto.xiaohei.obj.MeetingBean;
import com.evroto.xiaohei.ui.data.MyItemsLogAdapter;
import com.evroto.xiaohei.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingActivity extends Activity{
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_meeting);

		mContext = this;

		new TiTleBar(this,"会议");

		// initView may queue the build message before loHead and loFooter are inflated below; this
		// works because the message is only handled after onCreate returns.
		initView();

		loMenuHide = (LinearLayout)findViewById(R.id.MeetingActivity_lo_menu_hide);
		loMenuHide.setVisibility(View.GONE);

		loHead = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.meeting_header, null);
		loFooter = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.myitems_info_footer_comment,null);

	}

	private void initView(){
		// Created during onCreate, so it runs on the main thread. Any message triggers the header
		// and list build, and any exception from building them becomes a toast instead of a crash.
		final Handler handler = new Handler(){

			@Override
			public void dispatchMessage(Message msg) {
				try {
						initHead();
						initList();
				} catch (Exception e) {
					e.printStackTrace();
					Message msgres = new Message();
					msgres.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msgres);
				}

			}

		};

		try {
		// If reading the bean extra fails or yields null, control falls through to loading the
		// meeting from the server.
		bean = (MeetingBean) getIntent().getSerializableExtra(MeetingBean.class.getName());
		if(bean != null){
			handler.sendEmptyMessage(0);
			return;
		}
		}catch(Exception e){

		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// mHandler shows the loading dialog; LOADINGASUCCESS or LOADINGFAILURE below
					// closes it.
					mHandler.sendEmptyMessage(LOADINGSTART);

					NameValuePair nvp_return = new BasicNameValuePair("meetingId", "" + getIntent().getStringExtra("refid"));
					String strReturn = CustomerHttpClient.post(mContext,"getMeeting", nvp_return);


					JSONObject jo = new JSONObject(strReturn);
					String info = jo.getString("info");
					Gson gson = new Gson();
					bean = gson.fromJson(info, MeetingBean.class);
					// A parse that yields no bean is turned into an exception so the error toast
					// and the dialog close still happen.
					if(bean == null){
						throw new Exception("返回的格式有误");
					}
					handler.sendEmptyMessage(0);
					mHandler.sendEmptyMessage(LOADINGASUCCESS);
 				} catch (Exception e) {
 					e.printStackTrace();
 					Message msgres = new Message();
						msgres.obj = "出错了..." + e.getMessage();
						toastHandler.sendMessage(msgres);
						mHandler.sendEmptyMessage(LOADINGFAILURE);
 				}

			}
		}).start();

	}

	/**
	 * Rebuilds one avatar view for each id in participantId, which initHead caps at five.
	 */
	public void addViewOfParticipant(){//添加参与人员的视图

		gvParticipant.removeAllViews();//gvParticipant为容纳参与人员View的布局
		for (int i = 0; i < participantId.length; i++) {
			View v = LayoutInflater.from(this).inflate(R.layout.participant_gridview_item, null);
			ImageView photo = (ImageView)v.findViewById(R.id.participant_cirimg_photo);
			UserInfo.setHead(participantId[i], photo, false);
			gvParticipant.addView(v);
		}
	}

	private void initHead(){
		String id  = bean.getId();
		String title = bean.getTitle();
		String createTime = bean.getCreateTime();
		String createBy = bean.getSponsor();
		String meetingContent = bean.getMeetingContent();
		String meetingRoom = bean.getMeetingRoom();
		String meetingTime = bean.getMeetingTime();
		int attachmentCount = 0;
		// An empty affix counts as zero; otherwise the count is the number of ';'-separated parts,
		// so "a.doc;b.pdf" gives 2, and split drops trailing empties, so "a;b;" also gives 2.
		if("".equals(bean.getAffix())){
			attachmentCount = 0;
		}else{
			attachmentCount = bean.getAffix().split(";").length;
		}
		// Only the first five participant ids are kept for display; with seven ids, the first five
		// show and the rest are reachable through the participant screen.
		participantId = bean.getParticipant().split(",");
		if(participantId.length>5){
			participantId = new String[]{participantId[0],participantId[1],participantId[2],participantId[3],participantId[4]};
		}

		Date dtCreateTime = new Date();
		Date dtNowTime = new Date();


		// If createTime fails to parse, the fields and click listeners in this block are skipped,
		// but the title, attachment count, comment box and avatar below are still set.
		try {
			dtCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createTime);

			TextView tvCraeteTime = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_time);
			// Parsing and reformatting with the same pattern normalizes the shown creation time.
			tvCraeteTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtCreateTime));
			
			TextView tvMeetingTime = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_meeting_time);
			tvMeetingTime.setText(meetingTime);
			
			TextView tvSponsor = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_sponsor);
			tvSponsor.setText(UserInfo.getUserName(createBy,mContext));
			
			TextView tvMeetingContent = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_meeting_content);
			tvMeetingContent.setText(meetingContent);
			
			TextView tvMeetingRoom = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_meeting_room);
			tvMeetingRoom.setText(meetingRoom);
			
			
			RelativeLayout rlParticipant = (RelativeLayout)loHead.findViewById(R.id.MeetingActivity_relyout_participant);
			gvParticipant = (LinearLayout)loHead.findViewById(R.id.MeetingActivity_gv_participant);
			addViewOfParticipant();//添加参与人员的视图

			// The row and the arrow icon open the same participant screen with the bean;
			// onActivityResult has no case for this request code.
			rlParticipant.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ParticipantActivity.class);
					intent.putExtra("bean",bean);
					intent.putExtra("flag", "meeting");
					startActivityForResult(intent,AppConstant.RequestCode.PARTICIPANT_REQUESTCODE);
				}
			});
			
			ImageView ivParticipant = (ImageView) loHead.findViewById(R.id.iv_more);
			ivParticipant.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ParticipantActivity.class);
					intent.putExtra("bean",bean);
					intent.putExtra("flag", "meeting");
					startActivityForResult(intent,AppConstant.RequestCode.PARTICIPANT_REQUESTCODE);
				}
			});

			
			RelativeLayout rlAttachment = (RelativeLayout)loHead.findViewById(R.id.MeetingActivity_relyout_attachment);

			rlAttachment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, AttachmentActivity.class);
					intent.putExtra("bean",bean);
					intent.putExtra("flag", "meeting");
					startActivityForResult(intent,AppConstant.RequestCode.ATTACHMENT_REQUESTCODE);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView tvTitle = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_title);
		tvTitle.setText(title);

		tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((TextView) view).setSingleLine(false);
			}
		});


		tvAttachmentCount = (TextView)loHead.findViewById(R.id.MeetingActivity_tv_attachment_count);
		tvAttachmentCount.setText(String.valueOf(attachmentCount));

		etComment = (EditText)findViewById(R.id.log_et_input_comment);
		btnPublishComment = (Button)findViewById(R.id.log_btn_comment_publish);
		// Posts the text as a comment on the jarrLog entry at pos, where 0 is the placeholder and
		// means a top-level comment. The box is cleared at once, without waiting for the server.
		btnPublishComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if("".equals(etComment.getText().toString())){
					Message msgres = new Message();
					msgres.obj = "您还未输入评论...";
					toastHandler.sendMessage(msgres);
				}else{
					String commentContent = etComment.getText().toString();
					new AddLogTask().execute(new String[]{""+pos,commentContent});
					etComment.setText("");
				}
			}
		});

		ImageView ivPhoto = (ImageView) loHead.findViewById(R.id.MeetingActivity_ciriv_photo);
		// The sponsor's avatar is loaded only when a sponsor id is present.
		if(!createBy.equals("")) {
			UserInfo.setHead(createBy, ivPhoto, false);
		}//设置头像

		// Footer panels for loading, no data and normal state; LoadLogTask and AddLogTask toggle
		// them.
		loNote = (LinearLayout)loFooter.findViewById(R.id.lo_no_data);
		loLoad = (LinearLayout)loFooter.findViewById(R.id.lo_load);
		loNor = (LinearLayout)loFooter.findViewById(R.id.lo_nor);
	}
	private void initList(){
		lvLog = (ListView)findViewById(R.id.MeetingActivity_lv_comment);

		// The header takes list position 0, so list position p maps to jarrLog index p - 1.
		lvLog.addHeaderView(loHead);
		lvLog.addFooterView(loFooter);
		jarrLog = new JSONArray();
		adapterLog = new MyItemsLogAdapter(mContext, jarrLog);
		lvLog.setAdapter(adapterLog);		
		// Started only after the adapter is attached, so the task's later notifyDataSetChanged
		// reaches the list.
		new LoadLogTask().execute();
		lvLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Skips the header at position 0 and anything past the adapter's own count,
					// such as the footer, which sits at count + 1.
					if(position!=0&&position <= adapterLog.getCount()){
						JSONObject jo = (JSONObject) jarrLog.get(position-1);
						String name = UserInfo.getUserName(jo.getString("createBy"),mContext);
						etComment.setHint("回复"+name+":");
						etComment.requestFocus();  
		                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(  
		                        INPUT_METHOD_SERVICE);  
		                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						// Remembers which jarrLog entry the next published comment replies to.
						pos = position - 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msgres = new Message();
					msgres.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msgres);
				}				
			}
		});
	}


	/**
	 * What codes mHandler acts on: LOADINGSTART shows the loading dialog, and the other two codes
	 * close it.
	 */
	private final static int LOADINGSTART = 1;

	/**
	 * 加载成功
	 */
	private final static int LOADINGASUCCESS = 2;
	/**
	 * 加载失败
	 */
	private static final int LOADINGFAILURE = 3;

	private Context mContext;
	private LinearLayout loMenuHide;
	private LinearLayout loHead,gvParticipant;
	private LinearLayout loLoad;
	private LinearLayout loNote;
	private LinearLayout loNor;
	private LinearLayout loFooter;

	private ListView lvLog;
	private MeetingBean bean;
	private MyItemsLogAdapter adapterLog;
	private TextView tvAttachmentCount;	
	private EditText etComment;
	private Button btnPublishComment;
	private JSONArray jarrLog;

	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADINGSTART:
				/**
				 * 加载开始
				 */
				DialogUtil.showDialog(MeetingActivity.this,"数据加载中...");

				break;
			case LOADINGASUCCESS:
				/**
				 * 加载成功，消息处理成功后处理
				 */
				DialogUtil.cancelDialog();
				break;
			case LOADINGFAILURE:
				DialogUtil.cancelDialog();
				/**
				 * 加载失败
				 */

				break;
			default:

				break;
			}
		}

	};
	/**
	 * Fetches the meeting's comments and fills jarrLog, with the footer showing progress until the
	 * result arrives.
	 */
	private class LoadLogTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			loLoad.setVisibility(View.VISIBLE);
			loNote.setVisibility(View.GONE);
			loNor.setVisibility(View.GONE);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray jarr = null;
			try {
				NameValuePair nvp_return = new BasicNameValuePair("meetingId", "" + bean.getId());
				String strReturn = CustomerHttpClient.post(mContext, "getOAMeetingDiscuss", nvp_return);
				JSONObject jo = new JSONObject(strReturn);
				// A failed request or missing "list" leaves jarr null after the toast, and
				// onPostExecute treats that like an empty list.
				jarr = jo.getJSONArray("list");
			} catch (Exception e) {
				e.printStackTrace();
				Message msgres = new Message();
				msgres.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msgres);
			}

			return jarr;
		}

		@Override
		protected void onPostExecute(JSONArray jarr) {
			// The placeholder is appended first in every case, so index 0 is always the empty
			// top-level target and server comments start at index 1.
			jarrLog.put(new JSONObject());
			if(jarr != null && jarr.length() > 0){
				loLoad.setVisibility(View.GONE);
				loNote.setVisibility(View.GONE);
				loNor.setVisibility(View.GONE);
				for(int i = 0; i < jarr.length(); i++){
					try {
						jarrLog.put(jarr.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				loLoad.setVisibility(View.GONE);
				// No comments or a failed load shows the no-data panel.
				loNote.setVisibility(View.VISIBLE);
				loNor.setVisibility(View.GONE);
			}
			adapterLog.notifyDataSetChanged();
		}

	}

	/**
	 * jarrLog index of the reply target; reset to 0 after each AddLogTask finishes, so later posts
	 * are top-level unless a row is tapped again.
	 */
	private int pos = 0;
	/**
	 * Takes {pos as text, content}, posts the comment, and on success inserts a local copy right
	 * after its target in jarrLog.
	 */
	private class AddLogTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			adapterLog.notifyDataSetChanged();
			Message msgres = new Message();
			msgres.obj = "正在提交，请稍候...";
			toastHandler.sendMessage(msgres);
		}

		@Override
		protected JSONObject doInBackground(String... v) {
			JSONObject jsonResult = null;
			try {
				int nPos = Integer.parseInt(v[0]);
				// The placeholder has no keys, so a top-level post sends empty commentId and
				// replyId.
				JSONObject jsnTmp = (JSONObject) jarrLog.get(nPos);
				String cContent = v[1];
				NameValuePair nvp_content = new BasicNameValuePair("content", cContent);
				String cCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				NameValuePair nvp_createTime = new BasicNameValuePair("createTime", cCreateTime);
				String cReferId = "";
				// A target whose commentId is empty is itself a thread root, so its id becomes the
				// thread. Otherwise its commentId is passed on, keeping replies in the root's
				// thread.
				if(jsnTmp.has("commentId")){
					if("".equals(jsnTmp.getString("commentId"))){
						cReferId = jsnTmp.getString("id");
					}else{
						cReferId = jsnTmp.getString("commentId");
					}
				}
				NameValuePair nvp_commentId = new BasicNameValuePair("commentId", cReferId);
				String pCreateBy = "";
				// replyId is filled with the target's author only when the target carries a
				// replyId key.
				if(jsnTmp.has("replyId"))
					pCreateBy = jsnTmp.getString("createBy");
				NameValuePair nvp_replyId = new BasicNameValuePair("replyId", pCreateBy);
				String id = getIntent().getStringExtra("refid");
				// Falls back to the bean's id when the activity was opened with the bean rather
				// than a refid.
				if(id == null) id = bean.getId();
				NameValuePair nvp_refid = new BasicNameValuePair("meetingId", "" + id);
		
				String strReturn = CustomerHttpClient.post(mContext,"addOAMeetingDiscuss",nvp_refid, nvp_content,nvp_createTime,nvp_commentId,nvp_replyId);
				JSONObject jo = new JSONObject(strReturn);
				// A non-negative code counts as success. The local copy mirrors the fields sent,
				// with the id taken from the response and the author from
				// CustomerHttpClient.mUserId.
				if(jo.getInt("code") >= 0){
					JSONObject jsn = new JSONObject();
					jsn.put("id", jo.getString("id"));
					jsn.put("content", cContent);
					jsn.put("createBy", CustomerHttpClient.mUserId);
					jsn.put("createTime", cCreateTime);
					jsn.put("commentId", cReferId);
					jsn.put("replyId", pCreateBy);
					jsonResult = new JSONObject();
					jsonResult.put("pos", nPos);
					jsonResult.put("json", jsn);
				}else{
					Message msgres = new Message();
					msgres.obj = jo.getString("desc");
					toastHandler.sendMessage(msgres);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msgres = new Message();
				msgres.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msgres);
			}

			return jsonResult;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			pos = 0;
			if(jsonResult != null){
				try {
					JSONObject jsn = jsonResult.getJSONObject("json");
					int nPos = jsonResult.getInt("pos");

					// Grows the array by one, then shifts entries after nPos one slot right.
					// Example: [P,A,B,C] with nPos 1 becomes [P,A,B,C,{}], then [P,A,B,B,C], and
					// finally [P,A,N,B,C].
					jarrLog.put(new JSONObject());
					for(int i = jarrLog.length() - 1; i > (nPos + 1); i--){
						jarrLog.put(i, jarrLog.get(i - 1));
					}
					jarrLog.put(nPos + 1, jsn);
					adapterLog.notifyDataSetChanged();
					Message msgres = new Message();
					msgres.obj = "提交成功";
					toastHandler.sendMessage(msgres);
					// The count leaves out the placeholder, so the example above gives 4.
					bean.setLogCount(""+(jarrLog.length()-1));

					loNote.setVisibility(View.GONE);
					DBManager dbm = DBManager.getInstance(mContext);
					try{
						dbm.open();
						// Saves the updated bean, including the new count, to the local database.
						// The id is escaped with sqlEscapeString, and a database failure is only
						// logged.
						dbm.executeSql(bean.getUpdateSql(" id=" + DatabaseUtils.sqlEscapeString(String.valueOf(bean.getId())) + " "));
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						dbm.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Only the attachment screen's result is used; it replaces the shown count with its
		// "attachment_count" extra.
		case AppConstant.RequestCode.ATTACHMENT_REQUESTCODE:
			if(data != null){

				try {
					Bundle bundle = data.getExtras();
					if(bundle != null){
						int attCount = bundle.getInt("attachment_count");
						tvAttachmentCount.setText(String.valueOf(attCount));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msgres = new Message();
					msgres.obj = "出错了..." + e.getMessage();
					toastHandler.sendMessage(msgres);
				}

			}else{
				// With no data, this returns before super.onActivityResult is called.
				return;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private String[] participantId;
	/**
	 * Shows msg.obj as a short toast on the main thread, where the handler was created, so worker
	 * threads and AsyncTask bodies can post to it.
	 */
	private Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};
	


	 @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		 
	        super.onWindowFocusChanged(hasFocus);
	    }


	@Override
	protected void onResume() {
		super.onResume();
	}
}
