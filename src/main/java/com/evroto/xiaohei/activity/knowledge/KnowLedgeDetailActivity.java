/*
 * Shows one knowledge article with its comment thread and lets the user post a comment or a reply.
 * onCreate builds the views and then starts two background requests: "knowInfo" fills the header
 * and the WebView through initData, and "knowDiscuss" is turned by parseComments into CommentBean
 * groups with ReplyBean children for the expandable list. mCommentBeans is the state the adapter
 * reads; it is swapped whole on the UI thread and every group is re-expanded afterwards. Tapping a
 * comment row switches the send button into reply mode. A successful SendComment leaves that mode
 * and reruns the comment request so the list shows the new entry.
 */
package com.evroto.xiaohei.activity.knowledge;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.bean.CommentBean;
import com.evroto.xiaohei.bean.ReplyBean;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class KnowLedgeDetailActivity extends Activity {
	private WebView wvContent;

	private EditText mEditText;
	private TextView mTextView;

	/**
	 * Intent extra key for the article id. initView copies it into mFileId, which the three
	 * requests send as fileId, relationId and ralationId.
	 */
	public static final String FILEID = "fileid";
	public String mFileId;

	private TextView tvName22;

	/**
	 * Keeps the activity reachable from listeners and background tasks, where `this` would mean
	 * the inner object.
	 */
	private KnowLedgeDetailActivity mContext;

	/**
	 * Starts empty so the adapter reports zero groups until comments arrive; initCommentData
	 * replaces the reference rather than filling this list.
	 */
	private ArrayList<CommentBean> mCommentBeans = new ArrayList<CommentBean>();

	private ExpandableListView mExpandableListView;

	private ExpandAdapter mExpandAdapter;

	/**
	 * True from a comment-row tap until a send succeeds; it decides whether the send button posts
	 * a reply or a top-level comment.
	 */
	protected boolean isReplying = false;

	private JSONObject mJSONObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_knoeledge_detail);
		initView();
		// Runs after initView because the tasks read mFileId and their callbacks use wvContent,
		// the adapter and the list view set up there.
		getData();
	}

	private void getData() {
		// Each callback updates separate views, so neither request depends on the other's result.
		new GetDATA().execute("");
		new GetCommentData().execute("");
	}

	private void initView() {
		mContext = this;
		new TiTleBar(this, "知识详情");
		mFileId = getIntent().getStringExtra(FILEID);
		mExpandableListView = (ExpandableListView) findViewById(R.id.k_comment_elv);
		mExpandAdapter = new ExpandAdapter();
		mExpandableListView.setAdapter(mExpandAdapter);

		// mCommentBeans is still empty here, so the real expansion happens in initCommentData once
		// comments load.
		for (int i = 0; i < mCommentBeans.size(); i++) {
			mExpandableListView.expandGroup(i);
		}

		mExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});

		// Returning true consumes group clicks, so the list never collapses or expands a group on
		// tap and the groups stay as expandGroup left them.
		mExpandableListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		mEditText = (EditText) findViewById(R.id.etComment);
		mTextView = (TextView) findViewById(R.id.tvSend);
		mTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String string = mEditText.getText().toString();
				// Only an exactly empty string is rejected; text made of spaces is still sent.
				if (string.equals("")) {
					Toast.makeText(mContext, "请输入内容", Toast.LENGTH_LONG).show();
					return;
				}
				// isReplying is set only by tapping a comment row, which also stores that
				// CommentBean in the send button's tag. An empty commentId posts a top-level
				// comment.
				if (isReplying) {
					// 评论
					CommentBean commentBean = (CommentBean) mTextView.getTag();
					new SendComment(string, commentBean.getId()).execute("");
				} else {
					new SendComment(string, "").execute("");
				}
			}
		});
		wvContent = (WebView) findViewById(R.id.wv_content);
	}

	/**
	 * Called on the UI thread from GetDATA with the "info" object. The counters are joined into
	 * one label; for example commentCount 3 and visitCount 10 show as "评（3）  阅（10）".
	 */
	public void initData(JSONObject jsonObject) {
		ImageView imageView = (ImageView) findViewById(R.id.iv_icon);
		UserInfo.setHead(JSONUtil.getJSONStr(jsonObject, "createBy"), imageView, false);
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvName1 = (TextView) findViewById(R.id.tvName1);
		TextView tvName2 = (TextView) findViewById(R.id.tvName2);
		TextView tvTitle = (TextView) findViewById(R.id.tvTiltle);
		TextView tvReplay = (TextView) findViewById(R.id.tvReplay);
		tvName.setText(JSONUtil.getJSONStr(jsonObject, "createName"));
		tvName1.setText(JSONUtil.getJSONStr(jsonObject, "createTime"));
		tvName2.setText(JSONUtil.getJSONStr(jsonObject, "folderName"));
		tvTitle.setText(JSONUtil.getJSONStr(jsonObject, "fileTitle"));
		tvReplay.setText("评（" + JSONUtil.getJSONStr(jsonObject, "commentCount") + "）  阅（" + JSONUtil.getJSONStr(jsonObject, "visitCount") + "）");
		wvContent.getSettings().setDefaultTextEncodingName("UTF-8");
		// fileDesc is rendered as an HTML string with no base URL, so the markup comes straight
		// from the response.
		wvContent.loadDataWithBaseURL(null, JSONUtil.getJSONStr(jsonObject, "fileDesc"), "text/html", "utf-8", null);
	}

	/**
	 * Builds a fresh list in response order. Each comment gets its own reply list even when
	 * "replys" is absent or empty. Two comments, the first with three replies, give two groups
	 * with three children under the first and none under the second.
	 */
	public void parseComments(List<JSONObject> result) {
		ArrayList<CommentBean> commentBeans = new ArrayList<CommentBean>();
		for (int i = 0; i < result.size(); i++) {
			JSONObject jsonObject = result.get(i);
			CommentBean commentBean = new CommentBean();
			ArrayList<ReplyBean> replyBeans = new ArrayList<ReplyBean>();
			commentBean.setId(JSONUtil.getJSONStr(jsonObject, "id"));
			commentBean.setContent(JSONUtil.getJSONStr(jsonObject, "content"));
			commentBean.setCreateBy(JSONUtil.getJSONStr(jsonObject, "createBy"));
			commentBean.setCreateTime(JSONUtil.getJSONStr(jsonObject, "createTime"));
			commentBean.setCommentId(JSONUtil.getJSONStr(jsonObject, "commentId"));
			commentBean.setReplyId(JSONUtil.getJSONStr(jsonObject, "replyId"));
			commentBean.setCreateName(JSONUtil.getJSONStr(jsonObject, "createName"));
			JSONArray jsonArray = JSONUtil.getJSONOarray(jsonObject, "replys");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject jsonObject2 = JSONUtil.getJSONObject(jsonArray, j);
					ReplyBean replyBean = new ReplyBean();
					replyBean.setCommentId(JSONUtil.getJSONStr(jsonObject2, "commentId"));
					replyBean.setContent(JSONUtil.getJSONStr(jsonObject2, "content"));
					replyBean.setCreateBy(JSONUtil.getJSONStr(jsonObject2, "createBy"));
					replyBean.setCreateName(JSONUtil.getJSONStr(jsonObject2, "createName"));
					replyBean.setCreateTime(JSONUtil.getJSONStr(jsonObject2, "createTime"));
					replyBean.setId(JSONUtil.getJSONStr(jsonObject2, "id"));
					replyBean.setReplyId(JSONUtil.getJSONStr(jsonObject2, "replyId"));
					replyBean.setReplyName(JSONUtil.getJSONStr(jsonObject2, "replyName"));
					replyBeans.add(replyBean);
				}
			}
			// Every bean gets a non-null list here, which getChildrenCount and getChildView rely
			// on when they call size() and get().
			commentBean.setaReplyBeans(replyBeans);
			commentBeans.add(commentBean);
		}
		initCommentData(commentBeans);
	}

	/**
	 * Replaces the list and then notifies, so the adapter counts from the new data before the loop
	 * expands each group by position.
	 */
	private void initCommentData(ArrayList<CommentBean> commentBeans) {
		mCommentBeans = commentBeans;
		mExpandAdapter.notifyDataSetChanged();
		for (int i = 0; i < mCommentBeans.size(); i++) {
			mExpandableListView.expandGroup(i);
		}
	}

	/**
	 * Maps each CommentBean to a group and its ReplyBeans to that group's children, reading
	 * mCommentBeans at call time so a swapped list shows after notifyDataSetChanged.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mCommentBeans.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mCommentBeans.get(groupPosition).getaReplyBeans().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCommentBeans.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mCommentBeans.get(groupPosition).getaReplyBeans();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds reports false, since positions shift
			// whenever the comment list is replaced.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		// 重写ExpandableListAdapter中的各个方法
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			final CommentBean commentBean = mCommentBeans.get(groupPosition);
			// A new row is inflated on each call and convertView is ignored, so every group row is
			// built from scratch.
			View view = LayoutInflater.from(mContext).inflate(R.layout.k_group_item, null);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvName1 = (TextView) view.findViewById(R.id.tvName1);
			final TextView tvName2 = (TextView) view.findViewById(R.id.tvName2);
			TextView tvName3 = (TextView) view.findViewById(R.id.tvName3);
			RelativeLayout rr = (RelativeLayout) view.findViewById(R.id.rr);
			UserInfo.setHead(commentBean.getCreateBy(), ivIcon, false);
			tvName.setText(commentBean.getCreateName());
			tvName1.setText(commentBean.getCreateTime());
			tvName3.setText(commentBean.getContent());
			// Tapping the row enters reply mode. The bean rides on the send button's tag so the
			// click handler can read its id, and the hint names the person being answered.
			rr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isReplying = true;
					mTextView.setTag(commentBean);
					tvName2.setBackground(getResources().getDrawable(R.drawable.msg_icon_p));
					mEditText.setHint("回复" + commentBean.getCreateName());
				}
			});
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// Each reply row is inflated fresh, like the group rows.
			View view = LayoutInflater.from(mContext).inflate(R.layout.k_child_item, null);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			ReplyBean replyBean = mCommentBeans.get(groupPosition).getaReplyBeans().get(childPosition);
			// Names and content pass through htmlText before Html.fromHtml, so markup typed by
			// users shows as literal text. For example, "a<b" becomes "a&lt;b" and is displayed as
			// "a<b". Only the two names get the color.
			tvName.setText(Html.fromHtml("<font color=\"#4991d9\">" + htmlText(replyBean.getCreateName()) + "</font>"
					+ "回复<font color=\"#4991d9\">" + htmlText(replyBean.getReplyName()) + "</font>:  " + htmlText(replyBean.getContent())));
			// Detects the last reply of the group; with three replies, childPosition 2 gives size
			// 3 == 2 + 1.
			if (mCommentBeans.get(groupPosition).getaReplyBeans().size() == childPosition + 1) {
				view.findViewById(R.id.view).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.view1).setVisibility(View.GONE);
			}
			return view;
		}

		// Children are not selectable
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Null becomes an empty string, so a missing name or content leaves a blank instead of
		 * breaking the concatenation.
		 */
		private String htmlText(String text) {
			return text == null ? "" : TextUtils.htmlEncode(text);
		}
	}

	/**
	 * Fetches the comment list for mFileId. Any failure yields an empty list instead of an
	 * exception.
	 */
	private class GetCommentData extends AsyncTask<String, Void, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> jsonObjs = new ArrayList<JSONObject>();
			try {
				NameValuePair relationIdParam = new BasicNameValuePair("relationId", mFileId);
				String postResult = CustomerHttpClient.post(mContext, "knowDiscuss", relationIdParam);
				if (postResult != null && postResult.length() > 0) {
					JSONObject jsonObject = new JSONObject(postResult);
					// The code is parsed from its string form. A missing or non-numeric value
					// throws, lands in the catch and leaves the result empty.
					int code = Integer.parseInt(jsonObject.get("code").toString());
					if (code == 0) {
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							jsonObjs.add(jsonObject);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObjs;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			// An empty result, from failure or from zero comments, leaves the comments already on
			// screen unchanged.
			if (result.size() > 0) {
				parseComments(result);
			}
		}
	}

	/**
	 * Fetches the article itself; the result holds at most one object, the response's "info".
	 */
	private class GetDATA extends AsyncTask<String, Void, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> jsonObjs = new ArrayList<JSONObject>();
			try {
				NameValuePair relationIdParam = new BasicNameValuePair("fileId", mFileId);
				String postResult = CustomerHttpClient.post(mContext, "knowInfo", relationIdParam);
				if (postResult != null && postResult.length() > 0) {
					JSONObject jsonObject = new JSONObject(postResult);
					int code = Integer.parseInt(jsonObject.get("code").toString());
					if (code == 0) {
						// getJSONObject throws when "info" is missing, so that case also ends in
						// an empty result and initData is not called.
						jsonObject = jsonObject.getJSONObject("info");
						if (jsonObject != null) {
							jsonObjs.add(jsonObject);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObjs;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			if (result.size() > 0) {
				initData(result.get(0));
			}
		}
	}

	/**
	 * Posts one comment or reply. sent is written in doInBackground and read in onPostExecute,
	 * which AsyncTask runs after the background step finishes.
	 */
	private class SendComment extends AsyncTask<String, Void, List<JSONObject>> {

		private String comment;
		private String commentId;
		private boolean sent;

		public SendComment(String string, String commentId) {
			comment = string;
			this.commentId = commentId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> jsonObjs = new ArrayList<JSONObject>();
			try {
				NameValuePair contentParam = new BasicNameValuePair("content", comment);
				// The timestamp comes from the device clock in its default time zone, at minute
				// precision.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				NameValuePair createTimeParam = new BasicNameValuePair("createTime", sdf.format(new Date()));
				NameValuePair ralationIdParam = new BasicNameValuePair("ralationId", mFileId);
				// replyId carries CustomerHttpClient.mUserId, not the id of the comment being
				// answered; that id goes in commentId.
				NameValuePair replyIdParam = new BasicNameValuePair("replyId", CustomerHttpClient.mUserId);
				NameValuePair commentIdParam = new BasicNameValuePair("commentId", commentId);
				String postResult = CustomerHttpClient.post(mContext, "addKnowDiscuss", contentParam, createTimeParam, ralationIdParam,
						replyIdParam, commentIdParam);
				if (postResult != null && postResult.length() > 0) {
					JSONObject jsonObject = new JSONObject(postResult);
					int code = Integer.parseInt(jsonObject.get("code").toString());
					if (code == 0) {
						// Success is decided by code 0 alone, even when "info" is missing and the
						// result list stays empty.
						sent = true;
						jsonObject = jsonObject.getJSONObject("info");
						if (jsonObject != null) {
							jsonObjs.add(jsonObject);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObjs;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			// If the post did not succeed, the typed text and reply mode are kept. Otherwise it
			// leaves reply mode, clears the input and reloads the comments.
			if (!sent) {
				Toast.makeText(mContext, "发送失败", Toast.LENGTH_LONG).show();
				return;
			}
			isReplying = false;
			if (tvName22 != null) {
				tvName22.setBackground(getResources().getDrawable(R.drawable.msg_icon));
			}
			mEditText.setText("");
			mEditText.setHint("评论");
			// The list is refreshed from the server rather than by inserting the new entry
			// locally, so the server's ordering and ids are shown.
			new GetCommentData().execute("");
		}
	}
}
