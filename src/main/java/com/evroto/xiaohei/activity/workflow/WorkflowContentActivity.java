/*
 * Shows one workflow's details. onCreate reads userid and host from shared preferences and wid,
 * refid and flag from the intent, letting refid replace wid, and then starts
 * LoadWorkflowContentTask with mHandler. The handler switches between the loading, no-data and
 * content panels by message code. On code 3, readWorkflowArrays first copies attrs, actions, nodes
 * and cancelactions into fields, and then setLayout builds the header, body, approval history and
 * action buttons from them. Tapping any approve or cancel-action button opens
 * WorkflowSelectActivity for a result, carrying that action's data.
 */
package com.evroto.xiaohei.activity.workflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.WebActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.ListViewUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作流详情
 */
public class WorkflowContentActivity extends Activity {
	private Context mContext;// 上下文

	private String userid, host;

	private RelativeLayout lo_loading, lo_no_data;
	private ScrollView scrollView1;

	/**
	 * Passed to UserInfo.setHead in setLayout; it keeps its previous value, null on a first load,
	 * if the reply has no "createBy".
	 */
	private String createBy;// 申请提交人id（用来获取头像）

	// json数据
	private JSONArray attrs;// 正文列表
	private JSONArray actions;// 审核流程列表
	private JSONArray nodes;// 审核记录列表
	private JSONArray cancelactions = null;// 回退流程列表
	private String refid;
	private String wid="";
	/**
	 * Bundle.getInt returns 0 when "flag" is absent, so an intent without it counts as unread, and
	 * the load task then marks the item.
	 */
	private int wflag;

	/* view */
	private TextView wf_content_type, wf_content_creator, wf_content_creattime, wf_content_current_node;
	private LinearLayout tbl1;// 正文
	private ListView actionListView;
	private ListView wfc_back_btn_listview;// 回退按钮
	private SimpleAdapter wfc_btn_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_content);
		mContext = this;
		SharedPreferences sharedata = Configmanage.getInstance().getSharedata(this);
		userid = sharedata.getString("userid", null);
		host = sharedata.getString("host", null);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			refid = bundle.getString("refid");
			wid = bundle.getString("wid");
			wflag = bundle.getInt("flag");
		}
		
		// A non-empty refid overrides wid: with wid "12" and refid "34", workflow "34" is loaded
		// and sent on as wid, while refid is still passed on separately.
		if(refid !=null && !refid.equals("")){
			wid = refid;
		}
		
		initLayout();
		// mHandler is an instance-field initializer, so it already exists when onCreate runs and
		// the task can post to it.
		new LoadWorkflowContentTask(mContext, mHandler).execute(new String[]{
				wid, userid, "" + wflag
			});
	}

	private void initLayout() {
		TiTleBar titlebar = new TiTleBar(this, "工作流详情");

		// loading
		lo_loading = (RelativeLayout) findViewById(R.id.loading);
		lo_no_data = (RelativeLayout) findViewById(R.id.lo_no_data);
		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);

		wf_content_type = (TextView) findViewById(R.id.wf_content_type);// 类型
		wf_content_creator = (TextView) findViewById(R.id.wf_content_creator);// 申请人
		wf_content_creattime = (TextView) findViewById(R.id.wf_content_creattime);// 提交时间
		wf_content_current_node = (TextView) findViewById(R.id.wf_content_current_node);// 当前节点
		tbl1 = (LinearLayout) findViewById(R.id.wf_tableLayout1); // 正文layout

		// 审核与回退按钮
		actionListView = (ListView) findViewById(R.id.wfc_btn_listview);
		wfc_back_btn_listview = (ListView) findViewById(R.id.wfc_back_btn_listview);

		// One listener serves both button lists, since setLayout builds their rows with the same
		// keys. The casts expect a HashMap with a Boolean fixedApp and cancel and an Integer
		// ideaRequired; a missing key throws NullPointerException on unboxing.
		AdapterView.OnItemClickListener shenpilister = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, WorkflowSelectActivity.class);
				HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				String actionid = "" + map.get("actionid");
				String to = "" + map.get("to");
				// This is the prefixed display name, such as "审核（X）", not the raw action name from
				// the reply.
				String name = "" + map.get("name");
				boolean fixedApp = (Boolean) map.get("fixedApp");
				boolean cancel = (Boolean) map.get("cancel");
				int ideaRequired = (Integer) map.get("ideaRequired");

				it.putExtra("wid", wid);
				it.putExtra("refid", refid);
				it.putExtra("actionid", actionid);
				it.putExtra("to", to);
				it.putExtra("name", name);
				it.putExtra("fixedApp", fixedApp);
				it.putExtra("cancel", cancel);
				it.putExtra("ideaRequired", ideaRequired);
				// Started for a result with request code 0.
				startActivityForResult(it, 0);
			}
		};
		actionListView.setOnItemClickListener(shenpilister);
		wfc_back_btn_listview.setOnItemClickListener(shenpilister);
	}

	/**
	 * Created on the main thread during construction, so messages from the task are handled on the
	 * UI thread. Code 1 shows loading, code 2 shows no data, and code 3 carries the workflow JSON
	 * in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				lo_loading.setVisibility(View.VISIBLE);
				lo_no_data.setVisibility(View.GONE);
				scrollView1.setVisibility(View.GONE);
				break;
			case 2:
				lo_loading.setVisibility(View.GONE);
				lo_no_data.setVisibility(View.VISIBLE);
				scrollView1.setVisibility(View.GONE);
				break;
			case 3:
				lo_loading.setVisibility(View.GONE);
				lo_no_data.setVisibility(View.GONE);
				scrollView1.setVisibility(View.VISIBLE);

				JSONObject jsonData = (JSONObject) msg.obj;
				// Must run before setLayout, whose loops read these array fields; on a first load
				// they are still null, and setLayout's catch would stop the page half built.
				readWorkflowArrays(jsonData);
				setLayout(jsonData);
				break;
			default:
				break;
			}
		};
	};

	private void readWorkflowArrays(JSONObject jsonObject) {
		try {
			if (jsonObject.has("createBy")) {
				createBy = jsonObject.getString("createBy");
			}
			if (jsonObject.has("id")) {
				String id = jsonObject.getString("id");
			}

			// 正文
			attrs = new JSONArray();
			if (jsonObject.has("attrs")) {
				attrs = jsonObject.getJSONArray("attrs");
			}

			actions = new JSONArray();
			if (jsonObject.has("actions")) {
				actions = jsonObject.getJSONArray("actions");
			}

			nodes = new JSONArray();
			if (jsonObject.has("nodes")) {
				nodes = jsonObject.getJSONArray("nodes");
			}
			// 回退按钮
			cancelactions = new JSONArray();
			if (jsonObject.has("cancelactions")) {
				cancelactions = jsonObject.getJSONArray("cancelactions");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * creator, currentNode, flag, createTime and cancelEnabled are required: if any is missing,
	 * the getter throws and the outer catch skips everything below, so the body and buttons are
	 * not built.
	 */
	public void setLayout(JSONObject result) {
		try {
			//头部
			String type = "";
			if (result.has("type")) {
				type = result.getString("type");
			}
			String creator = result.getString("creator");
			String currentNode = result.getString("currentNode");
			int flag=result.getInt("flag");
			String createTime = result.getString("createTime");
			boolean cancelEnabled = result.getBoolean("cancelEnabled");
			//申请人头像
			UserInfo.setHead(createBy, (ImageView) findViewById(R.id.iv_user_logo), false);

			wf_content_type.setText(type);
			wf_content_creator.setText(creator);
			wf_content_creattime.setText(createTime);
			wf_content_current_node.setText(currentNode);

			// 文本
			LinearLayout tbl1 = (LinearLayout) findViewById(R.id.wf_tableLayout1);
			// Clears views from an earlier load, so a reload does not duplicate the body.
			tbl1.removeAllViews();
			for (int i = 0; i < attrs.length(); i++) {
				JSONObject jsonObject = attrs.getJSONObject(i);
				String key = jsonObject.getString("key");
				String value = jsonObject.getString("value");
				// Body keys have the form "title|type". Keys with no pipe are skipped, and "txt"
				// entries titled "状态" are also left out. For example, key "Amount|txt" with value
				// "100" becomes a TextView reading "Amount：100".
				if (key.equals("") || key.indexOf("|") == -1) {
					continue;
				}
				
				String showtitle = key.split("\\|")[0];
				// Java's split drops trailing empty strings, so a key such as "Note|" gives one
				// element; index 1 then throws, and the outer catch ends the layout at this point.
				String showtype = key.split("\\|")[1];
				//文本
				if ((showtype.equals("txt") && !showtitle.equals("状态"))) { 
					// 创建TextView 并添加到layout中
					TextView tv = new TextView(mContext);
					tv.setPadding(10, 10, 8, 10);
					tv.setTextSize(14f);
					tv.setText(showtitle + "：" + value);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp1);
					tbl1.addView(tv, lp1);
				}else if(showtype.equals("html")){
					//网页内容
					WebView wv = new WebView(mContext);
					wv.getSettings().setDefaultTextEncodingName("UTF-8");		
					// HTML values are rendered inline with no base URL.
					wv.loadDataWithBaseURL(null, value, "text/html", "utf-8", null);  
			        tbl1.addView(wv);
				}else if(showtype.equals("jpg") || showtype.equals("png")){
					//展示图片
					ImageView image = new ImageView(mContext);
					// For "jpg" and "png", the value is the Base64 image bytes. Invalid Base64
					// throws IllegalArgumentException into the outer catch, and bytes that do not
					// decode as an image give a null bitmap, leaving the ImageView empty.
					byte[] decodedString = Base64.decode(value, Base64.DEFAULT);
					Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					image.setImageBitmap(bmp);
					tbl1.addView(image);
				}
				
				
			}

			// 查看详情
			if (result.has("detailURL")) {
				View v = new View(mContext);
				v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				v.setBackgroundResource(R.drawable.horizontal_separation_line_repeat);
				tbl1.addView(v);

				// 创建按钮并添加到layout 用于查看详情
				Button btn = new Button(mContext);
				btn.setBackgroundColor(Color.parseColor("#00000000"));
				btn.setTextColor(Color.parseColor("#0000FF"));
				btn.setText("查看详情");
				btn.setPadding(8, 8, 8, 0);
				btn.setTextSize(14f);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent it = new Intent(mContext, WebActivity.class);
							it.putExtra("title", result.getString("type"));
							it.putExtra("uri", result.getString("detailURL"));
							startActivity(it);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(lp1);
				tbl1.addView(btn, lp1);
			}

			// 审批记录
			List<Map<String, Object>> sp_list = new ArrayList<Map<String, Object>>();
			// Each node adds one history row, even when stepid or memo is empty: that row is an
			// empty map, so the row count still matches nodes but its views get no data. A missing
			// or empty "deliverance" shows the fixed no-opinion label "意见：无"; for example, "OK"
			// becomes "意见：OK".
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject jsonObject = nodes.getJSONObject(i);
				String stepid = jsonObject.getString("stepid");
				String memo = jsonObject.getString("memo");
				String approvalTime = jsonObject.getString("approvalTime");
				approvalTime=DateUtils.formatDateCn(approvalTime, "yyyy-MM-dd HH:mm:ss");
				String deliverance = null;
				if (jsonObject.has("deliverance")) {
					deliverance = jsonObject.getString("deliverance");
				}
				if (deliverance == null || deliverance.length() == 0) {
					deliverance = "意见：无";
				} else {
					deliverance = "意见：" + deliverance;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				//仅在stepid和memo非空时填充内容
				if (!stepid.equals("") && !memo.equals("")) {
					map.put("tv_memo", memo);
					map.put("tv_deliverance", deliverance);
					map.put("tv_approvalTime", approvalTime);
				}
				sp_list.add(map);
			}

			ListView sp_listView = (ListView) findViewById(R.id.sp_listView);
			SimpleAdapter sp_adapter = new SimpleAdapter(mContext, sp_list, R.layout.workflow_sp_item,
					new String[] { "tv_memo", "tv_deliverance", "tv_approvalTime" },
					new int[] { R.id.tv_memo, R.id.tv_deliverance, R.id.tv_approvalTime });
			sp_listView.setAdapter(sp_adapter);
			// Called after setAdapter, so the helper sees the new rows of this list, which sits
			// inside scrollView1.
			ListViewUtility.setListViewHeightBasedOnChildren(sp_listView);

			// 审核按钮actions id name to fixedApp cancel ideaRequired
			List<Map<String, Object>> wfc_btn_list = new ArrayList<Map<String, Object>>();
			Map<String, Object> wfc_btn_map = new HashMap<String, Object>();
			// actions is null only when readWorkflowArrays failed on a first load; an empty array
			// hides the list, and any entries show it.
			if (actions != null) {
				if (actions.length() == 0)
					// 隐藏按钮
					actionListView.setVisibility(View.GONE);
				else {
					actionListView.setVisibility(View.VISIBLE);
				}

				// 创建按钮
				for (int i = 0; i < actions.length(); i++) {
					JSONObject jsonObject = actions.getJSONObject(i);
					String actionid = jsonObject.getString("id");
					String name = jsonObject.getString("name");
					String to ="";
					// "to" is optional for approve actions and defaults to "", but the cancel loop
					// below reads it with getString, so there it is required.
					if(jsonObject.has("to")){
						to = jsonObject.getString("to");
					}
					boolean fixedApp = jsonObject.getBoolean("fixedApp");
					boolean cancel = jsonObject.getBoolean("cancel");
					int ideaRequired = jsonObject.getInt("ideaRequired");
					wfc_btn_map = new HashMap<String, Object>();
					wfc_btn_map.put("actionid", actionid);
					// The label gets an approve prefix: name "X" becomes "审核（X）".
					wfc_btn_map.put("name", "审核（" + name + "）");
					wfc_btn_map.put("to", to);
					wfc_btn_map.put("fixedApp", fixedApp);
					wfc_btn_map.put("cancel", cancel);
					wfc_btn_map.put("ideaRequired", ideaRequired);
					Log.d("name", "" + name );
					wfc_btn_list.add(wfc_btn_map);
				}
			} else {
				actionListView.setVisibility(View.GONE);
			}

			wfc_btn_adapter = new SimpleAdapter(mContext, wfc_btn_list, R.layout.wfcontent_btn_list,
					new String[] { "name" }, new int[] { R.id.wfc_btn_name });
			actionListView.setAdapter(wfc_btn_adapter);
			ListViewUtility.setListViewHeightBasedOnChildren(actionListView);

			// With no cancel actions the method returns here, and the back-button list keeps
			// whatever adapter it had before, none on a first load.
			if (cancelactions == null || cancelactions.length() == 0) {
				return;
			}

			List<Map<String, Object>> wfc_back_btn_list = new ArrayList<Map<String, Object>>();
			Map<String, Object> wfc_back_btn_map = new HashMap<String, Object>();
			for (int i = 0; i < cancelactions.length(); i++) {
				JSONObject jsonObject = cancelactions.getJSONObject(i);
				String actionid = jsonObject.getString("id");
				String name = jsonObject.getString("name");
				String to = jsonObject.getString("to");
				boolean fixedApp = jsonObject.getBoolean("fixedApp");
				boolean cancel = jsonObject.getBoolean("cancel");
				int ideaRequired = jsonObject.getInt("ideaRequired");
				wfc_back_btn_map = new HashMap<String, Object>();
				wfc_back_btn_map.put("actionid", actionid);
				// Back buttons get a cancel prefix instead: name "X" becomes "回退（X）", and that
				// prefixed text is what the click listener passes on as "name".
				wfc_back_btn_map.put("name", "回退（" + name + "）");
				wfc_back_btn_map.put("to", to);
				wfc_back_btn_map.put("fixedApp", fixedApp);
				wfc_back_btn_map.put("cancel", cancel);
				wfc_back_btn_map.put("ideaRequired", ideaRequired);

				Log.d("回退name", name + ":" + to);
				wfc_back_btn_list.add(wfc_back_btn_map);
			}
			// 回退按钮列表
			SimpleAdapter wfc_back_btn_adapter = new SimpleAdapter(mContext, wfc_back_btn_list,
					R.layout.wfcontent_btn_list, new String[] { "name" }, new int[] { R.id.wfc_btn_name });
			wfc_back_btn_listview.setAdapter(wfc_back_btn_adapter);
			ListViewUtility.setListViewHeightBasedOnChildren(wfc_back_btn_listview);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
