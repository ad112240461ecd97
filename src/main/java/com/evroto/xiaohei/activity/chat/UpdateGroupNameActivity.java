/*
 * Edits a group's name: the field starts with the "name" extra, and a non-empty entry is posted
 * with the group id to "updateGroupName". When the server answers with code 0, a toast is shown on
 * the UI thread, the new name is stored in the static GROUNAME and the screen closes; any other
 * answer leaves it open.
 */
package com.evroto.xiaohei.activity.chat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateGroupNameActivity extends Activity {
	/**
	 * Holds the last name saved successfully on this screen; it stays "" until an update returns
	 * code 0.
	 */
	public static String GROUNAME = "";
	private EditText deName;
	private UpdateGroupNameActivity mContext;
	private String mId;
	private String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a_mine_updatename);
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		mContext = this;
		new TiTleBar(this, "修改群名称");
		findViews();
	}

	protected void findViews() {
		deName = (EditText) findViewById(R.id.deName);
		deName.setText(mName);
		findViewById(R.id.btnSend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a zero-length entry is refused here; whitespace-only text is not trimmed in
				// this check.
				if (StringUtils.isEmpty(deName.getText().toString())) {
					ToastUtil.show(mContext, "群名称不能 为空");
				} else {
				new GetModifyGroup().execute("");
				}
			}
		});

	}

	private class GetModifyGroup extends
			AsyncTask<String, Void, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> barr = new ArrayList<JSONObject>();
			try {
				NameValuePair groupIdParam = new BasicNameValuePair(
						"groupId", mId);
				
				NameValuePair groupNameParam = new BasicNameValuePair(
						"groupName", deName.getText().toString());

				// The name is read when the request is built, so edits made after pressing the
				// button are not sent.
				String state = CustomerHttpClient.post(mContext,
						"updateGroupName", groupIdParam, groupNameParam);
				if (state != null && state.length() > 0) {
					JSONObject jobj = new JSONObject(state);
					int code = Integer.parseInt(jobj.get("code").toString());
					if (code == 0) {
						// The toast, the static update and finish are posted to the UI thread
						// because this code runs on the background thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.show(mContext, "成功");
								
								GROUNAME = deName.getText().toString();
								finish();
							}
						});
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always the empty list created above, whether or not the update succeeded.
			return barr;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			if (result.size() > 0) {

			}
		}
	}
}
