/*
 * Shows one notice fetched from the server. onCreate reads "type" and "id" from the extras and
 * prepares the views. getInfoTask then posts them as "type" and "refid" to the "detail" request
 * off the main thread, showing a loading dialog meanwhile. It fills the title, publish time,
 * publisher photo and HTML body from the JSON reply.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.DialogUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知-列表-详情
 * 
 */
public class AdviceActivity extends Activity {

	private TextView tvAdviceTitle, tvPublishTime;
	private WebView wvContent;
	private ImageView circularPhoto;
	/**
	 * Both stay null when the activity is started without extras, and are then sent as they are.
	 */
	private String type, refid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.activity_advice);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			type = bundle.getString("type");
			refid = bundle.getString("id");
		}

		initView();
		new getInfoTask().execute(type, refid);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		@SuppressWarnings("unused")
		TiTleBar titleBar = new TiTleBar(this, "通知公告");

		tvAdviceTitle = (TextView) findViewById(R.id.tv_subject);
		tvPublishTime = (TextView) findViewById(R.id.tv_time);
		circularPhoto = (ImageView) findViewById(R.id.TipsContentActivity_cir_subject_phoho);
		wvContent = (WebView) findViewById(R.id.wv_content);

		// Cleared so that no layout text shows before the reply arrives, or if it never fills
		// them.
		tvAdviceTitle.setText("");
		tvPublishTime.setText("");
	}

	/**
	 * 获取通知内容
	 */
	class getInfoTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			DialogUtil.showDialog(AdviceActivity.this, "数据加载中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String type = params[0];
			String refid = params[1];

			// 设置请求参数
			NameValuePair pType = new BasicNameValuePair("type", type);
			NameValuePair pRefId = new BasicNameValuePair("refid", refid);

			try {
				return CustomerHttpClient.post(AdviceActivity.this, "detail",
						pType, pRefId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result, from any exception in the request, is what makes onPostExecute show
			// the error toast.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.cancelDialog();
			if (null != result && result.length() != 0) {
				try {

					// A missing key throws JSONException, which is only printed. Because the views
					// are set only after all four keys are read, they keep the empty text from
					// initView.
					JSONObject jsonObject = new JSONObject(result);
					String title = jsonObject.getString("adviceTitle");
					String content = jsonObject.getString("adviceContext");
					String publishDate = jsonObject.getString("pulishDate");
					String publisherId = jsonObject.getString("pulisher");

					// 给界面赋值
					tvAdviceTitle.setText(title);
					tvPublishTime.setText(publishDate);

					UserInfo.setHead(publisherId, circularPhoto, false);

					wvContent.getSettings().setDefaultTextEncodingName("UTF-8");
					// With a null base URL the HTML string is loaded directly; both the settings
					// and this call declare UTF-8.
					wvContent.loadDataWithBaseURL(null, content, "text/html",
							"utf-8", null);

				} catch (JSONException e) {
					e.printStackTrace();

				}
				super.onPostExecute(result);
			} else {
				Toast.makeText(AdviceActivity.this, "加载信息出错",
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
