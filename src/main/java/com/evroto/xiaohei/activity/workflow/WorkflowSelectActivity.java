/*
 * Lets the user approve or return a workflow step and choose who handles it next. initLayout reads
 * the intent extras into the fields and the shenpi_to map. It turns the "to" list into checkable
 * rows, and taps on those rows keep selectedName in step. The confirm button asks for
 * confirmation, checks the opinion text and the selection, joins the chosen sids, and starts
 * ApprovalWorkflowTask. That task drives the progress dialog through dialogHandler, posts via
 * HttpDataManager.approvalWorkflow, and on success leaves for MainActivity or WorkflowTabActivity
 * depending on refid.
 */
package com.evroto.xiaohei.activity.workflow;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.MainActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.HttpDataManager;
import com.evroto.xiaohei.ui.data.MultipleSelectAdapter;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.AlertDialogEx;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *  审批
 * </p>
 *
 */
public class WorkflowSelectActivity extends Activity {

	private ListView mListView;
	private String[] allto ;
	private ArrayList<String> selectedName;
	/**
	 * Holds "actionid", "to", "name", "fixedApp" and "ideaRequired", plus one "to_<name>" and one
	 * "tosid_<name>" entry per recipient. The keys use the display name, so two recipients with
	 * the same name share one entry and the later one wins.
	 */
	private HashMap shenpi_to = new HashMap();
	private String wid = "";
	private String refid = "";
	private Button wfc_sp_ok;
	private Activity mContext;
	/**
	 * Also chooses the title, the dialog and toast texts, and the mode number 1 sent to the server
	 * instead of 0.
	 */
	private boolean cancel;//是否是退回状态（不是审批）
	
	/**
	 * Only the task's main-thread callbacks post here: what 1 opens the progress dialog with the
	 * approve or return text, and what 0 closes it.
	 */
	Handler dialogHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				DialogUtil.cancelDialog();
				break;
			case 1:
				String str = "审批中，请稍候……";
				if(cancel){
					str = "退回中，请稍候……";
				}
				DialogUtil.showDialog(mContext, str);
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.activity_workflow_select);
		initLayout();
		
	}
	
	
	private void initLayout(){
		String titleStr = "审批";
		mListView = (ListView) findViewById(R.id.wfc_sp_selected_list);
		
		((EditText)findViewById(R.id.wfc_sp_suggest)).setText("");
		
		// 设置待审人的透传信息
		Bundle b = getIntent().getExtras();
		// Expected as comma-separated "name(sid)" entries, e.g. "A(12),B(34)".
		String to = b.getString("to");
		wid = b.getString("wid");
		refid = b.getString("refid");
		cancel = b.getBoolean("cancel");
		if(cancel){
			titleStr = "退回";
		}
		
		new TiTleBar(mContext, titleStr);
		
		boolean fixedApp = b.getBoolean("fixedApp");
		shenpi_to.put("actionid", b.getString("actionid"));
		shenpi_to.put("to", to);
		shenpi_to.put("name", b.getString("name"));
		shenpi_to.put("fixedApp", fixedApp);
		shenpi_to.put("ideaRequired", b.getInt("ideaRequired"));
		
		// 待审人
		selectedName = new ArrayList<String>();
		// Skips parsing for the literal text "null" or an empty string. No adapter is set then,
		// the list has no rows, and submit does not ask for a handler.
		if (!to.equals("null") && !to.equals("")) {
			allto = to.split(",");
			ArrayList<String> toName_List = new ArrayList<String>();
			ArrayList<String> tosid_List = new ArrayList<String>();
			for (int i = 0; i < allto.length; i++) {
				if (!allto[i].equals("")) {
					// Each non-empty entry must contain "(" and ")". The name is the text before
					// the first "(" and the sid is the text up to the first ")", so "A(12)" gives
					// name "A" and sid "12".
					String toname = allto[i].substring(0, allto[i].indexOf("("));
					String tosid = allto[i].substring(
							allto[i].indexOf("(") + 1, allto[i].indexOf(")"));

					toName_List.add(toname);
					tosid_List.add(tosid);

					shenpi_to.put("to_" + toname, allto[i]);
					shenpi_to.put("tosid_" + toname, tosid);
				}
			}
			// Both lists are filled in the same loop, so index i in each refers to the same
			// recipient.
			MultipleSelectAdapter adapter = new MultipleSelectAdapter(mContext, toName_List, tosid_List);

			mListView.setAdapter(adapter);
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The Holder is the view tag set by the adapter. The checkbox is toggled first,
				// then its new state is copied into selectedName (by name) and into the adapter's
				// shared selection map (by position).
				MultipleSelectAdapter.Holder holder = (MultipleSelectAdapter.Holder) view
						.getTag();
				holder.cb_select.toggle();
				if (holder.cb_select.isChecked()) {
					selectedName.add(holder.tv_name.getText().toString());
				} else if (selectedName.contains(holder.tv_name.getText()
						.toString())) {
					selectedName.remove(holder.tv_name.getText().toString());
				}
				MultipleSelectAdapter.getIsSelected().put(position,
						holder.cb_select.isChecked());
			}
		});
		
		
		/**
		 * 确认审批提交
		 */
		wfc_sp_ok=(Button) findViewById(R.id.wfc_sp_ok);
		wfc_sp_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialogEx.Builder(mContext)
			    .setMessage(R.string.shenpiConfirmation)
			    .setNegativeButton(android.R.string.cancel, null, true)
				.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText wfc_sp_suggest = (EditText) findViewById(R.id.wfc_sp_suggest);
						if (shenpi_to.size() == 0) 
							return;
						
						String actionid = shenpi_to.get("actionid")
								+ "";
						String memo = wfc_sp_suggest.getText().toString();// 审批意见
						
						// ideaRequired came from getInt, which gives 0 when the extra is absent.
						// Only a value of 1 makes an empty opinion block the submit.
						int ideaRequired = (int)shenpi_to.get("ideaRequired");
						if(ideaRequired == 1 && memo.equals("")){
							ToastUtil.show(mContext, "审批意见必须输入");
							return;
						}
						
						String touser = "";
						// Sids are joined in the order the names were ticked. For example, ticking
						// B(34) and then A(12) gives "34,12".
						for (String str : selectedName) {
							if (touser.equals("")){
								touser += shenpi_to.get("tosid_" + str);
							}else{
								touser += "," + shenpi_to.get("tosid_" + str);
							}
						}
						
						// A selection is required only when the list has rows; with no recipients
						// touser stays "" and the submit goes ahead.
						if(mListView.getCount() > 0 && touser.length() == 0){
							Toast.makeText(getApplicationContext(),
									"请选择经办人", Toast.LENGTH_SHORT).show();
							return;
						}
						
						Log.d("审批", "op=approvalWorkflow&sid=&wid=" + wid
								+ "&actid=" + actionid);
						Log.d("意见：", memo);
						Log.d("提交给：", touser);
						
						// The parameter order memo, touser, actionid must match the indices read
						// in doInBackground.
						new ApprovalWorkflowTask(cancel).execute(memo, touser, actionid);
						
					}
				}, true).show();
			}
		});
	
	}
	
	/**
	 * 审批任务
	 * @ClassName: ApprovalWorkflowTask 
	 *
	 */
	class ApprovalWorkflowTask extends AsyncTask<String, Void, String>
	{
		/**
		 * These default to the approve texts; the constructor switches them to the return texts
		 * when isBack is true.
		 */
		private String MSG_SUCCEED = "审批成功";
		private String MSG_FAILURE = "审批失败";
		
		public ApprovalWorkflowTask(boolean isBack){
			if(isBack){
				MSG_SUCCEED = "退回成功";
				MSG_FAILURE = "退回失败";
			}
		}
		
		@Override
		protected void onPostExecute( String result )
		{
			// The dialog is closed before the result is checked, so it closes whether the request
			// succeeded or not.
			dialogHandler.sendEmptyMessage( 0 );
			boolean sendsuccess = false;
			// Success means the body parses as a JSON object whose integer "code" is greater than
			// 0. A JSONException leaves sendsuccess false and shows the failure toast.
			try{
			    JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if (code > 0) {
					sendsuccess = true;
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			if (sendsuccess) {
				ToastUtil.show(mContext,MSG_SUCCEED);
				// A non-empty refid returns to MainActivity; otherwise the approval tab list is
				// opened. Both branches finish this screen.
				if(refid != null && !refid.equals("")){
					Intent intent = new Intent(mContext, MainActivity.class);
					startActivity(intent);
					mContext.finish();
				}else{
					Intent it = new Intent(mContext, WorkflowTabActivity.class);
					startActivity(it);
					mContext.finish();
				}
			} else {
				ToastUtil.show(mContext,MSG_FAILURE);
			}
			
			Log.d("工作审批结果:", "结果：" + sendsuccess);
			
			super.onPostExecute( result );
			
		}

		@Override
		protected void onPreExecute( )
		{
			dialogHandler.sendEmptyMessage( 1 );
			super.onPreExecute( );
		}

		@Override
		protected String doInBackground(String... params )
		{
			String memo = params[0];
			String touser = params[1];
			String actionid = params[2];
			
			// Mode number sent with wid: 0 for approve, 1 for return.
			int i = 0;
			if(cancel){
				i = 1;
			}
			return HttpDataManager.approvalWorkflow(mContext, i, wid, memo, touser, actionid);
		}
		
	}
}
